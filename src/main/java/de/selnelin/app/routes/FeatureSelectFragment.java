/*
 * Shows every feature from the cache in a five-column square grid and tints the icons of features
 * the current route lacks. It also fills the route detail text views when a route is set. loadData
 * sorts the features by id, builds a parallel array of selection flags by matching ids against the
 * route's features, then hands the list to setItems, which sorts by id again so positions stay
 * aligned with the flags. The route must be set through setRoute before onActivityCreated and
 * loadData run; otherwise the details stay empty and every flag starts false.
 */
package de.selnelin.app.routes;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseListFragment;
import de.selnelin.app.util.Comparators;
import de.selnelin.app.views.WrapContentSquareGridLayoutManager;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import brimebex.Feature;
import brimebex.Route;

/**
 * Can be used to display/select features of a route when creating a new one.
 */
public abstract class FeatureSelectFragment extends BaseListFragment<Feature> {

    private Route route;
    /**
     * Parallel to the sorted item list: index i holds the state of the item shown at position i.
     * It is null until loadData runs, and bindItem, onItemClick and toggleFeature index into it.
     */
    private boolean[] featureSelected;

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_feature;
    }

    @Override
    protected ItemViewHolder createViewHolder(View view) {
        return createFeatureViewHolder(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindRouteDetails(getView());
    }

    /**
     * Does nothing when no route is set; view is the fragment's root view.
     */
    private void bindRouteDetails(View view) {
        if (route != null) {
            TextView durationTv = (TextView) view.findViewById(R.id.TvDuration);
            durationTv.setText(AppUtils.formatRouteDuration(route));

            String distanceText = AppUtils.formatDistance(route.getLength(), false);
            ((TextView) view.findViewById(R.id.TvDistance)).setText(distanceText);

            ((TextView) view.findViewById(R.id.TvSpeed)).setText(String.valueOf(route.getSpeed()));

            ((TextView) view.findViewById(R.id.TvArea)).setText(getString(R.string.area) + ": " + route.getAreaTitle());
            // Each part is skipped when null, e.g. zip "12345", location "Town", province "Region"
            // gives "12345 Town, Region". Only a location gives "Town", and all null gives an
            // empty string.
            String locationText = (route.getZip() != null ? (route.getZip() + " ") : "") +
                    (route.getLocation() != null ? route.getLocation() : "") +
                    (route.getProvince() != null ? (", " + route.getProvince()) : "");
            ((TextView) view.findViewById(R.id.TvLocation)).setText(locationText);

            // Falls back to the anonymous string when the route has no author name.
            String authorText = getString(R.string.created_by) + ": " +
                    (route.getAuthorName() != null ? route.getAuthorName() : getString(R.string.anonymous));
            ((TextView) view.findViewById(R.id.TvAuthor)).setText(authorText);

            // Formatted with the default locale's date style.
            String createdAt = getString(R.string.created_on) + ": " + DateFormat.getDateInstance().format(route.getCreated());
            ((TextView) view.findViewById(R.id.TvCreated)).setText(createdAt);
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Five columns of square cells.
        return new WrapContentSquareGridLayoutManager(App.context, 5, getRecyclerView());
    }

    protected FeatureViewHolder createFeatureViewHolder(View view) {
        return new FeatureViewHolder(view);
    }

    @Override
    protected void onItemClick(View view, int position, Feature feature) {
        // Only reports the feature's name and its current flag; selection itself changes through
        // toggleFeature.
        showToast(feature.getName() + " (" + getString(featureSelected[position] ? R.string.selected : R.string.not_selected) + ")");
    }

    @Override
    protected void loadData() {
        List<Feature> list = Database.getInstance(App.context).getCache().getFeatureDao().loadAll();
        // Sorted as setItems sorts, so the flags below line up with the shown positions.
        Collections.sort(list, Comparators.<Feature>idComparator());
        featureSelected = new boolean[list.size()];
        // With no route, or a route without features, every flag stays false.
        if (route != null && route.getFeatures() != null && !route.getFeatures().isEmpty()) {
            // Matching is by id, not by object identity, so a feature loaded in another instance
            // still counts; break stops at the first match.
            for (int i = 0; i < list.size(); i++) {
                Feature feature = list.get(i);
                for (Feature selected : route.getFeatures()) {
                    if (selected.getId().equals(feature.getId())) {
                        featureSelected[i] = true;
                        break;
                    }
                }
            }
        }
        setItems(list);
    }

    @Override
    protected void setItems(List<Feature> items) {
        // Collections.sort is stable, so the list loadData already sorted keeps its order here,
        // and the flag indexes stay valid.
        Collections.sort(items, Comparators.<Feature>idComparator());
        super.setItems(items);
    }

    private class FeatureViewHolder extends ItemViewHolder {

        private ImageView icon;
        private TextView label;
        private LinearLayout container;

        private FeatureViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.Iv);
            label = (TextView) itemView.findViewById(R.id.Tv);
            container = (LinearLayout) itemView.findViewById(R.id.FeatureContainer);

            // Only in NEW walk mode does each feature cell get the framed background.
            if (walkMode == WalkMode.NEW) {
                container.setBackgroundResource(R.drawable.background_feature);
            }
        }

        @Override
        protected void bindItem(int position, Feature item) {
            icon.setImageResource(item.getIconId());
            // Selected icons keep their own colours. Unselected ones are drawn with SRC_IN in the
            // shadow colour, which fills the icon's shape with that single colour.
            if (featureSelected[position]) {
                icon.clearColorFilter();
            } else {
                icon.setColorFilter(getContext().getResources().getColor(R.color.shadow),
                        PorterDuff.Mode.SRC_IN);
            }
            label.setText(item.getName());
        }
    }

    /**
     * Flips the flag and returns its new value. The cell keeps its old tint until the item is
     * bound again.
     */
    protected final boolean toggleFeature(int position) {
        featureSelected[position] = !featureSelected[position];
        return featureSelected[position];
    }

    protected final Route getShownRoute() {
        return route;
    }

    /**
     * Must run before onActivityCreated and loadData for the details and flags to reflect this
     * route.
     */
    protected final void setRoute(Route route) {
        this.route = route;
    }
}
