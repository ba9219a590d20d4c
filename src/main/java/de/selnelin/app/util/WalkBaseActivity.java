/*
 * Base activity for the app's screens: onCreate reads the item id, walk mode, walking and group
 * flags, database name and tab index from the launching intent or from saved state, and
 * onSaveInstanceState writes them back. getSession turns the stored database name into one of
 * three DaoSessions from Database, which loadRoute and loadHotspot then query by item id. Tabs,
 * fragment replacement, image picking, shared-element launches and several alert dialogs are
 * wrapped here, and dialog outcomes reach subclasses through abstract callbacks. getPhotoAddress
 * checks a photo's EXIF time against the walked track and fills any missing position from that
 * track before reverse geocoding. Inner callback classes route network and token results back into
 * this activity.
 */
package de.selnelin.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.auth.UserRecoverableAuthException;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Downloadable;
import de.selnelin.app.model.HotspotFilter;
import de.selnelin.app.model.Id;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.RouteFilter;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.ListRetrofitCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.views.Tab;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.DaoSession;
import brimebex.Hotspot;
import brimebex.Route;
import brimebex.User;

public abstract class WalkBaseActivity extends AppCompatActivity {
	/**
	 * Filled by bindTabs in the order of the given view ids, so a tab's position in this list is
	 * also the index of its fragment; onDestroy detaches the listeners and empties it.
	 */
	protected List<Tab> tabs;
	// Tolerance around the walked track for photo timestamps.
	private final long toleranceSeconds = 300L;
	/**
	 * Every bundle key begins with the runtime subclass's simple name, so each subclass saves and
	 * restores under its own keys.
	 */
	private final String whichDbKey = getClass().getSimpleName() + "whichdb";

	private boolean fromGroup;
	private Long itemId;
	protected WalkMode walkMode;
	private int tabIndex;
	private boolean walking;
	private final String fromGroupKey = getClass().getSimpleName() + "from_group";
	private final String walkModeKey = getClass().getSimpleName() + "walking_mode";
	private final String tabKey = getClass().getSimpleName() + "mtab";
	private final String itemIdKey = getClass().getSimpleName() + "itemid";
	private final String walkingKey = getClass().getSimpleName() + "is_walking";
	private String whichDb;
	/**
	 * Weak references, so these getters return null once a referent has been cleared; getSession
	 * instead asks Database again on every call.
	 */
	private WeakReference<DaoSession> queueRef;
	private WeakReference<DaoSession> cacheRef;
	private WeakReference<DaoSession> offlineRef;
	private Toolbar toolbar;
    /**
     * Matches the EXIF DateTime layout, for example "2015:06:01 14:30:00", read in the device's
     * default time zone.
     */
    private final DateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
	/**
	 * Set true in onResume and onActivityResult, and false in onPause and onSaveInstanceState.
	 */
	protected boolean resumed;

    @SuppressLint("InlinedApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is added, so these calls and
		// the onPreSetup hook come before super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
		supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		onPreSetup();
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		queueRef = new WeakReference<>(Database.getInstance(getApplicationContext()).getQueue());
		offlineRef = new WeakReference<>(Database.getInstance(getApplicationContext()).getOffline());
		cacheRef = new WeakReference<>(Database.getInstance(getApplicationContext()).getCache());
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitleTextColor(getResources().getColor(R.color.dark_cyan));
			toolbar.setNavigationIcon(R.drawable.ic_action_back);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Restoring from saved state takes precedence over the launching intent, which still holds
		// the values from the first start.
		if (savedInstanceState != null) {
			Logger.logDebug(getClass().getSimpleName() + " LifeCycle: Oncreate, saved instance state!=null");
			tabIndex = savedInstanceState.getInt(tabKey);
			itemId = savedInstanceState.getLong(itemIdKey, -1);
			// -1 means onSaveInstanceState stored no mode because walkMode was null, so walkMode
			// stays null here.
			int walkModeInt = savedInstanceState.getInt(walkModeKey, -1);
			if (walkModeInt > -1) {
				walkMode = WalkMode.valueOf(walkModeInt);
			}
			fromGroup = savedInstanceState.getBoolean(fromGroupKey);
			walking = savedInstanceState.getBoolean(walkingKey);
			whichDb = savedInstanceState.getString(whichDbKey);
			Logger.logDebug(getClass().getSimpleName() + " LifeCycle: Whichdb savedInstanceState loaded: " + whichDb);

		} else {
			Logger.logDebug(getClass().getSimpleName() + " LifeCycle: Oncreate, saved instance state==null");

			tabIndex = 0;
			// Intent extras use different keys from the bundle keys: "item", "from_group",
			// "walking" and "wich_db", the same ones that the intent builders further down write.
			itemId = getIntent().getLongExtra("item", -1);
			walkMode = WalkMode.valueOf(getIntent());
			fromGroup = getIntent().getBooleanExtra("from_group", false);
			walking = getIntent().getBooleanExtra("walking", false);
			whichDb = getIntent().getStringExtra("wich_db");
			Logger.logDebug(getClass().getSimpleName() + "LifeCycle: Whichdb intent received: " + whichDb);

		}
		// itemId is not null at this point, since both branches read a primitive long; a missing
		// id arrives as -1 and is turned into null, so getItemId returns null for "no item".
		if (getItemId() < 0) {
			itemId = null;
		}
	}

