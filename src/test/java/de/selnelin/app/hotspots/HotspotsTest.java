/*
 * Drives the app's hotspot screens under Robolectric against the backend seeded with hotspots 1 to
 * 3. Tests start the main screen with start(), open the hotspot grid from the navigation drawer,
 * and learn which hotspots the grid shows by tapping every cell and collecting the "item" extra of
 * each intent it starts. Each tap pauses, stops, restarts and resumes the main screen through the
 * static controller main, so start() must run before any tap. Hotspot screens are built from the
 * tapped intents, and finish() hands their result back to the main screen as the platform would.
 */
package de.selnelin.app.hotspots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import brimebex.Hotspot;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.profile.ProfileActivity;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RouteActivity;

/** Browse and filter hotspots, view a hotspot; seed hotspots 1-3 of the backend. */
@RunWith(RobolectricTestRunner.class)
public class HotspotsTest extends AppTest {

    @Test
    public void gridShowsServerHotspotsFavoritesTabAndRefresh() {
        MainActivity activity = start();
        RecyclerView grid = openHotspots(activity);
        // containsAll rather than equals, so further hotspots in the grid do not fail the check.
        assertTrue(shownIds(activity, grid).containsAll(List.of(1L, 2L, 3L)));

        activity.findViewById(R.id.BFavorites).performClick();
        // The favorites tab starts empty for the fresh user; waiting for the empty-state text lets
        // the tab's load finish first.
        waitFor(() -> isEmptyState(grid));

        // favorited on another device of the user: a refresh brings it into the favorites tab
        HotspotsTest.<Boolean>answer(cb -> RestClient.getInstance().setHotspotAsFavorite(Persistence.getUser().getId(), 2, true, cb));
        // The refresh goes through the activity's options handler, as the toolbar action would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor(() -> !isEmptyState(grid));
        // Only hotspot 2 is a favourite, so the list equals exactly [2].
        assertEquals(List.of(2L), shownIds(activity, grid));
        activity.findViewById(R.id.BAll).performClick();
        // opened again, the section shows the hotspots kept in the cache
        RecyclerView again = openHotspots(activity);
        assertTrue(shownIds(activity, again).containsAll(List.of(1L, 2L, 3L)));
    }

