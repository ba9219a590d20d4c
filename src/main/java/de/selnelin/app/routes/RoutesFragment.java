/*
 * Shows routes in three tabs: filtered results, downloaded routes newest first, and favourites.
 * loadData asks RestClient for routes using the shared RouteFilter, and createEmptyList builds a
 * first list from the cache with the same filter. setItems takes the filtered list and rebuilds
 * the other two from the offline and cache stores. refreshList then hands the current tab's list
 * to the base class. Results from RouteActivity add or remove routes in those lists, and result
 * code 958 notifies the hosting activity, which must implement RefreshListener.
 */
package de.selnelin.app.routes;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Filter;
import de.selnelin.app.model.RouteFilter;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Comparators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import brimebex.Feature;
import brimebex.Route;
import brimebex.RouteDao;
import brimebex.RouteToFeature;

public class RoutesFragment extends RouteListFragment implements View.OnClickListener {
	
	public interface RefreshListener {
		void onRoutesChanged();
	}
	
	/**
	 * Bundle key for the from-group flag, built from the class name.
	 */
	private final String fromGroupKey = this.getClass().getName()+" from group";
	
	private RefreshListener refreshListener;
	
	/**
	 * Tab 1: every offline route, newest first.
	 */
	private List<Route> routesByDate;
	/**
	 * Tab 0: the list last passed to setItems; null until then.
	 */
	private List<Route> routes;
	/**
	 * Tab 2: offline and cached favourites merged.
	 */
	private List<Route> favoriteRoutes;
	private boolean fromGroup;
	
	@Override
	public int getLayoutId() {
		return R.layout.screen_routes;
	}
	
	@Override
	public int getMenuId() {
		return R.menu.menu_filter;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View v = getView();
		if (savedInstanceState!=null) {
			fromGroup = savedInstanceState.getBoolean(fromGroupKey);
		} else {
			// Without arguments the flag is false.
			fromGroup = getArguments()!=null && getArguments().getBoolean("from_group");
		}
		final View newButton = v.findViewById(R.id.BNew);
		// Lists opened from a group get no button for a new route.
		if (isFromGroup()) {
			newButton.setVisibility(View.GONE);
		} else {
			newButton.setOnClickListener(this);
		}
		setupTabs(v, R.id.BOnline, R.id.BOffline, R.id.BFavorites);
		// Applies the current tab; this does nothing until routes has been set.
		onTabChanged(getTabIndex());
	}
	
	@Override
	protected boolean isFromGroup() {
		return fromGroup;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(fromGroupKey, fromGroup);
	}
	
	@Override
	protected void loadData() {
		RestClient.getInstance().getRoutes(prepareFilter(), new ListLoadCallback());
	}

	@Override
	protected boolean shouldRefreshOnResume() {
		// Reloads on resume only while the cache holds no routes.
		return Database.getInstance(App.context).getCache().getRouteDao().queryBuilder().buildCount().count() == 0;
	}

	@Override
	protected List<Route> createEmptyList() {
		Database.getInstance(App.context).clearCaches();
		Database.getInstance(App.context).getCache();
		RouteFilter filter = prepareFilter();
		Filter.Query query = filter.buildQuery();
		// Uses the filter's where clause and arguments, newest first.
		List<Route> initial = getCacheSession().getRouteDao().queryRaw(query.where() + " order by created desc ", query.arguments());
		if (filter.getFeatures() != null) {
			// Keep only routes that have every feature selected in the filter
			final ListIterator<Route> routeIterator = initial.listIterator();
			while(routeIterator.hasNext()) {	
				final Route route = routeIterator.next();
				// One query per route collects the ids of its features.
				List<RouteToFeature> routeToFeatures = getCacheSession().getRouteToFeatureDao().queryRaw("WHERE route_id = ?", route.getId().toString());
				Set<Long> featureIds = new HashSet<Long>();
				for(RouteToFeature r : routeToFeatures) {
					featureIds.add(r.getFeatureId());
				}
				// For example, a route with features 1 and 3 is removed under a filter of 1 and 2,
				// because 2 is missing.
				for(Feature f : filter.getFeatures()) {
					if (! featureIds.contains(f.getId())) {
						routeIterator.remove();
						break;
					}
				}
			}
		}
		return initial;
	}
	
