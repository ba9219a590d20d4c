/*
 * Shows routes as cards in a vertical list and decides what a tap on a card opens, based on which
 * store the route lives in. The base list creates a RouteViewHolder for each item view, and
 * bindItem fills that card from one Route. Taps go through onItemClick to openRoute, which
 * refreshes the route and branches on its placeholder flag and its getDb() value. A result for
 * request 1002 reloads the whole list.
 */
package de.selnelin.app.routes;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.walk.FinishNewRouteActivity;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseListFragment;

import java.text.DateFormat;
import java.util.List;

import brimebex.Feature;
import brimebex.Route;

/**
 * Base for route lists. isFromGroup tells whether the list was opened from a group, which picks
 * request codes and the "from_group" extra.
 */
public abstract class RouteListFragment extends BaseListFragment<Route> {
	/**
	 * Final, so every subclass uses the same card layout.
	 */
	@Override
	protected final int getItemLayoutId() { return R.layout.item_route; }
	@Override
	protected final RecyclerView.LayoutManager createLayoutManager() {
		// Vertical and not reversed, so the first route in the list is at the top.
		return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false);
	}
	
	@Override
	protected final ItemViewHolder createViewHolder(View v) {
		return new RouteViewHolder(v);
	}
	
	protected abstract boolean isFromGroup();
	
	/**
	 * Looks up each child view once when the holder is built, so binding only sets values on views
	 * it already holds.
	 */
	private class RouteViewHolder extends ItemViewHolder {
		private CardView cardView;
		private ImageView imageView;
		private TextView titleView;
		private TextView createdView;
		private TextView favoritesView;
		private TextView durationView;
		private TextView distanceView;
		private TextView hotspotsView;
		private final LinearLayout featuresLayout;
		private final LinearLayout featuresContainer;
		private View featuresTitle;
		protected RouteViewHolder(View itemView) {
			super(itemView);
			cardView = (CardView) itemView.findViewById(R.id.Cv);
			imageView = (ImageView) itemView.findViewById(R.id.Iv);
			titleView = (TextView) itemView.findViewById(R.id.TvTitle);
			createdView = (TextView) itemView.findViewById(R.id.TvCreated);
			favoritesView = (TextView) itemView.findViewById(R.id.TvFavorites);
			durationView = (TextView) itemView.findViewById(R.id.TvDuration);
			distanceView = (TextView) itemView.findViewById(R.id.TvDistance);
			hotspotsView = (TextView) itemView.findViewById(R.id.TvHotspots);
			featuresLayout = (LinearLayout) itemView.findViewById(R.id.LlFeatures);
			featuresTitle = itemView.findViewById(R.id.LlFeaturesTitle);
			featuresContainer = (LinearLayout) itemView.findViewById(R.id.LlFeaturesContainer);
		}
		@Override
		protected void bindItem(int position, Route route) {
			// A null item leaves the card as it is, so a reused holder keeps the content of the
			// route it showed before.
			if (route!=null) {
				// The placeholder check comes first, so a placeholder that is also unpublished
				// gets the dark primary colour rather than the light one.
				if (route.isPlaceholder()) {
					cardView.setCardBackgroundColor(getContext().getResources().getColor(R.color.primaryDark));
				} else if (!route.getPublished()) {
					cardView.setCardBackgroundColor(getContext().getResources().getColor(R.color.primaryLight));
				} else {
					cardView.setCardBackgroundColor(Color.WHITE);
				}
				// The small image comes from baseUrl plus the route's relative path, but a local
				// copy wins whenever its path is set.
				Uri uri = Uri.parse(AppGlobals.baseUrl+route.getImgS());
				if (route.getImgSLocal()!=null) {
					uri = Uri.parse("file://"+route.getImgSLocal());
				}
				// ic_image shows until loading ends; the image is scaled to the view, cropped
				// around its centre, and shown without a fade.
				Picasso.with(getContext())
				.load(uri)
				.placeholder(R.drawable.ic_image)
				.fit()
				.centerCrop()
				.noFade()
				.into(imageView);	
				
				String title = route.getTitle();
				// Only with debug enabled, the title gets a second line with the route id and its
				// store name.
				if (AppGlobals.debugEnabled) title += "\n" + "id= " + route.getId() + " (" + route.getDb() + ")";
				titleView.setText(title);
				// The date uses the default locale's date format.
				createdView.setText(getContext().getString(R.string.created_on)+": "+DateFormat.getDateInstance().format(route.getCreated()));
				favoritesView.setText(String.valueOf(route.getFavoriteCount()));
				durationView.setText(AppUtils.formatRouteDuration(route));
				distanceView.setText(AppUtils.formatDistance(route.getLength(), true)+" km");
				hotspotsView.setText(String.valueOf(route.getHotspotCount()));
				// Hidden when there are no features, but showFeatures still runs so the container
				// loses the icons of the previously bound route.
				featuresLayout.setVisibility(route.getFeatures().isEmpty() ? View.GONE : View.VISIBLE);
				showFeatures(route.getFeatures(), featuresContainer);
			}
		}
	}
	
    @Override
    protected void onItemClick(View v, int position, Route item) {
    	openRoute(v, position, item);
    }
	
	protected void openRoute(View v, int position, Route route) {
		// Reloads the entity before branching, so the placeholder flag, store name and status are
		// current.
		route.refresh();
		if (route.isPlaceholder()) {
			showToast(R.string.toast_route_is_being_published);
		} else if (route.getDb().equals("QUEUE")) {
			// Start Walk activity to finalize contributions
			Intent intent = createIntent(FinishNewRouteActivity.class, route);
			intent = WalkMode.NEW.setFor(intent);
			intent.putExtra("from_group", isFromGroup());
            startActivityWithTransition(intent, 1002, v.findViewById(R.id.Iv), R.string.transition_image);
		} else if (route.getDb().equals("CACHE") || route.getDb().equals("OFFLINE")) {
			// Group lists use 1003 and others 1001, so the result can be told apart later.
			final int requestCode = isFromGroup() ? 1003 : 1001;
			// An OFFLINE route is copied into the cache before RouteActivity opens.
			if (route.getDb().equals("OFFLINE")) AppUtils.cacheRoute(App.context, route);
			final Intent intent = createIntent(RouteActivity.class, route).putExtra("from_group", isFromGroup());
			startActivityWithTransition(intent, requestCode, v.findViewById(R.id.Iv), R.string.transition_image);
		} else {
			// In any other store nothing opens: status above 2 gives a toast, and for status 2 or
			// less nothing happens unless both start coordinates are 0.
			if (route.getStatus() > 2) {
				showToast(R.string.toast_route_is_being_published);
			} else if (route.getStartLat()==0 && route.getStartLon()==0) {
				showToast(R.string.toast_invalid_route);
				// A route starting at 0,0 is treated as invalid: it is taken out of the visible
				// list and deleted from the queue.
				removeItem(position);
				Persistence.deleteRouteFromQueue(route);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only 1002 triggers a full reload; every other code goes to the base class.
		if (requestCode == 1002) loadData();
		else super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * One icon per feature, each with weight 1, so four features share the row width in quarters.
	 * The container is emptied first because holders are reused.
	 */
	private void showFeatures(final List<Feature> features, final LinearLayout container) {
		container.removeAllViews();
		for(Feature feature : features) {
			ImageView imageView = new ImageView(App.context);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			imageView.setImageResource(feature.getIconId());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(imageView);
		}
	}

}
