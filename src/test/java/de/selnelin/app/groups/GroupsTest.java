/*
 * Exercises the groups section against the backend: member and host tabs, joining by code, hosting
 * a new group with route, mode and photo, and viewing a group as member or host. Activities run
 * through ActivityControllers so a caller can be stopped while the next screen runs: next takes
 * the caller's pending start-for-result and builds the target, back waits for that target to
 * finish and delivers its result code and data to the restarted caller, and answer does the same
 * for a picker or camera with no screen of its own. join and hostOnServer create server state
 * through RestClient before the list is opened. Every test calls launch first, since the helpers
 * read Persistence.getUser, which launch waits for.
 */
package de.selnelin.app.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brimebex.Group;
import brimebex.GroupDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RouteActivity;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.service.DownloadService;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.PhotoProvider;
import retrofit.client.Response;

/**
 * Groups: the list, joining, hosting and viewing a group. Screens another one starts run while their caller is
 * stopped, as on a device (a stopped caller also ends the shared-element exit transition that holds its layout).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppTest {

    private static ActivityController<MainActivity> launch() {
        // The launch intent from the package manager starts MainActivity as the launcher would.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The login completes after startup, so this returns only once a user is stored.
        waitFor(() -> Persistence.getUser() != null);
        return main;
    }

    private static GroupListFragment openGroups(MainActivity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Position is ordinal + 1 because one drawer row precedes the menu items, e.g. ordinal 0
        // is clicked at position 1.
        menu.performItemClick(null, MainMenuItem.GROUPS.ordinal() + 1, 0);
        waitFor(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Type and resumed state are both required because the previous fragment holds the
            // container until the replace transaction has run.
            return shown instanceof GroupListFragment && shown.isResumed();
        });
        return (GroupListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the activity the caller started for a result while the caller is stopped, as the system does. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> caller, Class<T> type) {
        // peek leaves the entry queued so back can take it later and route the result to the
        // request that started it.
        Intent intent = shadowOf(caller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Stopping the caller before building the next screen matches device order and ends the
        // caller's shared-element exit transition.
        caller.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Back to the caller once the started activity has finished: restart, its result, resume. */
    private static void back(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> finished) {
        // The finished screen may close only after an asynchronous server reply, so this waits for
        // its finish call.
        waitFor(finished.get()::isFinishing);
        // receiveResult needs the intent the request was started with so the caller can match it
        // to its request.
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        // The finished screen is torn down before the caller restarts, the order a device uses.
        finished.pause().stop().destroy();
        caller.restart();
        // Result code and data are whatever the finished activity passed to setResult.
        shadowOf(caller.get()).receiveResult(started.intent, shadowOf(finished.get()).getResultCode(),
                shadowOf(finished.get()).getResultIntent());
        caller.resume();
    }

    /** Answers a request to another app (picker, camera) while the caller is stopped. */
    private static void answer(ActivityController<? extends Activity> caller, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        // The other app has no activity here, so the caller just goes through pause, stop and
        // restart before the result arrives.
        caller.pause().stop().restart();
        shadowOf(caller.get()).receiveResult(started.intent, resultCode, data);
        caller.resume();
    }

    /** Taps the list row that shows the text. */
    private static void tapRow(RecyclerView list, String text) {
        waitFor(() -> visibleTexts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (visibleTexts(row).contains(text)) {
                // getLeft and getTop are relative to the RecyclerView, so x and y are the row's
                // center in the list's own coordinates.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A down and an up 50 ms apart at one point form a tap the list's touch handling
                // recognizes, rather than a performClick on the row.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Idling 400 ms lets the tap timeout pass and the posted click handler run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                return;
            }
        }
    }

    /** Joins a group on the server, as another device of the user would. */
    private static void join(String code) {
        // Only the success callback sets the flag, so the wait ends only once the server has
        // confirmed the join.
        boolean[] joined = {false};
        RestClient.getInstance().joinGroup(Persistence.getUser().getId(), code, new ApiCallback<Void>() {
            @Override
            public void success(Void result, Response response) {
                joined[0] = true;
            }
        });
        waitFor(() -> joined[0]);
    }

    /** A group the user hosts on the seeded route, as the upload queue sends it. */
    private static void hostOnServer(String title) {
        Group group = new Group();
        group.setTitle(title);
        // The logged-in user as author is what puts the group in the host tab.
        group.setAuthorId(Persistence.getUser().getId());
        group.setCreated(new Date());
        group.setCopyRouteId(1L);
        // Mode is stored as the WalkMode ordinal; route 1 is the seeded route.
        group.setMode(WalkMode.FREE.ordinal());
        RestClient.getInstance().postNewGroup(group, "");
    }

    @Test
    public void groupsListSplitsMemberAndHostTabsAndRefusesNewGroupOffline() {
        ActivityController<MainActivity> main = launch();
        join("ISAR42");
        hostOnServer("Mondscheinrunde");
        GroupListFragment list = openGroups(main.get());
        // The member tab is the default: the joined group shows, the hosted one does not.
        waitFor(() -> visibleTexts(list.getView()).contains("Isarwanderer"));
        assertFalse(visibleTexts(list.getView()).contains("Mondscheinrunde"));
        // BHost switches to the host tab, where only the hosted group shows.
        list.getView().findViewById(R.id.BHost).performClick();
        waitFor(() -> visibleTexts(list.getView()).contains("Mondscheinrunde"));
        assertFalse(visibleTexts(list.getView()).contains("Isarwanderer"));
        // Clearing the active network makes the device look offline to the new-group check.
        shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Draining the tour's starts lets the final null check see only what BNew started.
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) {
            // the first-run tour
        }
        list.getView().findViewById(R.id.BNew).performClick();
        // Offline, the refusal shows in the action bar title and no new-group screen is started.
        assertEquals(main.get().getString(R.string.group_creation_not_allowed_offline), main.get().getSupportActionBar().getTitle());
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void joinByCodeShowsGroupInMemberTab() {
        ActivityController<MainActivity> main = launch();
        GroupListFragment list = openGroups(main.get());
        list.getView().findViewById(R.id.BNew).performClick();
        ActivityController<NewGroupActivity> newGroup = next(main, NewGroupActivity.class);
        ((EditText) newGroup.get().findViewById(R.id.EtCode)).setText("ISAR42");
        newGroup.get().findViewById(R.id.BJoinGroup).performClick();
        // back hands NewGroupActivity's result to main, which shows the toast and reloads the
        // member tab.
        back(main, newGroup);
        assertEquals(main.get().getString(R.string.toast_join_successful), ShadowToast.getTextOfLatestToast());
        waitFor(() -> visibleTexts(list.getView()).contains("Isarwanderer"));
    }

    @Test
    public void wrongJoinCodeShowsServerMessage() {
        ActivityController<MainActivity> main = launch();
        GroupListFragment list = openGroups(main.get());
        list.getView().findViewById(R.id.BNew).performClick();
        ActivityController<NewGroupActivity> newGroup = next(main, NewGroupActivity.class);
        ((EditText) newGroup.get().findViewById(R.id.EtCode)).setText("NOPE99");
        newGroup.get().findViewById(R.id.BJoinGroup).performClick();
        // A wrong code keeps the screen open and shows the server's text in a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("There is no group with this code"));
        assertFalse(newGroup.get().isFinishing());
    }

    @Test
    public void hostGroupWithChosenRouteModeAndImage() throws Exception {
        // the system starts the manifest's providers with the app
        Robolectric.setupContentProvider(PhotoProvider.class, RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = launch();
        GroupListFragment list = openGroups(main.get());
        list.getView().findViewById(R.id.BNew).performClick();
        ActivityController<NewGroupActivity> newGroup = next(main, NewGroupActivity.class);
        ((EditText) newGroup.get().findViewById(R.id.TvName)).setText("Abendrunde");
        // BNewGroup switches to the hosting form; BSelectRoute only exists after that, hence the
        // wait.
        newGroup.get().findViewById(R.id.BNewGroup).performClick();
        waitFor(() -> newGroup.get().findViewById(R.id.BSelectRoute) != null);
        newGroup.get().findViewById(R.id.BSelectRoute).performClick();
        ActivityController<SelectRouteActivity> select = next(newGroup, SelectRouteActivity.class);
        ((EditText) select.get().findViewById(R.id.EtTitle)).setText("Isarufer");
        // Apply filters the route list by the typed title before the matching row is tapped.
        select.get().findViewById(R.id.BApply).performClick();
        tapRow((RecyclerView) select.get().findViewById(R.id.Rv), "Isarufer-Runde");
        ActivityController<RouteActivity> route = next(select, RouteActivity.class);
        waitFor(() -> route.get().findViewById(R.id.BWalk).isShown());
        // BWalk on the route ends RouteActivity; back carries its result to the route selection,
        // whose finish then carries the choice on to the new-group screen.
        route.get().findViewById(R.id.BWalk).performClick();
        back(select, route);
        back(newGroup, select);
        waitFor(() -> visibleTexts(newGroup.get()).contains("Isarufer-Runde"));
        ((RadioButton) newGroup.get().findViewById(R.id.RbEasy)).setChecked(true);
        newGroup.get().findViewById(R.id.BSelectImage).performClick();
        // the camera app writes its photo through the app's photo provider and answers without data
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A small red 64x48 JPEG written to PhotoProvider.photoUri's path is what the camera would
        // leave.
        photo.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(PhotoProvider.photoUri.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers RESULT_OK with null data, so the app must read the photo from the
        // provider path.
        answer(newGroup, Activity.RESULT_OK, null);
        // the screen turns: the picked image stays the group's
        newGroup.recreate();
        // recreate above rebuilds the screen as a rotation does; the picked image has to survive
        // it through saved state.
        newGroup.get().findViewById(R.id.BCreateGroup).performClick();
        // Creating queues the group and starts UploadService, which is run by hand below.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        back(main, newGroup);
        assertEquals(main.get().getString(R.string.toast_group_is_being_published), ShadowToast.getTextOfLatestToast());
        GroupDao queued = Database.getInstance(main.get()).getQueue().getGroupDao();
        // One queued group before the upload and none after handleIntent shows the service sent
        // it.
        assertEquals(1, queued.count());
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        assertEquals(0, queued.count());
        // Refreshing reloads from the server so the cache holds the uploaded group with the code
        // the server assigned.
        shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
        list.getView().findViewById(R.id.BHost).performClick();
        waitFor(() -> visibleTexts(list.getView()).contains("Abendrunde"));
        // unique expects exactly one cached group with this title.
        Group group = Database.getInstance(main.get()).getCache().getGroupDao().queryBuilder().where(GroupDao.Properties.Title.eq("Abendrunde")).unique();
        assertNotNull(group.getCode());
        // EASY comes from the radio button, route 1 from the chosen route and the large image from
        // the uploaded photo.
        assertEquals(WalkMode.EASY.ordinal(), group.getMode());
        assertEquals(1L, (long) group.getRouteId());
        assertNotNull(group.getImgL());
    }

    @Test
    public void viewGroupAsMemberThenLeave() {
        ActivityController<MainActivity> main = launch();
        join("ISAR42");
        GroupListFragment list = openGroups(main.get());
        tapRow((RecyclerView) list.getView().findViewById(R.id.Rv), "Isarwanderer");
        // The tap starts GroupActivity without a result, so its intent is taken directly and built
        // by hand after main stops.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<GroupActivity> view = Robolectric.buildActivity(GroupActivity.class, intent).setup();
        GroupActivity group = view.get();
        waitFor(() -> visibleTexts(group).contains("Group code: ISAR42"));
        assertEquals("Isarwanderer", group.getSupportActionBar().getTitle());
        group.findViewById(R.id.BMembers).performClick();
        // by name, those without a shown name first; name and province only where the member shows them
        List<String> members = Arrays.asList("Anonymous", "Anna Berg - from Bayern", Persistence.getUser().getName());
        // Names are sorted, members without a shown name appear as "Anonymous" first, and others
        // show name and province joined by " - from ".
        waitFor(() -> visibleTexts(group).containsAll(members));
        List<String> shown = visibleTexts(group);
        // The three entries must follow each other from "Anonymous", which checks their order, not
        // just their presence.
        assertEquals(members, shown.subList(shown.indexOf("Anonymous"), shown.indexOf("Anonymous") + 3));
        group.findViewById(R.id.BAlbum).performClick();
        // The seeded group album holds two photos.
        waitFor(() -> ((RecyclerView) group.findViewById(R.id.Rv)).getChildCount() == 2);
        group.findViewById(R.id.BQuestions).performClick();
        waitFor(() -> visibleTexts(group).contains("Wie heißt der Kiesstrand an der Isar?"));
        shadowOf(group).clickMenuItem(R.id.action_route_to_start);
        // The route-to-start action opens a maps intent with the group's start coordinates as
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=48.129,11.576", shadowOf(group).getNextStartedActivity().getDataString());
        shadowOf(group).clickMenuItem(R.id.action_save_offline);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Saving offline starts DownloadService and marks the cached group offline at once.
        assertTrue(Database.getInstance(group).getCache().getGroupDao().load(1L).getOffline());
        group.findViewById(R.id.BWalk).performClick();
        Intent walk = shadowOf(group).getNextStartedActivity();
        assertEquals(WalkAgainActivity.class.getName(), walk.getComponent().getClassName());
        // Walking starts WalkAgainActivity with the group's mode, EASY, read back from the intent.
        assertEquals(WalkMode.EASY, WalkMode.valueOf(walk));
        shadowOf(group).clickMenuItem(R.id.action_close);
        waitFor(group::isFinishing);
        // For a member, closing means leaving, confirmed by the leave toast.
        assertEquals(group.getString(R.string.toast_leave_group_successful), ShadowToast.getTextOfLatestToast());
        view.pause().stop().destroy();
        main.restart().resume();
        shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
        // After the group screen is torn down and main resumed, a refresh shows the empty-list
        // text.
        waitFor(() -> visibleTexts(list.getView()).contains(main.get().getString(R.string.empty_list)));
    }

    @Test
    public void viewOwnGroupShareCodeThenClose() {
        ActivityController<MainActivity> main = launch();
        hostOnServer("Morgenrunde");
        GroupListFragment list = openGroups(main.get());
        list.getView().findViewById(R.id.BHost).performClick();
        tapRow((RecyclerView) list.getView().findViewById(R.id.Rv), "Morgenrunde");
        main.pause().stop();
        ActivityController<GroupActivity> view = Robolectric.buildActivity(GroupActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        GroupActivity group = view.get();
        // The code is assigned by the server, so it is read from the activity's loaded group.
        String code = group.group.getCode();
        waitFor(() -> visibleTexts(group).contains("Group code: " + code));
        shadowOf(group).clickMenuItem(R.id.action_share_code);
        // Sharing starts a chooser; the intent it wraps in EXTRA_INTENT carries the text.
        Intent share = shadowOf(group).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"Morgenrunde\" - " + group.getString(R.string.join_via_code) + " " + code));
        shadowOf(group).clickMenuItem(R.id.action_close);
        waitFor(group::isFinishing);
        // For the host, closing ends the group, confirmed by a different toast than leaving.
        assertEquals(group.getString(R.string.toast_close_group_successful), ShadowToast.getTextOfLatestToast());
        view.pause().stop().destroy();
        main.restart().resume();
        shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
        waitFor(() -> visibleTexts(list.getView()).contains(main.get().getString(R.string.empty_list)));
    }
}
