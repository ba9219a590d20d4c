/*
 * Lists the questions of one route, plus those of a second route when its id is positive, and
 * decides which of them can be opened or edited in the current walk mode. The route comes from the
 * base class, and the second id comes from the "newRouteId" argument or from saved state. A tap
 * opens the editor for a queued question during a walk. Otherwise it goes to openQuestion, which
 * only proceeds when the hosting WalkAgainActivity currently targets that same question. The
 * hosting activity must implement QuestionHost; it is cast in onAttach and released in onDetach.
 */
package de.selnelin.app.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.questions.EditQuestionActivity;
import de.selnelin.app.questions.QuestionActivity;
import de.selnelin.app.questions.QuestionListFragment;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import brimebex.Question;
import brimebex.Route;

public class RouteQuestionsFragment extends QuestionListFragment implements View.OnClickListener {
	
	/**
	 * Called on the host just before a question is opened.
	 */
	public interface QuestionHost {
		void onQuestionOpening();
	}
	
	/**
	 * Bundle key for the second route id, built from the class name.
	 */
	private final String secondaryRouteKey = this.getClass().getName()+" id secondary route";
	
	private QuestionHost host;
	private Route route;
	/**
	 * Only a value above 0 adds that route's questions.
	 */
	private long secondaryRouteId;
	
	/**
	 * Request code for QuestionActivity; results with it are not reloaded here.
	 */
	private int requestCode = 10;
	
	@Override
	protected void onItemClick(View v, int position, Question item) {
		onQuestionClicked(v, position, item);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.screen_route_questions;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View v = getView();
		final View newButton = v.findViewById(R.id.BNew);
		route = getRoute();
		// Saved state wins over arguments. On first creation the arguments bundle must exist, and
		// a missing "newRouteId" gives 0.
		if (savedInstanceState!=null) secondaryRouteId = savedInstanceState.getLong(secondaryRouteKey);
		else {
			final Bundle args = getArguments();
			secondaryRouteId = args.getLong("newRouteId");
		}
		// The add button only works in NEW walk mode while the route is being edited; otherwise it
		// is hidden.
		if (walkMode==WalkMode.NEW && route.isEditing()) {
			newButton.setOnClickListener(this);			
		} else {
			newButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(secondaryRouteKey, secondaryRouteId);
	}
	
	@Override
	public void onClick(View v) {
		// Request 0, so an OK or -2 result reloads the list in onActivityResult.
		final Intent intent = createIntent(EditQuestionActivity.class, route);
		intent.putExtra("new", true);
		intent.putExtra("parentRouteId", getItemId());
		startActivityWithTransition(intent, 0, v, R.string.transition_screen);
	}
	
	protected void onQuestionClicked(final View v, int position, final Question question) {
		// For example, in NONE mode every question goes to openQuestion, while in a walk a queued
		// question opens the editor with request 1.
		if (walkMode==WalkMode.NONE || !question.getQueue()) {
			openQuestion(v, question);
		} else {
			final Intent intent = createIntent(EditQuestionActivity.class, question);
			startActivityWithTransition(intent, 1, v.findViewById(R.id.Iv), R.string.transition_image);
		}
	}
	
	private Question getWalkAgainQuestion() {
		Question walkAgainQuestion = null;
		// Returns null unless the host is a WalkAgainActivity whose current target is a Question.
		if (this.getActivity() != null && this.getActivity() instanceof WalkAgainActivity) {
			Object question = ((WalkAgainActivity)this.getActivity()).getCurrentTarget();
			if (question != null && question instanceof Question) {
				walkAgainQuestion = (Question) question;
			}
		}
		return walkAgainQuestion;
	}

	private void openQuestion(View v, Question question) {
		// Only the question the walk currently points to can be opened
		final Question walkAgainQuestion = getWalkAgainQuestion();
		// Any other question is ignored without a toast.
		if (walkAgainQuestion == null || ! question.getId().equals(walkAgainQuestion.getId())) {
			return;
		}
		// An id still pending counts as already answered; next it must be nearby, or a toast
		// explains why it stays closed.
		if (AppGlobals.pendingIds.contains(question.getId())) {
			showToast(R.string.question_answered);
		} else if (AppUtils.isQuestionNearby(question)) {
			// The host is notified before the question screen starts.
			host.onQuestionOpening();
			final Intent intent = createIntent(QuestionActivity.class, question);
			startActivityWithTransition(intent, requestCode, v.findViewById(R.id.Iv), R.string.transition_image);
		} else {
			showToast(R.string.toast_not_close_enough_questions);
		}
	}
	
	@Override
	protected void loadQuestions() {
		List<Question> allQuestions;
		// NONE mode reads questions from the cache session; any walk mode reads the queue session.
		if (walkMode==WalkMode.NONE) {
			allQuestions = getCacheSession().getQuestionDao()._queryRoute_Questions(getItemId());
			if (walkMode == WalkMode.EASY || walkMode == WalkMode.ADVANCED || walkMode == WalkMode.EXPERT) {
				final ListIterator<Question> questionIterator = allQuestions.listIterator();
				while(questionIterator.hasNext()) {	
					final Question question = questionIterator.next();
					if (AppGlobals.pendingIds.contains(question.getId())) {
						questionIterator.remove();	
					}
				}
			}
		} else {
			// An empty query result is an immutable list, and the secondary route's are added.
			allQuestions = new ArrayList<>(getQueueSession().getQuestionDao()._queryRoute_Questions(getItemId()));
		}
		// The second route's questions are always read from the cache and appended after the first
		// route's.
		if (secondaryRouteId > 0) {
			allQuestions.addAll(getCacheSession().getQuestionDao()._queryRoute_Questions(secondaryRouteId));
		}
		setItems(allQuestions);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the new-question (0) and edit (1) requests, ending with OK or -2, reload the
		// questions.
		if ((1 == requestCode || requestCode == 0) && (resultCode == Activity.RESULT_OK || resultCode == -2)) {
			loadQuestions();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement QuestionHost makes this cast throw.
		host = (QuestionHost) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}
	
}
