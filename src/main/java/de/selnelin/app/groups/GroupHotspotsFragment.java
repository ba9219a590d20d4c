/*
 * Shows the hotspots of a group's route as a grid. The group is loaded from the cache session by
 * item id, and the hotspots are queried by its route id. Tapping one opens HotspotActivity with a
 * shared-image transition. The "from_group" extra marks that it was opened from a group.
 */
package de.selnelin.app.groups;

import android.content.Intent;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.hotspots.AbstractHotspotGrid;
import de.selnelin.app.hotspots.HotspotActivity;

import java.util.List;

import brimebex.Group;
import brimebex.Hotspot;

public class GroupHotspotsFragment extends AbstractHotspotGrid {

	@Override
	protected void onItemClick(View v, int position, Hotspot item) {
		openHotspot(v, position, item);
	}

	@Override
	public int getLayoutId() {
		return R.layout.screen_group_hotspots;
	}

	protected void openHotspot(View v, int position, Hotspot hotspot) {
		Intent intent = createIntent(HotspotActivity.class, hotspot);
		// Lets HotspotActivity tell that it was opened from a group.
		intent.putExtra("from_group", true);
		startActivityWithSharedView(intent, v, R.string.transition_image);
	}

	@Override
	protected void loadData() {
		Group group = getCacheSession().getGroupDao().load(getItemId());
		// Hotspots are found through the group's route id, not the group id.
		List<Hotspot> hotspots = getCacheSession().getHotspotDao()._queryRoute_Hotspots(group.getRouteId());
		setItems(hotspots);
	}
}
