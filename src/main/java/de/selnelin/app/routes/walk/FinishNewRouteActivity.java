package de.selnelin.app.routes.walk;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.EditTitleActivity;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Screen;

import java.util.List;

import brimebex.Hotspot;
import brimebex.Question;

/**
 * Finish screen of a newly recorded route (started by WalkNewActivity, and by the route list for
 * routes still in the queue). The route comes from the intent's item and database. Save keeps it
 * as the user's unpublished route; publish queues it with its hotspots and questions for upload.
 */
public class FinishNewRouteActivity extends BaseFinishRouteActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		route = getRoute();
		bindImageSelect();
		// The route's info with its features, which are chosen here for a new route.
		showFragment(BaseFragment.createFragment(Screen.ROUTE_INFO).withItem(route.getId())
				.withStringArg("wich_db", route.getDb()).withWalkMode(WalkMode.NEW));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.action_edit, Menu.NONE, R.string.action_edit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit) {
			// Title and description are edited on the same route row; onStart shows the new title.
			launchIntent(createIntentForItem(EditTitleActivity.class, route));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.BSave:
				// Status 1: editing finished; the own profile lists it among the unpublished routes.
				route.setStatus(1);
				route.update();
				finishWithResult();
				break;
			case R.id.BPublish:
				// UploadService takes the routes with status 3 and their hotspots and questions
				// with upload status 2.
				List<Hotspot> hotspots = getQueueSession().getHotspotDao()._queryRoute_Hotspots(route.getId());
				for (Hotspot hotspot : hotspots) {
					hotspot.setUploadStatus(2);
				}
				getQueueSession().getHotspotDao().updateInTx(hotspots);
				List<Question> questions = getQueueSession().getQuestionDao()._queryRoute_Questions(route.getId());
				for (Question question : questions) {
					question.setUploadStatus(2);
				}
				getQueueSession().getQuestionDao().updateInTx(questions);
				// From a group, the group screen sets status 3 and starts the upload once its group
				// is queued.
				route.setStatus(isFromGroup() ? 1 : 3);
				route.update();
				if (isFromGroup()) {
					finishWithResult();
				} else {
					startService(newIntent(UploadService.class));
					setResult(958, createItemIntent(route));
					finish();
				}
				break;
		}
	}
}
