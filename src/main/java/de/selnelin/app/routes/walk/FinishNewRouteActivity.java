package de.selnelin.app.routes.walk;

import android.os.Bundle;

/**
 * Finish screen of a newly recorded route (started by WalkNewActivity, and by the route list for
 * routes still in the queue). The route comes from the intent's item and database.
 */
public class FinishNewRouteActivity extends BaseFinishRouteActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		route = getRoute();
		bindImageSelect();
	}
}
