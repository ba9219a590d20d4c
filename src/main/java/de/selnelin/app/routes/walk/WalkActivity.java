/*
 * Tracks a walk in progress: a one-second timer counts the duration while not paused, and fused
 * location updates add up distance and rise and append points to the route's walked track.
 * Connecting to Google Play services triggers a location-settings check, and location updates
 * start only once that check passes or is resolved; a declined or failed step ends the walk
 * through abortWalk. While the activity is not resumed, a notification shows duration and
 * distance, and a shared-preference flag records whether it is up. Counters and locations survive
 * recreation through the saved instance state. Ticks and location fixes record nothing while route
 * is null.
 */
package de.selnelin.app.routes.walk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.RouteMapFragment;
import de.selnelin.app.routes.RouteHotspotsFragment.RouteListener;
import de.selnelin.app.routes.RouteMapFragment.MapListener;
import de.selnelin.app.routes.RouteQuestionsFragment.QuestionHost;
import de.selnelin.app.service.PlaySound;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import brimebex.Route;

public abstract class WalkActivity extends WalkBaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		RouteListener, MapListener, QuestionHost
{
	/**
	 * One fixed id, so showing, updating and cancelling all address the same single notification.
	 */
	private static final int NOTIFICATION_ID = 20000002;

	/**
	 * Each key is prefixed with the runtime class's simple name, so each subclass stores its own
	 * bundle entries; a subclass named X stores the duration under "Xduration".
	 */
	protected final String startLatKey = this.getClass().getSimpleName() + "start_lat";
	protected final String startLonKey = this.getClass().getSimpleName() + "start_lon";
	protected final String endLatKey = this.getClass().getSimpleName() + "end_lat";
	protected final String endLonKey = this.getClass().getSimpleName() + "end_lon";
	protected final String elevationKey = this.getClass().getSimpleName() + "last_elevation";
	protected final String lastUpdateKey = this.getClass().getSimpleName() + "last_location_update";
	protected final String durationKey = this.getClass().getSimpleName() + "duration";
	protected final String distanceKey = this.getClass().getSimpleName() + "distance";
	protected final String riseKey = this.getClass().getSimpleName() + "rise";
	protected final String pausedKey = this.getClass().getSimpleName() + "paused";

	/**
	 * Both codes are checked in onActivityResult to tell the two Play services resolutions apart
	 * from other results.
	 */
	protected final int locationSettingsRequestCode = 25;
	protected final int connectionResolveRequestCode = 24;

	protected TextView							durationText;
	protected TextView							distanceText;
	/** unit label of the distance: km above 100 m, otherwise m */
	private TextView							distanceUnitText;
	protected TextView							speedText;

	protected LinearLayout						fogLayout;
	protected AlertDialog						geofenceDialog;

	/**
	 * Milliseconds of the last counted tick, or the moment the walk was resumed; 0 means nothing
	 * has been counted yet, which gates saving and restoring the counters and the location replay
	 * when the walk resumes.
	 */
	protected long								lastUpdateTime;
	protected int								durationSeconds;
	protected float								distanceMeters;
	/** total rise since the beginning of the walk */
	protected double							totalRise;

	protected boolean							paused;
	protected boolean							finished					= false;

	/**
	 * Fixes whose accuracy radius in meters is at or above this value are ignored. Because the
	 * field is static, the debug value of 80 set in onCreate applies to every instance.
	 */
	protected	static float					minAccuracy					= 19;

	protected ViewGroup						pauseButton;
	protected ViewGroup						finishButton;

	protected NotificationCompat.Builder	notificationBuilder;
	protected Location						startLocation;
	protected Location						lastLocation;
	/** location when pause button has been pressed */
	protected Location						pausedLocation;
	/** last sufficiently accurate location */
	protected Location						currentLocation;
	protected Double						lastElevation;
	/**
	 * Shared by all instances; startTimer cancels any existing timer before it creates a new one.
	 */
	protected static Timer					timer;
	private TimerTask						timerTask;
	protected PowerManager.WakeLock			wakeLock;
	protected Route							route;

	protected GoogleApiClient				googleApiClient;
	protected LocationRequest				locationRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Debug builds accept much coarser fixes, so testing works with weak GPS.
		if(AppGlobals.debugEnabled)
		{
			minAccuracy = 80;
		}

		pauseButton = (ViewGroup) findViewById(R.id.BPause);
		finishButton = (ViewGroup) findViewById(R.id.BFinish);

		pauseButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);

		durationText = (TextView) findViewById(R.id.TvDuration);
		distanceText = (TextView) findViewById(R.id.TvDistance);
		distanceUnitText = (TextView) findViewById(R.id.TvDistance2);
		speedText = (TextView) findViewById(R.id.TvSpeed);
		fogLayout = (LinearLayout) findViewById(R.id.LlFog);

		markWalking();

		if(savedInstanceState == null)
		{
			stopLocationUpdates();
		}
		else
		{
			// The counters are read only when the saved walk had started, matching the
			// lastUpdateTime check in onSaveInstanceState.
			lastUpdateTime = savedInstanceState.getLong(lastUpdateKey);
			// Only latitude and longitude are restored; altitude and time of the saved locations
			// are not kept. Locations and elevation that were not known stay null.
			if(lastUpdateTime > 0)
			{
				if(savedInstanceState.containsKey(startLatKey))
				{
					startLocation = new Location("");
					startLocation.setLatitude(savedInstanceState.getDouble(startLatKey));
					startLocation.setLongitude(savedInstanceState.getDouble(startLonKey));
				}
				if(savedInstanceState.containsKey(endLatKey))
				{
					lastLocation = new Location("");
					lastLocation.setLatitude(savedInstanceState.getDouble(endLatKey));
					lastLocation.setLongitude(savedInstanceState.getDouble(endLonKey));
				}
				if(savedInstanceState.containsKey(elevationKey))
				{
					lastElevation = savedInstanceState.getDouble(elevationKey);
				}
				durationSeconds = savedInstanceState.getInt(durationKey);
				distanceMeters = savedInstanceState.getFloat(distanceKey);
				totalRise = savedInstanceState.getDouble(riseKey);
			}

			// Paused is restored even before the first tick, because it is saved unconditionally.
			paused = savedInstanceState.getBoolean(pausedKey);
		}

		getSupportActionBar().show();
		
		// Asks for high-accuracy updates about every 5 s, never faster than 1 s, and only after at
		// least 2 m of movement. The same request is passed to the settings check in
		// checkLocationSettings.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(1000);
		locationRequest.setSmallestDisplacement(2);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_walk;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning result brings this screen back to the front, so the background
		// notification and its flag are cleared.
		cancelNotification();

		// Request codes below 2 come from screens whose result may end this walk; the Play
		// services resolutions use 24 and 25.
		if(requestCode<2)
		{
			// end this walk activity on OK, remove (-2) or back (958)
			if(resultCode == RESULT_OK || resultCode == -2 || resultCode == 958)
			{
				// The result code and data are forwarded unchanged. Setting finished keeps
				// showBackgroundNotification from posting during the pause that precedes
				// finishing.
				setResult(resultCode, data); // pass the result on to the calling activity
				finished = true;
				finish();
			}
		}
		else	// back from play services item
		{
			if(requestCode == connectionResolveRequestCode)
			{
				if(resultCode == RESULT_OK)
				{
					connectLocationClient();
				}
				else // user canceled
				{
					abortWalk();
				}
			}
			else if(requestCode == locationSettingsRequestCode)
			{
				// The states come from the result intent, so a usable GPS lets the walk continue
				// even when the result is not OK.
				LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
				if(resultCode == RESULT_OK || states.isGpsUsable())
				{
					// If the client is still connected, only updates are requested; otherwise
					// connecting leads to onConnected, which runs the settings check again.
					if(googleApiClient.isConnected())
					{
						requestLocationUpdates();
					}
					else
					{
						connectLocationClient();
					}
				}
				else // user declined or something went wrong
				{
					abortWalk();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		cancelNotification();
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The notification appears only if the base class's resumed flag is already false at this
		// point, as checked in showBackgroundNotification.
		showBackgroundNotification();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Connecting leads to onConnected and the settings check, so each resume without a live
		// connection restarts that sequence.
		if(googleApiClient == null || !googleApiClient.isConnected())
		{
			connectLocationClient();
		}
		cancelNotification();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Counters and locations are written only after the first tick or resume has set
		// lastUpdateTime; paused is always written.
		if(lastUpdateTime > 0)
		{
			outState.putLong(lastUpdateKey, lastUpdateTime);
			if(startLocation != null)
			{
				outState.putDouble(startLatKey, startLocation.getLatitude());
				outState.putDouble(startLonKey, startLocation.getLongitude());
			}
			if(lastLocation != null)
			{
				outState.putDouble(endLatKey, lastLocation.getLatitude());
				outState.putDouble(endLonKey, lastLocation.getLongitude());
			}
			if(lastElevation != null)
			{
				outState.putDouble(elevationKey, lastElevation);
			}
			outState.putInt(durationKey, durationSeconds);
			outState.putFloat(distanceKey, distanceMeters);
			outState.putDouble(riseKey, totalRise);
		}
		outState.putBoolean(pausedKey, paused);
		super.onSaveInstanceState(outState);
	}

	private void showBackgroundNotification()
	{
		// The notification appears only for an unfinished walk while the activity is not resumed,
		// and not for a screen without a walk record (its route could not be loaded).
		if(!finished && !resumed && route != null)
		{
			// A fresh builder is made each time; updateNotification later reuses it until
			// cancelNotification clears it.
			notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(route.getTitle())
				.setContentText(getString(R.string.duration) + " " + AppUtils.formatSeconds(durationSeconds));

			// Tapping relaunches this same subclass. CLEAR_TOP combined with SINGLE_TOP brings
			// forward an existing instance in the task instead of stacking a new walk screen.
			Intent intent = new Intent(this, this.getClass());
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			getNotificationManager().notify(NOTIFICATION_ID, notificationBuilder.build());

			// Immediately replaces the duration-only text with duration and distance, and sets the
			// background flag.
			updateNotification();
		}
	}

	/**
	 * update the background notification with the current duration and distance
	 */
	protected void updateNotification()
	{
		// With no builder, no notification is up, so ticks and location fixes in the foreground
		// post nothing.
		if(notificationBuilder != null && !resumed)
		{
			// Distance is truncated to whole meters before formatting; 1234.7 m is passed as 1234.
			String status = getString(R.string.duration) + " " + AppUtils.formatSeconds(durationSeconds) + " - " + getString(R.string.distance) + " "
					+ AppUtils.formatDistance((int) distanceMeters, false);
			if(paused)
			{
				status += " (" + "Paused" + ")";
			}
			notificationBuilder.setContentText(status);

            SharedPreferences sp = Persistence.getSharedPreferences();
            // commit writes synchronously, so the flag is stored before the notification is
            // posted. It stays true until cancelNotification sets it false.
            sp.edit().putBoolean("walk_in_background", true).commit();
			getNotificationManager().notify(NOTIFICATION_ID, notificationBuilder.build());
		}
	}
	
	protected void cancelNotification()
	{
		SharedPreferences sp = Persistence.getSharedPreferences();
        sp.edit().putBoolean("walk_in_background", false).commit();

		getNotificationManager().cancel(NOTIFICATION_ID);
		// Clearing the builder stops updateNotification from posting the notification again.
		notificationBuilder = null;
	}

	private NotificationManager getNotificationManager()
	{
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected abstract void onFinish(View v);

	protected void stopLocationUpdates()
	{
		if(googleApiClient != null && googleApiClient.isConnected())
		{
			// Updates are removed before disconnecting, because removal needs a connected client.
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			googleApiClient.disconnect();
		}
	}

	protected void connectLocationClient()
	{
		if(googleApiClient == null)
		{
			// Built once on the application context and reused on every later connect.
			googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		}
		googleApiClient.connect();
	}

	protected void showConfirmation(final Route route, final int titleId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		// The message depends on the walk mode; for any other mode the dialog shows only its
		// title.
		if(walkMode == WalkMode.NEW)
		{
			builder.setMessage(R.string.confirm_message_remove_new);
		}
		else
		if(walkMode == WalkMode.FREE)
		{
			builder.setMessage(R.string.confirm_message_remove_existing);
		}
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The title also tells the action. Only remove and cancel set a result,
				// but every yes deletes the route and aborts.
				if(titleId == R.string.confirm_remove)
				{
					// -2 is the same remove code that onActivityResult accepts as ending a walk.
					setResult(-2, createItemIntent(route));
				}
				else if(titleId == R.string.confirm_cancel)
				{
					setResult(RESULT_CANCELED, createItemIntent(route));
				}
				// Every yes deletes the queued route and the temporary images. Setting finished
				// prevents a background notification while the screen closes.
				Persistence.deleteRouteFromQueue(route);
				Persistence.deleteAllTemporaryImageFiles();
				finished = true;
				abortWalk();
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshing first shows the restored duration before the first tick arrives.
		updateDurationView();

		startTimer();
	}

	protected void updateDurationView()
	{
		String durText = AppUtils.formatSeconds(durationSeconds);
		// At 3600 s or more the label reads hours:minutes; at 3599 s it still reads
		// minutes:seconds.
		if(durationSeconds>=3600)
		{
			durText += "\nStd:Min";
		}
		else
			durText += "\nMin:Sek";
		durationText.setText(durText);
	}

	protected void startTimer()
	{
		acquireWakeLock();

		// Because the timer is static, this also cancels a timer left running by another instance.
		if(timer != null)
		{
			timer.cancel();	// discard what maybe already has been scheduled
		}
		timer = new Timer();
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				onTimerTick();
			}
		};
		// run timer every second
		timer.schedule(timerTask, 0, 1000);
	}

	private void acquireWakeLock()
	{
		// A new lock is created whenever none is held, so calling startTimer repeatedly does not
		// stack acquisitions.
		if(wakeLock == null || !wakeLock.isHeld())
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off, so ticks and location
			// fixes continue until stopTimer releases it.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WalkTrackerWakeLock");
			wakeLock.acquire();
		}
	}

	protected void onTimerTick()
	{
		// TimerTask runs on the timer's own thread; the counters and views are changed only on the
		// UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Ticks dereference route; a screen whose route could not be loaded counts nothing.
				if(!paused && route != null)
				{
					durationSeconds++;
					// Each counted tick stamps lastUpdateTime, which later enables saving state
					// and the replay when the walk resumes.
					lastUpdateTime = System.currentTimeMillis();
					route.setDuration(durationSeconds);
					updateDurationView();
					updateNotification();
				}
			}
		});
	}

	protected void stopTimer()
	{
		if(timerTask != null)
		{
			// The timer field is cleared, so the next startTimer builds a new timer.
			timerTask.cancel();
		}
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}

		releaseWakeLock();
	}

	protected void releaseWakeLock()
	{

		if(wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.BPause:

				paused = !paused;
				((TextView) pauseButton.getChildAt(0)).setText(paused ? R.string.resume : R.string.pause);
				// Finishing the walk is offered only while paused.
				finishButton.setVisibility(paused ? View.VISIBLE : View.GONE);
				if(paused)
				{
					fogLayout.setBackgroundColor(getResources().getColor(R.color.fog));
					// Reference point for the 50 m check in onLocationChanged. It can be null, in
					// which case no dialog appears.
					pausedLocation = AppUtils.getBestLastKnownLocation(this);
				}
				else
				{
					fogLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
					// lastLocation is not moved while paused, so replaying the last accurate fix
					// adds the straight-line gap from the pre-pause point as one step. A null
					// currentLocation is ignored by onLocationChanged.
					if(lastUpdateTime > 0)
					{
						lastUpdateTime = System.currentTimeMillis();
						onLocationChanged(currentLocation);
					}
				}
				break;

			case R.id.BFinish:

				onFinish(v);
				break;
		}
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// Without a walk record (its route could not be loaded) there is nothing to record.
		if(loc != null && route != null)
		{
			// The map accuracy and centering are updated for every fix, even inaccurate ones.
			if(getRouteMap() != null)
			{
				getRouteMap().updateAccuracy(loc);
				getRouteMap().recenterIfVisible();
			}
			// For example, a fix with 25 m accuracy is dropped normally but accepted in debug
			// builds, where the limit is 80.
			if(loc.getAccuracy() >= minAccuracy)
			{
				Logger.logDebug("Location not accurate enough");
			}
			else
			{
				// Kept even while paused, so the replay on resume has the newest accurate fix.
				currentLocation = loc;

				AppUtils.saveLastLocation(loc); // save last known location for further use
				if(!paused)
				{
					float dist = 0;
					if(lastLocation != null)
					{
						// The first accepted fix has no predecessor, so it contributes 0 m and
						// becomes the start location.
						dist = loc.distanceTo(lastLocation);
					}
					lastLocation = loc;

					if(startLocation == null)
					{
						startLocation = loc;
					}
					else if(dist < 2) // ignore movements of less than 2 meters
					{
						return;
					}
					distanceMeters += dist;
					if(loc.hasAltitude())
					{
						double alt = loc.getAltitude();
						// Only climbs are counted: altitudes 100, 104, 102, 105 give a rise of 4 +
						// 3 = 7.
						if(lastElevation != null && alt > lastElevation)
						{
							totalRise += alt - lastElevation;
						}
						lastElevation = alt;
					}

					// At 99 m the display reads "<100" m; at 150 m it shows the formatted distance
					// with km.
					if(distanceMeters > 100)
					{
						distanceText.setText(AppUtils.formatDistance((int) distanceMeters, false));
						distanceUnitText.setText("km");
					}
					else
					{
						distanceText.setText("<100");
						distanceUnitText.setText("m");
					}

					route.setLength((int) distanceMeters);
					// Speed is read from the route after its length is updated, so it reflects
					// this fix.
					speedText.setText(route.getSpeed());
					// lastElevation may still be null if no fix with altitude has arrived yet.
					Persistence.addPointToWalkedTrack(route, loc, lastElevation); // append point to walked track
					if(getRouteMap() != null)
					{
						getRouteMap().redraw();
					}
					updateNotification();
				}
				else
				{
					// Only fixes taken during a pause are compared with pausedLocation.
					if(pausedLocation != null && loc.distanceTo(pausedLocation) >= 50) // moved 50 m or more away from where the walk was paused
					{
						showPauseGeofenceDialog();
					}
				}
			}
		}
	}

	protected RouteMapFragment getRouteMap()
	{
		return (RouteMapFragment) findFragment(Screen.ROUTE_MAP);
	}

	protected void showPauseGeofenceDialog()
	{
		// The first call builds, stores and shows the dialog; later calls show it again unless it is
		// still showing. Each time it appears the alarm sounds.
		if(geofenceDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pause_geofence_exited_title);
			builder.setMessage(R.string.pause_geofence_exited_message);
			builder.setPositiveButton(android.R.string.ok , new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			// The dialog returned by show is stored, so later exits reuse it instead of building a
			// new one.
			geofenceDialog = builder.show();

			playAlarmSound();
		}
		else if(!geofenceDialog.isShowing())
		{
			geofenceDialog.show();

			playAlarmSound();
		}
	}

	protected void playAlarmSound()
	{
		// The sound is played by the PlaySound service, so it does not depend on this screen being
		// visible.
		startService(new Intent(this, PlaySound.class));
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Every connection, including reconnects, re-checks the settings before any updates are
		// requested.
		checkLocationSettings();
	}

	protected void checkLocationSettings()
	{
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new ResultCallback()
		{
			@Override
			public void onResult(Result result)
			{
				handleResult((LocationSettingsResult) result);
			}

			public void handleResult(LocationSettingsResult locationSettingsResult)
			{
				final Status status = locationSettingsResult.getStatus();
				switch (status.getStatusCode())
				{
					case LocationSettingsStatusCodes.SUCCESS:
						requestLocationUpdates();
						break;

					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied, but this can be fixed by showing the user a dialog.
						if(isGpsEnabled(locationSettingsResult))
						{
							requestLocationUpdates(); // location updates are ok
						}
						else
						{
							try
							{
								// Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
								status.startResolutionForResult(WalkActivity.this, locationSettingsRequestCode);
							}
							catch (IntentSender.SendIntentException ex)
							{
								// The failure is rethrown unchecked, so no walk continues without
								// a settings answer.
								throw new RuntimeException(ex);
							}
						}
						break;

					// Settings cannot be changed through a dialog here, so only a usable GPS keeps
					// the walk going.
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						if(isGpsEnabled(locationSettingsResult))
						{
							requestLocationUpdates(); // location updates are ok
						}
						else
						{
							showToast(R.string.toast_activate_location_services);
							abortWalk();
						}
						
						break;
				}
			}
		});
	}

	/**
	 * Deletes the route and stops the timer, wake lock, location updates and notification before
	 * supportFinishAfterTransition().
	 */
	private void abortWalk()
	{
		Persistence.deleteRouteFromQueue(route);
		stopTimer();
		stopLocationUpdates();
		cancelNotification();
		supportFinishAfterTransition();
	}

	protected void requestLocationUpdates()
	{
		// Fixes are delivered to this activity's onLocationChanged.
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
	}

	private boolean isGpsEnabled(LocationSettingsResult locationSettingsResult)
	{
		final LocationSettingsStates locationSettingsState = locationSettingsResult.getLocationSettingsStates();
		// Reduces the settings result to whether GPS can currently be used.
		return locationSettingsState.isGpsUsable();
	}

	@Override
	public void onConnectionSuspended(int reason)
	{
		Logger.logDebug("Connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// A resolvable failure opens the Play services dialog, and its answer returns to
		// onActivityResult under connectionResolveRequestCode; an unresolvable one ends the walk.
		if(result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(this, connectionResolveRequestCode);
			} catch(IntentSender.SendIntentException e)
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			showToast(R.string.toast_activate_location_services);
			abortWalk();
		}
	}

}
