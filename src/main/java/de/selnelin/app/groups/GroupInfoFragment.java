/*
 * Group information tab. The group is loaded from the cache database by item id, the route feature
 * view is fed the group's route, and the group's join code is shown.
 */
package de.selnelin.app.groups;

import android.os.Bundle;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.routes.FeatureSelectFragment;

import brimebex.Group;

public class GroupInfoFragment extends FeatureSelectFragment {

	private Group group;

	@Override
	public int getLayoutId() {
		return R.layout.screen_group_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loaded only once per fragment instance. Later calls reuse the field.
		if (group == null) {
			Long id = getItemId();
			group = Database.getInstance(App.context).getCache().getGroupDao().load(id);
		}
		// The group's route is set only when no route is shown yet, so one already in place is
		// kept.
		if (getShownRoute() == null) {
			setRoute(group.getRoute());
		}
		TextView codeTv = (TextView) getView().findViewById(R.id.TvCode);
		codeTv.setText(getString(R.string.group_code) + ": " + group.getCode());
		// Superclass setup runs last, after the route and the code text are in place.
		super.onActivityCreated(savedInstanceState);
	}
}
