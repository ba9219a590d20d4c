/*
 * Supplies the common base for the app's screen fragments: screen state, navigation, database
 * access, tabs, image picking and teardown. A fragment is built by createFragment or a subclass
 * constructor and given arguments through the chainable with... methods. onCreate then reads its
 * item id, walk mode, walking flag and screen type, either from the saved state bundle or from
 * those arguments, and onSaveInstanceState writes them back under class-prefixed keys. Hotspot and
 * route loads go through getSession, which picks a DaoSession from the "wich_db" argument or falls
 * back to the hosting WalkBaseActivity. Fragment transactions run only while isActive holds, and
 * onDestroyView and onDetach release listeners, views and the child fragment manager.
 */
package de.selnelin.app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.selnelin.app.App;
import de.selnelin.app.MainFragment;
import de.selnelin.app.R;
import de.selnelin.app.content.AboutListFragment;
import de.selnelin.app.content.CategoryListFragment;
import de.selnelin.app.content.DescriptionFragment;
import de.selnelin.app.content.ImageFragment;
import de.selnelin.app.content.MediaListFragment;
import de.selnelin.app.content.VideoFragment;
import de.selnelin.app.groups.GroupHotspotsFragment;
import de.selnelin.app.groups.GroupInfoFragment;
import de.selnelin.app.groups.GroupListFragment;
import de.selnelin.app.groups.GroupMembersFragment;
import de.selnelin.app.groups.GroupQuestionsFragment;
import de.selnelin.app.groups.HostGroupFragment;
import de.selnelin.app.groups.JoinGroupFragment;
import de.selnelin.app.hotspots.HotspotImageFragment;
import de.selnelin.app.hotspots.HotspotMapFragment;
import de.selnelin.app.hotspots.HotspotsFragment;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Downloadable;
import de.selnelin.app.model.Id;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.profile.ProfileBadgesFragment;
import de.selnelin.app.profile.ProfileFragment;
import de.selnelin.app.profile.ProfileHotspotsFragment;
import de.selnelin.app.profile.ProfileRoutesFragment;
import de.selnelin.app.profile.UserAccountFragment;
import de.selnelin.app.profile.UserHistoryFragment;
import de.selnelin.app.profile.UserPointsFragment;
import de.selnelin.app.routes.RouteHotspotsFragment;
import de.selnelin.app.routes.RouteInfoFragment;
import de.selnelin.app.routes.RouteMapFragment;
import de.selnelin.app.routes.RouteQuestionsFragment;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.views.Tab;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import brimebex.DaoSession;
import brimebex.Hotspot;
import brimebex.Route;
import brimebex.User;

