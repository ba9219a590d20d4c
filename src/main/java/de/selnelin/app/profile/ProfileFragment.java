/*
 * Shows either the app user's profile or another user's, chosen by a saved-state flag or a
 * fragment argument. The header holds the image, rank, name, location, counts and organization
 * details, and three tabs hold routes, hotspots and badges. initScreen runs after the activity is
 * created: it resets the tab fragment cache and picks the user. The own user comes from
 * Persistence and is refreshed from the server through ProfileUserCallback; another user is loaded
 * from the cache by item id. It then builds the tabs and fills the header. The own-profile flag
 * also selects the options menu, whose items open the account, points and history screens.
 */
package de.selnelin.app.profile;

import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Screen;

import brimebex.User;

public class ProfileFragment extends BaseFragment {

    /**
     * Package-visible so that ProfileUserCallback can copy fresh counts into it and redraw the
     * header.
     */
    User user;
    private boolean showOwnProfile, showHotspotsTab;
    
    /**
     * Both keys are prefixed with the class name so that the two flags get their own entries in
     * the shared state bundle.
     */
    private final String stateKeyOwnProfile = getClass().getName() +  " showing my user";
    private final String stateKeyHotspotsTab = getClass().getName() + " show hotspots"; 
    
    @Override
    public void onTabChanged(int position) {    	
 		// Before a user is set there is no id to give the tab fragment, so a tab change then adds
 		// nothing.
 		if (user != null)
 			addChildFragment(ProfileTab.forIndex(position, user.getId()));
    }

    
	@Override
	public int getMenuId() {		
		return showOwnProfile ? R.menu.menu_profile : super.getMenuId();
	}
   
	
	/**
	 * Tab positions map to screens by ordinal: 0 routes, 1 hotspots, 2 badges. This order matches
	 * the button order passed to setupTabs. The cached fragment lives on the enum constant, so one
	 * instance is shared by every ProfileFragment, which is why initScreen clears it.
	 */
	private enum ProfileTab {

		ROUTES(Screen.PROFILE_ROUTES),
		HOTSPOTS(Screen.PROFILE_HOTSPOTS),
		BADGES(Screen.PROFILE_BADGES);
		
		private BaseFragment cachedFragment;
		private Screen type;
		
		private ProfileTab(Screen type) {
			this.type = type;
		}
		
		private static void clearCache() {
	    	for (ProfileTab tab : values())
	    		tab.cachedFragment = null;
		}
		
		/**
		 * The index must be 0 to 2; values()[index] throws ArrayIndexOutOfBoundsException for any
		 * other value.
		 */
		private static BaseFragment forIndex(int index, Long id) { 
			return ProfileTab.values()[index].getFragment(id);	
		}
		
