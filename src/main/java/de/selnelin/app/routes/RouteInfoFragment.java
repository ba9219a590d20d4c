/*
 * Shows a route's favorite count and description above the feature list inherited from
 * FeatureSelectFragment and, while a new walk is recorded, lets a tap toggle a feature's link to
 * the route. onCreate sets the shown route when none is present, so onActivityCreated can read it.
 * Each toggle updates both the route's in-memory feature list and the route_to_feature rows in the
 * queue session.
 */
package de.selnelin.app.routes;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.dao.query.WhereCondition;
import de.selnelin.app.R;
import de.selnelin.app.model.WalkMode;

import brimebex.Feature;
import brimebex.RouteToFeature;

public class RouteInfoFragment extends FeatureSelectFragment {

    public RouteInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The route is set only when none is shown yet, so one the fragment already holds is kept.
        if (getShownRoute() == null) {
            setRoute(getRoute());
        }
    }
    @Override
    public int getLayoutId() {
        return R.layout.screen_route_info;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Favorites and description are filled only when getShownRoute() returns something.
        if (getShownRoute() != null) {
            // The format string gets the favorite count as its only argument.
            final String favorites = String.format(getString(R.string.favorites_how_much_users), getShownRoute().getFavoriteCount());
            ((TextView) getView().findViewById(R.id.TvFavorites)).setText(favorites);
            ((TextView) getView().findViewById(R.id.TvDescription)).setText(getShownRoute().getDescription());
        }
    }

    @Override
    protected void onItemClick(View v, int position, Feature feature) {
        // Taps in every other walk mode are ignored.
        if (walkMode == WalkMode.NEW) {
            // toggleFeature reports the new state of the row: true means the feature just became
            // selected, so a link row is inserted; false means it was deselected, so the matching
            // row is deleted.
            if (toggleFeature(position)) {
                getShownRoute().getFeatures().add(feature);
                final RouteToFeature routeToFeature = new RouteToFeature();
                routeToFeature.setRouteId(getItemId());
                routeToFeature.setFeatureId(feature.getId());
                getQueueSession().getRouteToFeatureDao().insert(routeToFeature);
            } else {
                getShownRoute().getFeatures().remove(feature);
                // The delete matches on both the route id and the feature id, and cached entities
                // stay attached to the session.
                getQueueSession().getRouteToFeatureDao().queryBuilder()
                        .where(new WhereCondition.StringCondition("route_id=? AND feature_id=?", getItemId(), feature.getId()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
            }
            // Rebinding the row redraws its selection state.
            getAdapter().notifyItemChanged(position);
        }
    }

}
