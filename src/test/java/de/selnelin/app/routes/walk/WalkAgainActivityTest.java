/*
 * Robolectric tests that drive WalkAgainActivity along the seeded route in the free (BFree),
 * ordered (BExpert) and easy (BEasy) modes, and check what gets queued, tracked, shown and
 * uploaded. The public static helpers are shared with other tests: walk() opens a walk and leaves
 * it waiting for the start fix, at() feeds GPS fixes, open() and close() follow the intents
 * between screens, and dialog(), ok(), tap() and alarms() act and check the way a user would. The
 * field started and the walk's static timer are shared across calls, so the timer is cancelled
 * after every test.
 */
package de.selnelin.app.routes.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import brimebex.DaoSession;
import brimebex.Hotspot;
import brimebex.HotspotFound;
import brimebex.HotspotFoundDao;
import brimebex.Route;
import brimebex.RouteDone;
import brimebex.RouteDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.hotspots.FindHotspotActivity;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.questions.QuestionActivity;
import de.selnelin.app.questions.QuizQuestionActivity;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RouteActivity;
import de.selnelin.app.routes.WalkModeActivity;
import de.selnelin.app.service.PlaySound;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.views.CompassView;

/** Walks of the seeded route "Isarufer-Runde": start and end at START, then hotspot 1, question 1, hotspot 2. */
@RunWith(RobolectricTestRunner.class)
public class WalkAgainActivityTest extends AppTest {
    /**
     * Points are {latitude, longitude}, with an optional altitude as a third element. FLAUCHER and
     * QUESTION lie 0.001° of latitude apart.
     */
    public static final double[] START = {48.129, 11.576}, FLAUCHER = {48.115, 11.58}, QUESTION = {48.116, 11.58};
    /** The intent of the screen last opened by open(). */
    public static Intent started;

    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After
    public void stopWalkTimer() {
        stopTimer();
    }

    /** The walk's timer is static and would go on ticking into the next test. */
    public static void stopTimer() {
        // A test can end before any walk has set the timer, so it is cancelled only when it
        // exists.
        if (WalkActivity.timer != null) {
            WalkActivity.timer.cancel();
        }
    }

