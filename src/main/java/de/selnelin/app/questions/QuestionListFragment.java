package de.selnelin.app.questions;

/**
 * A question list whose subclass loads its questions in loadQuestions, which it may also call
 * again itself, e.g. after an editor returns.
 */
public abstract class QuestionListFragment extends QuestionListBase {

	protected abstract void loadQuestions();

	@Override
	protected final void loadData() {
		loadQuestions();
	}
}
