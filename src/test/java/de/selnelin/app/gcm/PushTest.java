/*
 * Follows a push message from delivery to the screen it opens. The first test hands a bundle to
 * the messaging library's deliverMessage, takes the service intent the app starts, runs
 * GcmIntentService on it, reads the one posted notification and replays its content intent into
 * NotificationActivity, which must start RouteActivity for object 1. The second test skips
 * delivery: opened builds a NotificationActivity intent around a parsed notification model and
 * returns the activity it starts, for a hotspot type and a new-rank type. Both tests first drain
 * the first-run tour's started activities so the next started activity is the one under test.
 */
package de.selnelin.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.profile.ProfileActivity;
import de.selnelin.app.routes.RouteActivity;

/** A push message as the GCM stand-in delivers it, through receiver, service, notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    @Test
    public void favoritedRoutePushShowsNotificationThatOpensTheRoute() {
        MainActivity main = startApp();
        // Each call removes one started intent, so the loop empties the queue of tour screens; the
        // empty body is intended.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first-run tour
        }
        Application app = RuntimeEnvironment.getApplication();
        // Route 1 is not cached beforehand, so the tapped notification cannot open it from a local
        // copy.
        assertNull(Database.getInstance(app).getCache().getRouteDao().load(1L));
        Bundle data = new Bundle();
        // The "message" value is itself JSON text holding the text, image path, type and object id
        // that the app parses.
        data.putString("message", "{\"message\":\"Anna mag deine Route\",\"img_s\":\"/img/seed/route1_s.png\","
                + "\"type\":\"ROUTE_FAVORITED\",\"object_id\":1}");
        GoogleCloudMessaging.deliverMessage(app, data);
        // peek leaves the service intent queued so the next line can take it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent handle = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handle.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, handle).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification; the large icon assertion then checks that the image
        // named in img_s was loaded.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Anna mag deine Route", shown.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertNotNull(shown.getLargeIcon());
        // getSavedIntent yields the intent the notification's pending intent would send on a tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        // The route id travels as the long extra "item"; the default 0 would show a missing extra.
        assertEquals(1L, route.getLongExtra("item", 0));
    }

    private static Intent opened(MainActivity main, String type, long objectId) throws Exception {
        // The app's own ObjectMapper parses the JSON, so the extra holds the same notification
        // model a delivered push would carry.
        Intent tap = new Intent(main, NotificationActivity.class).putExtra("push_notitfication", Persistence.getObjectMapper()
                .readValue("{\"message\":\"-\",\"type\":\"" + type + "\",\"object_id\":" + objectId + "}",
                        de.selnelin.app.model.Notification.class));
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // NotificationActivity only forwards: it has started the target and is already finishing.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tapOpensHotspotFromServerOrOwnProfileForNewRank() throws Exception {
        MainActivity main = startApp();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first-run tour
        }
        assertNull(Database.getInstance(main).getCache().getHotspotDao().load(2L));
        Intent hotspot = opened(main, "HOTSPOT_FAVORITED", 2L);
        assertEquals(HotspotActivity.class.getName(), hotspot.getComponent().getClassName());
        assertEquals(2L, hotspot.getLongExtra("item", 0));
        // A NEW_RANK message with object 0 leads to the user's own profile, identified by user_id
        // equal to the stored user's id.
        Intent profile = opened(main, "NEW_RANK", 0L);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals((long) Persistence.getUser().getId(), profile.getLongExtra("user_id", 0));
    }
}
