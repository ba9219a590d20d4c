/*
 * Robolectric tests of the profile screens: the own profile with its routes, hotspots and badges
 * tabs, another user's profile opened from a hotspot, the account editor, and the points and
 * history lists. Each test starts the app, logs in or reuses the stored user, and drives fragments
 * through MainActivity or ProfileActivity. The static helpers wait for a fragment to be resumed in
 * a container, lay out its RecyclerView so rows exist as child views, and read or tap those rows.
 * LoginTest's hold and release let a test keep a server answer back and check what shows before
 * and after it arrives.
 */
package de.selnelin.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.CookieHandler;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import brimebex.DaoSession;
import brimebex.HistoryEntry;
import brimebex.Hotspot;
import brimebex.ProtocolEntry;
import brimebex.Route;
import brimebex.User;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BadgeActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    @Before
    public void recordRequests() {
        // Starts request recording before every test, so later calls such as LoginTest.wasSent can
        // see what was sent.
        LoginTest.record();
    }

    @After
    public void stopRecording() {
        // Clears the process-wide default cookie handler, so no cookie handling set during one
        // test carries into the next.
        CookieHandler.setDefault(null);
    }

    /**
     * Polls until the main container holds a resumed fragment of the given type, then looks it up
     * again because waitFor only reports that the condition held.
     */
    static Fragment shown(FragmentActivity activity, Class<?> type) {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(f) && f.isResumed();
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Same wait as shown, but inside the profile fragment's child container, where its tabs are
     * swapped.
     */
    static Fragment tab(Fragment profile, Class<?> type) {
        waitFor(() -> {
            Fragment f = profile.getChildFragmentManager().findFragmentById(R.id.child_container);
            return type.isInstance(f) && f.isResumed();
        });
        return profile.getChildFragmentManager().findFragmentById(R.id.child_container);
    }

    static RecyclerView list(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.Rv);
        // Robolectric runs no real layout pass, so the list is measured with unspecified specs and
        // laid out into a 1000 by 4000 box; only then are its rows attached as child views that
        // getChildAt and visibleTexts can reach.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The rows of a list, none while it shows its empty-list placeholder (view type 10). */
    static int items(RecyclerView list) {
        return list.getAdapter().getItemViewType(0) == 10 ? 0 : list.getAdapter().getItemCount();
    }

    static List<String> rows(Fragment fragment) {
        return visibleTexts(list(fragment));
    }

    /** A tap on the row at the index, as the list's gesture detector takes it. */
    static void tap(RecyclerView list, int index) {
        View row = list.getChildAt(index);
        long now = SystemClock.uptimeMillis();
        // Down and up land one pixel inside the row's top-left corner, 20 ms apart, which reads as
        // a short tap rather than a long press or scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
        // Idles the main looper 500 ms so any delayed messages posted while handling the touch run
        // before the caller checks what was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, past the first-run tour. */
    static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            // Intents for a class ending in TourActivity are skipped; the loop stops at the first
            // other intent, one without a component, or null when nothing else was started.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith("TourActivity"));
        return intent;
    }

    static User serverUser(long id) {
        // Fetches the server's current copy of the user, asked for on behalf of the logged-in
        // user, so assertions compare against the server rather than the local copy.
        return answer(cb -> RestClient.getInstance().getUser(id, Persistence.getUser().getId(), cb));
    }

    @Test
    public void ownProfileShowsTheRefreshedUserRoutesHotspotsAndBadges() {
        MainActivity main = startApp();
        User anna = LoginTest.serverLogin("anna@example.org", "wandern");
        // Zeroes the stored points and route count so the header's first figures differ from the
        // server's; the wait below then only passes once the refreshed user is drawn.
        Persistence.getUser().setPoints(0);
        Persistence.getUser().setCountRoutes(0);
        Route saved = new Route();
        saved.setTitle("Saved " + System.nanoTime());
        saved.setAuthorId(anna.getId());
        // A route kept locally in the queue database; the routes tab must list it next to the
        // server's "Isarufer-Runde".
        saved.setStatus(1);
        saved.setCreated(new Date());
        Database.getInstance(main).getQueue().getRouteDao().insert(saved);

        main.onSectionSelected(MainMenuItem.PROFILE);
        Fragment profile = shown(main, ProfileFragment.class);
        View view = profile.getView();
        waitFor(() -> text(view, R.id.TvPoints).equals(AppUtils.formatPointCount(anna.getPoints(), main)));
        assertEquals(AppUtils.formatRouteCount(anna.getCountRoutes(), main), text(view, R.id.TvRoutes));
        assertEquals("Anna Berg", text(view, R.id.TvName));
        assertEquals("Bayern", text(view, R.id.TvLocation));
        assertEquals(anna.getRankName(), text(view, R.id.TvRank));
        List<String> routes = rows(tab(profile, ProfileRoutesFragment.class));
        assertTrue(routes.toString(), routes.contains("Isarufer-Runde") && routes.contains(saved.getTitle()));

        view.findViewById(R.id.BHotspots).performClick();
        assertEquals(anna.getCountHotspots(), items(list(tab(profile, ProfileHotspotsFragment.class))));

        view.findViewById(R.id.BBadges).performClick();
        RecyclerView badges = list(tab(profile, ProfileBadgesFragment.class));
        assertEquals(2, items(badges));
        tap(badges, 0);
        Intent intent = nextStarted(main);
        assertEquals(BadgeActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a real BadgeActivity, since Robolectric records
        // started activities without launching them.
        BadgeActivity badge = Robolectric.buildActivity(BadgeActivity.class, intent).setup().get();
        assertTrue(visibleTexts(badge).contains("Erste Schritte"));
        badge.findViewById(R.id.BShare).performClick();
        // Sharing starts a chooser; the actual share intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(badge).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Erste Schritte"));
        // The expected stream is the server base URL plus the large-image path of the badge whose
        // id came in the "item" extra.
        String image = AppGlobals.baseUrl + Database.getInstance(main).getCache().getBadgeDao().load(intent.getLongExtra("item", 0)).getImgL();
        assertEquals(Uri.parse(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
        badge.findViewById(R.id.BClose).performClick();
        assertTrue(badge.isFinishing());
    }

    /** An answer that comes after the account screen was opened and left draws into the profile's new view. */
    @Test
    public void ownProfileAnsweredAfterTheAccountScreenWasLeftDrawsIntoTheNewView() {
        MainActivity main = startApp();
        User anna = LoginTest.serverLogin("anna@example.org", "wandern");
        String points = AppUtils.formatPointCount(anna.getPoints(), main);
        // Holds back the profile request so its answer can be released only after the profile view
        // has been replaced.
        LoginTest.hold("/users.php");
        main.onSectionSelected(MainMenuItem.PROFILE);
        shown(main, ProfileFragment.class);
        waitFor(() -> LoginTest.wasSent("/users.php", null));
        shadowOf(main).clickMenuItem(R.id.action_account);
        shown(main, UserAccountFragment.class);
        // Clears LoginTest.held before leaving the account screen, ahead of the back press that
        // rebuilds the profile.
        LoginTest.held = null;
        main.onBackPressed();
        TextView shownPoints = (TextView) shown(main, ProfileFragment.class).getView().findViewById(R.id.TvPoints);
        waitFor(() -> points.equals(shownPoints.getText().toString()));
        // Blanking the text makes the final wait prove that the late answer, once released, writes
        // into this new view and not into the one torn down when the account screen opened.
        shownPoints.setText("");
        LoginTest.release.countDown();
        waitFor(() -> points.equals(shownPoints.getText().toString()));
    }

    @Test
    public void anotherUsersProfileFromAHotspotShowsOnlyWhatTheUserShows() {
        MainActivity main = startApp();
        // the hotspot of the other user, in the cache as the hotspot list leaves it
        LoginTest.<Hotspot>answer(cb -> RestClient.getInstance().getHotspot(3, Persistence.getUser().getId(), cb));
        HotspotActivity hotspot = Robolectric.buildActivity(HotspotActivity.class,
                new Intent(main, HotspotActivity.class).putExtra("item", 3L).putExtra("wich_db", "CACHE")).setup().get();
        waitFor(() -> hotspot.findViewById(R.id.BMoreHotspots) != null);
        hotspot.findViewById(R.id.BMoreHotspots).performClick();
        Intent intent = nextStarted(hotspot);
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Fragment profile = shown(activity, ProfileFragment.class);
        View view = profile.getView();
        User ben = serverUser(2);
        // Ben's profile hides his name and location, while rank, points and hotspots still show;
        // the name must not appear anywhere on screen.
        assertEquals(View.GONE, view.findViewById(R.id.TvName).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.TvLocation).getVisibility());
        assertEquals(ben.getRankName(), text(view, R.id.TvRank));
        assertEquals(AppUtils.formatPointCount(ben.getPoints(), activity), text(view, R.id.TvPoints));
        assertFalse(visibleTexts(activity).contains("Ben Köhler"));
        assertEquals(ben.getCountHotspots(), items(list(tab(profile, ProfileHotspotsFragment.class))));
    }

    @Test
    public void anotherUsersProfileAnsweredWhileInTheBackgroundShowsOnReturn() {
        MainActivity main = startApp();
        LoginTest.hold("/users.php");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(main, ProfileActivity.class).putExtra("user_id", 2L)).setup();
        // The activity is stopped while the held profile request is still out, so its answer
        // arrives in the background.
        controller.pause().stop();
        LoginTest.release.countDown();
        // The progress bar going away marks that the answer was handled while stopped; the header
        // is checked only after restart and resume.
        waitFor(() -> controller.get().findViewById(R.id.Pb).getVisibility() == View.GONE);
        controller.restart().resume();
        View view = shown(controller.get(), ProfileFragment.class).getView();
        assertEquals(AppUtils.formatPointCount(serverUser(2).getPoints(), main), text(view, R.id.TvPoints));
    }

    @Test
    public void unknownUserShowsAuthorDoesNotExistAndCloses() {
        MainActivity main = startApp();
        // A user id the test expects the server not to know; the activity must report that in a
        // dialog and finish.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(main, ProfileActivity.class).putExtra("user_id", 987654321L)).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.toast_author_does_not_exist), LoginTest.message(LoginTest.latestDialog()));
    }

    @Test
    public void accountSavesNameLocationAndPicture() throws Exception {
        MainActivity main = startApp();
        long id = Persistence.getUser().getId();
        main.onSectionSelected(MainMenuItem.PROFILE);
        shown(main, ProfileFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_account);
        shown(main, UserAccountFragment.class);
        main.findViewById(R.id.BSelectImage).performClick();
        Intent chooser = nextStarted(main);
        // the camera is given the app's PhotoProvider as output: it writes photo.jpg there and answers without data
        assertEquals("image/jpeg", main.getContentResolver().getType(Uri.parse("content://" + main.getPackageName() + "/")));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(main.getFilesDir(), "photo.jpg"));
        // The camera result carries no data, so the picture is read from photo.jpg rather than
        // from the intent.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        ((TextView) main.findViewById(R.id.EtName)).setText("Neuer Name");
        ((TextView) main.findViewById(R.id.EtLocation)).setText("Hessen");
        main.findViewById(R.id.BSave).performClick();

        View view = shown(main, ProfileFragment.class).getView();
        assertEquals("Neuer Name", text(view, R.id.TvName));
        assertEquals("Hessen", text(view, R.id.TvLocation));
        assertEquals("Neuer Name", Database.getInstance(main).getOffline().getUserDao().load(id).getName());
        // The saved picture is copied locally under the user's id with an _l suffix.
        assertTrue(new File(main.getFilesDir(), "User" + id + "_l.jpg").isFile());
        // the header shows the new picture, not the placeholder it had without one
        waitFor(() -> {
            Drawable picture = ((ImageView) view.findViewById(R.id.Iv)).getDrawable();
            // The header must hold a bitmap not created from the ic_profile placeholder resource.
            return picture instanceof BitmapDrawable && shadowOf(picture).getCreatedFromResId() != R.drawable.ic_profile;
        });
        User server = serverUser(id);
        assertEquals("Hessen", server.getProvince());
        assertTrue(server.getImgL(), server.getImgL().startsWith("/img/users/"));
    }

    @Test
    public void pointsAndHistoryShowTheCacheFirstThenTheServer() {
        MainActivity main = startApp();
        DaoSession cache = Database.getInstance(main).getCache();
        // Waits until the cache has media, then marks info 1 read on the server, which the wait
        // below expects to bring the user to one point.
        waitFor(() -> cache.getMediaDao().count() > 0);
        RestClient.getInstance().postInfoRead(1, Persistence.getUser().getId(), System.currentTimeMillis());
        // Inserted cache rows dated at the epoch, titled "Cached" and marked FOUND, are what the
        // lists must show before the server answers.
        cache.getProtocolEntryDao().insert(new ProtocolEntry(null, "Cached", null, "FOUND", 10, new Date(0), new Date(), null));
        cache.getHistoryEntryDao().insert(new HistoryEntry(null, "Cached", null, "FOUND", new Date(0), new Date(), null));
        String read = "\"Wandern in Bayern\" " + main.getString(R.string.read), cached = "\"Cached\" " + main.getString(R.string.found);
        main.onSectionSelected(MainMenuItem.PROFILE);
        shown(main, ProfileFragment.class);
        waitFor(() -> Persistence.getUser().getPoints() == 1);

        LoginTest.hold("/protocol.php");
        shadowOf(main).clickMenuItem(R.id.action_points);
        Fragment points = shown(main, UserPointsFragment.class);
        // The title carries the user's point count in parentheses, here 1 from the read info.
        assertEquals(main.getString(R.string.points_protocol) + " (1)", main.getSupportActionBar().getTitle());
        assertEquals(cached, rows(points).get(0));
        LoginTest.release.countDown();
        waitFor(() -> rows(points).contains(read));
        // Once the server answer arrives it replaces the cached rows instead of adding to them.
        assertFalse(rows(points).contains(cached));
        assertTrue(rows(points).contains(AppUtils.formatPointCount(1, main)));

        main.onBackPressed();
        shown(main, ProfileFragment.class);
        LoginTest.hold("/history.php");
        shadowOf(main).clickMenuItem(R.id.action_history);
        Fragment history = shown(main, UserHistoryFragment.class);
        assertEquals(main.getString(R.string.history), main.getSupportActionBar().getTitle());
        assertEquals(cached, rows(history).get(0));
        LoginTest.release.countDown();
        waitFor(() -> rows(history).contains(read));
        assertFalse(rows(history).contains(cached));
    }
}
