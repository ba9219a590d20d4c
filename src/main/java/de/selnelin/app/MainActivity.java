/*
 * Hosts the main screen: a navigation drawer and a filter drawer around a fragment container, with
 * the content fragment swapped whenever a drawer section is picked. On a fresh start it adds the
 * main fragment and logs the stored user back in by password, Google token or Facebook token, or
 * creates a temporary user when none is stored. After a successful login the drawer's profile
 * header is refreshed, Google Play services are checked, and the device registers with GCM and
 * sends its registration ID to the server. currentSection and currentFragment are saved and
 * restored across recreation, and onStart reapplies the section's title and filters. Results from
 * launched activities drive logout, profile refresh and Play services recovery.
 */
package de.selnelin.app;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.settings.SettingsActivity;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.ResourceIdTables;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.User;

/**
 * Implements four listener interfaces so that the back stack, both drawers and the routes fragment
 * call back into this activity.
 */
public class MainActivity extends WalkBaseActivity implements FragmentManager.OnBackStackChangedListener, FilterDrawer.Listener, NavigationDrawer.Callback,
        RoutesFragment.RefreshListener {
    private NavigationDrawer navigationDrawer;
    private FilterDrawer filterDrawer;
    /**
     * Last non-SETTINGS section chosen; null until a section is picked or restored, which is why
     * onStart and onSaveInstanceState check it first.
     */
    private MainMenuItem currentSection;
    /**
     * Fragment shown for currentSection; onRefresh and onSaveInstanceState work on it.
     */
    private BaseFragment currentFragment;
    /**
     * Bundle keys are prefixed with the simple class name, e.g. "MainActivityactive fragment".
     */
    private final String activeFragmentKey = getClass().getSimpleName() + "active fragment";
    private final String selectedDrawerItemKey = getClass().getSimpleName() + "drawer selected item";
    /**
     * A second back press at the root within this window closes the activity.
     */
    private final long exitIntervalMillis = 4000;//4 seconds
    /**
     * Starts at 0, so the first press always sees a huge gap and only shows the toast.
     */
    private long lastBackPressTime;
    private String registrationId;
    /**
     * Created lazily, either in checkPlayServicesAndRegister or in the background task of
     * registerGcm.
     */
    private GoogleCloudMessaging gcm;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any transaction, so onBackStackChanged keeps the drawer indicator in
        // step with every later back stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Set up the drawer.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both drawers are fragments declared in the layout and found by id; setup needs the
        // toolbar from the base class and the DrawerLayout found above.
        navigationDrawer = (NavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        navigationDrawer.setup(R.id.navigation_drawer, getToolbar(), drawerLayout);
        filterDrawer = (FilterDrawer) getSupportFragmentManager().findFragmentById(R.id.filter_drawer);
        filterDrawer.setup(drawerLayout);
        // With walk_in_background set, the activity closes right away after the drawers are set
        // up, without adding a fragment or logging in.
        boolean walkInBackground = Persistence.getSharedPreferences().getBoolean("walk_in_background",false);
        if (walkInBackground){
            finish();
        }else
        if (savedInstanceState != null) {
            // The section is restored by ordinal. Bundle.getInt returns 0 when no section was
            // saved, which selects the first enum value.
            currentSection = MainMenuItem.values()[savedInstanceState.getInt(selectedDrawerItemKey)];
            // The fragment manager has already recreated the fragment, so this only recovers the
            // reference under the saved key.
            currentFragment = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, activeFragmentKey);
        } else {
            // Fresh start only: a recreated activity keeps its restored fragments and does not log
            // in again.
            showMainFragment();
            checkLogin();
        }
    }

    private void showMainFragment() {
        // Temporary image files are removed before the main screen appears.
        Persistence.deleteAllTemporaryImageFiles();
        BaseFragment fragment = BaseFragment.createFragment(Screen.MAIN);
        // Added without a back stack entry, so it is the root screen and a back press there goes
        // through the exit check.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action bar title and filters are lost when the activity restarts, so they are
        // reapplied from the remembered section.
        if (currentSection != null) {
            applySection();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case matches a request code used when another activity was launched for a result.
        switch (requestCode) {
            case 1001:
                // Only this result code opens the profile screen, with the profile flag set to
                // false.
                if (resultCode == 958) {
                    BaseFragment fragment = BaseFragment.createFragment(Screen.PROFILE);
                    fragment.withBooleanArg("flag that indicates if showing the profile of the app user " +
                            "or the profile of another user", false);
                    showFragmentAnimated(fragment, ResourceIdTables.fadeAnimations);
                }
                break;
            case 2000:
                if (resultCode == RESULT_OK) {
                    // The chosen account name is passed on to fetch a Google token for it.
                    loginWithGoogleAccount(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Login Cancelled", Toast.LENGTH_SHORT).show();
                }
                break;
            // unregisterPush reads the current user's id while building the request, so it has to
            // run before resetUser. Every provider (null, "facebook" or "google") unregisters
            // push; only Facebook also calls LoginManager.getInstance().logOut() first.
            case 5027:
                User user = Persistence.getUser();
                if (user.getProvider()==null){
                    unregisterPush();
                }else {
                    if (user.getProvider().equals("facebook")) {
                        LoginManager.getInstance().logOut();
                        unregisterPush();
                    }
                    if (user.getProvider().equals("google")){
                        unregisterPush();
                    }
                }

                // Pops the top fragment if the back stack has one; at the root it counts as a back
                // press toward exit.
                onBackPressed();
                Persistence.resetUser();
                // Once the stored user is reset, a new temporary user is created so the app still
                // has an account. The Routes section shows only then, so its request is authorized.
                createTemporaryUser(MainMenuItem.ROUTES);
                break;
            case 5000:
            case 5026:
                // Both request codes only refresh the drawer's profile header from the stored
                // user.
                navigationDrawer.updateProfile();
                break;

            case 9000:
                if (resultCode == RESULT_OK){
                    // Rechecks availability; if still failing, the error dialog is shown again
                    // with request code 9000, returning here.
                    checkPlayServices(this);
                }else {
                    showToast(R.string.toast_play_services_outdated);
                }
                break;
        }
    }

    /**
     * Sends the current user's id and the device's ANDROID_ID to the server; the success result is
     * ignored. Requires Persistence.getUser() to be non-null.
     */
    private void unregisterPush() {
       String deviceId =  Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        RestClient.getInstance().pushUnRegister(Persistence.getUser().getId(),
                deviceId, new BaseRetrofitCallback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // With fragments on the stack, back pops one and lastBackPressTime is left unchanged.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }

        // Example: presses at 10000 ms and 13000 ms differ by 3000 < 4000, so the old cache is
        // cleared and the activity finishes; presses at 10000 ms and 15000 ms show the toast again
        // and restart the window at 15000 ms.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime < exitIntervalMillis) {
            Persistence.clearOldCache();
            finish();
        } else {
            showToast(R.string.toast_press_again_to_exit);
        }
        lastBackPressTime = currentTime;
    }

    /**
     * With no stored user a temporary one is created without opening a section. A null provider
     * means email and password login; "google" and "facebook" are matched ignoring case, and any
     * other provider leads to no login call.
     */
    private void checkLogin() {
        if (Persistence.getUser()==null){
            createTemporaryUser(null);
        }else {
            if (Persistence.getUser().getProvider()==null){
                loginWithPassword();
            } else  if(Persistence.getUser().getProvider().equalsIgnoreCase("google")){
                loginWithGoogleAccount(Persistence.getUser().getEmail());
            }else if (Persistence.getUser().getProvider().equalsIgnoreCase("facebook")){
                loginWithFacebook();
            }
        }
    }

    /**
     * AuthErrorCallback is run with the account name and hands a token to onTokenReceived, which
     * performs the server login with it.
     */
    private void loginWithGoogleAccount(String accountName) {
        new AuthErrorCallback(){
            @Override
            protected void onTokenReceived(String token) {
                loginWithGoogleToken(token);
            }
        }.execute(accountName);

    }

    /**
     * Sends the stored user and the Google token to the server; on success the base LoginCallback
     * handling runs first, then onUserLoggedIn.
     */
    private void loginWithGoogleToken(String token) {
        RestClient.getInstance().doGoogleLogin(Persistence.getUser(),
                token, new LoginCallback(){
                    @Override
                    public void loadAppData(User user, Response response) {
                        super.loadAppData(user, response);
                        onUserLoggedIn();
                    }


                    @Override
                    public void failure(RetrofitError error) {
                        // With a user still stored the failure is silent and the app keeps the
                        // stored user; the base error handling runs only when no user is stored.
                        if (Persistence.getUser() == null)
                            super.failure(error);

                    }
                });
    }

    /**
     * Refreshes the header with the logged-in user, then starts push registration, which reads
     * that user's id.
     */
    final void onUserLoggedIn() {//after get user we have to check if push is registered
        navigationDrawer.updateProfile();
        checkPlayServicesAndRegister();

    }

    /**
     * section is null when called from checkLogin, so no screen change; after logout it is ROUTES,
     * opened only once the new user exists.
     */
    private void createTemporaryUser(final MainMenuItem section) {
        RestClient.getInstance().createTemporaryUser(new LoginCallback(){
            @Override
            public void loadAppData(User user, Response response) {
                super.loadAppData(user, response);
                onUserLoggedIn();
                if (section != null)
                    onSectionSelected(section);
            }
        });
    }

    /**
     * Logs in with the stored email and password; failure handling matches loginWithGoogleToken.
     */
    private void loginWithPassword() {
        RestClient.getInstance().doStandardLogin(Persistence.getUser().getEmail(),
                Persistence.getUser().getPassword(), new LoginCallback(){
                    @Override
                    public void loadAppData(User user, Response response) {
                        super.loadAppData(user, response);
                        onUserLoggedIn();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (Persistence.getUser() == null)
                            super.failure(error);
                    }
                });
    }

    /**
     * Only runs when the Facebook SDK holds a current access token; without one no server login
     * happens and the stored user stays as is.
     */
    public void loginWithFacebook() {
        final User user = Persistence.getUser();
        AccessToken curToken = AccessToken.getCurrentAccessToken();
        if (curToken != null) {
            RestClient.getInstance().
                    doFacebookLogin(user, curToken.getToken(),
                            new BaseRetrofitCallback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    // On success the activity result is set to OK, the SDK
                                    // refreshes its token in the background, and push registration
                                    // follows through onUserLoggedIn.
                                    setResult(RESULT_OK);
                                    AccessToken.refreshCurrentAccessTokenAsync();
                                    onUserLoggedIn();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // The Facebook session is closed on every failure; the error
                                    // is reported only when no user is stored.
                                    LoginManager.getInstance().logOut();
                                    if (Persistence.getUser() == null)
                                        super.failure(error);
                                  }
                            });
        }
    }

    // Back stack changed: show the drawer indicator only on the root screen.
    @Override
    public void onBackStackChanged() {
        // With entries on the stack the toggle shows an up arrow, and its click goes to
        // onSupportNavigateUp through the listener set in NavigationDrawer.setup.
        navigationDrawer.getDrawerToggle().setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Override
    public void onSectionSelected(MainMenuItem section) {
        // Selections are ignored while getSupportActionBar() returns null. SETTINGS opens its own activity and
        // leaves currentSection unchanged.
        if (getSupportActionBar()!=null) {
            switch (section) {
                case SETTINGS:
                    Intent intent = newIntent(SettingsActivity.class);
                    launchIntent(intent);
                    break;
                default:
                    // Order: store the section, set title and filters, then create a new fragment
                    // for the section's screen type, even if the same section was already showing.
                    currentSection = section;
                    applySection();
                    currentFragment = BaseFragment.createFragment(currentSection.toScreenType());
                    showFragmentAnimated(currentFragment, ResourceIdTables.fadeAnimations
                    );
            }
        }
    }

    private void applySection() {
        // Requires a non-null action bar and currentSection; onSectionSelected checks the action
        // bar, but onStart does not.
        getSupportActionBar().setTitle(currentSection.getTitleRes());
        filterDrawer.updateFilters(currentSection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Refresh is forwarded to the current fragment; the filter item's handled flag comes from
        // the filter drawer.
        if (item.getItemId() == R.id.action_refresh) {
            onRefresh();
        } else if (item.getItemId() == R.id.action_filter) {
            result = filterDrawer.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Filter state is saved here and restored in onRestoreInstanceState.
        filterDrawer.saveFilterState();
        if (currentSection != null) {
            outState.putInt(selectedDrawerItemKey, currentSection.ordinal());
        }
        // putFragment needs a fragment that is added to the manager, so an unattached fragment is
        // not stored.
        if (currentFragment != null && currentFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, activeFragmentKey, currentFragment);
        }
    }

    @Override
    protected void onDialogOk(int dialogId) {

    }

    @Override
    protected void onSelect(int dialogId, long selection) {
    }

    @Override
    protected void onDeselect(int dialogId, long selection) {
        // 110: dialog asking to install Google Play services
        if (110 == dialogId) {
            openPlayServicesMarket();
        }
    }


    @Override
    protected void onErrorDismissed(int dialogId) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Pairs with saveFilterState in onSaveInstanceState.
        filterDrawer.restoreFilterState();
    }

    @Override
    public void onRefresh() {
        // Only fragments that implement SwipeRefreshLayout.OnRefreshListener react to the refresh action; for
        // any other fragment it does nothing.
        if (currentFragment instanceof SwipeRefreshLayout.OnRefreshListener) {
            ((SwipeRefreshLayout.OnRefreshListener) currentFragment).onRefresh();
        }
    }


    @Override
    public void onRoutesChanged() {
        // Selecting PROFILE in the drawer goes through selectCurrentItem, which calls back
        // onSectionSelected(PROFILE) and so shows that screen.
        navigationDrawer.selectPosition(MainMenuItem.PROFILE.ordinal());
    }

    /**
     * Registers the application with GCM servers asynchronously and
     * sends the registration ID to the server.
     */
    @SuppressWarnings("unchecked")
    private void registerGcm(final Context context) {
        // gcm.register is a blocking network call, so it runs in doInBackground; any exception
        // becomes the message that onPostExecute logs on the main thread.
        new AsyncTask() {
            @Override
            protected String doInBackground(Object... params) {
                String msg;
                try {
                    // Normally already set by checkPlayServicesAndRegister; this covers a null
                    // gcm.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered";
                    // The registration ID is sent together with the user id, the ANDROID_ID and
                    // the platform "android"; a null stored user throws here and is logged as an
                    // error message.
                    final String deviceId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // Send the registration ID to the server.
                    RestClient.getInstance().pushRegister(registrationId,
                            Persistence.getUser().getId(), deviceId, "android", new ApiCallback<Void>() {
                                @Override
                                public void success(Void aVoid, Response response) {
                                    Logger.logInfo("GCM registration ok");

                                }
                            });

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object o) {
                Logger.logInfo((String) o);
            }
        }.execute(null, null, null);
    }

    /**
     * On SUCCESS registration starts. A recoverable error shows confirm dialog 110 only while the
     * activity is resumed, and its answer reaches onDeselect; an unrecoverable error does nothing
     * here.
     */
    private void checkPlayServicesAndRegister() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (isActivityResumed()) {
                    showConfirmDialog(R.string.play_services_message,
                            R.string.play_services_title,
                            110, -1, 1L);
                }
            }
        } else {
            gcm = GoogleCloudMessaging.getInstance(this);
            registerGcm(getApplicationContext());
        }
    }


    /**
     * Opens the Play services store page; without an app to handle it, a toast is shown instead.
     * The activity finishes in both cases.
     */
    private void openPlayServicesMarket() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logWarning(e);
            showToast(R.string.toast_play_services_not_installed);
        }
        finish();
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play services dialog with
     * request code 9000, whose result returns to onActivityResult; otherwise it shows an outdated
     * toast.
     */
    private boolean checkPlayServices(WalkBaseActivity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        9000).show();
            } else {
                activity.showToast(R.string.toast_play_services_outdated);
            }
            return false;
        }
        return true;
    }
}
