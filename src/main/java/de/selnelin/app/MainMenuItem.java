/*
 * Lists the main menu entries, each pairing a title string resource with an icon drawable.
 * toString returns the localized title once initResources has stored the application Resources;
 * before that it falls back to the constant name, for example "INFO_POOL". toScreenType maps an
 * entry to the Screen constant of the same name.
 */
package de.selnelin.app;

import android.content.Context;
import android.content.res.Resources;

import de.selnelin.app.util.Screen;

public enum MainMenuItem {
    ROUTES(R.string.routes, R.drawable.ic_map_alt),
    HOTSPOTS(R.string.hotspots, R.drawable.ic_hotspot),
    INFO_POOL(R.string.info_pool, R.drawable.ic_info_pool),
    GROUPS(R.string.groups, R.drawable.ic_group),
    ABOUT(R.string.about, R.drawable.ic_help),
    PROFILE(R.string.profile, R.drawable.ic_profile),
    SETTINGS(R.string.settings, R.drawable.ic_settings_alt);

    private final int titleRes;
    private final int iconRes;
    /**
     * Static, so one Resources instance serves every constant; it stays null until initResources
     * is called.
     */
    private static Resources resources;

    private MainMenuItem(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public Screen toScreenType() {
        // valueOf throws IllegalArgumentException when Screen has no constant with exactly this
        // name, so each entry here needs a matching Screen constant.
        return Screen.valueOf(name());
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    @Override
    public String toString() {
        return resources != null ? resources.getString(getTitleRes()) : super.toString();
    }

    public static void initResources(Context context) {
        // Taking the application context keeps this static field from holding on to an Activity.
        resources = context.getApplicationContext().getResources();
    }
}
