/*
 * Hosts the routes list in a drawer layout with a filter drawer. The routes fragment is marked
 * "from_group". The refresh menu action is forwarded to the routes fragment. When a child activity
 * started with request code 1002 or 1003 returns RESULT_OK, its data is passed on to this
 * activity's caller with the request code added, and the activity finishes. Filter state is saved
 * and restored together with the instance state.
 */
package de.selnelin.app.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;

import de.selnelin.app.FilterDrawer;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;

/**
 * SelectRouteActivity selects the Route to use in the Group to be created.
 */
public class SelectRouteActivity extends WalkBaseActivity implements FilterDrawer.Listener, RoutesFragment.RefreshListener {

	private FilterDrawer filterDrawer;
	/**
	 * The routes fragment cast to a refresh listener. The fragment created for Screen.ROUTES must
	 * implement it, or the cast in onStart fails.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener;

	@Override
	protected void onDialogOk(int dialogId) {

	}

	@Override
	protected void onDeselect(int position, long id) {

	}

	@Override
	protected void onErrorDismissed(int dialogId) {

	}

	@Override
	protected void onSelect(int position, long id) {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_route;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the drawer is set up again and a new routes fragment is created
		// and shown each time.
		filterDrawer = (FilterDrawer) getSupportFragmentManager().findFragmentById(R.id.filter_drawer);
		filterDrawer.setup((DrawerLayout) findViewById(R.id.drawer_layout));
		filterDrawer.updateFilters(MainMenuItem.ROUTES);
		BaseFragment routes = BaseFragment.createFragment(Screen.ROUTES);
		// Set before showFragment, so the fragment has the flag in its arguments when it is shown.
		routes.getOrCreateArguments().putBoolean("from_group", true);
		refreshListener = (SwipeRefreshLayout.OnRefreshListener) routes;
		showFragment(routes);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			onRefresh();
			return true; // Handled
		}
		if (item.getItemId() == R.id.action_filter) {
			// The filter item is left to the drawer, which returns whether it handled it.
			return filterDrawer.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1002:
			case 1003:
				if (resultCode == Activity.RESULT_OK) {
					// Adds the request code as "request" so the caller can tell the two cases
					// apart. For example, 1003 arrives as request=1003. Results other than
					// RESULT_OK leave this activity open.
					setResult(resultCode, data.putExtra("request", requestCode));
					finish();
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The drawer saves its filter state itself. Nothing goes into outState.
		filterDrawer.saveFilterState();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		filterDrawer.restoreFilterState();
	}

	@Override
	public void onRefresh() {
		// Any refresh, from the menu or elsewhere, reaches the routes fragment.
		refreshListener.onRefresh();
	}

	@Override
	public void onRoutesChanged() {
	}
}
