/*
 * Robolectric tests of the question screen reached through a free walk: questionOfAWalk replays
 * the walk up to the route's question and hands back the intent the walk used, and answer clicks
 * an answer button by its text. The tests build fresh QuestionActivity instances from that intent.
 * The answer state lives in Persistence and so carries over between activities within a test,
 * which is why the wrong answer is tried before the right one.
 */
package de.selnelin.app.questions;

import static de.selnelin.app.routes.walk.WalkAgainActivityTest.QUESTION;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.START;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.at;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.ok;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.selnelin.app.AppTest;
import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.routes.walk.WalkAgainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest extends AppTest {

    /**
     * Runs after every test, failing ones included, so the walk that questionOfAWalk starts has
     * its timer stopped before the next test begins.
     */
    @After
    public void stopWalkTimer() {
        WalkAgainActivityTest.stopTimer();
    }

    /** A free walk to the route's question, which the walk offers there: the intent it opens the question with. */
    static Intent questionOfAWalk() {
        // The steps go in a fixed order: the map, the start point and its start_found message,
        // then the question point and its question_found message, and only then is the question
        // screen opened.
        WalkAgainActivity walk = WalkAgainActivityTest.walk(R.id.BFree);
        walk.findViewById(R.id.BMap).performClick();
        at(START);
        ok(walk.getString(R.string.start_found));
        at(QUESTION);
        ok(walk.getString(R.string.question_found));
        open(walk, QuestionActivity.class);
        // Read from WalkAgainActivityTest.started once open has run, so the returned intent
        // belongs to this walk.
        return WalkAgainActivityTest.started;
    }

    /** Clicks the answer button that shows the text. */
    static void answer(Activity screen, String text) {
        for (int id : new int[]{R.id.BAnswer1, R.id.BAnswer2}) {
            ViewGroup button = (ViewGroup) screen.findViewById(id);
            // Each answer button is taken to be a group whose first child holds its text, and only
            // the two answer buttons are searched.
            if (((TextView) button.getChildAt(0)).getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        // Reaching here means neither button showed the text, so the test fails instead of
        // clicking nothing.
        throw new AssertionError("no answer " + text);
    }

    @Test
    public void answerRightOrWrongIsStoredAndShown() {
        Intent intent = questionOfAWalk();
        QuestionActivity wrong = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        assertEquals("Wie heißt der Kiesstrand an der Isar?", ((TextView) wrong.findViewById(R.id.TvText)).getText().toString());
        answer(wrong, "Seehaus");
        assertEquals(wrong.getString(R.string.toast_answer_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(wrong.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        // Checked before the right answer is given, since a stored correct answer would remain in
        // Persistence and hide whether the wrong one was stored.
        assertFalse(Persistence.getAnsweredQuestions().has("1"));

        QuestionActivity right = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        answer(right, "Flaucher");
        assertEquals(right.getString(R.string.toast_answer_correct), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        assertTrue(Persistence.getAnsweredQuestions().has("1"));
    }

    @Test
    public void infoAndCriticizeSendTheirIntents() {
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, questionOfAWalk()).setup().get();
        question.findViewById(R.id.BInfo).performClick();
        Intent info = shadowOf(question).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1L, info.getLongExtra("item", 0));

        question.findViewById(R.id.BCriticize).performClick();
        // The criticize button starts a chooser, and the wrapped mail intent sits in the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(question).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:" + question.getString(R.string.feedback_email)));
        assertEquals(View.VISIBLE, question.findViewById(R.id.BCriticize).getVisibility());
    }
}
