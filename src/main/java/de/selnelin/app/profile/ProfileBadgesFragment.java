/*
 * Shows one user's badges in a three-column grid. The badges are read from the cached user whose
 * id is the fragment's item id, and they are reloaded on every resume. Tapping a badge opens a
 * badge screen for it.
 */
package de.selnelin.app.profile;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BadgeActivity;
import de.selnelin.app.util.BaseListFragment;

import brimebex.Badge;

public class ProfileBadgesFragment extends BaseListFragment {

	@Override
	protected ItemViewHolder createViewHolder(View view) { 
		return createHolder(view);
	}	
	
	/**
	 * The base class hands items over untyped. The cast to Badge relies on loadData filling the
	 * list with badges.
	 */
	@Override
	protected void onItemClick(View view, int position, Object item) {
		onBadgeClick(view, position, (Badge) item);
	}
	
	@Override
	public int getLayoutId() {		
		return R.layout.screen_profile_badges; 
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume lets changes made to the cached user while another screen was
		// open show up on return.
		onRefresh();
	}
	
	
	@Override
	protected int getItemLayoutId() {
		return R.layout.item_badge;
	}
	
	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		return new GridLayoutManager(App.context, 3);
	}
	
	
	protected BadgeViewHolder createHolder(View view) {
		return new BadgeViewHolder(view);
	}
	
	@Override
	protected void loadData() {
		// The badges come from the cached user row, not from a server request, so they are only as
		// current as the cache.
		setItems(getCacheSession().getUserDao().load(getItemId()).getBadges());
	}
	
	protected void onBadgeClick(View view, int position, Badge item) {
		launchActivity(createIntent(BadgeActivity.class, item));
	}
		
	
	private class BadgeViewHolder extends BaseListFragment<Badge>.ItemViewHolder {

    	private ImageView imageView;

        private BadgeViewHolder(View v) {
        	super(v);
        	imageView = (ImageView) itemView.findViewById(R.id.Iv);        	
        }
        
        @Override
        protected void bindItem(int position, Badge item) {
        	// Badge image paths are relative to the shared base URL. The placeholder stays visible
        	// until the small image has loaded.
        	AppUtils.loadImage(AppGlobals.baseUrl + item.getImgS(), imageView, R.drawable.placeholder, getMainActivity());
        }
	}
}
