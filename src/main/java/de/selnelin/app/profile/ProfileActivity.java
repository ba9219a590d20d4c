/*
 * Shows another user's profile. The user id and a hotspots-tab flag come from the launching
 * intent, or from saved state when the screen is recreated. The user is fetched for that id along
 * with the local user's id. On success the progress bar is hidden and a profile fragment is shown
 * with the id, the hotspots flag and a false value for the own-profile flag. An unknown user, seen
 * while the screen is resumed, produces a toast and closes the screen; other errors are shown as
 * messages.
 */
package de.selnelin.app.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.WalkBaseActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.User;

public class ProfileActivity extends WalkBaseActivity implements DialogInterface.OnDismissListener {

	long userId;
	boolean showHotspots;
	/**
	 * Saved-state keys are prefixed with the class name.
	 */
	private final String userIdKey = getClass().getName() + " user_id";
	private final String hotspotsKey = getClass().getName() + " show hotspots";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			userId = savedInstanceState.getLong(userIdKey);
			showHotspots = savedInstanceState.getBoolean(hotspotsKey);
		} else {
			// A missing extra gives id 0, and that id is still sent to the server.
			userId = getIntent().getLongExtra("user_id", 0L);
			showHotspots = getIntent().getBooleanExtra(
				"if true, the hotspots tab should be showed when showing the profile screen", false);
		}

		// Runs on every create, including recreation, so the same user is fetched again.
		RestClient.getInstance().getUser(userId, Persistence.getUser().getId(), new BaseRetrofitCallback<User>() {
			@Override
			public void success(User user, Response response) {
				// The fragment is committed allowing state loss, so a reply that arrives while the
				// screen is in the background is shown too; only a destroyed screen drops it.
				if (!getSupportFragmentManager().isDestroyed()) {
					// Hides the progress bar once the user has arrived.
					findViewById(R.id.Pb).setVisibility(View.GONE);
					BaseFragment fragment = BaseFragment.createFragment(Screen.PROFILE);
					fragment.withLongArg("item", userId);
					fragment.withBooleanArg("if true, the hotspots tab should be showed when showing the profile screen",
						showHotspots);
					fragment.withBooleanArg(
						"flag that indicates if showing the profile of the app user or the profile of another user",
						false);
					showFragment(fragment);
				}
			}

			@Override
			public void onApiError(int apiErrorCode, String errorText) {
				// 68: the requested user does not exist
				if (apiErrorCode == 68 && isActivityResumed()) {
					showMessageById(R.string.toast_author_does_not_exist);
					finish();
				} else {
					// When the error is code 68 but the screen is not resumed, the text is shown
					// and the screen stays open.
					showMessage(errorText);
				}
			}

			@Override
			public void handleError(RetrofitError error) {
				// Errors that carry no API code are shown through the shared error display.
				showError(error);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the id and flag so recreation requests the same user and tab.
		savedInstanceState.putLong(userIdKey, userId);
		savedInstanceState.putBoolean(hotspotsKey, showHotspots);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_profile;
	}

	@Override
	protected void onDialogOk(int dlgId) {}

	@Override
	protected void onSelect(int position, long id) {}

	@Override
	protected void onDeselect(int position, long id) {}

	@Override
	protected void onErrorDismissed(int dlgId) {}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing any dialog that uses this listener also closes the profile screen.
		finish();
	}

}
