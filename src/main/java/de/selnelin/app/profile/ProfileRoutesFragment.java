package de.selnelin.app.profile;

import android.os.Bundle;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.routes.RouteListFragment;
import de.selnelin.app.util.Comparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import brimebex.RouteDao;

public class ProfileRoutesFragment extends RouteListFragment {
	
	@Override
	public int getLayoutId() {
		return R.layout.screen_profile_routes;
	}

	@Override
	protected boolean isFromGroup() {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Calls loadData directly on each resume, so the list is rebuilt from the databases every
		// time.
		loadData();
	}
	
	@Override
	protected void loadData() {
		
		// own profile:
		//		  -- published routes of the author
		//		  -- queued routes with status 1
		// foreign profile:
		//		  -- published routes of the author
		
		Long authorId = getItemId();
		// a copy: greenDAO answers an empty result with an immutable list
		List routes = new ArrayList(getCacheSession().getRouteDao().queryBuilder()
				.where(RouteDao.Properties.AuthorId.eq(authorId)).where(RouteDao.Properties.Published.eq(1)).list());
		
		// Queued routes are added only on the app user's own profile. authorId must be non-null,
		// since equals is called on it.
		if (authorId.equals(Persistence.getUser().getId()))
			routes.addAll(getQueueSession().getRouteDao().queryBuilder().where(RouteDao.Properties.Status.eq(1)).list());
				
		// Sorted after merging, so cached and queued routes are ordered together.
		Collections.sort(routes, Comparators.createdComparator());
		setItems(routes);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
