/*
 * Robolectric tests of DownloadService that start from the route screen's "save offline" action.
 * The action marks the route offline and starts the service; the tests take that intent and run
 * the service themselves with run(). run() clears the start flag and then waits until the service
 * has set it and its running flag is false. The tests then check the offline database, the stored
 * tiles and images, the cached copy and the offline tab. The second test blocks one hotspot's
 * image folder and shows that this hotspot is missing after one run and is added on the next.
 */
package de.selnelin.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import brimebex.DaoSession;
import brimebex.Hotspot;
import brimebex.Route;
import brimebex.RouteDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RouteActivity;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.routes.RoutesTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppTest {

    @Test
    public void savedRouteIsDownloadedOfflineAndShownInOfflineTab() throws Exception {
        ActivityController<MainActivity> main = RoutesTest.launch();
        RoutesFragment routes = RoutesTest.openRoutes(main.get());
        ActivityController<RouteActivity> screen = RoutesTest.openRoute(main, routes, "Isarufer-Runde");
        RoutesTest.select(screen.get(), R.id.action_save_offline);
        DaoSession offline = Database.getInstance(main.get()).getOffline();
        Route listed = offline.getRouteDao().queryBuilder().where(RouteDao.Properties.Title.eq("Isarufer-Runde")).unique();
        // The route is marked offline before any download has happened.
        assertTrue(listed.getOffline());
        // the service loads its own entity: a refresh from this thread could undo its unsaved changes
        offline.getRouteDao().detach(listed);
        Intent intent = shadowOf(screen.get()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // Started from the route screen with show_progress set.
        assertTrue(intent.getBooleanExtra("show_progress", false));

        run(intent, PreferenceManager.getDefaultSharedPreferences(main.get()));
        // Reloaded from the database, so the checks see what the service stored.
        Route route = offline.getRouteDao().load(listed.getId());
        // The stored track begins at START, at 520 m.
        assertTrue(Persistence.getOfflineTrack(route).startsWith("48.129 11.576 520 "));
        assertTrue(Persistence.existTilesForRoute(route.getId()));
        // the tile of the track's start at zoom 15
        assertTrue(Persistence.getTile(17437, 11373, 15).length > 0);
        assertTrue(new File(route.getImgSLocal()).length() > 0);
        // Both hotspots are stored, each with its image, along with the route's one question.
        List<Hotspot> hotspots = offline.getHotspotDao()._queryRoute_Hotspots(route.getId());
        assertEquals(2, hotspots.size());
        for (Hotspot hotspot : hotspots) {
            assertTrue(new File(hotspot.getImgLLocal()).length() > 0);
        }
        assertEquals(1, offline.getQuestionDao()._queryRoute_Questions(route.getId()).size());
        Route cached = Database.getInstance(main.get()).getCache().getRouteDao().load(route.getId());
        // The cached copy gets the same offline update time as the offline route.
        assertEquals(route.getLastOfflineUpdate(), cached.getLastOfflineUpdate());

        // After the route closes, the offline tab lists just this route.
        RoutesTest.closeRoute(main, screen);
        main.get().findViewById(R.id.BOffline).performClick();
        assertEquals(java.util.Arrays.asList("Isarufer-Runde"), RoutesTest.titles(routes));
    }

    /** A hotspot whose image could not be stored is asked for again on the next run. */
    @Test
    public void hotspotWhoseImageFailedIsDownloadedNextRun() throws Exception {
        ActivityController<MainActivity> main = RoutesTest.launch();
        ActivityController<RouteActivity> screen = RoutesTest.openRoute(main, RoutesTest.openRoutes(main.get()), "Isarufer-Runde");
        RoutesTest.select(screen.get(), R.id.action_save_offline);
        DaoSession offline = Database.getInstance(main.get()).getOffline();
        Route route = offline.getRouteDao().queryBuilder().where(RouteDao.Properties.Title.eq("Isarufer-Runde")).unique();
        offline.getRouteDao().detach(route);
        Intent intent = shadowOf(screen.get()).getNextStartedService();
        // a file where the first hotspot's image folder goes
        File folder = new File(main.get().getFilesDir(), "offline_images/hotspots/"
                + RestClient.getInstance().getNewHotspots(route.getId(), 0).get(0).getId());
        folder.getParentFile().mkdirs();
        // createNewFile returns true only if nothing was there yet.
        assertTrue(folder.createNewFile());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
        run(intent, prefs);
        // Only the other hotspot is stored on the first run.
        assertEquals(1, offline.getHotspotDao()._queryRoute_Hotspots(route.getId()).size());
        assertTrue(folder.delete());
        // With the blocking file gone, the same intent stores both.
        run(intent, prefs);
        assertEquals(2, offline.getHotspotDao()._queryRoute_Hotspots(route.getId()).size());
    }

    /** Starts the service with the intent and waits until its run has ended. */
    private static void run(Intent intent, SharedPreferences prefs) {
        // Removing the start flag keeps a previous run's flags from ending the wait at once.
        prefs.edit().remove("DownloadService_START").commit();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // A missing running flag counts as running, so the wait ends only when the service has
        // written false.
        waitFor(() -> prefs.contains("DownloadService_START") && !prefs.getBoolean("DownloadService_RUNNING", true));
    }
}
