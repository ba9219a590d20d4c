/*
 * Robolectric tests of the route list and the single-route screen, together with helpers other
 * tests reuse to launch the app, open the routes section, read and tap list rows, open and close a
 * route, and publish routes on the server. The helpers poll with waitFor rather than assume
 * timing, since list loading, the cache and the server calls are awaited rather than assumed done.
 * A test typically launches the app, opens the routes fragment and waits for known titles. It then
 * acts through menus, tabs or the filter drawer and checks the list, the cache rows and what the
 * server returns. Favorite and publish steps change server data, so titles carry a nanoTime suffix
 * or the test undoes its change.
 */
package de.selnelin.app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import brimebex.DaoSession;
import brimebex.Route;
import brimebex.RouteDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends AppTest {

    /**
     * Opens the routes section from the navigation drawer, whose positions run one ahead of the
     * MainMenuItem ordinals, so ordinal n is clicked at position n + 1. It returns only once the
     * fragment is both shown in the container and resumed.
     */
    public static RoutesFragment openRoutes(Activity main) {
        // the filter drawer offers the features the start-up loaded
        waitFor(() -> Database.getInstance(main).getCache().getFeatureDao().count() > 0);
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, MainMenuItem.ROUTES.ordinal() + 1, 0);
        waitFor(() -> routes(main) != null && routes(main).isResumed());
        return routes(main);
    }

    static RoutesFragment routes(Activity main) {
        Object shown = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.container);
        // Null when the container holds another fragment or nothing, so callers can poll for the
        // switch.
        return shown instanceof RoutesFragment ? (RoutesFragment) shown : null;
    }

    /** The titles of all rows of the shown list, scrolled through; the empty state has none. */
    public static List<String> titles(RoutesFragment routes) {
        RecyclerView list = (RecyclerView) routes.getView().findViewById(R.id.Rv);
        List<String> titles = new ArrayList<>();
        // Every adapter position is scrolled into view first, since the list only has views for
        // laid-out rows; a row still missing, or one without a title view such as the empty state,
        // adds nothing.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            waitFor(() -> true);
            View row = list.getLayoutManager().findViewByPosition(i);
            TextView title = row == null ? null : (TextView) row.findViewById(R.id.TvTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** A tap on the list's row that shows the title. */
    public static void tapRow(RoutesFragment routes, String title) {
        RecyclerView list = (RecyclerView) routes.getView().findViewById(R.id.Rv);
        // Waiting for the title, and for the list to stop animating, first means the search below,
        // which has no upper bound, looks through a settled list.
        waitFor(() -> titles(routes).contains(title) && !list.isAnimating());
        View row = null;
        for (int i = 0; row == null; i++) {
            list.scrollToPosition(i);
            waitFor(() -> true);
            View shown = list.getLayoutManager().findViewByPosition(i);
            row = visibleTexts(shown).contains(title) ? shown : null;
        }
        long time = SystemClock.uptimeMillis();
        // The tap lands 10 pixels inside the row's top-left corner, in the list's coordinates, and
        // goes through the list's own touch dispatch as a finger tap would, instead of a direct
        // click on the row.
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The next intent the activity sent for the screen, skipping others (the first-run tour). */
    public static Intent started(Activity activity, Class<?> screen) {
        // A one-slot array lets the lambda hand the found intent out. Each poll takes one started
        // intent off the queue, so intents for other screens are dropped for good.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app started by its launcher intent, once the start-up login has stored a user. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start and resume before the login is awaited.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        waitFor(() -> Persistence.getUser() != null);
        return main;
    }

    /** Taps the route in the list and opens the screen the app asked for, once its tabs are built. */
    public static ActivityController<RouteActivity> openRoute(ActivityController<MainActivity> main, RoutesFragment routes, String title) {
        tapRow(routes, title);
        Intent intent = started(main.get(), RouteActivity.class);
        // Main is paused as when the route screen covers it, so closeRoute can resume it later.
        main.pause();
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class, intent).setup();
        // The route screen counts as ready once its progress bar is gone and a tab fragment fills
        // the container.
        waitFor(() -> controller.get().findViewById(R.id.Pb).getVisibility() == View.GONE && shownTab(controller.get()) != null);
        return controller;
    }

    static Object shownTab(RouteActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Closes the route screen and hands its result to the list, as the system does. */
    public static void closeRoute(ActivityController<MainActivity> main, ActivityController<RouteActivity> route) {
        route.get().finish();
        // The route screen's starting intent stands for the request, and its result code and data
        // reach main as result input before main resumes.
        shadowOf(main.get()).receiveResult(route.getIntent(), shadowOf(route.get()).getResultCode(), shadowOf(route.get()).getResultIntent());
        main.resume();
        waitFor(() -> true);
    }

    static void showTab(RoutesFragment routes, int tab) {
        routes.getView().findViewById(tab).performClick();
        waitFor(() -> true);
    }

    static DaoSession cache() {
        return Database.getInstance(RuntimeEnvironment.getApplication()).getCache();
    }

    static Route cached(String title) {
        List<Route> found = cache().getRouteDao().queryBuilder().where(RouteDao.Properties.Title.eq(title)).list();
        // The first cached route with the title, or null when none is cached yet.
        return found.isEmpty() ? null : found.get(0);
    }

    /** A route without a track published on the server by the app's own upload calls. */
    static void publish(String title) throws Exception {
        // read as the app reads routes, so its feature list is filled (empty)
        Route route = Persistence.getObjectMapper().readValue("{\"properties\": []}", Route.class);
        route.setTitle(title);
        route.setCreated(new Date());
        // Needs the stored user, so this only works after launch or startApp has logged in; the
        // author is that user.
        route.setAuthorId(Persistence.getUser().getId());
        // The route posted with empty strings is handed to markAsUploaded, whose true result is
        // asserted.
        assertTrue(RestClient.getInstance().markAsUploaded(RestClient.getInstance().postNewRoute(route, "", "")));
    }

    @Test
    public void browsesOnlineOfflineAndFavoriteTabsAndRefreshReloads() throws Exception {
        MainActivity main = startApp();
        RoutesFragment routes = openRoutes(main);
        waitFor(() -> titles(routes).contains("Isarufer-Runde"));
        assertTrue(titles(routes).contains("Feldberg-Steig"));
        // The cached copy already holds the route's three features from the load that filled the
        // list.
        assertEquals(3, cached("Isarufer-Runde").getFeatures().size());

        showTab(routes, R.id.BOffline);
        assertTrue(visibleTexts(routes.getView()).contains(main.getString(R.string.empty_list)));
        showTab(routes, R.id.BFavorites);
        assertTrue(visibleTexts(routes.getView()).contains(main.getString(R.string.empty_list)));

        showTab(routes, R.id.BOnline);
        // nanoTime makes the title new on each run, so the list cannot already hold it from an
        // earlier run against the same server.
        String title = "Refreshed " + System.nanoTime();
        publish(title);
        // The new route stays hidden until the refresh action reloads the list.
        assertFalse(titles(routes).contains(title));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor(() -> titles(routes).contains(title));
        assertNotNull(cached(title));
    }

    static void applyFilter(MainActivity main, String title, String radius, String minutes, String km, String feature) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // The filter drawer is a fragment of its own, and its fields are filled before apply is
        // clicked.
        View drawer = main.getSupportFragmentManager().findFragmentById(R.id.filter_drawer).getView();
        ((EditText) drawer.findViewById(R.id.EtTitle)).setText(title);
        ((EditText) drawer.findViewById(R.id.EtRadius)).setText(radius);
        ((EditText) drawer.findViewById(R.id.EtDuration)).setText(minutes);
        ((EditText) drawer.findViewById(R.id.EtLength)).setText(km);
        if (feature != null) {
            box(drawer, feature).setChecked(true);
        }
        drawer.findViewById(R.id.BApply).performClick();
    }

    static CheckBox box(View drawer, String feature) {
        // Every touchable view in the feature list is cast to CheckBox and matched by its label;
        // an unknown label fails the test with that label as the message.
        for (View box : drawer.findViewById(R.id.LlFeatures).getTouchables()) {
            if (((CheckBox) box).getText().toString().equals(feature)) {
                return (CheckBox) box;
            }
        }
        throw new AssertionError(feature);
    }

    @Test
    public void filterShowsOnlyMatchingRoutesAndSurvivesRotation() {
        ActivityController<MainActivity> controller = launch();
        // the device is in Munich: the Isar route starts 1 km away, the Feldberg one 300 km
        Location munich = new Location(LocationManager.GPS_PROVIDER);
        munich.setLatitude(48.137);
        munich.setLongitude(11.575);
        munich.setTime(System.currentTimeMillis());
        // The location is given before the routes open, so it is already known when the list and
        // the filter are used.
        shadowOf((LocationManager) controller.get().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(munich);
        RoutesFragment routes = openRoutes(controller.get());
        waitFor(() -> titles(routes).contains("Feldberg-Steig"));

        // only the radius leaves the Feldberg route out
        applyFilter(controller.get(), "", "20", "300", "20", null);
        waitFor(() -> !titles(routes).contains("Feldberg-Steig"));
        assertTrue(titles(routes).contains("Isarufer-Runde"));

        // recreate builds a new activity and new fragments, so the list is fetched again through
        // routes() instead of from the old fragment, and the drawer fields must show the filter
        // values again.
        controller.recreate();
        waitFor(() -> routes(controller.get()) != null && routes(controller.get()).isResumed());
        List<String> shown = titles(routes(controller.get()));
        assertTrue(shown.contains("Isarufer-Runde"));
        assertFalse(shown.contains("Feldberg-Steig"));
        View drawer = controller.get().getSupportFragmentManager().findFragmentById(R.id.filter_drawer).getView();
        assertEquals("20", ((EditText) drawer.findViewById(R.id.EtRadius)).getText().toString());
        assertEquals("300", ((EditText) drawer.findViewById(R.id.EtDuration)).getText().toString());
        assertEquals("20", ((EditText) drawer.findViewById(R.id.EtLength)).getText().toString());
    }

    @Test
    public void filterMatchingNothingShowsEmptyState() {
        MainActivity main = startApp();
        RoutesFragment routes = openRoutes(main);
        waitFor(() -> titles(routes).contains("Isarufer-Runde"));
        // the title leaves the Feldberg route out, the feature the Isar one
        applyFilter(main, "Isar", "", "", "", "Hunde erlaubt");
        waitFor(() -> titles(routes).isEmpty());
        assertTrue(visibleTexts(routes.getView()).contains(main.getString(R.string.empty_list)));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // The field is always looked up on RouteMapFragment, whatever the owner's class, and the
        // unchecked cast only fails where the caller uses the value.
        Field field = RouteMapFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void viewsRouteInfoMapHotspotsAndSendsShareAndDirections() throws Exception {
        ActivityController<MainActivity> main = launch();
        RoutesFragment routes = openRoutes(main.get());
        RouteActivity activity = openRoute(main, routes, "Isarufer-Runde").get();
        Route route = cached("Isarufer-Runde");
        List<String> info = visibleTexts(activity);
        assertTrue(info.contains("01:30\nStd:Min"));
        assertTrue(info.contains("6.2"));
        assertTrue(info.contains("Area: Oberbayern"));
        assertTrue(info.contains("81541 München, Bayern"));
        assertTrue(info.contains("Created by: Anna Berg"));
        assertTrue(info.contains(activity.getString(R.string.favorites_how_much_users, route.getFavoriteCount())));
        RecyclerView features = (RecyclerView) ((RouteInfoFragment) shownTab(activity)).getView().findViewById(R.id.Rv);
        // Only rows currently laid out are checked. The row's name is the assertion message, and
        // only the feature named Hunde erlaubt must have a tinted icon.
        for (int i = 0; i < features.getChildCount(); i++) {
            String name = ((TextView) features.getChildAt(i).findViewById(R.id.Tv)).getText().toString();
            ImageView icon = (ImageView) features.getChildAt(i).findViewById(R.id.Iv);
            assertEquals(name, name.equals("Hunde erlaubt"), icon.getColorFilter() != null);
        }

        activity.findViewById(R.id.BMap).performClick();
        // The map tab and the route's downloaded track are both awaited before the map fields are
        // read.
        waitFor(() -> shownTab(activity) instanceof RouteMapFragment && route.hasDownloadedTrack());
        RouteMapFragment map = (RouteMapFragment) shownTab(activity);
        // Reflection exceptions are rethrown unchecked because the waitFor condition cannot throw
        // checked ones.
        waitFor(() -> {
            try {
                return ((List<?>) field(map, "polylines")).size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Polyline track = ((List<Polyline>) field(map, "polylines")).get(0);
        assertEquals(7, track.getPoints().size());
        // The start marker sits at latitude 48.129, the same value that appears in the directions
        // request at the end.
        assertEquals(48.129, ((Marker) field(map, "startMarker")).getPosition().latitude, 1e-9);
        assertNotNull(field(map, "endMarker"));
        assertEquals(2, ((Map<?, ?>) field(map, "hotspotMarkers")).size());
        assertEquals(1, ((Map<?, ?>) field(map, "questionMarkers")).size());

        activity.findViewById(R.id.BHotspots).performClick();
        waitFor(() -> shownTab(activity) instanceof RouteHotspotsFragment);
        RecyclerView hotspots = (RecyclerView) ((RouteHotspotsFragment) shownTab(activity)).getView().findViewById(R.id.Rv);
        waitFor(() -> hotspots.getChildCount() == 2);
        assertFalse(visibleTexts(hotspots).contains(activity.getString(R.string.empty_list)));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, and the wrapped SEND intent carries the quoted title in
        // its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"Isarufer-Runde\""));
        shadowOf(activity).clickMenuItem(R.id.action_route_to_start);
        // The directions data ends with the start coordinates 48.129 and 11.576 as the
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=48.129,11.576", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Selects the item of the screen's own options menu. */
    public static void select(Activity activity, int id) {
        // The real menu item is used, not a RoboMenuItem, so a title the activity sets on it can
        // be read back from the same menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    @Test
    public void favoriteAndUnfavoriteFollowCountAndFavoritesTab() {
        ActivityController<MainActivity> main = launch();
        RoutesFragment routes = openRoutes(main.get());
        ActivityController<RouteActivity> route = openRoute(main, routes, "Feldberg-Steig");
        // The count before favoriting is the baseline: favoriting raises it by one, and
        // unfavoriting must bring both the cache and the server back to it.
        int count = cached("Feldberg-Steig").getFavoriteCount();
        select(route.get(), R.id.action_favorite);
        // The favorite creation time being set in the cache marks the toggle as done.
        waitFor(() -> cached("Feldberg-Steig").getFavoriteCreated() != null);
        assertEquals(count + 1, cached("Feldberg-Steig").getFavoriteCount());
        assertEquals(route.get().getString(R.string.action_unfavorite), shadowOf(route.get()).getOptionsMenu().findItem(R.id.action_favorite).getTitle());
        closeRoute(main, route);
        showTab(routes, R.id.BFavorites);
        assertEquals(Arrays.asList("Feldberg-Steig"), titles(routes));
        // a reload keeps it: the server marks the user's favorites
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The refresh is over once the swipe layout stops refreshing.
        waitFor(() -> !((SwipeRefreshLayout) routes.getView().findViewById(R.id.Srl)).isRefreshing());
        assertEquals(Arrays.asList("Feldberg-Steig"), titles(routes));
        // The server is asked directly, for this route and user, to show that the change reached
        // it and not only the cache.
        Route served = RestClient.getInstance().getRoute(cached("Feldberg-Steig").getId(), Persistence.getUser().getId());
        assertEquals(count + 1, served.getFavoriteCount());
        assertNotNull(served.getFavoriteCreated());

        route = openRoute(main, routes, "Feldberg-Steig");
        select(route.get(), R.id.action_favorite);
        waitFor(() -> cached("Feldberg-Steig").getFavoriteCreated() == null);
        assertEquals(count, cached("Feldberg-Steig").getFavoriteCount());
        closeRoute(main, route);
        // After unfavoriting, the favorites tab is empty again once the result has reached the
        // list.
        assertTrue(titles(routes).isEmpty());
        served = RestClient.getInstance().getRoute(cached("Feldberg-Steig").getId(), Persistence.getUser().getId());
        assertEquals(count, served.getFavoriteCount());
        assertNull(served.getFavoriteCreated());
    }

    @Test
    public void routeWithoutTilesIsNotReadyForOffline() throws Exception {
        ActivityController<MainActivity> main = launch();
        // A fresh title on each run keeps this route apart from routes published by earlier runs.
        String title = "Untracked " + System.nanoTime();
        publish(title);
        RouteActivity route = openRoute(main, openRoutes(main.get()), title).get();
        shadowOf(route).clickMenuItem(R.id.action_save_offline);
        // The refusal shows as a toast, with no service started and no route in the offline
        // database.
        assertEquals(route.getString(R.string.toast_route_not_ready_for_download), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(route).getNextStartedService());
        assertEquals(0, Database.getInstance(route).getOffline().getRouteDao().count());
    }
}
