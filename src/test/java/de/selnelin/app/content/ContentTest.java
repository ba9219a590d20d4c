/*
 * Exercises the home image, the info pool and the about list against seeded backend data. Each
 * test starts the main activity with the shared start helper, polls with waitFor until the cache
 * DAO holds rows, then acts through a click or the drawer. The started intent is handed to open,
 * which checks its target and runs the screen through setup. The helpers share one pattern: rows
 * polls the container fragment's RecyclerView until a text is visible, tapRow finds the child
 * showing that text and taps it through the shared tap helper, and html reads back what the
 * screen's WebView last loaded.
 */
package de.selnelin.app.content;

import static de.selnelin.app.hotspots.HotspotsTest.cache;
import static de.selnelin.app.hotspots.HotspotsTest.start;
import static de.selnelin.app.hotspots.HotspotsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import brimebex.User;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.Screen;

/** The home screen, the info pool and the about pages, against the backend's seed about and media entries. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppTest {

    @Test
    public void homeImageOpensTheAboutPageItNames() {
        MainActivity activity = start();
        // The home image only navigates once about entries are cached, so the click waits for
        // them; the next test covers a click without data.
        waitFor(() -> cache().getAboutDao().count() > 0);
        homeImage(activity).performClick();
        // The intent the click started is opened, and open asserts that it targets AboutActivity
        // before building it.
        AboutActivity about = open(AboutActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("Deutscher Wanderverband", about.getToolbar().getTitle());
        assertTrue(html(about).contains("Dachverband"));
    }

    @Test
    public void homeImageBeforeTheDataIsLoadedSaysWait() {
        // a user kept from an earlier run whose login the server refuses now: the app data never comes
        User gone = new User(987654L);
        gone.setEmail("gone@example.org");
        gone.setPassword("0");
        Database.getInstance(RuntimeEnvironment.getApplication()).getOffline().getUserDao().insert(gone);
        MainActivity activity = start();
        // Idling two seconds lets startup and the refused login run, so the click comes after
        // launch but while the cache is still empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        homeImage(activity).performClick();
        // The only feedback is a toast with the wait text.
        assertEquals(activity.getString(R.string.warten), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Passes when nothing was started or the started screen is not AboutActivity; checking for
        // null first keeps getComponent from running on a missing intent.
        assertFalse(next != null && next.getComponent().getClassName().equals(AboutActivity.class.getName()));
    }

    @Test
    public void infoPoolListsMediaAndCategoriesOpensAMediumAndMarksItRead() {
        MainActivity activity = start();
        waitFor(() -> cache().getMediaDao().count() > 0);
        RecyclerView list = openSection(activity, MainMenuItem.INFO_POOL, "Wandern in Bayern");
        List<String> rows = visibleTexts(list);
        // The row list is the failure message, so a failing run shows what was visible.
        assertTrue(rows.toString(), rows.contains("Natur"));
        // "Waldtiere" only appears after tapping the Natur category below, so the top level shows
        // categories, not their contents.
        assertFalse(rows.contains("Waldtiere"));
        assertFalse(rows.contains("Anmelden"));

        MediaActivity medium = open(MediaActivity.class, tapRow(activity, list, "Wandern in Bayern"));
        assertEquals("Wandern in Bayern", medium.getToolbar().getTitle());
        assertNotNull(((ImageView) medium.findViewById(R.id.IvHeader)).getDrawable());
        assertTrue(html(medium).contains("Isarauen"));
        // The content button must bring the fragment tagged Screen.CONTENT_IMAGE to resumed; idle
        // runs the pending fragment transaction first.
        medium.findViewById(R.id.BContent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(medium.getSupportFragmentManager().findFragmentByTag(Screen.CONTENT_IMAGE.toString()).isResumed());

        // Opening the medium recorded its id "1" as read; running UploadService once sends it, and
        // the poll waits until the entry is gone.
        assertTrue(Persistence.getReadInfo().has("1"));
        // Robolectric does not run a started intent service by itself, so it is built and given
        // one start command here.
        Robolectric.buildIntentService(UploadService.class, new Intent(activity, UploadService.class)).create().startCommand(0, 1);
        waitFor(() -> !Persistence.getReadInfo().has("1"));

        // a category row opens the category's list; a medium with neither image nor video shows its description alone
        tapRow(activity, list, "Natur");
        // The category opens a new list in the container, found by polling until one of its rows
        // shows.
        RecyclerView category = rows(activity, "Waldtiere");
        medium = open(MediaActivity.class, tapRow(activity, category, "Aussichtspunkte"));
        assertTrue(html(medium).contains("Blick"));
        // isShown is false because the tabs layout is hidden for a medium with neither image nor
        // video.
        assertFalse(medium.findViewById(R.id.LlTabs).isShown());
    }

    @Test
    public void aboutListsThePagesSortedAndOpensEach() {
        MainActivity activity = start();
        waitFor(() -> cache().getAboutDao().count() > 0);
        RecyclerView list = openSection(activity, MainMenuItem.ABOUT, "Impressum");
        // The expected order is not alphabetical, so the exact comparison checks the app's own
        // sort order.
        assertEquals(List.of("Deutscher Wanderverband", "Impressum", "Datenschutz"), visibleTexts(list));
        AboutActivity about = open(AboutActivity.class, tapRow(activity, list, "Datenschutz"));
        assertEquals("Datenschutz", about.getToolbar().getTitle());
        assertTrue(html(about).contains("Wir speichern nur"));
    }

    private static View homeImage(MainActivity activity) {
        // The home image is the R.id.Iv view inside whichever fragment currently fills the
        // container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.Iv);
    }

    /** Drawer → the section; waits until its list shows the row. */
    private static RecyclerView openSection(MainActivity activity, MainMenuItem section, String row) {
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, section.ordinal() + 1, 0);
        // The position passed above is ordinal + 1 because one row precedes the menu items, e.g.
        // ordinal 0 is clicked at position 1.
        return rows(activity, row);
    }

    private static RecyclerView rows(MainActivity activity, String row) {
        // A one-element array lets the lambda hand the found list back, since captured locals must
        // be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            View screen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            // The container's view is null while a new fragment is still being created; the lookup
            // then yields null and the poll repeats.
            list[0] = screen == null ? null : (RecyclerView) screen.findViewById(R.id.Rv);
            return list[0] != null && visibleTexts(list[0]).contains(row);
        });
        return list[0];
    }

    private static Intent tapRow(Activity activity, RecyclerView list, String row) {
        // Only children currently laid out are searched, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(row)) {
                return tap(activity, list, list.getChildAt(i));
            }
        }
        // Fails with the wanted row and the visible texts.
        throw new AssertionError(row + " not in " + visibleTexts(list));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the target class first makes a wrong screen fail with a clear message instead
        // of a misbuilt activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs work posted during setup, such as loading the page data, before the caller
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String html(Activity activity) {
        // Reads the HTML handed to the last loadData call on the screen's R.id.Wv WebView.
        return shadowOf((WebView) activity.findViewById(R.id.Wv)).getLastLoadData().data;
    }
}
