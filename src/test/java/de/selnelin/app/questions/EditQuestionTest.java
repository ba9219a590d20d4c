/*
 * Robolectric tests of the question editor on a route being recorded: adding a question with a
 * photo, editing it, removing it, and refusing to save one with a missing answer or image. Tests
 * walk a new route through NewRouteTest's helpers with its Places shadow, open the editor from the
 * questions tab, and pass its result back to the walk activity, then check the queue database,
 * image files and the list rows.
 */
package de.selnelin.app.questions;

import static de.selnelin.app.routes.walk.NewRouteTest.fix;
import static de.selnelin.app.routes.walk.NewRouteTest.open;
import static de.selnelin.app.routes.walk.NewRouteTest.pickPhoto;
import static de.selnelin.app.routes.walk.NewRouteTest.returnResult;
import static de.selnelin.app.routes.walk.NewRouteTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import brimebex.Question;
import brimebex.QuestionDao;
import de.selnelin.app.AppTest;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.routes.walk.NewRouteTest;
import de.selnelin.app.routes.walk.WalkNewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewRouteTest.Places.class)
public class EditQuestionTest extends AppTest {

    /**
     * Time of the walk's last fix, shared so the photo and later fixes can be dated relative to
     * the walk.
     */
    private long now;

    /** A new route walked a minute; its questions tab, new: the editor, filled in. */
    private EditQuestionActivity newQuestion(WalkNewActivity walk, String text, String correct, String wrong) {
        // The questions tab is only opened once: the first call walks the route and opens it, and
        // later calls on the same walk reuse it.
        if (walk.findViewById(R.id.BNew) == null) {
            now = System.currentTimeMillis();
            // Two fixes a minute apart, from 48.1 to 48.102, so a photo taken at now - 30000 falls
            // inside the walk.
            NewRouteTest.walk(walk, fix(48.1, 500, now - 60000), fix(48.102, 520, now));
            walk.findViewById(R.id.BQuestions).performClick();
            waitFor(() -> walk.findViewById(R.id.BNew) != null);
        }
        walk.findViewById(R.id.BNew).performClick();
        EditQuestionActivity edit = open(EditQuestionActivity.class);
        ((EditText) edit.findViewById(R.id.EtText)).setText(text);
        ((EditText) edit.findViewById(R.id.EtCorrect)).setText(correct);
        ((EditText) edit.findViewById(R.id.EtWrong)).setText(wrong);
        return edit;
    }

    @Test
    public void addEditAndRemoveQuestionOnNewRoute() throws Exception {
        WalkNewActivity walk = NewRouteTest.startNewRoute("Question route " + System.nanoTime());
        EditQuestionActivity edit = newQuestion(walk, "How many arches?", "Three", "Five");
        // The photo is dated halfway through the walk.
        pickPhoto(edit, now - 30000);
        edit.findViewById(R.id.BSave).performClick();
        returnResult(edit, walk);

        QuestionDao queue = Database.getInstance(walk).getQueue().getQuestionDao();
        Question question = queue.loadAll().get(0);
        assertEquals(walk.getIntent().getLongExtra("item", 0), (long) question.getRouteId());
        assertEquals("Three", question.getAnswerCorrect());
        // The question takes latitude 48.102, the position of the walk's last fix.
        assertEquals(48.102, question.getLat(), 1e-6);
        assertEquals("Muenchen", question.getLocation());
        assertTrue(new File(question.getImgLLocal()).exists());
        RecyclerView list = (RecyclerView) walk.findViewById(R.id.Rv);
        assertEquals("How many arches?", ((TextView) NewRouteTest.row(list, 0).findViewById(R.id.TvText)).getText().toString());

        // edit without a new photo, the device elsewhere by now: changed on the same row, its place kept
        NewRouteTest.walk(walk, fix(48.11, 530, now + 5000));
        tapRow(list, 0);
        edit = open(EditQuestionActivity.class);
        assertEquals("Five", ((EditText) edit.findViewById(R.id.EtWrong)).getText().toString());
        ((EditText) edit.findViewById(R.id.EtWrong)).setText("Seven");
        edit.findViewById(R.id.BSave).performClick();
        returnResult(edit, walk);
        question.refresh();
        assertEquals("Seven", question.getAnswerWrong());
        assertEquals(48.102, question.getLat(), 1e-6);
        assertEquals(1, queue.count());

        // remove: the row and its images go
        tapRow(list, 0);
        edit = open(EditQuestionActivity.class);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        // Removal finishes the editor with result code -2, which the walk activity handles by
        // deleting the question and its image files.
        assertEquals(-2, shadowOf(edit).getResultCode());
        returnResult(edit, walk);
        assertEquals(0, queue.count());
        assertFalse(new File(question.getImgLLocal()).exists());
        // Row 0 then has no question text, as the list shows its placeholder instead.
        waitFor(() -> list.getLayoutManager().findViewByPosition(0).findViewById(R.id.TvText) == null);
    }

    @Test
    public void questionWithMissingAnswerOrImageIsNotSaved() throws Exception {
        WalkNewActivity walk = NewRouteTest.startNewRoute("Incomplete question " + System.nanoTime());
        EditQuestionActivity edit = newQuestion(walk, "Which river?", "Isar", "");
        pickPhoto(edit, now - 30000);
        edit.findViewById(R.id.BSave).performClick();
        // With the wrong answer empty, only that field gets the mandatory error and the editor
        // stays open.
        assertEquals(edit.getString(R.string.mandatory), ((EditText) edit.findViewById(R.id.EtWrong)).getError());
        assertNull(((EditText) edit.findViewById(R.id.EtText)).getError());
        assertFalse(edit.isFinishing());

        // The walk's questions tab is already open, so this opens a second editor without walking
        // again; it gets no photo.
        edit = newQuestion(walk, "Which river?", "Isar", "Inn");
        edit.findViewById(R.id.BSave).performClick();
        assertEquals(edit.getString(R.string.toast_no_image_question), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Neither attempt stored a question.
        assertEquals(0, Database.getInstance(walk).getQueue().getQuestionDao().count());
    }
}
