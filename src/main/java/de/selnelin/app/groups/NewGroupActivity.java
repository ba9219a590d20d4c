/*
 * Two-step group creation. The NEW_GROUP fragment is shown first. A result for request code 6036
 * replaces it with a HOST_GROUP fragment built from the returned extras. A result for 6037 shows a
 * publishing toast, passes the data back as RESULT_OK and finishes. Across re-creation, both
 * fragments are stored in the saved state under their Screen names. A flag records whether the
 * host step was reached, so it can be shown again.
 */
package de.selnelin.app.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.selnelin.app.R;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.ResourceIdTables;
import de.selnelin.app.util.WalkBaseActivity;

public class NewGroupActivity extends WalkBaseActivity {

	private BaseFragment newGroupFragment;
	private BaseFragment hostGroupFragment;

	/**
	 * The key is prefixed with the class name, so it does not collide with other entries in the
	 * bundle.
	 */
	private final String createClickedKey = getClass().getSimpleName() + "create_group_clicked";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_new_group;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			boolean pressedCreate = savedInstanceState.getBoolean(createClickedKey);
			// On re-creation, the fragments come back from the fragment manager instead of being
			// created again. The key must match the getType().name() used when saving.
			newGroupFragment = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, Screen.NEW_GROUP.name());
			if (pressedCreate) {
				hostGroupFragment = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, Screen.HOST_GROUP.name());
				showFragment(hostGroupFragment);
			}
		} else {
			newGroupFragment = BaseFragment.createFragment(Screen.NEW_GROUP);
			showFragment(newGroupFragment);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Taken for any result code with this request code. The returned extras become the
			// host fragment's arguments.
			case 6036:
				hostGroupFragment = BaseFragment.createFragment(Screen.HOST_GROUP);
				hostGroupFragment.setArguments(data.getExtras());
				replaceFragment(hostGroupFragment, ResourceIdTables.slideFromRight, true);
				break;
			case 6037:
				showToast(R.string.toast_group_is_being_published);
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Fragments are stored under their Screen type names, matching the keys read in onCreate.
		getSupportFragmentManager().putFragment(outState, newGroupFragment.getType().name(), newGroupFragment);
		if (hostGroupFragment != null) {
			getSupportFragmentManager().putFragment(outState, hostGroupFragment.getType().name(), hostGroupFragment);
			// The flag is written only when the host step exists, so a missing key reads as false
			// on restore.
			outState.putBoolean(createClickedKey, true);
		}
		super.onSaveInstanceState(outState);
	}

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
}
