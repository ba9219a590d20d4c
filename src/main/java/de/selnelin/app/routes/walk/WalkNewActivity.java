/*
 * Screen for walking a new route: it loads the route by item id, resets its duration and shows
 * map, hotspots and questions tabs without an info tab. Finishing stores the walk's start and end
 * points, duration, length and rise on the route and opens FinishNewRouteActivity. Without a
 * walked track or both locations, only a toast appears.
 */
package de.selnelin.app.routes.walk;

import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.Screen;

public class WalkNewActivity extends WalkActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		route = getSession().getRouteDao().load(getItemId());
		// If load found no row, route is null and setDuration throws; the catch then shows the
		// offline route error dialog.
		try {
			route.setDuration(0);

			// no info tab for a new route
			Screen[] tabScreens = new Screen[] {
				Screen.ROUTE_MAP,
				Screen.ROUTE_HOTSPOTS,
				Screen.ROUTE_QUESTIONS
			};
			buildTabs(route, tabScreens, R.id.BMap, R.id.BHotspots, R.id.BQuestions);
			findViewById(R.id.BInfo).setVisibility(View.GONE);
			findViewById(R.id.VShadow).setVisibility(View.VISIBLE);

			updateTitle();
		} catch (Exception e) {
			Logger.logException(e);
			showDialogById(R.string.offline_route_not_ok, R.string.error_title, -1);
		}
	}

	@Override
	public void onTargetClick() {
	}

	private void updateTitle() {

		getSupportActionBar().setTitle(route.getTitle());
		if (AppGlobals.debugEnabled) {
			getSupportActionBar().setTitle(route.getTitle() + " - " + route.getId());
		}
	}

	@Override
	public void onBackPressed() {
		// A null route means loading failed, so back leaves without asking.
		if (route == null) {
			super.onBackPressed();
		} else {
			showConfirmation(route, R.string.confirm_cancel);
		}
	}

	@Override
	protected void onFinish(View button) {
		if (route.hasWalkedTrack() && startLocation != null && lastLocation != null) {
			stopLocationUpdates();
			stopTimer();
			route.setStartLat(startLocation.getLatitude());
			route.setStartLon(startLocation.getLongitude());
			route.setEndLat(lastLocation.getLatitude());
			route.setEndLon(lastLocation.getLongitude());
			route.setDuration(durationSeconds);
			// The int casts truncate length and rise to whole numbers, e.g. 1234.9 meters becomes
			// 1234.
			route.setLength((int) distanceMeters);
			route.setRise((int) totalRise);
			route.update();

			// Marks the walk done only once the route row has been updated with the results.
			finished = true;
			startActivityWithTransition(createIntentForItem(FinishNewRouteActivity.class, route), 0, button, R.string.transition_screen);
		} else {
			showToast(R.string.toast_no_track);
		}
	}

	@Override
	protected void onDialogOk(int id) {
	}

	@Override
	protected void onSelect(int requestCode, long result) {
	}

	@Override
	protected void onDeselect(int requestCode, long result) {
	}

	@Override
	protected void onErrorDismissed(int errorId) {
	}

	@Override
	public void onHotspotChanged() {
	}

	@Override
	public void onSkip() {
	}

	@Override
	public void onQuestionOpening() {
	}
}
