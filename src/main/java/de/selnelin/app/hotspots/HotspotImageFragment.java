/*
 * Fills the image tab of the hotspot screen with the category name, description, favorite count,
 * image and a button leading to more hotspots by the author. populateView runs once the activity
 * is created and reads the hotspot through getHotspot. The fullscreen button opens
 * HotspotFullscreenActivity with a shared-image transition. onConfigurationChanged with a null
 * configuration is used by HotspotActivity after a find to show the more-hotspots button.
 */
package de.selnelin.app.hotspots;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.profile.ProfileActivity;
import de.selnelin.app.util.BaseFragment;

import brimebex.Hotspot;
import brimebex.User;

public class HotspotImageFragment extends BaseFragment implements View.OnClickListener {

	private Hotspot hotspot;
	private ImageView imageView;
	private View favoritesView;
	private View moreHotspotsButton;

	@Override
	public int getLayoutId() {
		return R.layout.screen_hotspot_image;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		populateView();
	}

	private void populateView() {
		View view = getView();
		hotspot = getHotspot();

		imageView = (ImageView) view.findViewById(R.id.Iv);
		((TextView) view.findViewById(R.id.TvType)).setText(hotspot.getCategoryName());
		// A null or empty description hides its view.
		if (hotspot.getDescription() != null && !hotspot.getDescription().isEmpty()) {
			((TextView) view.findViewById(R.id.TvDescription)).setText(hotspot.getDescription());
		} else {
			view.findViewById(R.id.TvDescription).setVisibility(View.GONE);
		}

		favoritesView = view.findViewById(R.id.TvFavorites);
		// The favorite count is formatted into the localized string.
		String favorites = String.format(getString(R.string.favorites_how_much_users), hotspot.getFavoriteCount());
		((TextView) favoritesView).setText(favorites);

		Uri uri = getImageUri(hotspot);
		Picasso.with(App.context).load(uri).fit().centerCrop().noFade().into(imageView);

		moreHotspotsButton = view.findViewById(R.id.BMoreHotspots);
		TextView textMoreHotspots = (TextView) view.findViewById(R.id.TvMoreHotspots);
		// Without an author name, the localized this_user text is used in its place.
		if (hotspot.getAuthorName() != null && !hotspot.getAuthorName().isEmpty()) {
			textMoreHotspots.setText(String.format(getString(R.string.more_hotspots_username), hotspot.getAuthorName()));
		} else {
			textMoreHotspots.setText(String.format(getString(R.string.more_hotspots_username), getString(R.string.this_user)));
		}
		// The button shows only when the author shares the profile and the walk mode is not EASY,
		// ADVANCED or EXPERT. INVISIBLE still keeps its space in the layout.
		if (hotspot.getAuthorShowProfile() && (walkMode != WalkMode.EASY
						&& walkMode != WalkMode.ADVANCED && walkMode != WalkMode.EXPERT)) {
			moreHotspotsButton.setVisibility(View.VISIBLE);
			moreHotspotsButton.setOnClickListener(this);
		} else {
			moreHotspotsButton.setVisibility(View.INVISIBLE);
		}

		view.findViewById(R.id.BFullscreen).setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A real configuration goes to the superclass. Null shows the button whatever the author
		// setting or walk mode, and removes the favorites bottom margin.
		if (newConfig != null) {
			super.onConfigurationChanged(newConfig);
		} else {
			((LinearLayout.LayoutParams) favoritesView.getLayoutParams()).bottomMargin = 0;
			favoritesView.requestLayout();

			moreHotspotsButton.setVisibility(View.VISIBLE);
			moreHotspotsButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BFullscreen:
				Intent intent = createIntent(HotspotFullscreenActivity.class, hotspot);
				// The walk mode is copied onto the intent so the fullscreen screen runs in the
				// same mode.
				walkMode.setFor(intent);
				startActivityWithSharedView(intent, imageView, R.string.transition_image);
				break;
			case R.id.BMoreHotspots:
				// When from_parent is set, the fragment goes back instead of opening another
				// profile screen.
				if (getArguments().getBoolean("from_parent")) {
					goBack();
				} else {
					// A User carrying only the author id is enough to open the profile.
					User user = new User();
					user.setId(hotspot.getAuthorId());
					intent = createIntent(ProfileActivity.class, user);
					intent.putExtra("if true, the hotspots tab should be showed when showing the profile screen", true);
					startActivityWithSharedView(intent, view, R.string.transition_screen);
				}
				break;
		}
	}
}
