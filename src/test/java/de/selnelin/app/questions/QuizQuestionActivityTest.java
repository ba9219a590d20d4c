/*
 * Robolectric test of a quiz question reached from a hotspot on a free walk. It reaches the
 * hotspot, accepts the quiz offer and then answers the same question twice: once wrongly with its
 * info link, and once rightly after the info link is removed in the cache. The answered state is
 * read back through Persistence, and the result dialogs are found by their message.
 */
package de.selnelin.app.questions;

import static de.selnelin.app.routes.walk.WalkAgainActivityTest.FLAUCHER;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.START;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.at;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.dialog;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.ok;
import static de.selnelin.app.routes.walk.WalkAgainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brimebex.QuizQuestion;
import de.selnelin.app.AppTest;
import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.routes.walk.WalkAgainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class QuizQuestionActivityTest extends AppTest {

    @After
    public void stopWalkTimer() {
        WalkAgainActivityTest.stopTimer();
    }

    @Test
    public void answerIsCheckedStoredAndMoreInfoOfferedWhereNamed() {
        WalkAgainActivity walk = WalkAgainActivityTest.walk(R.id.BFree);
        walk.findViewById(R.id.BMap).performClick();
        at(START);
        ok(walk.getString(R.string.start_found));
        at(FLAUCHER);
        HotspotActivity hotspot = open(walk, HotspotActivity.class);
        ok(walk.getString(R.string.do_quiz));
        QuizQuestionActivity wrong = open(hotspot, QuizQuestionActivity.class);
        Intent intent = WalkAgainActivityTest.started;
        // The question is read from the cache by the id the intent carries, so the answer texts
        // and the info id come from the data rather than being written into the test.
        QuizQuestion quiz = Database.getInstance(walk).getCache().getQuizQuestionDao().load(intent.getLongExtra("item", 0));

        QuestionActivityTest.answer(wrong, quiz.getAnswerWrong());
        AlertDialog result = dialog(wrong.getString(R.string.toast_answer_wrong));
        assertFalse(Persistence.isCorrectlyAnswered(quiz));
        assertFalse(Persistence.getAnsweredQuizQuestions().has(quiz.getId().toString()));
        // On the wrong-answer dialog the negative button leads to the question's info, which is
        // checked next as a MediaActivity start with the info id.
        result.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        WalkAgainActivityTest.waitFor(() -> true);
        Intent info = shadowOf(wrong).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), info.getComponent().getClassName());
        assertEquals((long) quiz.getInfoId(), info.getLongExtra("item", 0));

        // the same question without info
        quiz.setInfoId(null);
        // Writing the change to the cache lets the fresh activity below, built from the same
        // intent, load the question without info.
        quiz.update();
        QuizQuestionActivity right = Robolectric.buildActivity(QuizQuestionActivity.class, intent).setup().get();
        assertEquals(View.GONE, right.findViewById(R.id.BInfo).getVisibility());
        QuestionActivityTest.answer(right, quiz.getAnswerCorrect());
        result = dialog(right.getString(R.string.toast_answer_correct));
        // With no info id the dialog hides its negative button, just as the info button is hidden
        // on the screen.
        assertEquals(View.GONE, result.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(Persistence.isCorrectlyAnswered(quiz));
        assertTrue(Persistence.getAnsweredQuizQuestions().has(quiz.getId().toString()));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WalkAgainActivityTest.waitFor(() -> true);
        assertTrue(right.isFinishing());
    }
}
