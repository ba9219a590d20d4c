/*
 * Shows one group loaded from the local session by item id. The screen has the group's title and
 * image, a start-walk button labelled with its walk mode, and four tabs. The tabs appear only once
 * the request for the group's route returns. They also appear after a failed request, but only if
 * the group already has a local route. isCreator is set once in onCreate by comparing the group's
 * author id with the current user's id. It controls both the menu labels and whether the close
 * action closes or leaves the group. Menu actions share the join code, save or refresh offline map
 * tiles, navigate to the route start, or close or leave the group.
 */
package de.selnelin.app.groups;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.service.DownloadService;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.Group;
import brimebex.Route;

public class GroupActivity extends WalkBaseActivity implements View.OnClickListener {

	/**
	 * Loaded in onCreate, and every handler below reads it without a null check.
	 */
	Group group;
	private boolean isCreator;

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
		return R.layout.activity_group;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = getSession().getGroupDao().load(getItemId());
		Long uid = Persistence.getUser().getId();
		// Long.equals compares values, which also holds for ids outside the small boxed-value
		// cache where == would differ.
		isCreator = group.getAuthorId().equals(uid);
		getSupportActionBar().setTitle(group.getTitle());

		ViewGroup buttonWalk = (ViewGroup) findViewById(R.id.BWalk);
		buttonWalk.setOnClickListener(this);
		// The walk mode's title is inserted into the start_group_walk format string, and the
		// result goes into the button's first child TextView.
		String walkTitle = getString(R.string.start_group_walk, getString(group.getWalkMode().getTitleId()));
		((TextView)buttonWalk.getChildAt(0)).setText(walkTitle);

		AppUtils.loadImage(toImageUri(group), (ImageView) findViewById(R.id.Iv), R.drawable.placeholder_photo, this);

		BaseRetrofitCallback<Route> callback = new BaseRetrofitCallback<Route>() {
			@Override
			public void success(final Route route, final Response response) {
				onRouteLoaded(route, response);
			}

			// The loaded route itself is not used here. The tabs are built from the group.
			public void onRouteLoaded(final Route route, final Response response) {
				showTabs();
			}

			@Override
			public void failure(final RetrofitError error) {
				// When the group already has a local route, the error is shown but the tabs are
				// still built from that route. Without one, handling falls back to the base
				// callback.
				if (group.getRoute() != null) {
					showError(error);
					showTabs();
				} else {
					super.failure(error);
				}
			}
		};

		RestClient.getInstance().getRoute(group.getRouteId().longValue(), uid.longValue(), callback);
	}

	final void showTabs() {
		// Screens and button ids are paired by position, so both lists must stay in the same
		// order.
		buildTabs(group, new Screen[]{Screen.GROUP_INFO, Screen.GROUP_MEMBERS, Screen.GROUP_HOTSPOTS, Screen.GROUP_QUESTIONS}, R.id.BInfo, R.id.BMembers, R.id.BAlbum, R.id.BQuestions);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_group, menu);
		// An already-offline group shows "refresh tiles" instead of "save offline".
		menu.findItem(R.id.action_save_offline).setTitle(group.getOffline()?R.string.action_refresh_tiles:R.string.action_save_offline);
		// Non-creators cannot share the join code, and the close item is relabelled to leave.
		if (!isCreator) {
			menu.findItem(R.id.action_share_code).setVisible(false);
			menu.findItem(R.id.action_close).setTitle(R.string.action_leave_group);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		switch (id) {

			case R.id.action_share_code:

					// The body joins the invitation text, the quoted title, " - ", the
					// join-via-code text with the code, a blank line, and the download text with
					// the store text.
					String subject = getString(R.string.share_invitation);
					String body = getString(R.string.invitation_to_group);
					body += " \"" + group.getTitle() + "\"";
					body += " - " + getString(R.string.join_via_code) + " " + group.getCode() + "\n\n";
					body += getString(R.string.download_app_here, getString(R.string.app_name)) + ": " + getString(R.string.play_store);

				shareText(subject, body);
				break;
			case R.id.action_save_offline:
				if(group.getRoute() != null) {
					// Nothing is downloaded until the route has a tiles file. Until then, only a
					// toast is shown.
					if(group.getRoute().getTilesFileCreated() != null) {
						// The item is hidden after one tap.
						item.setVisible(false);

						// An offline group has its route's tiles reset. Both branches then start
						// DownloadService.
						if(group.getOffline()) { //Remove Tiles
							Persistence.resetTilesForRoute(group.getRouteId());
						} else {

							//Persist offline state of route:
							if (!group.getRoute().getOffline()) {
								group.getRoute().setOffline(true);
								group.getRoute().update();
								getCacheSession().getRouteDao().insertOrReplaceInTx(group.getRoute());
							}
							group.setOffline(true);
							group.update();
							getCacheSession().getGroupDao().insertOrReplaceInTx(group);
						}
						startService(newIntent(DownloadService.class).putExtra("show_progress", true));
					} else {
						showToast(R.string.toast_route_not_ready_for_download);
					}
				}
				break;
			case R.id.action_route_to_start:
				if(group.getRoute() != null) {
					// Builds a Google Maps directions link to the route start. For example, start
					// 52.5, 13.4 gives "daddr=52.5,13.4".
					Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + group.getRoute().getStartLat() + "," + group.getRoute().getStartLon());
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					launchIntent(mapIntent);
				}
				break;
			case R.id.action_close:
				// The creator closes the group. Any other member only leaves it.
				if (isCreator) {
					closeGroup();
				} else {
					leaveGroup();
				}
				break;
		}

		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	private void leaveGroup() {
		RestClient.getInstance().leaveGroup(Persistence.getUser().getId(), group.getId(), new GroupResponseCallback() {
			@Override
			protected void onResponse(final Response response) {
				// The response can arrive after the user has moved on, so the toast and finish
				// happen only while this activity is still resumed.
				if (isActivityResumed()) {
					showToast(R.string.toast_leave_group_successful);
					finish();
				}
			}
		});
	}

	private void closeGroup() {
		RestClient.getInstance().closeGroup(group.getId(), new GroupResponseCallback() {
			@Override
			protected void onResponse(final Response response) {
				if (isActivityResumed()) {
					showToast(R.string.toast_close_group_successful);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(final View view) {
		// Clicks do nothing until the group has a route.
		if(group.getRoute() != null) {
			switch (view.getId()) {
				case R.id.BWalk:
					Route route = getSession().getRouteDao().load(group.getRouteId());
					// The route is loaded again from the session, and the walk mode adds its
					// settings to the walk intent.
					Intent intent = group.getWalkMode().setFor(createIntentForItem(WalkAgainActivity.class, route));
					startActivityWithSharedView(intent, view, R.string.transition_screen);
					break;
			}
		}
	}

	/**
	 * Adapts the Void success callback of the close and leave requests, so subclasses implement
	 * only onResponse.
	 */
	abstract class GroupResponseCallback extends BaseRetrofitCallback<Void> {

		@Override
		public void success(final Void aVoid, final Response response) {
			onVoidResponse(aVoid, response);
		}

		public void onVoidResponse(final Void aVoid, final Response response) {
			onResponse(response);
		}

		protected abstract void onResponse(Response response);
	}
}
