/*
 * A base background service for synchronisation runs, handling each start intent on its worker
 * thread. It loads the user from Persistence, then skips the run unless no other run is marked in
 * shared preferences (or that mark is over five minutes old, or debug is on), a network is present
 * and the server answers. Only then does it mark the run in preferences, call the subclass's
 * runSync and clear the mark. A RetrofitError with status 401 triggers reauthenticate, which logs
 * in again via a Google token or the stored email and password. Subclasses share the three
 * DaoSessions opened in the constructor and read the per-intent progress flag.
 */
package de.selnelin.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.GoogleTokenTask;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.NetworkUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.DaoSession;
import brimebex.User;

/**
 * Abstract class to perform synchronisation.
 */
public abstract class SyncService extends IntentService {

    /**
     * Prefix for this service's preference keys, so each subclass name gets its own lock; a
     * service built with "Upload" uses "Upload_RUNNING" and "Upload_START".
     */
    private final String keyPrefix;
    private final String logTag;

    /**
     * Sessions for the offline, cache and upload queue databases.
     */
    protected DaoSession offlineSession;
    protected DaoSession cacheSession;
    protected DaoSession queueSession;

	/**
	 * Reset from the "show_progress" extra on every intent, defaulting to false, and read by
	 * subclasses through getShowProgress.
	 */
	private boolean showProgress;

    /**
     * Reloaded on each run; reauthenticate reads its provider and email, so it must not be called
     * before onHandleIntent has set it.
     */
    private User user;

    /**
     * The name serves as the worker thread name, the preference key prefix and, with ": "
     * appended, the log prefix.
     */
    protected SyncService(String logPrefix) {
        super(logPrefix);
        this.keyPrefix = logPrefix;
        this.logTag = logPrefix + ": ";

        queueSession = Database.getInstance(this).getQueue();
        offlineSession = Database.getInstance(this).getOffline();
        cacheSession = Database.getInstance(this).getCache();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		// Set per intent so a previous intent's value does not carry over into this run.
		showProgress = intent.getBooleanExtra("show_progress", false);
        Logger.logVerbose(logTag + "start");
        long startTime= System.currentTimeMillis();
        // Persistence must be initialised before getUser and the later credential reads in
        // standardLogin.
        Persistence.init(this);

        // Retrieve user.
        user = Persistence.getUser();

        if (user == null){
            Logger.logVerbose(logTag + "The user is null. Maybe the app was never used.");
        } else {
            // Check if another instance of the service is already running.
            boolean running = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(keyPrefix + "_RUNNING",false);
            // Defaults to 0 when no run was ever recorded, which makes the elapsed time huge and
            // lets the run proceed.
            long startTimeStamp = PreferenceManager.getDefaultSharedPreferences(this).getLong(keyPrefix + "_START", 0);
            // If already running and not timed out (five minutes, ignored in debug mode), skip execution.
            long elapsedMin = (System.currentTimeMillis() - startTimeStamp)/1000/60;
            // Integer division truncates, so a mark set 3 minutes ago blocks the run, and one set
            // 5 min 59 s ago still gives 5 and blocks; only from six full minutes does elapsedMin
            // exceed 5.
            if (!running || AppGlobals.debugEnabled || elapsedMin > 5) {
                // Check network properties (0 means no network available).
                if (NetworkUtils.getConnectionType(this) != 0){
                    try{
                        // Check server availability.
                        if (RestClient.getInstance().isServerReachable()) {
                            // Mark running in preferences.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                            // commit writes synchronously, so the mark is stored before runSync
                            // starts and a second start sees it.
                            editor.putBoolean(keyPrefix + "_RUNNING", true);
                            editor.putLong(keyPrefix + "_START", System.currentTimeMillis());
                            editor.commit();

                            // Run implemented synchronisation routine.
                            runSync();

                            // Mark not running in preferences.
                            editor.putBoolean(keyPrefix + "_RUNNING", false);
                            // Reached only when runSync returns normally; if it throws, the mark
                            // stays set and later runs wait for the five-minute timeout.
                            editor.commit();
                        } else{
                            Logger.logVerbose(logTag + "Server unreachable. Skipping execution");
                        }
                    } catch (RetrofitError e){
                        if (e.getResponse() != null){
                            // Only an unauthorised response triggers a new login; the current sync
                            // is not retried in this run.
                            if (e.getResponse().getStatus() == 401) {
                                reauthenticate();
                            } else{
                                Logger.logException(e);
                            }
                        }else{
                            // No response at all, e.g. a connection failure, so there is no status
                            // to inspect.
                            Logger.logException(e);
                        }
                    }
                } else {
                    Logger.logVerbose(logTag + "Network services not available. Skipping execution");
                }
            } else {
                Logger.logVerbose(logTag + "The service is already running. Skipping execution.");
            }
        }
        long endTime = System.currentTimeMillis();
        Logger.logVerbose(logTag + "Time elapsed: " + ((endTime-startTime) / 1000f) + " seconds");
        Logger.logVerbose(logTag + "end");
        // Releases the wake lock of an alarm receiver that started this run.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected final boolean getShowProgress() {
        return showProgress;
    }

    /**
     * Called on the worker thread between setting and clearing the running mark; RetrofitErrors it
     * throws reach the handler in onHandleIntent.
     */
    protected abstract void runSync();

    /**
     * A null provider means a standard account; "google" in any case fetches a token for the
     * user's email and then logs in with it; any other provider does nothing. Both success
     * callbacks only log.
     */
    protected void reauthenticate() {
        if (user.getProvider() == null){
            standardLogin();
        } else{
            if (user.getProvider().equalsIgnoreCase("google")){
                new GoogleTokenTask(this){

                    @Override
                    protected void onTokenReceived(String authToken) {
                        RestClient.getInstance().doGoogleLogin(SyncService.this.user, authToken, new ApiCallback(){
                            @Override
                            public void success(Object result, Response response) {
                                onLoginSuccess((User) result, response);
                            }

                            // The returned user is not stored here, only logged.
                            public void onLoginSuccess(User user, Response response) {
                                Logger.logVerbose(logTag + "Google login success.");
                            }
                        });
                    }

                    @Override
                    protected void onFailure(Exception e) {
                        Logger.logVerbose(logTag + "Google token request failed.");
                    }
                }.execute(user.getEmail());
            }
        }
    }

    private void standardLogin() {
        // Credentials are read again from Persistence rather than from the user field.
        RestClient.getInstance().doStandardLogin(Persistence.getUser().getEmail(), Persistence.getUser().getPassword(), new ApiCallback() {
            @Override
            public void success(Object result, Response response) {
                onLoginSuccess((User) result, response);
            }

            public void onLoginSuccess(User user, Response response) {
                Logger.logVerbose(logTag + "Standard login success.");
            }
        });
    }
}