    @Test
    public void filterDrawerNarrowsByTitleZipAndRadius() {
        MainActivity activity = start();
        RecyclerView grid = openHotspots(activity);

        // Filters by title alone; the null arguments leave zip and radius empty. The wait needs 3
        // to appear, then 1 and 2 must be gone.
        applyFilter(activity, "feldberg", null, null);
        waitFor(() -> shownIds(activity, grid).contains(3L));
        assertFalse(shownIds(activity, grid).contains(1L) || shownIds(activity, grid).contains(2L));

        // A new filter replaces the title with empty text and filters by zip alone.
        applyFilter(activity, null, "8154", null);
        waitFor(() -> shownIds(activity, grid).contains(2L));
        assertFalse(shownIds(activity, grid).contains(1L) || shownIds(activity, grid).contains(3L));

        // 1 km around the Flaucher (hotspot 1) takes in the bridge 600 m away, not the Feldberg
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.115);
        here.setLongitude(11.58);
        // The radius filter measures from the last known GPS fix, so it is set on the shadow
        // LocationManager before the filter is applied.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(here.getProvider(), here);
        applyFilter(activity, null, null, "1");
        waitFor(() -> shownIds(activity, grid).containsAll(List.of(1L, 2L)));
        assertFalse(shownIds(activity, grid).contains(3L));
    }

    @Test
    public void filterMatchingNothingShowsEmptyState() {
        MainActivity activity = start();
        RecyclerView grid = openHotspots(activity);
        applyFilter(activity, "no hotspot is called like this", null, null);
        // An empty result is recognised by the empty-state text, as isEmptyState reads it, not by
        // a zero child count.
        waitFor(() -> isEmptyState(grid));
    }

    @Test
    public void hotspotShowsImageAndMapTabsFullscreenAuthorAndRoute() {
        MainActivity activity = start();
        HotspotActivity hotspot = openFromGrid(activity, openHotspots(activity), 1);
        // The favourite-count line is built from the loaded hotspot's own count, so any seeded
        // value passes.
        assertTrue(visibleTexts(hotspot).containsAll(List.of("Flaucher", "Natur", "Kiesbänke mitten in der Stadt.",
                hotspot.getString(R.string.favorites_how_much_users, hotspot.hotspot.getFavoriteCount()),
                hotspot.getString(R.string.more_hotspots_username, "Anna Berg"))));

        hotspot.findViewById(R.id.BFullscreen).performClick();
        Intent fullscreen = shadowOf(hotspot).getNextStartedActivity();
        assertEquals(1L, fullscreen.getLongExtra("item", 0));
        // Building the fullscreen screen from that intent checks that it sets up with the extra
        // without failing.
        Robolectric.buildActivity(HotspotFullscreenActivity.class, fullscreen).setup();

        hotspot.findViewById(R.id.BMoreHotspots).performClick();
        Intent profile = shadowOf(hotspot).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1L, profile.getLongExtra("user_id", 0));

        // The route button is looked up until the map tab shows it; only then are that tab's texts
        // read.
        hotspot.findViewById(R.id.BMap).performClick();
        waitFor(() -> hotspot.findViewById(R.id.BHotspotRoute) != null);
        List<String> texts = visibleTexts(hotspot);
        assertTrue(texts.containsAll(List.of("525", "81371 München Bayern", hotspot.getString(R.string.created_by) + ": Anna Berg")));
        // The creation date is only checked to start with the created_on label and to contain the
        // year, so its exact format may change.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith(hotspot.getString(R.string.created_on)) && t.contains("2015")));

        // the route is not cached yet: it is fetched, then opened
        assertNull(cache().getRouteDao().load(1L));
        hotspot.findViewById(R.id.BHotspotRoute).performClick();
        // peek leaves the intent queued, so the next line can pop it and read its item extra.
        waitFor(() -> RouteActivity.class.getName().equals(shadowOf(hotspot).peekNextStartedActivity().getComponent().getClassName()));
        assertEquals(1L, shadowOf(hotspot).getNextStartedActivity().getLongExtra("item", 0));
        // The click stored the fetched route in the cache.
        assertNotNull(cache().getRouteDao().load(1L));
    }

    @Test
    public void favoriteAndUnfavoriteAreSentAndTheGridFollows() {
        MainActivity activity = start();
        RecyclerView grid = openHotspots(activity);
        HotspotActivity hotspot = openFromGrid(activity, grid, 3);
        // The count before favouriting, for the plus-one check below.
        long count = hotspot.hotspot.getFavoriteCount();
        MenuItem favorite = hotspot.getToolbar().getMenu().findItem(R.id.action_favorite);
        assertEquals(hotspot.getString(R.string.action_favorite), favorite.getTitle());

        hotspot.onOptionsItemSelected(favorite);
        // The menu title turns to unfavorite once the server call has answered.
        waitFor(() -> hotspot.getString(R.string.action_unfavorite).equals(favorite.getTitle()));
        // The cached hotspot's count rose by one, e.g. from 4 to 5.
        assertEquals(count + 1, (long) cache().getHotspotDao().load(3L).getFavoriteCount());
        // The server now records a favourite time for this user.
        assertNotNull(hotspotOnServer(3).getFavoriteCreated());
        // The default false makes a missing extra fail the check.
        assertTrue(finish(activity, hotspot).getBooleanExtra("favorite", false));
        activity.findViewById(R.id.BFavorites).performClick();
        // With the result delivered, the favorites tab shows exactly hotspot 3.
        waitFor(() -> shownIds(activity, grid).equals(List.of(3L)));

        // Reopened from the favorites tab, where 3 is the only cell.
        HotspotActivity again = openFromGrid(activity, grid, 3);
        MenuItem unfavorite = again.getToolbar().getMenu().findItem(R.id.action_favorite);
        assertEquals(again.getString(R.string.action_unfavorite), unfavorite.getTitle());
        again.onOptionsItemSelected(unfavorite);
        waitFor(() -> again.getString(R.string.action_favorite).equals(unfavorite.getTitle()));
        assertNull(hotspotOnServer(3).getFavoriteCreated());
        // Here the default is true, so a missing extra fails the check.
        assertFalse(finish(activity, again).getBooleanExtra("favorite", true));
        // The grid follows the result: the favorites tab becomes empty.
        waitFor(() -> isEmptyState(grid));
    }

    /** The controller of the started app, so that its screen can go behind another and come back. */
    public static ActivityController<MainActivity> main;

    /** startApp(), keeping the screen's controller. */
    public static MainActivity start() {
        // Launches with the package's launch intent, as the launcher would, rather than with a
        // bare MainActivity intent.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume; the controller is kept so that tap() can cycle
        // the screen.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The app is ready only once it has a user, which the tests and hotspotOnServer read
        // through Persistence.getUser().
        waitFor(() -> Persistence.getUser() != null);
        return main.get();
    }

    /** Drawer → hotspots; waits until the grid shows the first answer. */
    static RecyclerView openHotspots(MainActivity activity) {
        // The fragment shown before the click, so the wait can tell when a new one has replaced
        // it.
        Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, MainMenuItem.HOTSPOTS.ordinal() + 1, 0);
        // A one-element array, because a lambda cannot assign a local variable; the wait stores
        // the fragment it found in it.
        Fragment[] shown = new Fragment[1];
        // The wait needs a different fragment that is also resumed, so that getView() below
        // returns its view.
        waitFor(() -> (shown[0] = activity.getSupportFragmentManager().findFragmentById(R.id.container)) != before && shown[0].isResumed());
        RecyclerView grid = (RecyclerView) shown[0].getView().findViewById(R.id.Rv);
        // Children present and no empty-state text mean the first answer from the server has
        // arrived.
        waitFor(() -> grid.getChildCount() > 0 && !isEmptyState(grid));
        return grid;
    }

    static boolean isEmptyState(RecyclerView grid) {
        // The empty_list string among the grid's visible texts marks the empty state; a grid with
        // cells but no such text counts as filled.
        return visibleTexts(grid).contains(grid.getContext().getString(R.string.empty_list));
    }

    /** Fills the filter drawer (opened from the toolbar) and applies it. */
    static void applyFilter(MainActivity activity, String title, String zip, String radius) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        ((EditText) activity.findViewById(R.id.EtTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.EtZip)).setText(zip);
        ((EditText) activity.findViewById(R.id.EtRadius)).setText(radius);
        // setText(null) leaves a field empty, so each call filters only by the values it is given.
        activity.findViewById(R.id.BApply).performClick();
        // Idles the main looper for 500 ms of virtual time so the filtered list is applied before
        // the caller's wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The ids of the hotspots the grid's cells open, scrolling down through all of them. */
    static List<Long> shownIds(Activity activity, RecyclerView grid) {
        List<Long> ids = new ArrayList<>();
        // The item count is read again on each pass, and an empty-state grid yields an empty list.
        // Each pass scrolls to one cell and taps it, e.g. three cells give three taps and three
        // ids in adapter order.
        for (int i = 0; !isEmptyState(grid) && i < grid.getAdapter().getItemCount(); i++) {
            ids.add(tap(activity, grid, cell(grid, i)).getLongExtra("item", 0));
        }
        return ids;
    }

    static View cell(RecyclerView grid, int position) {
        // A RecyclerView binds holders only near its visible window, so scrolling makes the holder
        // exist; the 50 ms idle runs the layout pass, without which
        // findViewHolderForAdapterPosition returns null.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on a row as the user does it; returns the intent the screen started. */
    public static Intent tap(Activity activity, RecyclerView list, View child) {
        // Centre of the cell in the list's coordinates, e.g. left 0 and width 300 give x = 150.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t, and the up comes 50 ms later, so the pair reads as a
        // tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 400 ms idle lets the click handler run and start its screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap reads
        // only its own intent; it returns null when nothing was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // the screen goes behind the one it opened, and comes back
        main.pause().stop().restart().resume();
        return started;
    }

    static HotspotActivity openFromGrid(MainActivity activity, RecyclerView grid, long id) {
        // Taps cells in adapter order until one opens the wanted id; each tap before it also
        // starts a screen, which is dropped.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            Intent intent = tap(activity, grid, cell(grid, i));
            if (intent.getLongExtra("item", 0) == id) {
                // The hotspot screen is built from the tapped intent, so it gets the same extras
                // the grid sent.
                HotspotActivity hotspot = Robolectric.buildActivity(HotspotActivity.class, intent).setup().get();
                // Waiting for BFullscreen lets the screen load before callers read hotspot.hotspot
                // or its texts.
                waitFor(() -> hotspot.findViewById(R.id.BFullscreen) != null);
                return hotspot;
            }
        }
        // Reached only when no cell's item extra matched.
        throw new AssertionError("hotspot " + id + " not in the grid");
    }

    /** Leaves the hotspot screen and hands its result to the grid, as the activity manager does. */
    static Intent finish(MainActivity activity, HotspotActivity hotspot) {
        hotspot.finish();
        Intent result = shadowOf(hotspot).getResultIntent();
        // The hotspot screen's own intent is given as the request, so the main screen's
        // onActivityResult receives the code and data the hotspot screen set.
        shadowOf(activity).receiveResult(hotspot.getIntent(), shadowOf(hotspot).getResultCode(), result);
        // Idling lets the main screen act on the result before callers check the grid.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    public static brimebex.DaoSession cache() {
        // The cache session of the Database singleton, which holds the downloaded hotspots and
        // routes checked in these tests.
        return Database.getInstance(RuntimeEnvironment.getApplication()).getCache();
    }

    static Hotspot hotspotOnServer(long id) {
        // The hotspot as the backend returns it for the current user, fetched through the REST
        // client and answer(), apart from the app's cache.
        return answer(cb -> RestClient.getInstance().getHotspot(id, Persistence.getUser().getId(), cb));
    }
}
