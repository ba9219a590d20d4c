/*
 * Adds, edits and removes a hotspot on a route being recorded, checking the upload queue after
 * each step. NewRouteTest's helpers start a new route, feed location fixes, open the started
 * activity, pick a photo with a taken time and optional place, and return the editor's result to
 * the walk screen; the class runs with NewRouteTest.Places installed as a shadow. A photo without
 * a place of its own gives the hotspot the place of the next track point after the photo's time,
 * while a photo with its own place moves the hotspot there.
 */
package de.selnelin.app.hotspots;

import static de.selnelin.app.routes.walk.NewRouteTest.fix;
import static de.selnelin.app.routes.walk.NewRouteTest.open;
import static de.selnelin.app.routes.walk.NewRouteTest.pickPhoto;
import static de.selnelin.app.routes.walk.NewRouteTest.returnResult;
import static de.selnelin.app.routes.walk.NewRouteTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import brimebex.Hotspot;
import brimebex.HotspotDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.routes.walk.NewRouteTest;
import de.selnelin.app.routes.walk.WalkNewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewRouteTest.Places.class)
public class EditHotspotTest extends AppTest {

    @Test
    public void addEditAndRemoveHotspotOnNewRoute() throws Exception {
        // nanoTime in the title keeps route names distinct between runs.
        WalkNewActivity walk = NewRouteTest.startNewRoute("Hotspot route " + System.nanoTime());
        long now = System.currentTimeMillis();
        // Two fixes a minute apart: latitude 48.1 at altitude 500 one minute ago, then 48.102 at
        // altitude 520 now.
        NewRouteTest.walk(walk, fix(48.1, 500, now - 60000), fix(48.102, 520, now));
        walk.findViewById(R.id.BHotspots).performClick();
        waitFor(() -> walk.findViewById(R.id.BNew) != null);
        walk.findViewById(R.id.BNew).performClick();
        EditHotspotActivity edit = open(EditHotspotActivity.class);
        ((EditText) edit.findViewById(R.id.EtTitle)).setText("Old mill");
        RadioGroup categories = (RadioGroup) edit.findViewById(R.id.RgCategory);
        // Checks the second category, which is stored as category id 2 below.
        categories.check(categories.getChildAt(1).getId());
        edit.findViewById(R.id.BHelp).performClick();
        // Help opens MediaActivity; started only checks that it was started.
        NewRouteTest.started(MediaActivity.class);
        // taken between the two fixes, without a place of its own: the place of the next track point
        pickPhoto(edit, now - 30000);
        edit.findViewById(R.id.BSave).performClick();
        returnResult(edit, walk);

        HotspotDao queue = Database.getInstance(walk).getQueue().getHotspotDao();
        List<Hotspot> hotspots = queue.loadAll();
        assertEquals(1, hotspots.size());
        Hotspot hotspot = hotspots.get(0);
        // The hotspot belongs to the route whose id the walk screen received as "item".
        assertEquals(walk.getIntent().getLongExtra("item", 0), (long) hotspot.getRouteId());
        assertEquals("Old mill", hotspot.getTitle());
        assertEquals(2L, (long) hotspot.getCategoryId());
        assertEquals(48.102, hotspot.getLat(), 1e-6);
        assertEquals(520, hotspot.getAltitude(), 1e-6);
        assertEquals("Muenchen", hotspot.getLocation());
        // Saving writes both a large and a small image as local files.
        assertTrue(new File(hotspot.getImgLLocal()).exists() && new File(hotspot.getImgSLocal()).exists());

        // edit, with the device turned: shown again; a new photo with a place of its own moves it
        RecyclerView grid = (RecyclerView) walk.findViewById(R.id.Rv);
        tapRow(grid, 0);
        // rotate recreates the editor, so the title and category must come back restored.
        edit = NewRouteTest.rotate(open(EditHotspotActivity.class));
        assertEquals("Old mill", ((EditText) edit.findViewById(R.id.EtTitle)).getText().toString());
        categories = (RadioGroup) edit.findViewById(R.id.RgCategory);
        assertEquals(categories.getChildAt(1).getId(), categories.getCheckedRadioButtonId());
        ((EditText) edit.findViewById(R.id.EtTitle)).setText("Mill");
        // A photo 10 s ago with its own place 48.2, 11.6 moves the hotspot there; latitude is
        // compared within 1e-4.
        pickPhoto(edit, now - 10000, 48.2, 11.6);
        edit.findViewById(R.id.BSave).performClick();
        returnResult(edit, walk);
        // Still one queued row: editing updates the hotspot instead of adding one.
        assertEquals(1, queue.count());
        // refresh reloads the held entity from the database, which the edit changed.
        hotspot.refresh();
        assertEquals("Mill", hotspot.getTitle());
        assertEquals(48.2, hotspot.getLat(), 1e-4);

        // remove: the row and its images go
        tapRow(grid, 0);
        edit = open(EditHotspotActivity.class);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        // Removing finishes the editor with result code -2; returnResult hands it to the walk
        // screen, after which the row and its image files are gone.
        assertEquals(-2, shadowOf(edit).getResultCode());
        returnResult(edit, walk);
        assertEquals(0, queue.count());
        assertFalse(new File(hotspot.getImgLLocal()).exists());
        // The grid updates asynchronously, so this waits until its first cell no longer has an
        // image view.
        waitFor(() -> grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.Iv) == null);
    }
}
