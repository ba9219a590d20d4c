/*
 * Lists the questions of a group's route, queried from the cache session by the route id of the
 * group loaded for this item.
 */
package de.selnelin.app.groups;

import de.selnelin.app.R;
import de.selnelin.app.questions.QuestionListBase;

import brimebex.Group;

public class GroupQuestionsFragment extends QuestionListBase {

	@Override
	public int getLayoutId() {
		return R.layout.screen_group_questions;
	}

	@Override
	protected void loadData() {
		Group group = getCacheSession().getGroupDao().load(getItemId());
		setItems(getCacheSession().getQuestionDao()._queryRoute_Questions(group.getRouteId()));
	}
}
