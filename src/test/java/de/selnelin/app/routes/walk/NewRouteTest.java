/*
 * Robolectric tests that record a new route and then cancel, save or publish it. Activities are
 * built with open, which keeps each activity's controller and starting intent in weak maps;
 * rotate, toFront and returnResult look them up there to recreate a screen, bring a parent back or
 * hand it a child's result. startNewRoute goes from the launcher through the routes list and the
 * new-route form into WalkNewActivity, and leaves the main and form screens in static fields. A
 * test can then unwind the stack in the order finish, walk, form, main. Locations, photos and list
 * taps are simulated through Robolectric shadows and checked against the queue database, from
 * which routes disappear on cancel or after upload.
 */
package de.selnelin.app.routes.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Polyline;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import brimebex.DaoSession;
import brimebex.Hotspot;
import brimebex.Question;
import brimebex.Route;
import brimebex.RouteDao;
import brimebex.User;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.profile.ProfileFragment;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.EditTitleActivity;
import de.selnelin.app.routes.NewRouteActivity;
import de.selnelin.app.routes.RouteMapFragment;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.PhotoProvider;
import de.selnelin.app.util.Screen;

/** Recording a new route and finishing it; the steps the hotspot, question and upload tests share. */
@RunWith(RobolectricTestRunner.class)
public class NewRouteTest extends AppTest {

    /**
     * Keyed weakly by activity, so screens from earlier tests drop out once nothing else holds
     * them; each activity maps to the controller that built it.
     */
    private static final Map<Activity, ActivityController<?>> screens = new WeakHashMap<>();
    /**
     * The starting intent of each activity, passed back as the request when its result is
     * delivered.
     */
    private static final Map<Activity, Intent> requests = new WeakHashMap<>();
    public static MainActivity main;
    public static NewRouteActivity create;

    /** The intent the app started last, checked for its screen. */
    public static Intent started(Class<?> screen) {
        // Reads the application-wide queue of started activities, so any screen's start is seen,
        // and the intent is taken off the queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, started(screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume; the controller and intent are recorded so that
        // rotate and returnResult work for this activity.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        requests.put(controller.get(), intent);
        return controller.get();
    }

    /** The device turns: the screen is made anew from its saved state. */
    public static <T extends Activity> T rotate(T activity) {
        // Only activities built by open or rotate are known here; any other activity gives a null
        // controller.
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = (ActivityController<T>) screens.get(activity);
        controller.recreate();
        // recreate swaps in a new activity instance, so the new one is registered and inherits the
        // old request intent, and callers must go on with the returned activity.
        screens.put(controller.get(), controller);
        requests.put(controller.get(), requests.get(activity));
        return controller.get();
    }

