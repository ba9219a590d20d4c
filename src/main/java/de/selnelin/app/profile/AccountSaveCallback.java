/*
 * Handles a successful save of the app user's account. If a new image was picked, it attaches that
 * image to the returned user and writes the user to the offline and cache stores. It then leaves
 * the screen.
 */
package de.selnelin.app.profile;

import de.selnelin.app.App;
import de.selnelin.app.model.Database;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.PhotoProvider;

import retrofit.client.Response;

import brimebex.User;

class AccountSaveCallback extends BaseFragment.ActivityCallback<User> {

	final UserAccountFragment fragment;
	
	AccountSaveCallback(UserAccountFragment fragment) {
		fragment.super();
		this.fragment = fragment;		
	}
	
	@Override
	public void success(User user, Response response) {		
		onSaved(user, response);
	}
	
	public void onSaved(User user, Response response) {
	
		// With no newly picked image, both stores are left unchanged and only the navigation back
		// happens.
		if (fragment.selectedImageUri != null) {
			
			PhotoProvider.setImages(fragment.selectedImageUri, user, getContext());
	    	Database.getInstance(App.context).getOffline().getUserDao().update(user);
			Database.getInstance(App.context).getCache().getUserDao().update(user);
		}

		fragment.goBack();
	}	
}
