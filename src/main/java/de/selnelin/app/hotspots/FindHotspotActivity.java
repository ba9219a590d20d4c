/*
 * Shows a hotspot's title, description, image and distance in a window that fills the screen over
 * a transparent background, closed by a single button. The hotspot and distance come from the
 * intent at first start and from the saved state after recreation.
 */
package de.selnelin.app.hotspots;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.R;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.BaseActivity;

import brimebex.Hotspot;

public class FindHotspotActivity extends BaseActivity implements View.OnClickListener {
	private Hotspot hotspot;
	private int distance;
	private ImageView imageView;
	/**
	 * Bundle keys built from the class name, used by onCreate and onSaveInstanceState.
	 */
	private String distanceKey = getClass().getName() + "sis distance";
	private String hotspotKey = getClass().getName() + "sis hotspot";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_find_hotspot;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		if (savedInstanceState != null) {
			hotspot = (Hotspot) savedInstanceState.getSerializable(hotspotKey);
			distance = savedInstanceState.getInt(distanceKey);
		} else {
			hotspot = (Hotspot) getIntent().getSerializableExtra("hotspot");
			distance = getIntent().getIntExtra("distance", 0);
		}

		String distanceString = distance + " m";
		// -1 stands for an unknown distance and shows as "? m"; for example, 120 shows as "120 m".
		if (distance == -1) {
			distanceString = "? m";
		}

		((TextView) findViewById(R.id.TvTitle)).setText(hotspot.getTitle());
		((TextView) findViewById(R.id.TvDescription)).setText(hotspot.getDescription());
		((TextView) findViewById(R.id.TvDistanceToTarget)).setText(distanceString);

		imageView = (ImageView) findViewById(R.id.Iv);
		// The remote image is built from AppGlobals.baseUrl plus the image path, and is replaced
		// by the local file whenever a local path exists.
		Uri uri = Uri.parse(AppGlobals.baseUrl + hotspot.getImgL());
		if (hotspot.getImgLLocal() != null) {
			uri = Uri.parse("file://" + hotspot.getImgLLocal());
		}
		Picasso.with(getApplicationContext()).load(uri).fit().centerCrop().noFade().into(imageView);

		findViewById(R.id.BClose).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(hotspotKey, hotspot);
		outState.putInt(distanceKey, distance);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BClose:
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// The image is recycled before the activity is torn down.
		recycleImage(imageView);
		super.onDestroy();
	}
}