    /** The parent comes back to the front as on a device; the finished child's result reaches it then. */
    public static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // The result is delivered while the parent is started but not yet resumed, the order in
        // which Android calls onActivityResult before onResume.
        toFront(parent, () -> shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent()));
    }

    public static void toFront(Activity parent, Runnable whileStarted) {
        // The parent goes through pause, stop and restart as when another screen covered it, and
        // it resumes after the callback.
        screens.get(parent).pause().stop().restart();
        whileStarted.run();
        screens.get(parent).resume();
    }

    /** App start, routes → new → NewRouteActivity (title, description, area help, sub-area) → start. */
    public static WalkNewActivity startNewRoute(String title) {
        main = open(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Both the logged-in user and at least one cached area are awaited before the routes
        // section is opened.
        waitFor(() -> Persistence.getUser() != null && Database.getInstance(main).getCache().getAreaDao().count() > 0);
        main.onSectionSelected(MainMenuItem.ROUTES);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RoutesFragment);
        main.findViewById(R.id.BNew).performClick();
        create = open(NewRouteActivity.class);
        ((EditText) create.findViewById(R.id.EtTitle)).setText(title);
        ((EditText) create.findViewById(R.id.EtDescription)).setText("Along the river");
        create.findViewById(R.id.BHelp).performClick();
        // The help button's MediaActivity start is taken off the queue here, so the later open of
        // WalkNewActivity finds its own intent next.
        started(MediaActivity.class);
        // The sub-area button opens a dialog whose first entry is picked; the recorded route's
        // area is later checked as Oberbayern.
        create.findViewById(R.id.BSelectSubArea).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        create.findViewById(R.id.BStart).performClick();
        return open(WalkNewActivity.class);
    }

    public static FinishNewRouteActivity finishWalk(WalkNewActivity walk) {
        walk.findViewById(R.id.BPause).performClick();
        // The walk is paused before the finish button is pressed, then the finish screen the walk
        // started is built.
        walk.findViewById(R.id.BFinish).performClick();
        return open(FinishNewRouteActivity.class);
    }

    public static Location fix(double lat, double alt, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        // Longitude is fixed and accuracy is set to 5 m, so only latitude, altitude and time vary.
        // At about 111 m per 0.001 degrees of latitude, going from 48.1 to 48.102 covers about 222
        // m.
        location.setLongitude(11.5);
        location.setAltitude(alt);
        location.setAccuracy(5);
        location.setTime(time);
        return location;
    }

    /** Lets the walk's location client connect, then the GPS has the fixes. */
    public static void walk(Activity activity, Location... fixes) {
        LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        waitFor(() -> true);
        // Each location is simulated and then waitFor is called, so the locations are handled one
        // by one in time order.
        for (Location location : fixes) {
            shadowOf(manager).simulateLocation(location);
            waitFor(() -> true);
        }
    }

    /** The camera takes a photo at the given time (and place, degrees north and east) through PhotoProvider. */
    public static void pickPhoto(Activity activity, long time, double... place) throws Exception {
        activity.findViewById(R.id.BSelectImage).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // on a device the system creates the provider when the app starts
        Robolectric.setupContentProvider(PhotoProvider.class, activity.getPackageName());
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        // A blank 64 by 48 JPEG is written into the app's files dir, then given EXIF tags.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // This is the EXIF date format, formatted in the default time zone.
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(time)));
        for (int i = 0; i < place.length; i++) {
            String tag = i == 0 ? ExifInterface.TAG_GPS_LATITUDE : ExifInterface.TAG_GPS_LONGITUDE;
            // Degrees become a degrees/minutes rational: 48.1 gives 48/1, and 48.1 × 60000 % 60000
            // = 6000 is written 6000/1000, that is 6 minutes, with zero seconds. The first value
            // is latitude and any later one is longitude; the refs are always N and E, so only
            // north and east positions can be expressed.
            exif.setAttribute(tag, (int) place[i] + "/1," + Math.round(place[i] * 60000 % 60000) + "/1000,0/1");
            exif.setAttribute(tag + "Ref", i == 0 ? "N" : "E");
        }
        exif.saveAttributes();
        // The chooser result carries no data intent, only RESULT_OK.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** The shown row of an item (not the empty list's row). */
    public static View row(RecyclerView list, int position) {
        // Both checks repeat until the row at the position is laid out and bound with an image
        // view.
        waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null
                && list.getLayoutManager().findViewByPosition(position).findViewById(R.id.Iv) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    public static void tapRow(RecyclerView list, int position) {
        View row = row(list, position);
        // The tap hits the row's centre, in the list's coordinates, through the list's own touch
        // dispatch.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The main looper is advanced a full second so that work the tap posted with a delay has
        // run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Reverse geocoding answers one place in Munich. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Whatever coordinates and maximum are asked for, the same single address is returned.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.GERMAN);
            address.setPostalCode("80331");
            address.setLocality("Muenchen");
            address.setAdminArea("Bayern");
            return Collections.singletonList(address);
        }
    }

    /** Whether the finish screen's feature grid shows the feature at the position as chosen (its icon untinted). */
    static boolean chosen(FinishNewRouteActivity finish, int position) {
        return ((ImageView) row((RecyclerView) finish.findViewById(R.id.Rv), position).findViewById(R.id.Iv)).getColorFilter() == null;
    }

    public static Route queuedRoute(String title) {
        // Reads the queue database, not the cache, and returns the first match or null.
        List<Route> routes = Database.getInstance(RuntimeEnvironment.getApplication()).getQueue().getRouteDao()
                .queryBuilder().where(RouteDao.Properties.Title.eq(title)).list();
        return routes.isEmpty() ? null : routes.get(0);
    }

    @Test
    public void recordsNewRouteTrackDrawnAndCancelRemovesIt() throws Exception {
        String title = "Recorded " + System.nanoTime();
        WalkNewActivity walk = startNewRoute(title);
        Route route = queuedRoute(title);
        // The route is queued as soon as the walk screen opens, before any location.
        assertEquals(0, route.getStatus());
        assertEquals("Along the river", route.getDescription());
        assertEquals("Oberbayern", route.getAreaTitle());
        assertEquals(title, walk.getSupportActionBar().getTitle());

        long now = System.currentTimeMillis();
        walk(walk, fix(48.1, 500, now), fix(48.1005, 510, now + 5000), fix(48.101, 505, now + 10000));
        // Three locations give three track points and three polyline points on the map fragment.
        assertEquals(3, Persistence.toLocations(Persistence.getWalkedTrack(route)).length);
        Field lines = RouteMapFragment.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        // The map fragment is found by the ROUTE_MAP tag, and its private polylines field is read
        // by reflection.
        Polyline line = ((List<Polyline>) lines.get(walk.getSupportFragmentManager()
                .findFragmentByTag(Screen.ROUTE_MAP.toString()))).get(0);
        assertEquals(3, line.getPoints().size());

        // Back asks for confirmation; its positive button discards the route, which then leaves
        // the queue and loses its walked track.
        walk.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(walk::isFinishing);
        assertNull(queuedRoute(title));
        assertFalse(route.hasWalkedTrack());
    }

    @Test
    public void finishSavesRouteWithImageAndEditedTitleAsUnpublishedProfileRoute() throws Exception {
        String title = "Saved " + System.nanoTime();
        WalkNewActivity walk = startNewRoute(title);
        long now = System.currentTimeMillis();
        walk(walk, fix(48.1, 500, now), fix(48.102, 510, now + 5000));
        FinishNewRouteActivity finish = finishWalk(walk);
        Route route = queuedRoute(title);
        assertEquals(48.102, route.getEndLat(), 1e-6);
        // The two locations are 0.002 degrees of latitude apart, about 222 m, hence a length above
        // 200.
        assertTrue(route.getLength() > 200);
        pickPhoto(finish, now);
        // The route entity is re-read so the image path stored by the photo step is visible.
        route.refresh();
        assertTrue(new File(route.getImgLLocal()).exists());

        finish.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        EditTitleActivity edit = open(EditTitleActivity.class);
        assertEquals(title, ((EditText) edit.findViewById(R.id.EtTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.EtTitle)).setText(title + " renamed");
        edit.findViewById(R.id.BSave).performClick();
        assertTrue(edit.isFinishing());
        // The edit screen's result is not delivered; the finish screen is only resumed, and it
        // must show the new title.
        toFront(finish, () -> { });
        assertEquals(title + " renamed", finish.getSupportActionBar().getTitle());
        // a feature chosen before saving
        tapRow((RecyclerView) finish.findViewById(R.id.Rv), 2);

        finish.findViewById(R.id.BSave).performClick();
        route.refresh();
        // Saving moves the status from 0 to 1.
        assertEquals(1, route.getStatus());
        // Results travel back one level at a time, from the finish screen through the walk and the
        // form to main.
        returnResult(finish, walk);
        returnResult(walk, create);
        returnResult(create, main);
        main.onSectionSelected(MainMenuItem.PROFILE);
        waitFor(() -> visibleTexts(main).contains(title + " renamed"));
        // opened again from the profile's route list, the saved route keeps its feature
        tapRow((RecyclerView) main.findViewById(R.id.Rv), 0);
        // Row 0 of the profile list reopens the saved route in FinishNewRouteActivity.
        FinishNewRouteActivity reopened = open(FinishNewRouteActivity.class);
        assertTrue(chosen(reopened, 2));
        assertFalse(chosen(reopened, 1));
    }

    @Test
    public void publishMarksRouteAndChildrenForUploadStartsItAndShowsProfile() {
        String title = "Published " + System.nanoTime();
        WalkNewActivity walk = startNewRoute(title);
        long now = System.currentTimeMillis();
        walk(walk, fix(48.1, 500, now), fix(48.102, 510, now + 5000));
        Route route = queuedRoute(title);
        DaoSession queue = Database.getInstance(main).getQueue();
        // A hotspot and a question attached to the route in the queue give publish child rows to
        // mark.
        Hotspot hotspot = new Hotspot();
        hotspot.setRouteId(route.getId());
        queue.getHotspotDao().insert(hotspot);
        Question question = new Question();
        question.setRouteId(route.getId());
        queue.getQuestionDao().insert(question);

        FinishNewRouteActivity finish = finishWalk(walk);
        // two features chosen, then the first of them again: only the second stays
        RecyclerView features = (RecyclerView) finish.findViewById(R.id.Rv);
        tapRow(features, 0);
        tapRow(features, 1);
        tapRow(features, 0);
        assertFalse(chosen(finish, 0));
        assertTrue(chosen(finish, 1));
        finish.findViewById(R.id.BPublish).performClick();
        assertEquals(958, shadowOf(finish).getResultCode());
        route.refresh();
        hotspot.refresh();
        question.refresh();
        assertEquals(3, route.getStatus());
        assertEquals(2, hotspot.getUploadStatus());
        assertEquals(2, question.getUploadStatus());
        Intent upload = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric only records the service start, so the service is built and its command is
        // run by hand.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        User user = Persistence.getUser();
        waitFor(() -> queuedRoute(title) == null);
        // The server's copy is found through the user's route list, and get fails the test if the
        // title is missing.
        Route uploaded = answer((ApiCallback<User> cb) -> RestClient.getInstance().getUser(user.getId(), user.getId(), cb))
                .getRoutes().stream().filter(r -> r.getTitle().equals(title)).findFirst().get();
        assertEquals(1, uploaded.getFeatures().size());
        // After the taps 0, 1, 0 only position 1 stays chosen, and the server holds exactly one
        // feature, with id 2.
        assertEquals(2L, (long) uploaded.getFeatures().get(0).getId());

        // The same unwinding as after a save ends with main showing the profile.
        returnResult(finish, walk);
        returnResult(walk, create);
        returnResult(create, main);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
    }
}
