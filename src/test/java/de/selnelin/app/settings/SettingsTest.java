/*
 * Tests the tour and the settings screen on an app started through HotspotsTest.start, with
 * HotspotsTest.main as the activity's controller. The tour test follows a first start through
 * paging, closing and the one-time drawer opening, then checks that the next start skips the tour.
 * The settings tests reach SettingsActivity through the drawer and click preferences on their list
 * rows as a user would. They then check whether leaving the screen starts UploadService and what
 * the server stores. drawerOpen and page are small helpers that give the tour test a way into the
 * drawer's animation and the pager's pictures.
 */
package de.selnelin.app.settings;

import static de.selnelin.app.hotspots.HotspotsTest.main;
import static de.selnelin.app.hotspots.HotspotsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brimebex.User;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.CustomViewPager;

/** The tour and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test
    public void tourShowsOnFirstStartPagesBackNextAndThenNotAgain() {
        MainActivity activity = start();
        // The first activity the main screen starts must be the tour; taking it also removes it
        // from the queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), intent.getComponent().getClassName());
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        // The shown-flag is already set once the tour is set up, before the user closes it.
        assertTrue(Persistence.getSharedPreferences().getBoolean("tour_showed", false));
        CustomViewPager pager = (CustomViewPager) tour.findViewById(R.id.Vp);
        // The indicator has one child per page, so the tour has four pages.
        assertEquals(4, ((android.view.ViewGroup) tour.findViewById(R.id.indicator)).getChildCount());
        View back = tour.findViewById(R.id.BBack);
        assertFalse(back.isShown());

        // the first page has four pictures: the fourth tap goes on to the next page
        for (int i = 0; i < 4; i++) {
            // The pager is checked before every tap, so the page can only change on the fourth tap
            // and not on an earlier one.
            assertEquals(0, pager.getCurrentItem());
            page(tour, 0).performClick();
        }
        assertEquals(1, pager.getCurrentItem());
        assertTrue(back.isShown());
        back.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(back.isShown());

        tour.findViewById(R.id.BClose).performClick();
        assertTrue(tour.isFinishing());
        // back on the main screen the drawer opens once, as the user never opened it
        main.pause().stop();
        // The tour's result reaches the stopped main screen, which then restarts and resumes the
        // way it does when returning from another activity.
        shadowOf(activity).receiveResult(intent, shadowOf(tour).getResultCode(), null);
        main.restart().resume();
        // Each poll draws a frame, which is what moves the drawer's slide forward; see drawerOpen.
        waitFor(() -> drawerOpen(activity));

        main.pause().stop().destroy();
        // A new MainActivity built from the same intent stands in for the next start; with the
        // flag now set, its first started activity may be none or anything but the tour.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(next == null || !next.getComponent().getClassName().equals(TourActivity.class.getName()));
    }

    @Test
    public void changedSettingIsSentWhenLeavingWithTourBugReportAndVersion() {
        SettingsActivity settings = openSettings();
        List<String> texts = visibleTexts(settings);
        for (int title : new int[]{R.string.setting_route_favorited, R.string.setting_hotspot_favorited, R.string.setting_show_profile,
                R.string.setting_show_name, R.string.setting_show_image, R.string.setting_show_province}) {
            // The list of visible texts is the failure message, so a missing title shows what was
            // on screen.
            assertTrue(texts.toString(), texts.contains(settings.getString(title)));
        }
        assertEquals("1.0 (1)", settings.findPreference(settings.getString(R.string.key_version)).getTitle());

        click(settings, R.string.key_show_tour);
        assertEquals(TourActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, R.string.key_send_bug_report);
        // The started intent wraps the mail intent under EXTRA_INTENT, as Intent.createChooser
        // does; only the action and the first recipient are checked.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A single click on this preference is enough to set the preferences-changed mark checked
        // after leaving.
        click(settings, R.string.key_show_name);
        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.toolbar);
        // Every ImageButton in the toolbar is clicked, and the back arrow is one of them; the
        // click must finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the back arrow
            }
        }
        assertTrue(settings.isFinishing());
        assertTrue(Persistence.isSettingSet(R.string.key_preferences_changed));
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // onStartCommand is called with flags 0 and start id 1; the work then runs off the test
        // thread, so the mark is polled until the upload has cleared it.
        Robolectric.buildIntentService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor(() -> !Persistence.isSettingSet(R.string.key_preferences_changed));

        // the server took all six: the name shown, picture and province not
        long id = Persistence.getUser().getId();
        User sent = answer(cb -> RestClient.getInstance().getUser(id, id, cb));
        assertTrue(sent.getShowName());
        assertFalse(sent.getShowImg());
        assertFalse(sent.getShowProvince());
    }

    @Test
    public void leavingUnchangedSettingsSendsNothing() {
        SettingsActivity settings = openSettings();
        // With nothing clicked, leaving must neither set the mark nor queue any service.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertFalse(Persistence.isSettingSet(R.string.key_preferences_changed));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Drawer → settings, on a started app. */
    private static SettingsActivity openSettings() {
        // The drawer row clicked is at position SETTINGS.ordinal() + 1, one past the menu item's
        // ordinal.
        MainActivity activity = start();
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, MainMenuItem.SETTINGS.ordinal() + 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // nothing from the start-up stays queued for the checks on started services
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // The settings activity is built from the intent the drawer click started, not from a new
        // one.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** A click on the preference's row, as the user does it. */
    private static void click(SettingsActivity settings, int key) {
        Preference preference = settings.findPreference(settings.getString(key));
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity, so the adapter must hold the very Preference object
            // that findPreference returned.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, i);
                // Idling the main looper runs the work the click posted, so started activities and
                // changed settings are visible when the method returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No row holds the preference, so the key is not on the list and the test fails here
        // instead of clicking nothing.
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** Robolectric draws no frames of its own: the drawer slides open on the frames drawn here. */
    private static boolean drawerOpen(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View screen = activity.getWindow().getDecorView();
        // The whole window is drawn into a throwaway bitmap of the screen's size; the picture
        // itself is never looked at.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    private static View page(TourActivity tour, int position) {
        // The tag is the one FragmentPagerAdapter gives a page's fragment, made of the pager's id
        // and the position; the view returned is that page's picture.
        return tour.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.Vp + ":" + position)
                .getView().findViewById(R.id.Iv);
    }
}
