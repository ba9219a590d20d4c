/*
 * Robolectric tests of the main screen, each starting the app with AppTest.startApp against the
 * backend replacement, which returns once the start-up login has stored a user. They check the
 * first start (a temporary user with a token, filled cache tables, the user's name shown, push
 * registration), that every drawer entry opens its screen, and closing by a second back press.
 */
package de.selnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import brimebex.DaoSession;
import brimebex.User;
import de.selnelin.app.content.AboutListFragment;
import de.selnelin.app.content.MediaListFragment;
import de.selnelin.app.groups.GroupListFragment;
import de.selnelin.app.hotspots.HotspotsFragment;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.profile.ProfileFragment;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void firstStartCreatesTemporaryUserLoadsAppDataAndShowsUser() {
        MainActivity activity = startApp();
        User user = Persistence.getUser();
        assertTrue(user.getTemporary());
        assertNotNull(user.getAccessToken());
        DaoSession cache = Database.getInstance(activity).getCache();
        // Loading runs in the background, so the test polls until each cache table the start-up
        // load fills has at least one row; only counts are checked, not contents.
        waitFor(() -> cache.getAreaDao().count() > 0 && cache.getCategoryDao().count() > 0
                && cache.getFeatureDao().count() > 0 && cache.getBadgeDao().count() > 0
                && cache.getAboutDao().count() > 0 && cache.getMediaDao().count() > 0
                && cache.getQuizQuestionDao().count() > 0);
        TextView name = (TextView) activity.findViewById(R.id.TvName);
        // The name view is filled asynchronously, so it is polled rather than asserted once.
        waitFor(() -> user.getName().equals(name.getText().toString()));
        // the device is registered for push for the new user
        waitFor(() -> backend.Backend.device(DEVICE_ID) != null && backend.Backend.device(DEVICE_ID).get("user_id").asLong() == user.getId());
    }

    @Test
    public void drawerSectionsShowTheirScreens() {
        MainActivity activity = startApp();
        // Indexed by MainMenuItem ordinal, so this order must follow the enum's order of
        // fragment-backed entries.
        Class<?>[] screens = {RoutesFragment.class, HotspotsFragment.class, MediaListFragment.class,
                GroupListFragment.class, AboutListFragment.class, ProfileFragment.class};
        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (MainMenuItem item : MainMenuItem.values()) {
            // the profile header is the first row
            menu.performItemClick(null, item.ordinal() + 1, 0);
            if (item == MainMenuItem.SETTINGS) {
                // Settings opens its own activity instead of a fragment in the container, so only
                // the started intent is checked before moving on.
                assertEquals(SettingsActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                continue;
            }
            waitFor(() -> {
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                // The fragment must be resumed, not only added, before the action bar title is
                // compared.
                return screens[item.ordinal()].isInstance(shown) && shown.isResumed();
            });
            assertEquals(activity.getString(item.getTitleRes()), activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void secondBackPressWithinIntervalCloses() {
        MainActivity activity = startApp();
        // The first press only shows the toast and keeps the activity open; the second, right
        // after it and so within the interval, finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.toast_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
