/*
 * Lists the hotspots authored by one user, as published entries from the cache sorted by creation
 * date, newest first. The list reloads on each resume. A tapped hotspot opens the hotspot screen
 * with a shared-image transition.
 */
package de.selnelin.app.profile;

import android.view.View;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.hotspots.AbstractHotspotGrid;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Database;

import brimebex.Hotspot;
import brimebex.HotspotDao;

public class ProfileHotspotsFragment extends AbstractHotspotGrid {
	
	
	@Override
	protected void onItemClick(View view, int position, Hotspot item) {
		onHotspotClick(view, position, item);
	}
	

	@Override
	public int getLayoutId() {		
		return R.layout.screen_profile_hotspots; 
	}
	
	protected void onHotspotClick(View view, int position, Hotspot item) {		
		// The from_profile extra marks that the hotspot was opened from a profile. The tapped row
		// view is the shared element for the image transition.
		startActivityWithSharedView(
				createIntent(HotspotActivity.class, item).putExtra("from_profile", true), view, R.string.transition_image);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		onRefresh();
	}
	
	@Override
	protected void loadData() {
		// The author filter uses this fragment's item id, which ProfileFragment's tab sets to the
		// shown user's id. Published equal to 1 keeps only published hotspots.
		setItems(Database.getInstance(App.context).getCache().getHotspotDao().queryBuilder()
			.where(HotspotDao.Properties.Published.eq(1)).where(HotspotDao.Properties.AuthorId.eq(getItemId()))
			.orderDesc(HotspotDao.Properties.Created).list());
	}
}
