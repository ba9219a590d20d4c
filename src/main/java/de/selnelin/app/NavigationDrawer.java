/*
 * Builds the left navigation drawer: a list of every MainMenuItem under a profile header, plus a
 * debug panel. The host activity calls setup once the fragment is attached; setup wires an
 * ActionBarDrawerToggle, launches the tour until it has been shown, and opens the drawer after the
 * tour if the user has never opened it. A tap on list row n maps to MainMenuItem.values()[n-1]
 * because the header occupies row 0, and the selection goes to the host's Callback. The selected
 * index survives recreation through saved state, and updateProfile redraws the header from the
 * stored user, tinting it from the profile picture's palette.
 */
package de.selnelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.service.DownloadService;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.settings.TourActivity;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.CircleTransform;

import java.lang.ref.WeakReference;

import brimebex.User;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawer extends Fragment implements CircleTransform.PaletteListener{

    /**
     * The inflated root view is used directly as the list.
     */
    private ListView menuList;
    private ImageView profileImage;
    private TextView nameView, emailView;

    /**
     * Whether the user has opened the drawer manually; stored in the shared preferences.
     */
    private boolean drawerLearned;

    /**
     * Used to start the tour from this fragment, so onActivityResult here receives the tour's
     * result.
     */
    private final int TOUR_REQUEST_CODE = 1010;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private Callback callback;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    /**
     * The drawer panel, found in the activity by the fragment id given to setup; used to open,
     * close and test the drawer.
     */
    private View drawerView;
    /**
     * Index into MainMenuItem.values(); the matching list row is one higher because of the header.
     */
    private int selectedPosition;
    private boolean hasRestoredState;

    private final String selectedPositionKey = getClass().getSimpleName() + "selected_navigation_drawer_position";
    /**
     * Unprefixed preference key in the default shared preferences.
     */
    private final String drawerLearnedKey = "navigation_drawer_learned";
    private View profileHeader;

    public NavigationDrawer() {

    }

    /**
     * Needs getActivity() and a support action bar, so it must run after attach. The toggle is
     * created before the tour check and the drawer listener.
     */
    public void setup(int fragmentId, Toolbar toolbar, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Shadow drawn along the start edge where the drawer slides in.
        this.drawerLayout.setDrawerShadow(R.drawable.left_drawer_shadow, Gravity.START);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }
                if (!drawerLearned) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    drawerLearned = true;
                    // Written with commit, so the flag is on disk before the next drawer event or
                    // launch.
                    PreferenceManager.getDefaultSharedPreferences(App.context).edit()
                            .putBoolean(drawerLearnedKey, true).commit();
                }
                // Rebuilds the options menu, so items can reflect the open or closed state.
                NavigationDrawer.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                NavigationDrawer.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Used when the toggle shows the up arrow instead of the drawer icon.
                if (isAdded()) {
                    ((AppCompatActivity) getActivity()).onSupportNavigateUp();
                }
            }

        });

        // tour_showed is not written here, so the tour is launched on each setup call until
        // something else sets it.
        boolean tourShowed = Persistence.getSharedPreferences().getBoolean("tour_showed", false);
        if (!tourShowed){
            Intent intent = new Intent(getActivity(), TourActivity.class);
            startActivityForResult(intent, TOUR_REQUEST_CODE);
        }
        // Sync the toggle state once the layout is ready
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The toggle listens to drawer slides so its icon animates and the open and close
        // callbacks above fire.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the tour's result, the drawer opens once afterward if the user has never opened
        // it manually and it is not already open.
        if (requestCode == TOUR_REQUEST_CODE && !drawerLearned && isAdded()
                && !drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without Callback fails at attach with a clearer message.
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawer.Callback.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded on each creation, so a drawer opened in an earlier launch does not auto-open
        // again.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(App.context).getBoolean(drawerLearnedKey, false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(selectedPositionKey);
            hasRestoredState = true;
        }
        // Only a restored index above 0 is re-selected, which notifies the callback;
        // selectCurrentItem checks for null, so it also works before the view or drawer exist.
        if (selectedPosition > 0){
            selectCurrentItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.navigation_drawer, container, false);
        menuList = (ListView) rootView;
        // Before API 21 the list gets a custom selector background.
        if (Build.VERSION.SDK_INT < 21) {
            menuList.setSelector(R.drawable.background_action);
        }
         profileHeader = inflater.inflate(R.layout.profile_picture, menuList, false);
         profileImage = (ImageView) profileHeader.findViewById(R.id.Iv);
         nameView = (TextView) profileHeader.findViewById(R.id.TvName);
         emailView = (TextView) profileHeader.findViewById(R.id.TvEmail);
        // The header is not selectable and shifts every menu row down by one.
        menuList.addHeaderView(profileHeader, null, false);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping row 3 selects MainMenuItem.values()[2].
                selectedPosition = position - 1;
                selectCurrentItem();
            }
        });
        // The adapter lists every enum value, including SETTINGS.
        menuList.setAdapter(new MenuAdapter(App.context));
        // Restores the check mark using the one-row header offset.
        if (selectedPosition > 0) {
            menuList.setItemChecked(selectedPosition + 1, true);
        }

        Button button = (Button) rootView.findViewById(R.id.start_upload_service);
        TextView tv = (TextView) rootView.findViewById(R.id.TvDebug);
        // In debug builds the panel gets a button that starts the upload and download services,
        // and a text with server, user id, values folder and version; otherwise both views are
        // hidden.
        if (AppGlobals.debugEnabled) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent uploadIntent = new Intent(App.context, UploadService.class);
                    Intent downloadIntent = new Intent(App.context, DownloadService.class);
                    getActivity().startService(uploadIntent);
                    getActivity().startService(downloadIntent);
                }
            });
            String debugText = "Server: " + AppGlobals.baseUrl;
            User user = Persistence.getUser();
            if (user != null) {
                debugText += "\nUserId: " + user.getId();
            }
            debugText += "\nValues: "+getString(R.string.values_folder_used);
            try {
                // If the package lookup fails, the exception is logged and the text is shown
                // without the version line.
                PackageInfo pInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
                debugText += "\nVersion name: " + pInfo.versionName + ". Version code:" +
                        pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logException(e);
            }
            tv.setText(debugText);
        } else {
            button.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables option item callbacks so the toggle can handle the home button; the header is
        // filled once the activity and view exist.
        setHasOptionsMenu(true);
        updateProfile();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(selectedPositionKey, selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later selections are not sent to a detached activity.
        callback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        if ( drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectCurrentItem() {
        if (menuList != null) {
            // Only indices below SETTINGS' ordinal get a check mark, so opening settings leaves
            // the previous section marked; this relies on the enum order.
            if (selectedPosition < MainMenuItem.SETTINGS.ordinal()){
                menuList.setItemChecked(selectedPosition + 1, true);
            }
        }
        if (drawerLayout != null) {
            // The drawer closes on every selection, including programmatic ones.
            drawerLayout.closeDrawer(drawerView);
        }
        if (callback != null) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            callback.onSectionSelected(MainMenuItem.values()[selectedPosition]);
        }
    }

    /**
     * Does nothing until the fragment is attached. With no stored user the header is hidden.
     */
    public void updateProfile(){
        if (isAdded()) {
            User user = Persistence.getUser();
            if (user != null) {
                profileHeader.setVisibility(View.VISIBLE);
                if (user.getImgL() != null || user.getImgLLocal() != null) {
                    Uri serverImgUrl = Uri.parse(AppGlobals.baseUrl + user.getImgS());
                    Uri imgPath = user.getImgSLocal()!=null?Uri.parse("file://"+user.getImgSLocal()):serverImgUrl;
                    AppUtils.loadImageWithCallback(imgPath, profileImage,
                            R.drawable.ic_profile, getActivity(), this);
                }else {
                    // Without an image, the default icon, transparent background and dark cyan
                    // text reset any colors left by an earlier palette.
                    profileImage.setImageResource(R.drawable.ic_profile);
                    profileHeader.setBackgroundColor(Color.TRANSPARENT);
                    nameView.setTextColor(getResources().getColor(R.color.dark_cyan));
                    emailView.setTextColor(getResources().getColor(R.color.dark_cyan));
                }
                nameView.setText(user.getName());
                // Temporary users have no email shown.
                if (!user.getTemporary()) {
                    emailView.setText(user.getEmail());
                    emailView.setVisibility(View.VISIBLE);
                } else {
                    emailView.setVisibility(View.GONE);
                }
            } else {
                profileHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public static interface Callback {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onSectionSelected(MainMenuItem section);
    }

    /**
     * Shows one row per MainMenuItem using item_menu, whose root view must be a TextView because
     * getView casts it.
     */
    private static class MenuAdapter extends ArrayAdapter<MainMenuItem>{

        private final WeakReference<Context>  contextRef;

        private MenuAdapter (Context context) {
            super(context, R.layout.item_menu, MainMenuItem.values());
            contextRef = new WeakReference<Context>(context);
            // Menu resources are initialized with the application context before any row is drawn.
            MainMenuItem.initResources(context.getApplicationContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            MainMenuItem section = getItem(position);
            TextView textView = (TextView) v;
            // Puts the section's icon at the left of the row text.
            textView.setCompoundDrawablesWithIntrinsicBounds(section.getIconRes(), 0, 0, 0);
                  return v;

        }

    }

    /**
     * Used by the host to switch between drawer icon and up arrow.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    @Override
    public void onSwatchReady(Palette.Swatch swatch) {
        if (swatch!=null) {
            profileHeader.setBackgroundColor(swatch.getRgb());
            nameView.setTextColor(swatch.getTitleTextColor());
            emailView.setTextColor(swatch.getTitleTextColor());
        }
    }

    /**
     * Programmatic selection takes the same path as a tap, including the callback to the host.
     */
    public void selectPosition(int position){
        this.selectedPosition = position;
        selectCurrentItem();
    }
}
