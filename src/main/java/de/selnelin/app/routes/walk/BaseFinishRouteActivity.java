/*
 * Finish screen for a walked route: it shows the route's title and image, lets a photo be chosen
 * for the route, and returns the route to the caller. Choosing a photo stores it on the route
 * through PhotoProvider, updates the route and reloads the header. The chosen photo's URI survives
 * a restart through the saved instance state. The route field is not assigned here, so it must be
 * set before onStart, which reads it in refreshHeader.
 */
package de.selnelin.app.routes.walk;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.selnelin.app.R;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.PhotoProvider;
import de.selnelin.app.util.WalkBaseActivity;

import brimebex.Route;

public class BaseFinishRouteActivity extends WalkBaseActivity implements View.OnClickListener {

	protected Uri photoUri;
	protected View selectImageButton;
	protected ImageView photoView;
	protected Route route;

	/**
	 * The runtime class name is the prefix, so each subclass saves under its own key.
	 */
	private final String selectedImageKey = getClass().getSimpleName() + "selected image";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_finish_route;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.BSave).setOnClickListener(this);
		findViewById(R.id.BPublish).setOnClickListener(this);
		selectImageButton = findViewById(R.id.BSelectImage);
		photoView = (ImageView) findViewById(R.id.Iv);

		if (savedInstanceState != null) {
			// restoring the selected file
			String imageUri = savedInstanceState.getString(selectedImageKey);
			if (imageUri != null) {
				photoUri = Uri.parse(imageUri);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		refreshHeader();
	}

	@Override
	protected void onImageSelected(Uri photoUri) {
		this.photoUri = photoUri;
		AppUtils.loadImage(this.photoUri, photoView, R.drawable.placeholder_photo, this);

		PhotoProvider.setImages(this.photoUri, route, this);
		route.update();

		refreshHeader();
	}

	@Override
	protected void onDialogOk(int id) {
	}

	@Override
	protected void onSelect(int requestCode, long result) {
	}

	@Override
	protected void onDeselect(int requestCode, long result) {
	}

	@Override
	protected void onErrorDismissed(int errorId) {
	}

	@Override
	public void onClick(View v) {
	}

	protected void refreshHeader() {
		getSupportActionBar().setTitle(route.getTitle());
		AppUtils.loadImage(toImageUri(route), photoView, R.drawable.placeholder_photo, this);
	}

	protected void finishWithResult() {
		// The result must be set before finish so the caller receives the route intent.
		setResult(RESULT_OK, createItemIntent(route));
		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// save currently selected image uri
		if (photoUri != null) {
			// Stored as a string because onCreate parses it back with Uri.parse.
			outState.putString(selectedImageKey, photoUri.toString());
		}

		super.onSaveInstanceState(outState);
	}
}
