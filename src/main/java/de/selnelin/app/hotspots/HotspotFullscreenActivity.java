/*
 * Shows the current hotspot's image across the whole screen with the status bar hidden. onPreSetup
 * sets the fullscreen mode on the window. onCreate loads the hotspot through getHotspot and draws
 * its toImageUri image with Picasso, scaled to fill and centre-cropped. Its dialog callbacks do
 * nothing.
 */
package de.selnelin.app.hotspots;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.R;
import de.selnelin.app.util.WalkBaseActivity;

import brimebex.Hotspot;

public class HotspotFullscreenActivity extends WalkBaseActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_hotspot_fullscreen;
	}

	@Override
	protected void onSelect(int requestCode, long profileId) {
		// nothing to do
	}

	@Override
	protected void onDeselect(int requestCode, long profileId) {
		// nothing to do
	}

	@Override
	protected void onErrorDismissed(int requestCode) {
		// nothing to do
	}

	@Override
	protected void onDialogOk(int requestCode) {
		// nothing to do
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Hotspot hotspot = getHotspot();
		Uri uri = toImageUri(hotspot);

		Picasso.with(getApplicationContext()).load(uri).fit().centerCrop().noFade().into((ImageView) findViewById(R.id.Iv));
	}

	@Override
	protected void onPreSetup() {
		// Before Jelly Bean the window flag hides the status bar; from Jelly Bean on, the system
		// UI visibility flag does it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
}
