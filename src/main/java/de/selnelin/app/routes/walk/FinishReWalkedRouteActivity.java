package de.selnelin.app.routes.walk;

import android.os.Bundle;

/**
 * Finish screen of a walk along an existing route (started by WalkAgainActivity). The intent's
 * item is the route recording this walk; "newRouteId" holds the id of the route walked.
 */
public class FinishReWalkedRouteActivity extends BaseFinishRouteActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		route = getRoute();
		bindImageSelect();
	}
}
