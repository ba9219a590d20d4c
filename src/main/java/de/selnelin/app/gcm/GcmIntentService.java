/*
 * Turns incoming push messages into system notifications. Each intent comes from
 * GcmBroadcastReceiver, and only the plain message type is acted on: the JSON text in its
 * "message" extra is mapped into a Notification and posted. Send-error and deleted types, and
 * intents with empty extras, do nothing except release the receiver's wake lock at the end.
 * Tapping a notification opens NotificationActivity with the parsed Notification attached. Each
 * notification gets a fresh id from a counter kept in the default shared preferences.
 */
package de.selnelin.app.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.selnelin.app.R;
import de.selnelin.app.model.Notification;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// IntentService runs onHandleIntent on one background worker thread, one intent at a time,
		// so the blocking image download in showNotification is allowed there.
		super(GcmIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// An empty extras bundle skips all handling and goes straight to releasing the wake lock.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Any parse, download or notify failure is caught and logged here, so the wake
				// lock release below is still reached.
				try {
					String msg = extras.getString("message");
					Notification notification = Persistence.getObjectMapper().readValue(msg, Notification.class);
					showNotification(notification);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds an auto-cancelling notification with the app name as title and the message as both
	 * short and expanded text. It then attaches an optional downloaded large icon and a tap
	 * intent, and posts it under a new id.
	 */
	private void showNotification(Notification pushNotification) {
		String msg = pushNotification.getMessage();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
				setAutoCancel(true).
				setContentTitle(getString(R.string.app_name)).
				setContentText(msg).
				setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		builder.setSmallIcon(R.drawable.ic_notification); // Set the small icon

		// A null or empty image path means no large icon. Otherwise the path is appended to
		// AppGlobals.baseUrl.
		if (pushNotification.getImgS() != null) {
			// A failed download is only logged, and the notification is still shown without a
			// large icon.
			try {
				if (!pushNotification.getImgS().isEmpty()) {
					URL url = new URL(AppGlobals.baseUrl + pushNotification.getImgS());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream imageStream = conn.getInputStream();

					// BitmapFactory.decodeStream returns null for data it cannot decode, which
					// leaves the large icon unset.
					builder.setLargeIcon(BitmapFactory.decodeStream(imageStream));
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		Intent newIntent = new Intent(this, NotificationActivity.class);
		newIntent.setAction(Intent.ACTION_MAIN);
		newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// With CLEAR_TOP and SINGLE_TOP, an existing NotificationActivity at the top of the task
		// is reused instead of stacked again.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The key spelling must match the one NotificationActivity reads with
		// getSerializableExtra.
		newIntent.putExtra("push_notitfication", pushNotification);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The counter starts at 0, so the first notification gets id 1. For example, a stored 4
		// becomes 5, is saved, and is used as the id.
		int currentId = pref.getInt("notification_counter", 0);
		pref.edit().putInt("notification_counter", ++currentId).commit();

		// Using the id as request code keeps each PendingIntent distinct. Otherwise the extras of
		// an earlier pending intent could be reused, because extras are ignored when intents are
		// matched.
		PendingIntent contentIntent = PendingIntent.getActivity(this, currentId, newIntent, 0);
		builder.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification has its own id, so new ones are added beside earlier ones instead of
		// replacing them.
		notificationManager.notify(currentId, builder.build());
	}
}
