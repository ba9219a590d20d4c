/*
 * Lets the user create a hotspot for a route or edit an existing one by choosing a photo, title,
 * description and category. onCreate picks the mode: a route id from the saved state or intent
 * means a new hotspot, while -1 loads the hotspot with getHotspot and uses its route id. Category
 * radio buttons are built in list order, so a button's child index is also its index in the
 * category list. A picked photo is kept only when getPhotoAddress returns an address. Saving
 * writes the hotspot to the queue session and returns it with RESULT_OK; the remove action deletes
 * it and returns result -2.
 */
package de.selnelin.app.hotspots;

import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.util.PhotoProvider;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.Date;
import java.util.List;

import brimebex.Category;
import brimebex.Hotspot;
import brimebex.Media;

public class EditHotspotActivity extends WalkBaseActivity implements View.OnClickListener,
                                                                     RadioGroup.OnCheckedChangeListener {

	private ImageView imageView;
	private EditText titleEdit;
	private EditText descriptionEdit;
	private RadioGroup categoryGroup;

	private Address address;
	private Uri imageUri;
	private List<Category> categories;
	private Category category;
	private Hotspot hotspot;
	private long routeId;

	/**
	 * Bundle key for the route id; onSaveInstanceState writes it and onCreate reads it back after
	 * recreation.
	 */
	private final String routeIdKey = getClass().getName() + "_route_id";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit_hotspot;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			routeId = savedInstanceState.getLong(routeIdKey, -1);
		} else {
			routeId = getIntent().getLongExtra("route_id", -1);
		}

		// -1 means no route was given, so the hotspot being edited is loaded and its route id
		// used; otherwise hotspot stays null, which selects create mode below.
		if (routeId == -1) {
			hotspot = getHotspot();
			routeId = hotspot.getRouteId();
		}

		imageView = (ImageView) findViewById(R.id.Iv);
		titleEdit = (EditText) findViewById(R.id.EtTitle);
		descriptionEdit = (EditText) findViewById(R.id.EtDescription);
		categoryGroup = (RadioGroup) findViewById(R.id.RgCategory);

		findViewById(R.id.BHelp).setOnClickListener(this);
		findViewById(R.id.BSave).setOnClickListener(this);
		bindImageSelect();

		boolean editMode = false;
		if (hotspot != null) {
			editMode = true;
			getSupportActionBar().setTitle(R.string.edit_hotspot);
			AppUtils.loadImage("file://" + hotspot.getImgLLocal(), imageView, R.drawable.ic_image, this);
			titleEdit.setText(hotspot.getTitle());
			descriptionEdit.setText(hotspot.getDescription());
		}

		categories = getCacheSession().getCategoryDao().loadAll();
		for (Category category : categories) {
			RadioButton button = new AppCompatRadioButton(this);
			button.setText(category.getTitle());
			categoryGroup.addView(button);

			// Buttons are added in list order, so the matching category's list index is also the
			// child index of its button.
			if (editMode && category.getId().equals(hotspot.getCategoryId())) {
				categoryGroup.check(categoryGroup.getChildAt(categories.indexOf(category)).getId());
				this.category = category;
			}
		}
		// The listener is attached only after the loop, so the edit-mode check above does not fire
		// it, which is why category is set by hand there.
		categoryGroup.setOnCheckedChangeListener(this);
		// In create mode, checking the first button fires onCheckedChanged, which sets category to
		// the first list entry.
		if (!editMode) {
			categoryGroup.check(categoryGroup.getChildAt(0).getId());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An edited hotspot saves -1, as its intent gave no route id, so recreation loads it again.
		outState.putLong(routeIdKey, hotspot != null ? -1 : routeId);
	}

	@Override
	public void finish() {
		// imageUri is set only by a picked photo, and this also runs after a save, by which time
		// saveHotspot has already passed the uri to PhotoProvider.setImages.
		if (imageUri != null) {
			Persistence.deleteFile(imageUri);
		}
		super.finish();
	}

	@Override
	protected void onImageSelected(Uri uri) {
		// In edit mode the hotspot's own route is used to look up the photo's address.
		long routeId = this.routeId;
		if (hotspot != null) {
			routeId = hotspot.getRouteId();
		}

		address = getPhotoAddress(uri, loadRoute(routeId));

		// A null address leaves imageUri and the shown image as they were, so the photo is not
		// taken.
		if (address != null) {
			imageUri = uri;
			AppUtils.loadImage(imageUri, imageView, R.drawable.ic_image, this);
		}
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
	protected void onDialogOk(int requestCode) {
		// nothing to do
	}

	@Override
	protected void onErrorDismissed(int requestCode) {
		// nothing to do
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_remove, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// In edit mode the local images are removed and result -2 is set with the hotspot's
			// item intent before the record is deleted; in create mode the screen just closes.
			case R.id.action_remove:
				if (hotspot != null) {
					if (imageUri != null) {
						Persistence.deleteFile(imageUri);
					}
					Persistence.deleteLocalImages(hotspot);
					setResult(-2, createItemIntent(hotspot));
					hotspot.delete();
				}
				finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Maps the checked button's view id to its child index, which equals the category's list
		// index.
		int checkedIndex = categoryGroup.indexOfChild(categoryGroup.findViewById(checkedId));
		category = categories.get(checkedIndex);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BHelp:
				// Opens the media linked to the selected category, or shows a toast when it has no
				// info id.
				if (category.getInfoId() != null) {
					Media media = getCacheSession().getMediaDao().load(category.getInfoId());
					launchIntent(createIntentForItem(MediaActivity.class, media));
				} else {
					showToast(R.string.toast_no_media_found);
				}
				break;
			case R.id.BSave:
				String title = getTrimmedText(titleEdit);
				String description = getTrimmedText(descriptionEdit);
				// Saving needs an image: either a newly picked photo or, when editing, an existing
				// local large image.
				if (imageUri == null && (hotspot == null || hotspot.getImgLLocal() == null)) {
					showToast(R.string.toast_no_image_hotspot);
				} else {
					saveHotspot(title, description);
					finish();
				}
				break;
		}
	}

	/**
	 * Fields such as queue flag, route, author and creation date are set only for a new hotspot.
	 * Title, description, category and publish flag are written on every save. Outside walk mode
	 * NEW, the route id is also stored as the route server id.
	 */
	private void saveHotspot(String title, String description) {
		Hotspot hotspot = this.hotspot;
		if (hotspot == null) {
			hotspot = new Hotspot();
			hotspot.setQueue(true);
			hotspot.setRouteId(routeId);
			if (walkMode != WalkMode.NEW) {
				hotspot.setRouteServerId(routeId);
			}
			hotspot.setAuthorId(Persistence.getUser().getId());
			hotspot.setCreated(new Date());
		}

		hotspot.setPublish(true);
		hotspot.setTitle(title);
		hotspot.setDescription(description);
		hotspot.setCategoryId(category.getId());
		hotspot.setCategoryName(category.getTitle());

		// Location fields change only when a new photo gave an address, so an edit without a new
		// photo keeps the old position.
		if (address != null) {
			hotspot.setLat(address.getLatitude());
			hotspot.setLon(address.getLongitude());
			if (address.getExtras() != null) {
				// Altitude is read from the address extras under "elevation"; getDouble gives 0.0
				// when that key is absent.
				hotspot.setAltitude(address.getExtras().getDouble("elevation"));
			}
			hotspot.setZip(address.getPostalCode());
			hotspot.setLocation(address.getLocality());
			hotspot.setProvince(address.getAdminArea());
		}

		// The hotspot is stored first, then written again with update after
		// PhotoProvider.setImages has changed it.
		getQueueSession().getHotspotDao().insertOrReplaceInTx(hotspot);

		if (imageUri != null) {
			PhotoProvider.setImages(imageUri, hotspot, this);
			hotspot.update();
		}
		setResult(RESULT_OK, createItemIntent(hotspot));
	}
}
