package de.selnelin.app.profile;

import de.selnelin.app.util.BaseFragment;

import retrofit.client.Response;

import brimebex.User;

/**
 * Merges server data into the stored user object instead of replacing it, so all other stored
 * fields are kept.
 */
class ProfileUserCallback extends BaseFragment.ActivityCallback<User> {

	final ProfileFragment fragment;
	
	ProfileUserCallback(ProfileFragment fragment) {
		fragment.super();
		this.fragment = fragment;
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
		
		// Redraws only while the fragment is active, into the view it shows now: the view it had
		// when the request went out may have been destroyed since.
		if (fragment.isActive())
			fragment.showUser(fragment.getView());
	}	
}
