/*
 * Shows one question with its photo and two answer buttons, and records the user's answer. isQuiz,
 * taken from saved state or the "quiz" extra, decides whether the item id loads a quiz question or
 * a route question; both are then used through Answerable. The correct and wrong answers land on
 * the two buttons in random order. A correct pick marks the question answered and correct and
 * returns RESULT_OK, while a wrong pick only records the wrong answer. A criticize button, shown
 * for route questions, opens an email chooser, and an info button opens the linked media.
 */
package de.selnelin.app.questions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import brimebex.DaoSession;
import brimebex.Media;
import brimebex.Question;

public class QuestionActivity extends BaseActivity implements View.OnClickListener {
	private DaoSession session;
	private Answerable answerable;
	private boolean isQuiz;
	private final String quizStateKey = getClass().getName() + " is quiz question";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_question;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isQuiz = savedInstanceState.getBoolean(quizStateKey);
		} else {
			isQuiz = getIntent().getBooleanExtra("quiz", false);
		}

		// The default result, so backing out or answering wrongly reports canceled; only the
		// correct-answer path replaces it.
		setResult(RESULT_CANCELED);
		session = Database.getInstance(getApplicationContext()).getCache();

		if (isQuiz)
			answerable = session.getQuizQuestionDao().load(getItemId());
		else
			answerable = session.getQuestionDao().load(getItemId());

		// The large image comes from the server by default; a route question with a local copy
		// shows the file instead, while quiz questions always use the server path.
		Uri uri = Uri.parse(AppGlobals.baseUrl + answerable.getImgL());
		if(!isQuiz)
		{
			final Question q = (Question) answerable;
			if (q.getImgLLocal() != null) uri = Uri.parse("file://" + q.getImgLLocal());
		}
		ImageView imageView = (ImageView) findViewById(R.id.Iv);
		Picasso.with(getApplicationContext())
		 .load(uri)
		 .fit()
		 .centerCrop()
		 .noFade()
		 .placeholder(R.drawable.placeholder_photo)
		 .into(imageView);

		TextView question = (TextView) findViewById(R.id.TvText);
		question.setText(answerable.getText());

		View criticize = findViewById(R.id.BCriticize);
		View info = findViewById(R.id.BInfo);
		// The criticize button gets a listener only for route questions, so quiz questions can
		// never reach that case in onClick.
		if (isQuiz) {
			criticize.setVisibility(View.GONE);
		} else {
			criticize.setVisibility(View.VISIBLE);
			criticize.setOnClickListener(this);
		}

		if (answerable.getInfoId() == null) {
			info.setVisibility(View.GONE);
		} else {
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(this);
		}

		ViewGroup answer1 = (ViewGroup) findViewById(R.id.BAnswer1);
		ViewGroup answer2 = (ViewGroup) findViewById(R.id.BAnswer2);

		// A correct answer sets both the answered and the correct flags; for route questions the
		// id also goes into AppGlobals.pendingIds.
		final View.OnClickListener correctAnswerListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Persistence.setAnswered(answerable);
				Persistence.setCorrectlyAnswered(answerable, true);
				if(!isQuiz)
					AppGlobals.pendingIds.add(answerable.getId());
				showMessage(R.string.toast_answer_correct);

				setResult(RESULT_OK);
				finish();
			}
		};

		// A wrong answer records only the false result without marking the question answered; the
		// result stays RESULT_CANCELED.
		final View.OnClickListener wrongAnswerListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Persistence.setCorrectlyAnswered(answerable, false);
				if(!isQuiz)
					AppGlobals.pendingIds.add(answerable.getId());
				showMessage(R.string.toast_answer_wrong);
				finish();
			}
		};

		// Labels and listeners both key on this one boolean so they stay paired; for example,
		// false puts the wrong answer and the wrong listener on answer1, and the correct ones on
		// answer2.
		boolean random = new Random().nextBoolean();

		answer1.setOnClickListener(random ? correctAnswerListener : wrongAnswerListener);
		answer2.setOnClickListener(!random ? correctAnswerListener : wrongAnswerListener);

		((TextView) answer1.getChildAt(0)).setText(random ? answerable.getAnswerCorrect() : answerable.getAnswerWrong());
		((TextView) answer2.getChildAt(0)).setText(random ? answerable.getAnswerWrong() : answerable.getAnswerCorrect());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(quizStateKey, isQuiz);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BCriticize:
				// The subject joins the app name, the question label and the item id, URL-encoded
				// so the spaces survive inside the mailto URI.
				Intent criticize = new Intent(Intent.ACTION_SENDTO);
				criticize.setType("message/rfc822");
				criticize.setData(Uri.parse("mailto:" + getString(R.string.feedback_email)
						+ "?subject=" + Uri.encode(getString(R.string.app_name) + " " + getString(R.string.question) + " " + getItemId())));
				startActivity(Intent.createChooser(criticize, getString(R.string.criticize_question)));
				break;
			case R.id.BInfo:
				// This is reachable only when the info id is set, since otherwise the button is
				// hidden and has no listener.
				Media media = session.getMediaDao().load(answerable.getInfoId());
				Intent intent = createIntentForItem(MediaActivity.class, media);
				startActivity(intent);
				break;
		}
	}
}
