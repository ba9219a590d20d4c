/*
 * Lists hotspots in the grid with two tabs: index 0 shows all hotspots matching the shared
 * HotspotFilter, and index 1 shows favorites read from the local cache. loadData sends the
 * prepared filter to the server. setItems keeps the full list, rebuilds the favorites list from
 * the cache, and then passes whichever list the current tab needs to the base setItems. When the
 * hotspot detail screen (request 2787) returns a favorite change, the favorites list is updated in
 * place.
 */
package de.selnelin.app.hotspots;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Filter;
import de.selnelin.app.model.HotspotFilter;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Comparators;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import brimebex.Hotspot;

public class HotspotsFragment extends AbstractHotspotGrid {
	private List<Hotspot> hotspots;
	private List<Hotspot> favoriteHotspots;

	@Override
	protected void onItemClick(View view, int position, Hotspot item) {
		openHotspot(view, position, item);
	}

	@Override
	public void onTabChanged(int position) {
		// Until setItems has run, the lists are null and there is nothing to switch.
		if (hotspots != null) {
			showSelectedList();
		}
	}

	@Override
	public void onActivityResult(int req, int rst, Intent data) {
		// 2787: request code of the hotspot details screen
		if (req == 2787 && data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
			// A missing id reads as 0.
			long id = data.getLongExtra("item", 0);

			if (data.hasExtra("favorite")) {
				Hotspot hotspot = getCacheSession().getHotspotDao().load(id);

				if (data.getBooleanExtra("favorite", false)) {
					// The last argument tells the base class whether the favorites tab is the one
					// on screen.
					addItem(favoriteHotspots, hotspot, getTabIndex() == 1);
				} else {
					// Removes each favorite whose id equals the returned id.
					for (int i = 0; i < favoriteHotspots.size(); i++) {
						if (favoriteHotspots.get(i).getId().equals(id)) {
							removeItemAt(favoriteHotspots, i, getTabIndex() == 1);
						}
					}
				}
			}
		} else {
			super.onActivityResult(req, rst, data);
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.menu_filter;
	}

	@Override
	public int getLayoutId() {
		return R.layout.screen_hotspots;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupTabs(getView(), new int[]{R.id.BAll, R.id.BFavorites});
	}

	@Override
	protected boolean isListEmpty() {
		// Depends on setItems having stored the full list first; it reports on the "all" list
		// whichever tab is selected.
		return hotspots.isEmpty();
	}

	@Override
	protected void setItems(List<Hotspot> items) {
		hotspots = items;
		// Favorites come from cache rows with favorite_created set, not from the items passed in.
		favoriteHotspots = getCacheSession().getHotspotDao().queryRaw("where favorite_created not null");

		// The TreeSet sorts by the created comparator and keeps only one of any entries that the
		// comparator ranks as equal.
		Set<Hotspot> favorites = new TreeSet(Comparators.createdComparator());
		favorites.addAll(favoriteHotspots);

		favoriteHotspots = new ArrayList(favorites);

		showSelectedList();
	}

	@Override
	protected void loadData() {
		RestClient.getInstance().getHotspots(prepareFilter(), new ListLoadCallback());
	}

	@Override
	protected boolean shouldRefreshOnResume() {
		// Reloads on resume only while the cached hotspot table has no rows.
		return Database.getInstance(App.context).getCache().getHotspotDao().queryBuilder().buildCount().count() == 0;
	}

	@Override
	protected List<Hotspot> createEmptyList() {
		// Calls clear on all three database sessions, then queries the cache with the filter's
		// conditions. The clause already begins with WHERE, and newest entries come first.
		Database.getInstance(App.context).clearCaches();
		Filter.Query query = prepareFilter().buildQuery();
		return Database.getInstance(App.context).getCache().getHotspotDao().queryRaw(query.where() + " order by created desc ", query.arguments());
	}

	protected void openHotspot(View view, int position, Hotspot item) {
		startActivityWithTransition(createIntent(HotspotActivity.class, item), 2787, view, R.string.transition_image);
	}

	private HotspotFilter prepareFilter() {
		// Edits the shared filter instance in place, so these changes carry over to later calls;
		// returns null when no user is logged in.
		HotspotFilter filter = HotspotFilter.getInstance();
		if (filter != null) {
			if (filter.getRadiusInKm() != null) {
				Location l = AppUtils.getBestLastKnownLocation(App.context);
				if (l != null) {
					filter.setLat(l.getLatitude());
					filter.setLon(l.getLongitude());
				} else {
					filter.setRadiusInKm(null);
				}
			} else {
				// With no radius, the coordinates are cleared, and getBounds then returns null.
				filter.setLat(null);
				filter.setLon(null);
			}
		}
		return filter;
	}

	private void showSelectedList() {
		// Any tab index other than 0 or 1 leaves the displayed list unchanged.
		switch (getTabIndex()) {
			case 0:
				super.setItems(hotspots);
				break;
			case 1:
				super.setItems(favoriteHotspots);
				break;
		}
	}
}