		/**
		 * The id is used only on the first call after clearCache. Later calls return the cached
		 * fragment even when a different id is passed.
		 */
		private BaseFragment getFragment(Long id) {
			if (cachedFragment == null)        		
				cachedFragment = createFragment(type).withItem(id);        		
    	
			return cachedFragment;
		}
	}
    
   	
   	@Override
	public int getLayoutId() {		
		return R.layout.screen_profile; 
	}
   	
   	
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);    	
    	initScreen(state);
    }

    
	private void initScreen(Bundle state) {
    	final View view = getView(); 
    	// Clearing first makes each tab build a new fragment for the user shown now, rather than
    	// reuse one bound to the user of an earlier profile screen.
    	ProfileTab.clearCache();
    	getActionBar().setTitle(R.string.profile);
    			
		// Saved state takes precedence over the arguments, so the flags read after recreation are
		// the ones stored in onSaveInstanceState.
		if (state != null) {
			showOwnProfile = state.getBoolean(stateKeyOwnProfile);
			showHotspotsTab = state.getBoolean(stateKeyHotspotsTab);
		}
		else {
			// When the argument is missing, the own profile is shown. The hotspots flag defaults
			// to false when absent, as Bundle.getBoolean returns false by default.
			showOwnProfile = getOrCreateArguments().getBoolean("flag that indicates if showing the profile of the app user or the profile of another user", true);
			showHotspotsTab = getArguments().getBoolean("if true, the hotspots tab should be showed when showing the profile screen");			
		}
		
		if (showOwnProfile) {
			user = Persistence.getUser();
	    	// The header is drawn immediately from the stored user. When the server answers,
	    	// ProfileUserCallback copies in the route, hotspot and point counts and redraws.
	    	RestClient.getInstance().getUser(user.getId(), user.getId(), new ProfileUserCallback(this));
		}
		else
			user = getCacheSession().getUserDao().load(getItemId());		
		
		// The button order fixes the tab indices that ProfileTab.forIndex resolves.
		setupTabs(view, R.id.BRoutes, R.id.BHotspots, R.id.BBadges);		
    	showUser(view);			
    	
		// preselect the hotspots tab
		if (showHotspotsTab) {			
			// Index 1 is HOTSPOTS. The indicators are swapped by hand, showing tab 1 and hiding
			// tab 0, so the tab row matches the child fragment that onTabChanged has just added.
			onTabChanged(1);
			tabIndex = 1;
			tabs.get(1).setIndicator(View.VISIBLE);
			tabs.get(0).setIndicator(View.INVISIBLE);
		}    
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both flags are saved so that initScreen takes the saved-state branch after recreation.
		outState.putBoolean(stateKeyOwnProfile, showOwnProfile);
		outState.putBoolean(stateKeyHotspotsTab, showHotspotsTab);
	}
    
    
	void showUser(View view) {
    	
    	if (user != null) {
	    	// The own profile ignores the privacy flags. For other users, the image, name and
	    	// province appear only when the matching show flag is set.
	    	if (showOwnProfile || user.getShowImg()) {
	    		Uri uri = Uri.parse(AppGlobals.baseUrl + user.getImgL());
	    		// When a local path for the large image is set, the image is loaded from that file
	    		// instead of from the server URL.
	    		AppUtils.loadImage(user.getImgLLocal() != null ? Uri.parse("file://" + user.getImgLLocal()) : uri, (ImageView) view.findViewById(R.id.Iv), R.drawable.ic_profile, App.context);
	    	}
	    	else
	    		((ImageView) view.findViewById(R.id.Iv)).setImageResource(R.drawable.ic_profile); 
	    	
	    	// A missing rank hides the rank row instead of leaving it empty.
	    	if (user.getRankName() != null)    		
	    		((TextView) view.findViewById(R.id.TvRank)).setText(user.getRankName());
	    	else
	    		view.findViewById(R.id.TvRank).setVisibility(View.GONE);
	    	
	    	if (showOwnProfile || user.getShowName())
	    		((TextView) view.findViewById(R.id.TvName)).setText(user.getName());
	    	else
	    		view.findViewById(R.id.TvName).setVisibility(View.GONE);
	    	
	    	if (showOwnProfile || user.getShowProvince())
	    		((TextView) view.findViewById(R.id.TvLocation)).setText(user.getProvince());
	    	else
	    		view.findViewById(R.id.TvLocation).setVisibility(View.GONE);
	    	
	    	((TextView) view.findViewById(R.id.TvPoints)).setText(AppUtils.formatPointCount(user.getPoints(), App.context));
	    	((TextView) view.findViewById(R.id.TvRoutes)).setText(AppUtils.formatRouteCount(user.getCountRoutes(), App.context));
	    	((TextView) view.findViewById(R.id.TvHotspots)).setText(AppUtils.formatHotspotCount(user.getCountHotspots(), App.context));
	    	
	    	// Each organization row is made visible only when its value is present. The email and
	    	// URL rows are also made tappable through Linkify.
	    	if (user.getOrganization() != null) {
	    		
	    		TextView v = (TextView)view.findViewById(R.id.TvOrganization);
	    		v.setVisibility(View.VISIBLE);
	    		v.setText(user.getOrganization());
	    	}
	    	
	    	if (user.getOrgEmail() != null) {
	    		
	    		TextView v = (TextView)view.findViewById(R.id.TvOrganizationEmail);
	    		v.setVisibility(View.VISIBLE);
	    		v.setText(user.getOrgEmail());
	    		Linkify.addLinks(v, Linkify.EMAIL_ADDRESSES);
	    	}
	    	
	    	if (user.getOrgUrl() != null) {
	    		
	    		TextView v = (TextView)view.findViewById(R.id.TvOrganizationUrl);
	    		v.setVisibility(View.VISIBLE);
	    		v.setText(user.getOrgUrl());
	    		Linkify.addLinks(v, Linkify.WEB_URLS);
	    	}    	
    	}
	}
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        
	        case R.id.action_account:
	            replaceFragment(createFragment(Screen.USER_ACCOUNT));    			
	    		break;
	    		
	        case R.id.action_points:
	            replaceFragment(createFragment(Screen.USER_POINTS));    			
	    		break;
	    		
	        case R.id.action_history:
	            replaceFragment(createFragment(Screen.USER_HISTORY));
	    		break;               
        }
        
        // Every item is still passed on to the base class, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
