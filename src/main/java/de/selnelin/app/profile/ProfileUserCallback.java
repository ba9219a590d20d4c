package de.selnelin.app.profile;

import android.view.View;

import de.selnelin.app.util.BaseFragment;

import retrofit.client.Response;

import brimebex.User;

/**
 * Merges server data into the stored user object instead of replacing it, so all other stored
 * fields are kept.
 */
class ProfileUserCallback extends BaseFragment.ActivityCallback<User> {

	final ProfileFragment fragment;
	final View view;
	
	ProfileUserCallback(ProfileFragment fragment, View view) {
		fragment.super();
		this.fragment = fragment;
		this.view = view;		
	}
	
	@Override
	public void success(User user, Response response) {		
		onUserLoaded(user, response);
	}
	
	public void onUserLoaded(User user, Response response) {
				
		// Only route count, hotspot count and points are copied from the response, then the result
		// is written to the cache.
		fragment.user.setCountRoutes(user.getCountRoutes());
		fragment.user.setCountHotspots(user.getCountHotspots());
		fragment.user.setPoints(user.getPoints());
		fragment.getCacheSession().getUserDao().insertOrReplaceInTx(fragment.user);	
		
		// Redraws only while the fragment is active, because the view may no longer be shown.
		if (fragment.isActive())
			fragment.showUser(view);
	}	
}
