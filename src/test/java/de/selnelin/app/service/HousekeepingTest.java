/*
 * Tests two kinds of upkeep that run without the user asking, each on an app started through
 * AppTest's startApp. The first test seeds the files directory with a UUID-named picture and a
 * named one, and seeds the cache with two groups downloaded eight days ago and just now. It then
 * checks which of these survive start-up and which survive leaving the app with two back presses.
 * The second test loads route 2 into the cache and opens WalkAgainActivity for it in easy mode. It
 * then counts the posted notifications as that activity pauses and resumes.
 */
package de.selnelin.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import brimebex.Group;
import brimebex.Route;
import brimebex.GroupDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import retrofit.client.Response;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.walk.WalkAgainActivity;

/** Clean-up the app does on its own: temporary images, the old cache, a paused walk's notification. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startDeletesTemporaryImagesAndLeavingClearsOldCache() throws Exception {
        // A UUID name with a .jpg ending is the kind of file start-up must delete, while the fixed
        // name on the next line must survive it.
        File temporary = new File(app.getFilesDir(), UUID.randomUUID() + ".jpg");
        File kept = new File(app.getFilesDir(), "Group7_l.jpg");
        // Both files must really be created, or the checks after startApp would pass without any
        // deletion having happened.
        assertTrue(temporary.createNewFile() && kept.createNewFile());
        MainActivity main = startApp();
        assertFalse(temporary.exists());
        assertTrue(kept.exists());
        GroupDao groups = Database.getInstance(app).getCache().getGroupDao();
        Group old = new Group(9001L);
        // 8 * 24 * 3600 * 1000 ms is 691,200,000 ms, eight days before now; the fresh group on the
        // next lines is stamped with the current time.
        old.setDownloaded(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        Group fresh = new Group(9002L);
        fresh.setDownloaded(new Date());
        groups.insertOrReplaceInTx(old, fresh);
        // The first back press must not leave the app, so both cached groups are still there.
        main.onBackPressed();
        assertEquals(2, groups.queryBuilder().where(GroupDao.Properties.Id.in(9001L, 9002L)).count());
        // Only the second back press finishes the activity, and only then is the old group gone;
        // unique() also fails if more than one of the two ids is left.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(9002L, (long) groups.queryBuilder().where(GroupDao.Properties.Id.in(9001L, 9002L)).unique().getId());
    }

    @Test
    public void pausedWalkShowsBackgroundNotificationUntilResumed() {
        MainActivity main = startApp();
        // The callback is empty: the test does not wait on it but polls the cache until route 2
        // appears there.
        RestClient.getInstance().getRoute(2L, Persistence.getUser().getId(), new ApiCallback<Route>() {
            @Override
            public void success(Route route, Response response) {
            }
        });
        waitFor(() -> Database.getInstance(app).getCache().getRouteDao().load(2L) != null);
        // MainActivity builds the intent for the cached route, and WalkMode.EASY is set on it
        // before the walk activity is built from it.
        Intent walk = WalkMode.EASY.setFor(main.createIntentForItem(WalkAgainActivity.class,
                Database.getInstance(app).getCache().getRouteDao().load(2L)));
        ActivityController<WalkAgainActivity> controller = Robolectric.buildActivity(WalkAgainActivity.class, walk).setup();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification must be posted while the walk is paused and removed again on resume, so
        // the count goes 1, then 0.
        controller.pause();
        assertEquals(1, shadowOf(manager).size());
        controller.resume();
        assertEquals(0, shadowOf(manager).size());
    }
}
