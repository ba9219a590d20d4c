/*
 * Quiz variant of the question screen: it loads a quiz question by item id and shows its text with
 * two randomly ordered answer buttons. The photo loads only after a correct answer. Either answer
 * records the result and opens a dialog whose OK button finishes the screen. The media screen is
 * started for a result under requestCode, whether from the dialog's more-info button or the info
 * button, and its return finishes this screen as well.
 */
package de.selnelin.app.questions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Answerable;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.BaseActivity;

import java.util.Random;

import brimebex.Media;

public class QuizQuestionActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Marks the media screen's return so that onActivityResult can tell it apart.
	 */
	private final int requestCode = 9996;
	private Answerable answerable;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_quiz_question;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		answerable = Database.getInstance(getApplicationContext()).getCache().getQuizQuestionDao().load(getItemId());

		final ImageView imageView = (ImageView) findViewById(R.id.Iv);
		TextView question = (TextView) findViewById(R.id.TvText);
		question.setText(answerable.getText());

		ViewGroup answer1 = (ViewGroup) findViewById(R.id.BAnswer1);
		ViewGroup answer2 = (ViewGroup) findViewById(R.id.BAnswer2);
		findViewById(R.id.BInfo).setOnClickListener(this);
		// As in QuestionActivity, the info button appears only when an info media id is set.
		findViewById(R.id.BInfo).setVisibility(answerable.getInfoId() == null ? View.GONE : View.VISIBLE);

		final View.OnClickListener correctAnswerListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The image appears only as a reward for a correct answer; until then the
				// ImageView keeps whatever the layout gives it.
				Uri uri = Uri.parse(AppGlobals.baseUrl + answerable.getImgL());
				Picasso.with(getApplicationContext())
						.load(uri)
						.fit()
						.centerCrop()
						.noFade()
						.placeholder(R.drawable.placeholder_photo)
						.into(imageView);

				Persistence.setAnswered(answerable);
				Persistence.setCorrectlyAnswered(answerable, true);
				showResultDialog(R.string.toast_answer_correct);
			}
		};

		final View.OnClickListener wrongAnswerListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A wrong answer records the false result but does not mark the question answered.
				Persistence.setCorrectlyAnswered(answerable, false);
				showResultDialog(R.string.toast_answer_wrong);
			}
		};

		// The same pairing as in QuestionActivity: true puts the correct answer and its listener
		// on answer1, false puts them on answer2.
		boolean random = new Random().nextBoolean();

		answer1.setOnClickListener(random ? correctAnswerListener : wrongAnswerListener);
		answer2.setOnClickListener(!random ? correctAnswerListener : wrongAnswerListener);

		((TextView) answer1.getChildAt(0)).setText(random ? answerable.getAnswerCorrect() : answerable.getAnswerWrong());
		((TextView) answer2.getChildAt(0)).setText(random ? answerable.getAnswerWrong() : answerable.getAnswerCorrect());
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BInfo:
				openInfoMedia();
				break;
		}
	}

	private void showResultDialog(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		// The second button opens the info media, offered only where the question names one.
		// Returning from it finishes this screen through onActivityResult.
		if (answerable.getInfoId() != null) {
			builder.setNegativeButton(R.string.more_info, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					openInfoMedia();
				}
			});
		}
		builder.setTitle("");
		builder.show();
	}

	private void openInfoMedia() {
		// Callers reach this only with a non-null info id, because the info button is hidden
		// otherwise and the dialog adds its button only then.
		Media m = cacheDb.getMediaDao().load(answerable.getInfoId());
		Intent i = createIntentForItem(MediaActivity.class, m);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Any result code, including a cancel from pressing back, finishes this screen once the
		// media screen returns.
		if (request == requestCode) {
			finish();
		}
	}
}