	private RouteFilter prepareFilter() {
		RouteFilter instance = RouteFilter.getInstance();
		// The filter can be null and is then returned as null.
		if (instance != null) {
			if (instance.getRadiusInKm() != null) {
				Location location = AppUtils.getBestLastKnownLocation(getActivity());
				// With a radius but no known location, the radius is dropped so the search is not
				// bound to a place.
				if (location != null) {
					instance.setLat(location.getLatitude());
					instance.setLon(location.getLongitude());
				} else {
					instance.setRadiusInKm(null);
				}
			} else {
				// Without a radius, the coordinates are cleared.
				instance.setLat(null);
				instance.setLon(null);
			}
		}
		return instance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		refreshListener = (RefreshListener) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		refreshListener = null;
	}
	
	@Override
	protected void setItems(List<Route> routes) {
		this.routes = routes;
		// Copied, as greenDAO answers an empty result with an immutable list and both lists grow.
		routesByDate = new ArrayList<Route>(getOfflineSession().getRouteDao().queryBuilder().orderDesc(RouteDao.Properties.Created).list());
		favoriteRoutes = new ArrayList<Route>(getOfflineSession().getRouteDao().queryBuilder().where(RouteDao.Properties.FavoriteCreated.isNotNull()).list());
		// Offline favourites are left out of the cache query, so a route stored in both places is
		// read once.
		String ids = joinIds(favoriteRoutes);
		String where = " where favorite_created not null ";
		// An empty id list skips the clause, which would otherwise read "not in ()".
		if (!ids.isEmpty()) where += " and _id not in ("+ids+")";
		List<Route> cached = getCacheSession().getRouteDao().queryRaw(where);
		favoriteRoutes.addAll(cached);
		// The TreeSet orders by createdComparator and keeps only the first of any routes that
		// comparator rates equal.
		Set<Route> set = new TreeSet<Route>(Comparators.createdComparator());
		set.addAll(favoriteRoutes);
		favoriteRoutes = new ArrayList<Route>(set);
		refreshList();
	}

	/**
	 * Joins ids with commas, for example 4, 7 and 9 into "4,7,9"; an empty list gives "". The last
	 * element is found by reference.
	 */
	private String joinIds(List<Route> initial) {
		String s = "";
		for(Route route : initial) {
			s += route.getId();
			if (route!=initial.get(initial.size()-1)) s += ",";
		}
		return s;
	}
	
	@Override
	protected boolean isListEmpty() {
		// Favourites do not count here; the list is empty only when both the filtered and the
		// downloaded lists are empty.
		return routes.isEmpty() && routesByDate.isEmpty();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.BNew:
			// The result for 1002 falls through to the base class, which reloads the list.
			startActivityWithTransition(createIntent(NewRouteActivity.class), 1002, view, R.string.transition_screen);
			break;
		}
	}
	
	@Override
	public void onTabChanged(int tab) {
		if (routes!=null) refreshList();
	}
	
	private void refreshList() {
		// Indexes 0, 1 and 2 follow the button order given to setupTabs; any other index leaves
		// the list unchanged.
		switch (getTabIndex()) {
		case 0:
			super.setItems(routes);
			break;
		case 1:
			super.setItems(routesByDate);
			break;
		case 2:
			super.setItems(favoriteRoutes);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// 958 notifies the host whatever the request code.
		if (resultCode == 958) {
			refreshListener.onRoutesChanged();
		}
		// Only RouteActivity results (1001 or 1003) with extras are handled here; all others go to
		// the base class.
		if ((requestCode == 1001 || requestCode == 1003) && data != null && data.getExtras() != null && ! data.getExtras().isEmpty()) {
			// "item" carries the route id, or 0 when it is absent.
			long id = data.getLongExtra("item", 0);
			if (data.hasExtra("downloaded")) {
				Route route = Database.getInstance(App.context).getOffline().getRouteDao().load(id);
				// The last argument tells whether that list is the tab being shown.
				addItem(routesByDate, route, getTabIndex() == 1);
			}
			if (data.hasExtra("favorite")) {
				Route route = Database.getInstance(App.context).getCache().getRouteDao().load(id);
				// true adds the cached route to the favourites; false removes entries with that
				// id.
				boolean contains = data.getBooleanExtra("favorite", false);
				if (contains) {
					addItem(favoriteRoutes, route, getTabIndex() == 2);
				} else {
					for(int i = 0; i < favoriteRoutes.size(); i++) {
						if (favoriteRoutes.get(i).getId().equals(id)) {
							removeItemAt(favoriteRoutes, i, getTabIndex() == 2);
						}
					}
				}
			}
			// OK results also go to the main activity under the same request code.
			if (resultCode == Activity.RESULT_OK) getMainActivity().deliverResult(requestCode, data);			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
