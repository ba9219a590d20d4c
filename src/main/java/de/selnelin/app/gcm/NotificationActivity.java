/*
 * Opens the screen that a tapped push notification refers to, then closes itself. The Notification
 * comes from the "push_notitfication" extra. For favorited routes and hotspots, the object is
 * looked up in the local session by its object id and opened at once when found. When it is not
 * found, it is fetched from the server and opened from the callback. NEW_RANK opens the current
 * user's profile. Every other type opens nothing.
 */
package de.selnelin.app.gcm;

import android.os.Bundle;

import de.selnelin.app.R;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Notification;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.profile.ProfileActivity;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RouteActivity;
import de.selnelin.app.util.WalkBaseActivity;

import retrofit.client.Response;

import brimebex.Hotspot;
import brimebex.Route;

public class NotificationActivity extends WalkBaseActivity {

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
		return R.layout.activity_notification;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dispatch runs once per creation, after the base activity's own setup.
		handlePushNotification();
	}

	protected void handlePushNotification() {
		Notification pushNotification = (Notification)getIntent().getSerializableExtra("push_notitfication");
		switch (pushNotification.getType()) {
			case ROUTE_FAVORITED:
				// The local database is tried first, so no network request is made when the route
				// is already stored.
				final Route selectedItem = getSession().getRouteDao().load(pushNotification.getObjectId());
				if(selectedItem != null) {
					launchIntent(createIntentForItem(RouteActivity.class, selectedItem));
					finish();
				} else {
					// The request carries the current user's id. The activity still reaches
					// finish() below right after queuing it, so the route screen is launched later
					// from this callback.
					RestClient.getInstance().getRoute(pushNotification.getObjectId(), Persistence.getUser().getId(), new BaseRetrofitCallback() {
						@Override
						public void success(Object o, Response response) {
							// The callback is untyped, so the result arrives as Object and is cast
							// to Route here.
							openRoute((Route) o, response);
						}
						public void openRoute(Route route, Response response) {
							launchIntent(createIntentForItem(RouteActivity.class, route));
						}
					});
				}
				break;
			case HOTSPOT_FAVORITED:
				final Hotspot hotspot = getSession().getHotspotDao().load(pushNotification.getObjectId());
				if(hotspot != null) {
					launchIntent(createIntentForItem(HotspotActivity.class, hotspot));
					finish();
				} else {
					// Same as the route case: the hotspot is fetched for the current user and
					// opened from the callback once loaded.
					RestClient.getInstance().getHotspot(pushNotification.getObjectId(), Persistence.getUser().getId(), new BaseRetrofitCallback() {
						@Override
						public void success(Object o, Response response) {
							openHotspot((Hotspot) o, response);
						}
						public void openHotspot(Hotspot hotspot, Response response) {
							launchIntent(createIntentForItem(HotspotActivity.class, hotspot));
						}
					});
				}
				break;
			case NEW_RANK:
				// A rank change always concerns the logged-in user, so the notification's object
				// id is not used here.
				launchIntent(createUserIntent(ProfileActivity.class, Persistence.getUser()));
				break;
			default:
				break;
		}
		// Reached after every case, including default, so this activity never stays on screen.
		finish();
	}
}