    /** A GPS fix at the point, as the location stand-in passes it on. */
    public static void at(double[] point) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point[0]);
        fix.setLongitude(point[1]);
        // Without a third element the altitude is 520, so START, FLAUCHER and QUESTION are all
        // fixes at 520 m.
        fix.setAltitude(point.length > 2 ? point[2] : 520);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's location manager hands the fix to every listener registered for GPS.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A condition that is already true gives the activity a turn to handle the fix before the
        // caller asserts.
        waitFor(() -> true);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Route list → route screen → walk button → the mode button → the walk, past "go to start". */
    public static WalkAgainActivity walk(int modeButton) {
        MainActivity main = startApp();
        // Both providers are switched on before the walk starts, so it finds them enabled.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, MainMenuItem.ROUTES.ordinal() + 1, 0);
        RouteDao routes = Database.getInstance(main).getCache().getRouteDao();
        // The route list fills the cache asynchronously, so the test waits until the route row
        // exists before reading it.
        waitFor(() -> routes.queryBuilder().where(RouteDao.Properties.Title.eq("Isarufer-Runde")).count() == 1);
        Route route = routes.queryBuilder().where(RouteDao.Properties.Title.eq("Isarufer-Runde")).unique();
        // the intent RouteListFragment.openRoute builds for a cached route
        RouteActivity routeScreen = Robolectric.buildActivity(RouteActivity.class, WalkMode.NONE.setFor(new Intent(main, RouteActivity.class))
                .putExtra("item", route.getId()).putExtra("wich_db", route.getDb()).putExtra("walking", false).putExtra("from_group", false)).setup().get();
        // Pb is hidden once the route screen has loaded; a click on BWalk before then would come
        // too early.
        waitFor(() -> routeScreen.findViewById(R.id.Pb).getVisibility() == View.GONE);
        routeScreen.findViewById(R.id.BWalk).performClick();
        WalkModeActivity modes = open(routeScreen, WalkModeActivity.class);
        modes.findViewById(modeButton).performClick();
        WalkAgainActivity walk = open(modes, WalkAgainActivity.class);
        // Every walk begins with the go-to-start dialog, so callers get a walk that waits for its
        // first fix.
        ok(walk.getString(R.string.go_to_start));
        return walk;
    }

    /** Starts the screen the activity asked for last of this type, with that intent. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        // Lets any pending startActivity calls take place before the queue of started intents is
        // read.
        waitFor(() -> true);
        started = null;
        // Drains the whole queue and keeps the last matching intent. The others are dropped, so a
        // later open() sees only screens started after this call.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                started = i;
            }
        }
        // Fails with the screen's name if no intent of that type was started.
        assertNotNull(type.getSimpleName() + " started", started);
        return NewRouteTest.open(type, started);
    }

    /** Closes the screen as the user would and hands its result to the screen that started it. */
    public static void close(Activity child, Intent startedWith, Activity parent) {
        // Some screens finish themselves, for example after Save, so finish() is called only when
        // needed.
        if (!child.isFinishing()) {
            child.finish();
        }
        // receiveResult matches startedWith against the parent's own startActivityForResult calls
        // to find the request code, so it must be the exact intent that open() returned in
        // started.
        shadowOf(parent).receiveResult(startedWith, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitFor(() -> true);
    }

    public static AlertDialog dialog(String message) {
        // Waits for the newest dialog to show. Only that dialog is checked, so an older one still
        // open is ignored.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must match exactly, so the wrong dialog fails here instead of being
        // dismissed.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    public static void ok(String message) {
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Touches the middle of the view through its window, where whatever is drawn on top takes it. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre point, in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Dispatching at the root lets hit-testing pick the topmost view, so an overlapping view
        // would take the tap and the click on the target would not happen.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event 10 ms after DOWN at the same point finishes the click.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    /** How often the alarm sound was started since the last call. */
    static int alarms() {
        int count = 0;
        // Drains the started-service queue, so a call made before an action clears older starts
        // and the next call counts only that action's alarms.
        for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
            // Only PlaySound starts count; other services, such as uploads, are skipped.
            count += PlaySound.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void freeWalkOpensEachTargetInRange() throws Exception {
        WalkAgainActivity walk = walk(R.id.BFree);
        walk.findViewById(R.id.BHotspots).performClick();
        // The hotspot list must show both hotspots of the route.
        waitFor(() -> walk.findViewById(R.id.Rv) != null && ((RecyclerView) walk.findViewById(R.id.Rv)).getAdapter().getItemCount() == 2);
        walk.findViewById(R.id.BQuestions).performClick();
        waitFor(() -> visibleTexts(walk).contains("Wie heißt der Kiesstrand an der Isar?"));
        // Back to the map, which the fixes below act on.
        walk.findViewById(R.id.BMap).performClick();

        at(START);
        ok(walk.getString(R.string.start_found));
        // Reaching the start raises exactly one alarm.
        assertEquals(1, alarms());
        // In free mode a hotspot in range opens by itself, with just_found set, and one found
        // record is queued.
        at(FLAUCHER);
        open(walk, HotspotActivity.class);
        assertEquals(1L, started.getLongExtra("item", 0));
        assertTrue(started.getBooleanExtra("just_found", false));
        assertEquals(1, Database.getInstance(walk).getQueue().getHotspotFoundDao().count());
        // 0.001° away from Flaucher, the question is now in range and is offered through a dialog.
        at(QUESTION);
        ok(walk.getString(R.string.question_found));
        open(walk, QuestionActivity.class);
        assertEquals(1L, started.getLongExtra("item", 0));
        // Coming back to START after the targets ends the walk.
        at(START);
        dialog(walk.getString(R.string.end_found));

        assertEquals("km", text(walk, R.id.TvDistance2));
        // The track holds the four fixes START, FLAUCHER, QUESTION and START.
        assertEquals(4, Persistence.toLocations(Persistence.getWalkedTrack(walk.route)).length);
    }

    @Test
    public void orderedWalkLeadsFromTargetToTarget() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The rotation sensor must exist before the walk starts, or the compass cannot register
        // for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        WalkAgainActivity walk = walk(R.id.BExpert);
        assertTrue(shadowOf(sensors).hasListener(walk));
        assertEquals(View.VISIBLE, walk.findViewById(R.id.LlCompass).getVisibility());

        at(START);
        ok(walk.getString(R.string.start_found));
        // Once the start is found, the first target of the ordered walk is Flaucher.
        assertTrue(visibleTexts(open(walk, FindHotspotActivity.class)).contains("Flaucher"));
        // the device faces magnetic north, whose true heading is the declination: the arrow shows that heading less the bearing to Flaucher
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[]{0, 0, 0}).build());
        Location here = new Location(""), flaucher = new Location("");
        here.setLatitude(START[0]);
        here.setLongitude(START[1]);
        flaucher.setLatitude(FLAUCHER[0]);
        flaucher.setLongitude(FLAUCHER[1]);
        // The declination uses START, 520 m and the current time, the same as the fix passed to
        // at().
        float declination = new GeomagneticField((float) START[0], (float) START[1], 520, System.currentTimeMillis()).getDeclination();
        // direction is private in CompassView, so it is read by reflection.
        Field direction = CompassView.class.getDeclaredField("direction");
        direction.setAccessible(true);
        // Allows 0.1° for rounding between the two calculations.
        assertEquals(declination - here.bearingTo(flaucher), direction.getDouble(walk.findViewById(R.id.compass)), 0.1);
        at(FLAUCHER);
        walk.findViewById(R.id.IvTargetHotspot).performClick();
        HotspotActivity hotspot = open(walk, HotspotActivity.class);
        // Kept before the next open() overwrites started, because close() needs this exact intent.
        Intent hotspotIntent = started;
        hotspot.findViewById(R.id.BFind).performClick();
        // Returning the found hotspot moves the walk on to its next target.
        close(hotspot, hotspotIntent, walk);
        // the question is next
        assertEquals("111 m", text(walk, R.id.TvDistanceToTarget));
        // Skipping the question makes Tierparkbrücke, the last target, the current one.
        walk.findViewById(R.id.BSkip).performClick();
        assertTrue(visibleTexts(open(walk, FindHotspotActivity.class)).contains("Tierparkbrücke"));
        walk.findViewById(R.id.BSkip).performClick();
        // With no target left, Skip is hidden.
        assertEquals(View.INVISIBLE, walk.findViewById(R.id.BSkip).getVisibility());
        // Clears the services started so far, so the check below counts only the end alarm.
        alarms();
        at(START);
        dialog(walk.getString(R.string.end_found));
        assertEquals(1, alarms());
    }

    @Test
    public void leavingThePauseAreaWarns() {
        WalkAgainActivity walk = walk(R.id.BEasy);
        at(START);
        walk.findViewById(R.id.BPause).performClick();
        // While paused, the button's first child shows the resume text and Finish appears.
        assertEquals(walk.getString(R.string.resume), ((TextView) ((android.view.ViewGroup) walk.findViewById(R.id.BPause)).getChildAt(0)).getText());
        assertEquals(View.VISIBLE, walk.findViewById(R.id.BFinish).getVisibility());
        // Clears earlier services, so the next count covers only the geofence alarm.
        alarms();
        // About 67 m north of START, a fix outside the pause area that the activity warns about.
        at(new double[]{48.1296, 11.576});
        ok(walk.getString(R.string.pause_geofence_exited_message));
        assertEquals(1, alarms());
        walk.findViewById(R.id.BPause).performClick();
        // Resuming hides Finish again.
        assertEquals(View.GONE, walk.findViewById(R.id.BFinish).getVisibility());
    }

    @Test
    public void findingTheCurrentHotspotQueuesItAndOffersAQuiz() {
        WalkAgainActivity walk = walk(R.id.BEasy);
        at(START);
        ok(walk.getString(R.string.start_found));
        // The hotspot is opened from the panel while the device is still at START, far from it.
        walk.findViewById(R.id.IvTargetHotspot).performClick();
        // the device turned on the current target: it can still be found
        HotspotActivity hotspot = NewRouteTest.rotate(open(walk, HotspotActivity.class));
        Intent hotspotIntent = started;
        assertEquals(View.VISIBLE, hotspot.findViewById(R.id.BFind).getVisibility());
        hotspot.findViewById(R.id.BFind).performClick();
        // Too far away, Find only shows the toast.
        assertEquals(walk.getString(R.string.toast_not_close_enough_hotspots), ShadowToast.getTextOfLatestToast());

        at(FLAUCHER);
        hotspot.findViewById(R.id.BFind).performClick();
        // Now in range, Find queues a HotspotFound for hotspot 1 under the current user.
        HotspotFound found = Database.getInstance(walk).getQueue().getHotspotFoundDao().queryBuilder()
                .where(HotspotFoundDao.Properties.HotspotId.eq(1L)).unique();
        assertEquals(Persistence.getUser().getId(), found.getUserId());
        ok(walk.getString(R.string.do_quiz));
        // Accepting the quiz starts QuizQuestionActivity from the hotspot screen, not from the
        // walk.
        open(hotspot, QuizQuestionActivity.class);
        close(hotspot, hotspotIntent, walk);
        // The returned result moves the walk on to the question.
        assertEquals("111 m", text(walk, R.id.TvDistanceToTarget));
        // a finger on Skip, as the window hands it on (the walk's bars must not cover the target panel): Tierparkbrücke is next
        tap(walk.findViewById(R.id.BSkip));
        assertEquals("575 m", text(walk, R.id.TvDistanceToTarget));
    }

    @Test
    public void finishQueuesTheWalkAsDoneAndReturns() {
        WalkAgainActivity walk = walk(R.id.BFree);
        // The two fixes climb from 521 m to 530 m, the rise of 9 asserted below.
        at(new double[]{48.125, 11.579, 521});
        at(new double[]{48.124, 11.572, 530});
        DaoSession queue = Database.getInstance(walk).getQueue();
        // walk.route is the walk's own record in the queue database, not the cached route.
        Long walkRecord = walk.route.getId();
        // a hotspot added on the walk, as EditHotspotActivity stores it outside NEW mode
        Hotspot added = new Hotspot();
        added.setQueue(true);
        added.setRouteId(walkRecord);
        // Points the hotspot's server route at the walk record, so the asserted value 1 shows that
        // saving rewrote it to the route's id.
        added.setRouteServerId(walkRecord);
        added.setTitle("Biergarten");
        queue.getHotspotDao().insert(added);

        // Finish appears only while paused.
        walk.findViewById(R.id.BPause).performClick();
        walk.findViewById(R.id.BFinish).performClick();
        FinishReWalkedRouteActivity finish = open(walk, FinishReWalkedRouteActivity.class);
        Intent finishIntent = started;
        assertEquals("Isarufer-Runde", finish.getSupportActionBar().getTitle());
        finish.findViewById(R.id.BSave).performClick();

        // The first RouteDone in the queue is the walk just saved, checked against the route, the
        // user and the walk's length.
        RouteDone done = queue.getRouteDoneDao().loadAll().get(0);
        assertEquals(1L, (long) done.getRouteId());
        assertEquals(Persistence.getUser().getId(), done.getUserId());
        assertEquals(walk.route.getLength(), done.getLength());
        assertEquals(9, walk.route.getRise());
        assertTrue(done.getLength() > 500 && done.getDuration() > 0);
        added.refresh();
        assertEquals(1L, (long) added.getRouteServerId());
        assertEquals(3, added.getUploadStatus());
        // Saving deletes the walk record and clears its walked track.
        assertNull(queue.getRouteDao().load(walkRecord));
        assertFalse(walk.route.hasWalkedTrack());
        // Saving also starts the upload of the queue.
        Intent upload = shadowOf(app()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Delivers the finish screen's result, which makes the walk finish with RESULT_OK.
        close(finish, finishIntent, walk);
        assertTrue(walk.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(walk).getResultCode());

        // the upload sends the walk to the server
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        long user = Persistence.getUser().getId();
        // Done once the server reports the same length for route 1 and this user.
        waitFor(() -> RestClient.getInstance().getRoute(1, user).getDoneLength() == done.getLength());
    }

    @Test
    public void abortRemovesOnlyTheWalkRecord() {
        WalkAgainActivity walk = walk(R.id.BFree);
        // a route recorded earlier waits in the queue
        DaoSession queue = Database.getInstance(app()).getQueue();
        // A route recorded before the walk, which the abort must not touch.
        Route recorded = new Route();
        recorded.setTitle("Recorded before");
        queue.getRouteDao().insert(recorded);
        at(START);
        // One fix is enough to give the walk a track.
        assertTrue(walk.route.hasWalkedTrack());

        // Back asks for confirmation before anything is removed.
        walk.onBackPressed();
        ok(walk.getString(R.string.confirm_message_remove_existing));
        assertTrue(walk.isFinishing());
        assertFalse(walk.route.hasWalkedTrack());
        // Only the earlier route remains in the queue, and the cached route is still there.
        assertEquals(1, queue.getRouteDao().count());
        assertEquals("Recorded before", queue.getRouteDao().loadAll().get(0).getTitle());
        assertEquals(1, Database.getInstance(app()).getCache().getRouteDao().queryBuilder().where(RouteDao.Properties.Title.eq("Isarufer-Runde")).count());
    }

    @Test
    public void freeWalkGoesOnAfterTheDeviceTurns() {
        WalkAgainActivity first = walk(R.id.BFree);
        first.findViewById(R.id.BMap).performClick();
        // turned after the first second, before any fix: the first fix adds no distance and no rise
        waitFor(() -> first.lastUpdateTime > 0);
        WalkAgainActivity walk = NewRouteTest.rotate(first);
        at(START);
        ok(walk.getString(R.string.start_found));
        // At the start the distance walked shows as below 100.
        assertEquals("<100", text(walk, R.id.TvDistance));
        // 10 m above START's default of 520 m, so a rise of exactly 10 shows that the first fix
        // after the turn added nothing.
        at(new double[]{48.1295, 11.576, 530});
        assertEquals(10, walk.totalRise, 1e-6);
        // turned again once the start was found: a target in range still opens
        walk = NewRouteTest.rotate(walk);
        at(FLAUCHER);
        open(walk, HotspotActivity.class);
        assertEquals(1L, started.getLongExtra("item", 0));
    }

    @Test
    public void routeMissingFromTheCacheShowsAnErrorAndSurvivesTurning() {
        startApp();
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Id 9999 is not in the cache, so loading the route fails.
        WalkAgainActivity walk = NewRouteTest.open(WalkAgainActivity.class, WalkMode.FREE.setFor(new Intent(app(), WalkAgainActivity.class))
                .putExtra("item", 9999L).putExtra("wich_db", "CACHE").putExtra("walking", false));
        ok(walk.getString(R.string.error_loading_route));
        // A fix and a turn after the error must not break the screen, and back still closes it.
        at(START);
        walk = NewRouteTest.rotate(walk);
        walk.onBackPressed();
        assertTrue(walk.isFinishing());
    }
}