/**
 * Subclasses supply getLayoutId and may override getMenuId, onTabChanged and onImageSelected. The
 * host activity must be a WalkBaseActivity, because several helpers cast getActivity() to it.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Each key is prefixed with the concrete subclass's simple name, so a RoutesFragment saves its
	 * id under "RoutesFragmentitemid". Save and restore build the keys the same way, so renaming a
	 * subclass changes its keys.
	 */
	private final String typeKey = this.getClass().getSimpleName() + "type";
	private final String itemIdKey = this.getClass().getSimpleName() + "itemid";
	private final String tabKey = this.getClass().getSimpleName() + "tab";
	private final String walkingKey = this.getClass().getSimpleName()
			+ "user is walking";
	private final String walkModeKey = this.getClass().getSimpleName()
			+ "walkmode";

	private Screen type;
	/**
	 * Static, so one switch affects every BaseFragment at once. When true, onCreateAnimation
	 * returns a zero-length animation instead of the transaction's own.
	 */
	private static boolean disableAnimations = false;
	/**
	 * Boxed so that null can mean no item; onCreate maps a restored value of 0 to null.
	 */
	private Long itemId;
	private boolean walking;

	protected WalkMode walkMode;
	protected List<Tab> tabs;
	/**
	 * Position in tabs of the selected tab. setupTabs reloads it from the default preferences, so
	 * the value restored in onCreate is replaced once tabs are set up.
	 */
	protected int tabIndex;

	public Screen getType() {
		return type;
	}

	protected abstract int getLayoutId();

	/** Use the session which always points to the cache */
	public DaoSession getCacheSession() {
		return Database.getInstance(App.context).getCache();
	}

	protected DaoSession getOfflineSession() {
		return Database.getInstance(App.context).getOffline();
	}

	protected DaoSession getQueueSession() {
		return Database.getInstance(App.context).getQueue();
	}

	/**
	 * Unboxes getItemId, so the fragment must have an item id; with a null id this throws
	 * NullPointerException before any database lookup. getRoute works the same way.
	 */
	protected final Hotspot getHotspot() {
		return loadHotspot(getItemId());
	}

	protected final Hotspot loadHotspot(long hotspotId) {
		return getSession().getHotspotDao().load(hotspotId);
	}

	protected final Long getItemId() {
		return this.itemId;
	};

	protected final void replaceFragment(BaseFragment nextFragment) {
		replaceFragment(nextFragment, ResourceIdTables.slideFromRight);
	}

	/**
	 * animations needs at least four resource ids, in setCustomAnimations order: enter, exit, pop
	 * enter, pop exit. Null keeps the default transitions. When isActive is false, the request is
	 * dropped without notice.
	 */
	protected final void replaceFragment(final BaseFragment nextFragment,
			final int[] animations) {
		if (isActive()) {
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();

			if (animations != null) {
				transaction.setCustomAnimations(animations[0], animations[1], animations[2],
						animations[3]);
			}

			transaction.replace(R.id.container, nextFragment);
			// The back stack entry is named by the new fragment's toString, so pressing back
			// reverses this replace using the pop animations.
			transaction.addToBackStack(nextFragment.toString());
			transaction.commit();
		}
	}

	/**
	 * Besides the fragment's own attach state, the host must report itself resumed, since
	 * committing a transaction after the activity has saved its state throws
	 * IllegalStateException.
	 */
	public final boolean isActive() {
		WalkBaseActivity main = getMainActivity();
		return main != null && this.isAdded() && !this.isDetached()
				&& !this.isRemoving() && main.isActivityResumed();
	}

	/**
	 * Swaps the single child in this fragment's child_container without adding it to the back
	 * stack, so back does not undo it. The layout from getLayoutId must contain that container.
	 */
	public final void addChildFragment(BaseFragment nextFragment) {
		if (isActive()) {
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.child_container, nextFragment);
			transaction.commit();
		}
	}

	/**
	 * Lazily attaches an empty Bundle so the with... builders can chain on a freshly constructed
	 * fragment. The builders therefore belong before the fragment is added to a manager.
	 */
	public final Bundle getOrCreateArguments() {
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
		return getArguments();
	}

	/**
	 * Both withItem overloads write under "item". This one stores a String, which getItemArg reads
	 * back, while the Long overload feeds the id that onCreate reads with getLong. A null id
	 * leaves the arguments untouched.
	 */
	public final BaseFragment withItem(String itemId) {
		if (itemId != null)
			getOrCreateArguments().putString("item", itemId);
		return this;
	}

	public final BaseFragment withLongArg(String key, long value) {
		getOrCreateArguments().putLong(key, value);
		return this;
	}

	public final BaseFragment withStringArg(String key, String value) {
		getOrCreateArguments().putString(key, value);
		return this;
	}

	public final BaseFragment withBooleanArg(String key, boolean value) {
		getOrCreateArguments().putBoolean(key, value);
		return this;
	}

	public final BaseFragment withWalkMode(WalkMode walkMode) {
		walkMode.setFor(getOrCreateArguments());
		return this;
	}

	public final BaseFragment withItem(Long itemId) {
		if (itemId != null)
			getOrCreateArguments().putLong("item", itemId);
		return this;
	}

	public final BaseFragment withFromParent(boolean fromParent) {
		getOrCreateArguments().putSerializable("from_parent", fromParent);
		return this;
	}

	/**
	 * Returns null when there are no arguments or the bundle is empty, as well as when "item" is
	 * absent.
	 */
	protected final String getItemArg() {
		return getArguments() != null && !getArguments().isEmpty() ? getArguments()
				.getString("item") : null;
	}

	protected final Route loadRoute(long routeId) {
		return getSession().getRouteDao().load(routeId);
	}

	protected final Route getRoute() {
		return loadRoute(getItemId());
	}

	/**
	 * Resolves the database for the given value
	 */
	public DaoSession getSessionFor(String whichdb) {
		DaoSession session = null;
		Logger.logDebug(this.getClass().getSimpleName()
				+ " Resolving database for value whichdb  " + whichdb);
		// Switching on a String throws NullPointerException when whichdb is null. Any unrecognised
		// name falls back to the cache session, the same as "CACHE".
		switch (whichdb) {
		case "CACHE":
			session = Database.getInstance(App.context).getCache();
			break;

		case "QUEUE":
			session = Database.getInstance(App.context).getQueue();
			break;
		case "OFFLINE":
			session = Database.getInstance(App.context).getOffline();
			break;
		default:
			session = Database.getInstance(App.context).getCache();
			break;
		}
		return session;
	}

	/**
	 * Picks the session for entity loads. A "wich_db" argument, the same key that buildItemIntent
	 * and createIntentWithDb put on intents, names the database; otherwise the hosting
	 * WalkBaseActivity supplies its session. getArguments() is dereferenced, so the fragment must
	 * have arguments.
	 */
	private DaoSession getSession() {
		getCacheSession();
		String whichDb = getArguments().getString("wich_db");
		if (whichDb == null)
			return ((WalkBaseActivity) getActivity()).getSession();
		return getSessionFor(whichDb);
	}

	protected final ActionBar getActionBar() {
		return ((WalkBaseActivity) getActivity()).getSupportActionBar();
	}

	protected final Toolbar getToolbar() {
		return getMainActivity().getToolbar();
	}

	protected final WalkBaseActivity getMainActivity() {
		return (WalkBaseActivity) getActivity();
	}

	/**
	 * Trimmed, so input of only spaces yields an empty string.
	 */
	protected final String getText(EditText edit) {
		return edit.getText().toString().trim();
	}

	protected final void showToast(String message) {
		AppUtils.showToast(App.context, message);
	}

	public final void goBack() {
		if (isActive() && getActivity() != null)
			getActivity().onBackPressed();
	}

	/**
	 * Non-static inner class: each callback keeps a reference to the fragment and reads
	 * getMainActivity() at construction, so it should be created while the fragment is attached.
	 * The no-argument form passes false for useDialog.
	 */
	public abstract class ActivityCallback<T> extends
			de.selnelin.app.retrofit.ApiCallback<T> {
		public ActivityCallback() {
			this(false);
		}

		public ActivityCallback(boolean useDialog) {
			super(getMainActivity(), useDialog);
		}

	}

	protected final void startActivityWithTransition(Intent intent,
			int requestCode, View start, int id) {

		// Scene transition options need API 16; older devices launch through the activity without
		// them.
		if (Build.VERSION.SDK_INT >= 16) {
			// Use startActivityForResult
			// -1 means no result is wanted; it is passed on as it is.
			if (requestCode != -1 && (requestCode & 0xffff0000) != 0) {
				throw new IllegalArgumentException(
						"Can only use lower 16 bits for requestCode");
			}
			// Support 28 keeps the fragment's own request index in the upper 16 bits and hands the
			// result back to this fragment.
			startActivityForResult(intent, requestCode, makeTransitionOptions(start, id));

		} else {
			// Use normal startActivityForResult
			getActivity().startActivityFromFragment(this, intent, requestCode);
		}

	}

	/**
	 * start is the shared element, matched in the target activity by the transition name read from
	 * string resource id.
	 */
	private Bundle makeTransitionOptions(View start, int id) {
		return ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), start,
				getString(id)).toBundle();
	}

	/**
	 * Unlike startActivityWithTransition, this asks for no result; ActivityCompat ignores the
	 * options on platforms without scene transitions.
	 */
	protected final void startActivityWithSharedView(Intent intent, View start,
			int id) {
		ActivityCompat.startActivity(getActivity(), intent,
				makeTransitionOptions(start, id));
	}

	protected final void launchActivity(Intent i) {
		startActivity(i);
	}

	protected final void showToast(int message) {
		AppUtils.showToast(App.context, message);
	}

	/**
	 * The item is refreshed first so getDb reports its current database. The whole item travels as
	 * the "item" extra, unlike createIntent, which sends only its numeric id.
	 */
	protected final Intent buildItemIntent(Id item) {
		item.refresh();
		Intent intent = new Intent();
		intent.putExtra("item", item);
		intent.putExtra("wich_db", item.getDb());
		return intent;
	}

	/**
	 * ids are view ids of Tab views inside view, in display order. The stored index must be below
	 * ids.length, or tabs.get throws. onTabChanged is called once here for the restored tab, then
	 * again on every switch.
	 */
	protected final void setupTabs(View view, int... ids) {

		tabs = new ArrayList<Tab>();

		// The key is per screen type, not per instance: "ROUTE_INFO" + "tab" gives
		// "ROUTE_INFOtab", so every fragment of one Screen shares the last chosen tab. getType()
		// must be set, or name() throws.
		tabIndex = getPreferences().getInt(getType().name() + "tab", 0);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Tab tab = (Tab) v;
				int index = tabs.indexOf(tab);
				// Clicks on the already selected tab do nothing. selectTab receives the previous
				// index, because tabIndex is updated only after it.
				if (tabIndex != index) {
					tab.selectTab(tabIndex, tabs);
					// commit() writes synchronously, so the choice is stored before onTabChanged
					// runs.
					getPreferences().edit()
							.putInt(getType().name() + "tab", index).commit();
					tabIndex = index;
					onTabChanged(tabIndex);
				}
			}
		};

		for (int id : ids) {
			Tab tab = (Tab) view.findViewById(id);
			tab.setOnClickListener(listener);
			tabs.add(tab);
		}

		tabs.get(tabIndex).setIndicator(View.VISIBLE);

		onTabChanged(tabIndex);
	}

	protected final SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	protected void onTabChanged(int index) {
	}

	protected final int getTabIndex() {
		return tabIndex;
	}

	/**
	 * Refreshes id so that getDb is current before createIntentWithDb copies the numeric id and
	 * the database name.
	 */
	protected final Intent createIntent(Class<?> intentClass, Id id) {
		id.refresh();
		return createIntentWithDb(intentClass, id.getId(), id.getDb());
	}

	/**
	 * Carries only "user_id"; no database, walking or walk mode extras are added.
	 */
	protected final Intent createIntent(Class<?> intentClass, User user) {
		return createIntent(intentClass).putExtra("user_id", user.getId());
	}

	/**
	 * Adds the "walking" flag, then lets walkMode.setFor add its extras and return the intent, so
	 * walkMode must not be null here.
	 */
	private final Intent createIntentWithDb(Class<?> intentClass, long id,
			String db) {
		Intent i = createIntent(intentClass);
		i.putExtra("item", id);
		i.putExtra("wich_db", db);
		i.putExtra("walking", isWalking());
		return walkMode.setFor(i);
	}

	protected final Intent createIntent(Class<?> intentClass) {
		return new Intent(getActivity(), intentClass);
	}

	protected final boolean isWalking() {
		return walking;
	};

	protected final void setupImagePicker(View view) {
		View btn = view.findViewById(R.id.BSelectImage);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickImage();
			}
		});
	}

	/**
	 * 555 is the request code that onActivityResult matches to deliver the picked image.
	 */
	public final void pickImage() {
		launchForResult(getMainActivity().createImagePickIntent(), 555);
	}

	protected final void launchForResult(Intent i, final int requestCode) {
		startActivityForResult(i, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled picks pass through untouched. A result whose data
		// yields no Uri shows a failure toast instead of calling onImageSelected.
		if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
			Uri uri = getMainActivity().getPhotoUri(data);
			if (uri != null) {
				onImageSelected(uri);
			} else {
				showToast(R.string.toast_photo_selection_failed);
			}
		}
	}

	protected void onImageSelected(Uri uri) {
		// Override to receive selected images
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation result = null;
		// An anonymous Animation with no transformation and a duration of 0 makes enter and exit
		// transitions finish at once.
		if (disableAnimations) {
			result = new Animation() {
			};
			result.setDuration(0);
		} else {
			result = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments: after recreation, the values written by
		// onSaveInstanceState are used, and the arguments are read only on first creation.
		if (savedInstanceState != null) {
			Logger.logDebug(this.getClass().getSimpleName()
					+ " LifeCycle: Oncreate, saved instance state!=null");
			itemId = savedInstanceState.getLong(itemIdKey);
			// 0 is what getLong returns for a missing key, since onSaveInstanceState skips a null
			// id; it is mapped back to null.
			if (itemId == 0)
				itemId = null;

			walking = savedInstanceState.getBoolean(walkingKey);

			tabIndex = savedInstanceState.getInt(tabKey);

			String screen = savedInstanceState.getString(typeKey);
			if (screen != null)
				type = Screen.valueOf(screen);

			// restore the walkmode
			String walkmode = savedInstanceState.getString(walkModeKey);
			if (walkmode != null)
				walkMode = WalkMode.valueOf(walkmode);

		} else {
			Logger.logDebug(this.getClass().getSimpleName()
					+ " LifeCycle: Oncreate, saved instance state==null");
			// An absent or empty argument bundle yields no item, WalkMode.NONE and not walking;
			// type then stays as setType left it.
			if (getArguments() != null && !getArguments().isEmpty()) {
				itemId = getArguments().getLong("item");
				walkMode = WalkMode.valueOf(getArguments());

				walking = getArguments().getBoolean("walking");

				String screen = getArguments().getString("type");
				if (screen != null)
					type = Screen.valueOf(screen);

			} else {
				itemId = null;
				walkMode = WalkMode.NONE;
				walking = false;
			}

		}
		// Without this, onCreateOptionsMenu would not be called for the fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(getLayoutId(), container, false);
		// Forces the inflated root to fill its container with weight 1, replacing whatever layout
		// params inflate set.
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		Logger.logDebug(this.getClass().getSimpleName() + " LifeCycle: OncreateView");

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.logDebug(this.getClass().getSimpleName() + " OnDetach");

		// Drops the support library's private child fragment manager by reflection once the
		// fragment is detached. The field name is tied to the library's internals, and any
		// failure, such as the field not existing, is rethrown as an unchecked RuntimeException.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A getMenuId of 0 keeps the menu as others built it, -1 clears it without inflating, and
		// any other value replaces the menu with that resource.
		if (getMenuId() != 0) {
			menu.clear();
			if (getMenuId() != -1)
				inflater.inflate(getMenuId(), menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected int getMenuId() {
		return 0;
	}

	/**
	 * Maps each Screen to its fragment class and records the screen both in the type field and as
	 * the "type" argument, so onCreate can restore it when the fragment is rebuilt from arguments.
	 */
	public static BaseFragment createFragment(Screen screen) {
		BaseFragment fragment = null;
		switch (screen) {
		case MAIN:
			fragment = new MainFragment();
			break;
		case ROUTES:
			fragment = new RoutesFragment();
			break;
		case HOTSPOTS:
			fragment = new HotspotsFragment();
			break;
		case GROUPS:
			fragment = new GroupListFragment();
			break;
		case ABOUT:
			fragment = new AboutListFragment();
			break;
		case INFO_POOL:
			fragment = new MediaListFragment();
			break;
		case PROFILE:
			fragment = new ProfileFragment();
			break;
		case ROUTE_MAP:
			fragment = new RouteMapFragment();
			break;
		case ROUTE_HOTSPOTS:
			fragment = new RouteHotspotsFragment();
			break;
		case ROUTE_QUESTIONS:
			fragment = new RouteQuestionsFragment();
			break;
		case ROUTE_INFO:
			fragment = new RouteInfoFragment();
			break;
		case HOTSPOT_IMAGE:
			fragment = new HotspotImageFragment();
			break;
		case HOTSPOT_MAP:
			fragment = new HotspotMapFragment();
			break;
		case GROUP_INFO:
			fragment = new GroupInfoFragment();
			break;
		case GROUP_HOTSPOTS:
			fragment = new GroupHotspotsFragment();
			break;
		case GROUP_MEMBERS:
			fragment = new GroupMembersFragment();
			break;
		case GROUP_QUESTIONS:
			fragment = new GroupQuestionsFragment();
			break;
		case NEW_GROUP:
			fragment = new JoinGroupFragment();
			break;
		case HOST_GROUP:
			fragment = new HostGroupFragment();
			break;
		case MEDIA_PER_CATEGORY:
			fragment = new CategoryListFragment();
			break;
		case CONTENT_DESCRIPTION:
			fragment = new DescriptionFragment();
			break;
		case CONTENT_IMAGE:
			fragment = new ImageFragment();
			break;
		case CONTENT_VIDEO:
			fragment = new VideoFragment();
			break;
		case PROFILE_ROUTES:
			fragment = new ProfileRoutesFragment();
			break;
		case PROFILE_HOTSPOTS:
			fragment = new ProfileHotspotsFragment();
			break;
		case PROFILE_BADGES:
			fragment = new ProfileBadgesFragment();
			break;
		case USER_ACCOUNT:
			fragment = new UserAccountFragment();
			break;
		case USER_POINTS:
			fragment = new UserPointsFragment();
			break;
		case USER_HISTORY:
			fragment = new UserHistoryFragment();
			break;
		default:
			break;

		}
		fragment.setType(screen);
		fragment.withStringArg("type", screen.name());
		return fragment;
	}

	protected void setTitleRes(int titleRes) {
		((WalkBaseActivity) getActivity()).getSupportActionBar().setTitle(titleRes);
	}

	public void setType(Screen type) {
		this.type = type;
	}

	@Override
	public void onDestroyView() {
		Logger.logDebug(this.getClass().getSimpleName() + " LifeCycle: OnDestroyView");
		// Listeners are unhooked before the tree is cleared, so no Tab keeps a listener that
		// refers back to this fragment.
		if (tabs != null) {
			for (View v : tabs) {
				v.setOnClickListener(null);
			}
			tabs.clear();
		}
		clearViewTree(getView());
		super.onDestroyView();
	}

	/** 
	 * Recursively unlink all views of this tree
	 */
	private void clearViewTree(View v) {
		if (v != null) {
			// Clearing the drawable callback stops a background from referencing the view after
			// destruction.
			if (v.getBackground() != null) {
				v.getBackground().setCallback(null);
			}
			// hasOnClickListeners exists from API 15 on, hence the version check.
			if (Build.VERSION.SDK_INT > 14) {
				if (v.hasOnClickListeners())
					v.setOnClickListener(null);
			}
			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException. Children are cleared recursively before being removed
			// from their group.
			if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View child = ((ViewGroup) v).getChildAt(i);
					clearViewTree(child);
				}
				((ViewGroup) v).removeAllViews();
			}
		}
	}

	protected Uri getImageUri(Downloadable item) {
		Uri uri = Uri.parse(AppGlobals.baseUrl
				+ item.getImgL());
		if (item.getImgLLocal() != null) {
			uri = Uri.parse("file://" + item.getImgLLocal());
		}
		return uri;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Mirrors onCreate's restore: every key carries the class-name prefix, and optional values
		// are written only when set, so onCreate sees null strings or a 0 id for them.
		Logger.logDebug(this.getClass().getSimpleName()
				+ " LifeCycle: OnSaveInstanceState");
		// save the walkmode if set
		if (walkMode != null)
			outState.putString(walkModeKey, walkMode.name());

		// for walking mode
		outState.putBoolean(walkingKey, walking);

		outState.putInt(tabKey, tabIndex);

		// save the id if we have one
		if (itemId != null)
			outState.putLong(itemIdKey, itemId);

		// safe the current type
		if (type != null)
			outState.putString(typeKey, type.name());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(this.getClass().getSimpleName() + " LifeCycle: OnResume");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebug(this.getClass().getSimpleName()
				+ " LifeCycle: OnActivityCreated");
	}
}
