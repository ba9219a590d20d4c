/*
 * Runs the background sync the way the system would, without a real scheduler: Robolectric only
 * queues a started service, so runStarted takes the queued intent and runs the IntentService by
 * hand. The tests reach the services by calling startService directly, by firing the shadowed
 * alarms, or by sending boot and connectivity broadcasts. setOnline switches the shadowed active
 * network between a connected Wi-Fi network and none. The outcome is read from Persistence: the
 * count of queued read entries, the UploadService_RUNNING and UploadService_START preferences, and
 * the lost-connection flag stored under LOST.
 */
package de.selnelin.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import de.selnelin.app.AppTest;
import de.selnelin.app.model.Persistence;

/** The background sync as the system starts it: the gatekeeper, the alarms, boot and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {

    /**
     * The preference key is used exactly as the app stores it; true means a receiver has recorded
     * that the connection was lost.
     */
    private static final String LOST = "flag that indicates if the devices has lost the internet connectivity";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * No active network info means offline; otherwise the device reports a connected Wi-Fi
     * network.
     */
    private void setOnline(boolean online) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** Runs the service the app or a receiver started, as the system would. */
    private Intent runStarted(Class<? extends SyncService> type) {
        // getNextStartedService removes the start from the queue; if none was queued it returns
        // null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A fresh service is built for the intent each time, so no state carries over from an
        // earlier run except what it stored in preferences.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        return intent;
    }

    @Test
    public void uploadRunsWithUserNetworkAndServerButNotWhileAnotherRunIsMarked() {
        startApp();
        Persistence.setRead(1);
        // A RUNNING marker with a current START time makes this run treat another upload as in
        // progress, so the one read entry must still be queued afterwards.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UploadService_RUNNING", true)
                .putLong("UploadService_START", System.currentTimeMillis()).commit();
        app.startService(new Intent(app, UploadService.class));
        runStarted(UploadService.class);
        assertEquals(1, Persistence.getReadInfo().length());
        // Once the marker is cleared, the next run uploads the entry and must reset the marker to
        // false; the check defaults to true, so a removed key would fail it too.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UploadService_RUNNING", false).commit();
        app.startService(new Intent(app, UploadService.class));
        runStarted(UploadService.class);
        assertEquals(0, Persistence.getReadInfo().length());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("UploadService_RUNNING", true));
    }

    @Test
    public void syncIsRefusedWithoutNetwork() {
        startApp();
        Persistence.setRead(1);
        // Offline, the service must stop before it even records a start time, which the last check
        // proves by the missing START key.
        setOnline(false);
        app.startService(new Intent(app, UploadService.class));
        runStarted(UploadService.class);
        assertEquals(1, Persistence.getReadInfo().length());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("UploadService_START"));
    }

    /** Fires the scheduled alarm with the given interval and runs the service its receiver started. */
    private void fire(ShadowAlarmManager alarms, long interval, Class<? extends SyncService> service) {
        // Alarms are told apart only by their repeat interval: 1800000 ms is thirty minutes and
        // 86400000 ms is one day.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == interval) {
                alarms.fireAlarm(alarm);
            }
        }
        // Firing an alarm sends its broadcast; the receiver starts the service, which may not be
        // queued yet when the loop ends, hence the wait.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The receiver's wake lock must be held while the service waits in the queue and released
        // once the service has run.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        runStarted(service);
        assertFalse(lock.isHeld());
    }

    @Test
    public void appAndBootScheduleSyncAlarmsThatStartUploadAndDownload() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two alarms exist before startApp is called, set up while the application is created;
        // cancelling them means the boot broadcast below must schedule them again.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // The device boots offline, so the boot handling must also set the lost-connection flag
        // checked after the alarms return.
        setOnline(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> alarms.getScheduledAlarms().size() == 2);
        assertTrue(Persistence.getSharedPreferences().getBoolean(LOST, false));
        setOnline(true);
        startApp();
        Persistence.setRead(1);
        // The thirty-minute alarm must start UploadService, which sends the one queued read entry;
        // the daily alarm must start DownloadService.
        fire(alarms, 1800000L, UploadService.class);
        assertEquals(0, Persistence.getReadInfo().length());
        fire(alarms, 86400000L, DownloadService.class);
    }

    @Test
    public void reconnectStartsUploadThenDownload() {
        startApp();
        // Each call removes one queued start, so the empty loop clears everything start-up asked
        // for and the checks below see only the reconnect's starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the start-up asked for
        }
        setOnline(false);
        // The flag is written by the broadcast's receiver, so each change is awaited before the
        // network state is switched again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> Persistence.getSharedPreferences().getBoolean(LOST, false));
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !Persistence.getSharedPreferences().getBoolean(LOST, true));
        // Within ten seconds of reconnecting only the upload has been started (peek finds nothing
        // more); the download follows within a further ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