	@Override
	protected void onStart() {
		Logger.logDebug(getClass().getSimpleName() + " LifeCycle: OnStart");
		super.onStart();
	}

	protected DaoSession getCacheSession() {
		return cacheRef.get();
	}

	protected DaoSession getOfflineSession() {
		return offlineRef.get();
	}

	protected DaoSession getQueueSession() {
		return queueRef.get();
	}

	protected void onPreSetup() {
	}

	protected Uri toImageUri(Downloadable item) {
		// A local copy is preferred; without one the URI is AppGlobals.baseUrl joined to
		// getImgL().
		Uri imageUri = Uri.parse(AppGlobals.baseUrl + item.getImgL());
		if (item.getImgLLocal() != null) {
			imageUri = Uri.parse("file://" + item.getImgLLocal());
		}
		return imageUri;
	}

	protected abstract int getLayoutId();

	protected final Long getItemId() {
		return itemId;
	}

	// Toolbar navigation behaves like the back key.
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hides the soft keyboard when a touch is released outside the focused EditText; the event
		// itself is always passed on to super.
		View v = getCurrentFocus();

		if (v instanceof EditText) {
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Converts the raw screen position into the EditText's parent coordinates: with left
			// 20 and an on-screen x of 120, a tap at raw x 110 gives 110 + 20 - 120 = 10, which is
			// below left, so the tap counts as outside.
			float x = event.getRawX() + v.getLeft() - scrcoords[0];
			float y = event.getRawY() + v.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	public final Toolbar getToolbar() {
		return toolbar;
	}

	protected final void markWalking() {
		walking = true;
	}

	protected final Route getRoute() {
		return loadRoute(getItemId());
	}

	protected final Route loadRoute(long itemId) {
		DaoSession session = getSession();
		Logger.logDebug(getClass().getSimpleName() + " Loading route " + itemId + "from database " + whichDb);
		// load returns null when no row has this id in the session chosen by whichDb.
		Route result = session.getRouteDao().load(itemId);
		if (result != null) {
			Logger.logDebug(getClass().getSimpleName() + " Route loaded ok");
		} else {
			Logger.logDebug(getClass().getSimpleName() + " route not loaded ¿?");
		}
		return result;
	}

	public DaoSession getSession() {
		DaoSession result = null;
		Logger.logDebug(getClass().getSimpleName() + " Resolving database for value whichdb  " + whichDb);
		// The fallback is written to the field, so from now on the cache is used and "CACHE" is
		// what onSaveInstanceState saves.
		if (whichDb == null) {
			com.a.a.a_2.a("The variable whichDb is null. Setting to cache...");
			whichDb = "CACHE";
		}
		switch (whichDb) {
		case "CACHE":
			result = Database.getInstance(getApplicationContext()).getCache();
			break;
		case "QUEUE":
			result = Database.getInstance(getApplicationContext()).getQueue();
			break;
		case "OFFLINE":
			result = Database.getInstance(getApplicationContext()).getOffline();
			break;
		// Any other name also resolves to the cache session.
		default:
			result = Database.getInstance(getApplicationContext()).getCache();
			break;
		}
		return result;
	}

	protected final Hotspot getHotspot() {
		return loadHotspot(getItemId());
	}

	protected final Hotspot loadHotspot(long itemId) {
		DaoSession session = getSession();
		return session.getHotspotDao().load(itemId);
	}

	protected final String getTrimmedText(EditText editText) {
		return editText.getText().toString().trim();
	}

	/**
	 * A DaoException thrown by refresh is only logged. The intent is still built from the id and db the
	 * item holds at that moment.
	 */
	protected final Intent createItemIntent(Id item) {
		try {
		item.refresh();
		} catch (DaoException e) {
			Logger.logException(e);
		}
		return buildItemIntent(item.getId(), item.getDb());
	}

	private final Intent buildItemIntent(long itemId, String db) {
		// The intent carries only the item and database extras and no target component.
		return new Intent().putExtra("item", itemId).putExtra("wich_db", db);
	}

	protected final void buildTabs(Id item, Screen[] types, int... tabIds) {
		// refresh runs first so that the id and db handed to the fragments are current; unlike
		// createItemIntent, a DaoException is not caught here.
		item.refresh();
		BaseFragment[] fragments = new BaseFragment[types.length];
		for (int i = 0; i < tabIds.length; i++) {
			// Each fragment gets the item id, the database name, the walking flag and, unless the
			// mode is NONE, the walk mode in its arguments.
			fragments[i] = BaseFragment.createFragment(types[i]).withItem(item.getId()).withStringArg("wich_db", item.getDb());
			fragments[i].getOrCreateArguments().putBoolean("walking", isWalking());
			if (walkMode != WalkMode.NONE) {
				walkMode.setFor(fragments[i].getOrCreateArguments());
			}
		}
		bindTabs(fragments, types, tabIds);
	}

	protected final void bindTabs(final BaseFragment[] fragments, final Screen[] types, int... tabIds) {
		tabs = new ArrayList<Tab>();
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View clicked) {
				Tab clickedTab = (Tab) clicked;
				// The clicked view's position in tabs selects the fragment with the same index.
				int clickedIndex = tabs.indexOf(clickedTab);

				if (tabIndex != clickedIndex) {
					// Moving to a tab on the left uses slideFromLeft; moving right uses
					// slideFromRight. selectTab receives the old index, so tabIndex is updated
					// only after it.
					showFragmentAnimated(fragments[clickedIndex], clickedIndex < tabIndex ? ResourceIdTables.slideFromLeft : ResourceIdTables.slideFromRight);
					clickedTab.selectTab(tabIndex, tabs);
					tabIndex = clickedIndex;
				}
			}
		};
		for (int i = 0; i < tabIds.length; i++) {
			Tab tab = ((Tab) findViewById(tabIds[i]));
			tab.setOnClickListener(onClickListener);
			tabs.add(tab);
		}
		// tabIndex is 0 on a fresh start and the saved value after re-creation, so the previously
		// selected tab comes back.
		showFragment(fragments[tabIndex]);
		tabs.get(tabIndex).setIndicator(View.VISIBLE);
	}

	protected final void showFragmentAnimated(BaseFragment fragment, int[] animations) {
		replaceFragment(fragment, animations, false);
	}

	public final void showFragment(BaseFragment fragment) {
		showFragmentAnimated(fragment, null);
	}

	protected final void replaceFragment(BaseFragment fragment, int[] animations, boolean addToBackstack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animations != null) {
			// The four values are the enter, exit, pop-enter and pop-exit animations, in that
			// order.
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}
		// The tag is the screen type's string, which findFragment uses to look the fragment up
		// later.
		transaction.replace(R.id.container, fragment, fragment.getType().toString());
		if (addToBackstack) {
			transaction.addToBackStack(fragment.toString());
		}
		// Allows the commit even after state has been saved, at the cost of this transaction not
		// being kept in saved state.
		transaction.commitAllowingStateLoss();
	}

	protected final void bindImageSelect() {
		findViewById(R.id.BSelectImage).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Request code 555 is the one onActivityResult treats as an image pick.
				launchForResult(createImagePickIntent(), 555);
			}
		});
	}

	public final void launchForResult(Intent chooserIntent, int requestCode) {
		startActivityForResult(chooserIntent, requestCode);
	}

	public final Intent createImagePickIntent() {
		List<Intent> intentList = new ArrayList<>();
		// One explicit capture intent is built for each camera activity found, each with
		// PhotoProvider's output extra.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		for (ResolveInfo res : getPackageManager().queryIntentActivities(cameraIntent, 0)) {
			final Intent intent = new Intent(cameraIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(res.activityInfo.packageName);
			PhotoProvider.putOutputExtra(intent);
			intentList.add(intent);
		}

		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/jpeg");

		Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_image_source));
		// The gallery pick is the chooser's main intent and the camera intents appear as extra
		// entries; with no camera app the list is empty.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
		return chooserIntent;
	}

	protected final BaseFragment findFragment(Screen pageType) {
		return (BaseFragment) getSupportFragmentManager().findFragmentByTag(pageType.toString());
	}

	public final void startActivityWithTransition(Intent intent, int requestCode, View view, int transitionLabel) {
		// Both launch helpers pass a scene transition that pairs the view with the transition name
		// read from the given string resource.
		ActivityCompat.startActivityForResult(this, intent, requestCode, makeTransitionOptions(view, transitionLabel));
	}

	private Bundle makeTransitionOptions(View view, int transitionLabel) {
		return ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, getString(transitionLabel)).toBundle();
	}

	public final void startActivityWithSharedView(Intent intent, View view, int transitionLabel) {
		ActivityCompat.startActivity(this, intent, makeTransitionOptions(view, transitionLabel));
	}

	public final void shareText(String title, String text) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TITLE, title);
		share.putExtra(Intent.EXTRA_SUBJECT, title);
		share.putExtra(Intent.EXTRA_TEXT, text);
		launchIntent(Intent.createChooser(share, getString(R.string.share_via)));
	}

	public final void launchIntent(Intent intent) {
		startActivity(intent);
	}

	public final void setResultCode(int requestCode) {
		deliverResult(requestCode, null);
	}

	public final void deliverResult(int requestCode, Intent data) {
		// Calls this activity's own onActivityResult directly with RESULT_OK, so passing 555 runs
		// the photo handling below.
		onActivityResult(requestCode, Activity.RESULT_OK, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is called so fragments can see the result; only 555 with RESULT_OK is handled
		// here.
		resumed = true;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
			Uri uri = getPhotoUri(data);
			if (uri != null) {
				onImageSelected(uri);
			} else {
				showToast(R.string.toast_photo_selection_failed);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		resumed = false;
		com.facebook.appevents.AppEventsLogger.deactivateApp(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(getClass().getSimpleName() + " LifeCycle: OnDestroy");
		// Listeners are cleared because each one holds the fragments array and refers back to this
		// activity through tabs.
		if (tabs != null) {
			for (Tab tab : tabs) {
				tab.setOnClickListener(null);
			}
			tabs.clear();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Logger.logDebug(getClass().getSimpleName() + " LifeCycle: OnResume");
		resumed = true;
		super.onResume();
		com.facebook.appevents.AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		resumed = false;
		outState.putInt(tabKey, tabIndex);
		// With no item nothing is stored, and onCreate then reads -1 and turns it back into null.
		if (getItemId() != null) {
			outState.putLong(itemIdKey, getItemId());
		}
		if (walkMode != null) {
			outState.putInt(walkModeKey, walkMode.ordinal());
		}
		outState.putBoolean(fromGroupKey, isFromGroup());
		outState.putBoolean(walkingKey, isWalking());
		outState.putString(whichDbKey, whichDb);
		Logger.logDebug(getClass().getSimpleName() + " LifeCycle: Whichdb outstate saved: " + whichDb);

		Logger.logDebug(getClass().getSimpleName() + " LifeCycle: OnSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logDebug(getClass().getSimpleName() + " LifeCycle: OnStop");
	}

	protected final boolean isFromGroup() {
		return fromGroup;
	}

	protected final boolean isWalking() {
		return walking;
	}

	public final Uri getPhotoUri(Intent data) {
		Uri uri = null;
		try {
			// A missing result, a result without a data URI, or a capture action means the camera
			// wrote to the output extra, so the captured file is saved; any other result is copied
			// from its URI.
			if (data == null || data.getData() == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
				uri = PhotoProvider.saveCapturedPhoto(this);
			} else {
				uri = PhotoProvider.copyWithOrientation(data.getData(), this);
			}
		} catch (IOException e) {
			Logger.logException(e);
			showDialogById(R.string.toast_photo_selection_failed, R.string.error_title, -1);
		}
		return uri;
	}

	protected void onImageSelected(Uri uri) {
	}

	public final void showToast(int messageResourceId) {
		AppUtils.showToast(this, messageResourceId);
	}

	protected final Address getPhotoAddress(Uri photoUri, Route route) {
		Address address;
		// When the build product contains "sdk" or the manufacturer contains the checked string, a
		// fixed German-locale address with fixed coordinates and an elevation extra of 40 is
		// returned and EXIF is not read.
		if (Build.PRODUCT.contains("sdk") || Build.MANUFACTURER.contains("Genymotion")) {
			address = new Address(Locale.GERMANY);
			address.setLatitude(51.054731);
			address.setLongitude(7.000972);
			Bundle extras = new Bundle();
			extras.putDouble("elevation", 40);
			address.setExtras(extras);
		} else {

			ExifInterface exif = AppUtils.openExif(photoUri);

			Date photoTimestamp;
			try {
				// A missing or unparsable DateTime tag ends up here, and the method returns null
				// after a toast.
				photoTimestamp = exifDateFormat.parse(exif.getAttribute(ExifInterface.TAG_DATETIME));
			} catch (Exception e) {
				Logger.logInfoException(e);
				showToast(R.string.toast_no_photo_timestamp);
				return null;
			}

			String track;
			try {
				track = Persistence.getWalkedTrack(route);
			} catch (IOException e) {
				Logger.logException(e);
				showToast(R.string.toast_invalid_track);
				return null;
			}
			// The track is a comma-separated list of points whose fourth space-separated field is
			// a time in milliseconds; the window runs from the first point's time minus 300 000 ms
			// to the last point's time plus 300 000 ms, so a first time of 1 000 000 gives a start
			// of 700 000.
			String[] tuples = track.split(",");
			Date windowStart = new Date(Long.parseLong(tuples[0].split(" ")[3]) - toleranceSeconds * 1000);
			Date windowEnd = new Date(Long.parseLong(tuples[tuples.length - 1].split(" ")[3]) + toleranceSeconds * 1000);

			int latIndex = 0;
			int lonIndex = 1;
			int eleIndex = 2;

			double[] location = new double[3];

			// Outside debug mode, a photo taken before the window or after it is rejected; after
			// the window, the toast says tracking is paused if the walk is still running.
			if (photoTimestamp.before(windowStart) && !AppGlobals.debugEnabled) {
				showToast(R.string.toast_invalid_photo_timestamp);
				return null;
			} else if (photoTimestamp.after(windowEnd) && !AppGlobals.debugEnabled) {
				if (isWalking() && !AppGlobals.debugEnabled) {
					showToast(R.string.toast_tracking_paused);
				} else {
					showToast(R.string.toast_invalid_photo_timestamp);
				}
				return null;
			}

			float[] latLong = new float[2];
			boolean hasLocation = exif.getLatLong(latLong);
			// Double.MIN_VALUE is returned when EXIF has no altitude, so only a larger value
			// counts as a real altitude.
			location[eleIndex] = exif.getAltitude(Double.MIN_VALUE);
			boolean hasAltitude = location[eleIndex] > Double.MIN_VALUE;
			if (hasLocation) {
				location[latIndex] = latLong[0];
				location[lonIndex] = latLong[1];
			}

			// Missing EXIF data is taken from the first track point after the photo (or the last one).
			if (!hasLocation || !hasAltitude) {
				Location[] locations = Persistence.toLocations(track);
				for (Location loc : locations) {
					// Picks the first track point later than the photo, or the last point if none
					// is later, and copies only the values EXIF lacked.
					if (photoTimestamp.before(new Date(loc.getTime())) || loc == locations[locations.length - 1]) {
						if (!hasLocation) {
							location[latIndex] = loc.getLatitude();
							location[lonIndex] = loc.getLongitude();
						}
						if (!hasAltitude && loc.hasAltitude()) {
							location[eleIndex] = loc.getAltitude();
							hasAltitude = true;
						}
						break;
					}
				}
			}

			// Elevation is passed as null when neither EXIF nor the chosen track point supplied an
			// altitude.
			address = AppUtils.reverseGeocode(this, location[latIndex], location[lonIndex], hasAltitude ? location[eleIndex] : null);
		}
		return address;
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	public final Intent createIntentForItem(Class<?> nextClass, Id item) {
		return createItemIntentFor(nextClass, item.getId(), item.getDb());
	}

	protected final Intent createUserIntent(Class<?> nextClass, User user) {
		return newIntent(nextClass).putExtra("user_id", user.getId());
	}

	/**
	 * Carries the item, the database name and the current group flag, and then lets walkMode add
	 * its own extras.
	 */
	private final Intent createItemIntentFor(Class<?> nextClass, long itemId, String db) {
		Intent intent = newIntent(nextClass);
		intent.putExtra("wich_db", db);
		intent.putExtra("item", itemId);
		intent.putExtra("from_group", isFromGroup());
		return walkMode.setFor(intent);
	}

	protected final Intent newIntent(Class<?> nextClass) {
		return new Intent(this, nextClass);
	}

	protected void showErrorResource(int resource) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.error_title);
		alertDialogBuilder.setMessage(resource);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

	protected void showMessageById(int resource) {
		// These wrappers pass an empty title, and -1 as the type unless one is given, which
		// reaches onDialogOk when OK is pressed.
		showDialog(getString(resource), "", -1);
	}

	protected void showMessageByIdWithType(int resource, final int type) {
		showDialog(getString(resource), "", type);
	}

	protected void showMessage(String message) {
		showDialog(message, "", -1);
	}

	protected void showMessageWithType(String message, final int type) {
		showDialog(message, "", type);
	}

	protected void showDialog(String message, String title, final int type) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				onDialogOk(type);
			}
		});
		if (title != null) {
			alertDialogBuilder.setTitle(title);
		}
		alertDialogBuilder.show();
	}

	protected void showDialogById(int resource, int resourceTitle, final int type) {
		showDialog(getString(resource), getString(resourceTitle), type);
	}

	protected abstract void onDialogOk(int id);

	protected void showConfirmDialog(int messageResource, Integer titleResource, final int actionDeselect, final int actionSelect, final long itemId) {
		showChoiceDialog(getString(messageResource), titleResource != null ? getString(titleResource) : null, actionDeselect, actionSelect, itemId, android.R.string.yes, android.R.string.cancel);
	}

	protected void showConfirmDialogDefault(int messageResource, Integer titleResource, final int actionDeselectDialog, final int actionSelectDialog) {
		showConfirmDialog(messageResource, titleResource, actionDeselectDialog, actionSelectDialog, -1);
	}

	protected void showConfirmDialogWithLabels(int messageResource, Integer titleResource, final int actionDeselectDialog, final int actionSelectDialog, final int positiveLabel, final int negativeLabel) {
		showChoiceDialog(getString(messageResource), titleResource != null ? getString(titleResource) : null, actionDeselectDialog, actionSelectDialog, -1, positiveLabel, negativeLabel);
	}

	protected void showChoiceDialog(String message, String title, final int actionDeselectDialog, final int actionSelectDialog, final long itemId, final int positiveLabel, final int negativeLabel) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder.setMessage(message);
		// The positive button calls onDeselect and the negative button calls onSelect, each with
		// the itemId given to this dialog, which is -1 from the convenience variants.
		alertDialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				onDeselect(actionDeselectDialog, itemId);
			}

		});
		alertDialogBuilder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				onSelect(actionSelectDialog, itemId);
			}
		});
		// A null title becomes an empty title.
		if (title != null) {
			alertDialogBuilder.setTitle(title);
		} else {
			alertDialogBuilder.setTitle("");
		}
		alertDialogBuilder.show();
	}

	protected abstract void onDeselect(int actionDeselectDialog, long itemId);

	protected abstract void onSelect(int actionSelectDialog, long itemId);

	public void showError(Exception e) {
		showErrorDialog(e, -1);
	}

	public void showErrorDialog(Exception e, final int type) {
		// The message defaults to the exception's own message and is replaced only for an
		// exception whose class is exactly RetrofitError.
		Logger.logException(e);
		String message = e.getMessage();
		String title = getString(R.string.error_title);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.error_title);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				onErrorDismissed(type);
			}
		});
		alertDialogBuilder.setTitle(title);
		try {
			if (e.getClass().equals(RetrofitError.class)) {
				message = getRetrofitErrorMessage((RetrofitError) e);
				if (!AppGlobals.debugEnabled) {
					// Outside debug mode the error is also passed to com.a.a.a_2.a.
					com.a.a.a_2.a(e);
				}
			}
		} catch (Exception e1) {
			message = e1.getMessage();
			Logger.logException(e1);
			if (!AppGlobals.debugEnabled) {
				com.a.a.a_2.a(e1);
			}
		}

		// No dialog is shown for a finishing activity, so it is not attached to a window that is
		// being torn down.
		if (!isFinishing()) {
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.show();
		}
	}

	protected abstract void onErrorDismissed(int type);

	protected final String getRetrofitErrorMessage(RetrofitError re) {
		Throwable cause = re.getCause();
		// Network failures caused by an unknown host, an interruption, or a socket or SSL error
		// get their own messages; any other cause falls through to the generic text at the end.
		switch (re.getKind()) {
		case NETWORK:
			if (cause instanceof UnknownHostException) {
				return getString(R.string.error_message_unknown_host);
			}
			if (cause instanceof InterruptedIOException) {
				return getString(R.string.error_message_interrupted);
			}
			if (cause instanceof SocketException || cause instanceof SSLException) {
				return getString(R.string.error_message_internet_failure);
			}
			break;
		case HTTP:
			Response r = re.getResponse();
			// Builds the error_code text followed by the status and the reason, for example a 404
			// with reason "Not Found" gives "<error_code> 404:\nNot Found".
			String code = Integer.toString(r.getStatus());
			return getString(R.string.error_code) + " " + code + ":\n" + re.getResponse().getReason();
		default:
			break;
		}
		// Generic message with the exception's class name and message, followed by the try-again
		// hint.
		return getString(R.string.error_message) + ": " + re.getClass().getName() + ": " + re.getMessage() + ".\n" + getString(R.string.error_message_try_again);

	}

	/**
	 * Login result handler; it is also the dismiss listener for the failure dialog, so closing
	 * that dialog finishes the activity.
	 */
	public class LoginCallback extends BaseRetrofitCallback<User> implements DialogInterface.OnDismissListener {

		protected LoginCallback() {
		}

		@Override
		public void success(User user, Response response) {
			loadAppData(user, response);
		}

		/**
		 * Starts nine independent requests, each with a ListRetrofitCallback; none waits for the
		 * others, and the debug toast shows the logged-in user at once.
		 */
		public void loadAppData(User user, Response response) {
			RestClient.getInstance().getQuizQuestions(new ListRetrofitCallback<>());
			RestClient.getInstance().getAreas(new ListRetrofitCallback<>());
			RestClient.getInstance().getCategories(new ListRetrofitCallback<>());
			RestClient.getInstance().getFeatures(new ListRetrofitCallback<>());
			RestClient.getInstance().getBadges(new ListRetrofitCallback<>());
			RestClient.getInstance().getAboutPool(new ListRetrofitCallback<>());
			RestClient.getInstance().getInfoPool(new ListRetrofitCallback<>());
			RestClient.getInstance().getRoutes(RouteFilter.getFavoritesInstance(), new ListRetrofitCallback<>());
			RestClient.getInstance().getHotspots(HotspotFilter.getFavoritesInstance(), new ListRetrofitCallback<>());
			if (AppGlobals.debugEnabled) {
				AppUtils.showToast(getContext(), "Login: " + user.getId() + ", " + user.getEmail() + "\nTemp: " + user.getTemporary() + ". Provider: " + user.getProvider());
			}
		}

		@Override
		public void failure(RetrofitError re) {
			// Without a stored user the login failure is handled by handleLoginFailure; with one,
			// a plain error dialog is shown and the activity stays open.
			if (Persistence.getUser() == null) {
				handleLoginFailure(re);
			} else {
				showError(re);
			}
		}

		private void handleLoginFailure(RetrofitError re) {
			// This callback is passed as the listener, so onDismiss runs when that error dialog
			// closes.
			showErrorThen(re, this);
		}

		public void onDismiss(DialogInterface dialog) {
			WalkBaseActivity.this.supportFinishAfterTransition();
		}
	}

	public abstract class BaseRetrofitCallback<T> extends ApiCallback<T> {
		public BaseRetrofitCallback() {
			// Binds every callback of this kind to the enclosing activity, with the flag set to
			// true.
			super(WalkBaseActivity.this, true);
		}
	}

	public abstract class AuthErrorCallback extends GoogleTokenTask {
		public AuthErrorCallback() {
			super(WalkBaseActivity.this);
		}

		@Override
		protected final void onFailure(Exception exception) {
			// A recoverable auth error launches the intent it carries with request code 2000;
			// onActivityResult here handles only 555, so that result is left to subclasses.
			if (exception instanceof UserRecoverableAuthException) {
				WalkBaseActivity.this.startActivityForResult(((UserRecoverableAuthException) exception).getIntent(), 2000);
			} else {
				WalkBaseActivity.this.showToast(R.string.toast_login_failed);
			}
		}
	}
}
