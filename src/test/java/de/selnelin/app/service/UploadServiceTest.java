/*
 * Checks one full upload pass of UploadService against the server RestClient talks to. The test
 * builds a new route in the queue database as publishing leaves it: a two-point track, a JPEG
 * image, and one hotspot, one question and one group as children. It also queues the user's
 * activities: a walk done, a hotspot found, two answers, an info read, a badge and a changed
 * setting. After running onHandleIntent once, it checks that every queue table and Persistence
 * list is empty and that the local image and track are gone. It then reads the user and the
 * history back from the server to see what arrived. NewRouteTest supplies both the Places shadow
 * and the fix helper used for the track points.
 */
package de.selnelin.app.service;

import static de.selnelin.app.routes.walk.NewRouteTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import brimebex.DaoSession;
import brimebex.Group;
import brimebex.HistoryEntry;
import brimebex.Hotspot;
import brimebex.HotspotFound;
import brimebex.Question;
import brimebex.QuizQuestion;
import brimebex.Route;
import brimebex.RouteDone;
import brimebex.User;
import de.selnelin.app.AppTest;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.walk.NewRouteTest;
import de.selnelin.app.util.PhotoProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewRouteTest.Places.class)
public class UploadServiceTest extends AppTest {

    @Test
    public void uploadSendsPublishedRouteWithChildrenThenQueuedActivities() throws Exception {
        startApp();
        Context app = RuntimeEnvironment.getApplication();
        DaoSession queue = Database.getInstance(app).getQueue();
        DaoSession cache = Database.getInstance(app).getCache();
        // The test needs at least one quiz question and badge 2 in the cache, which start-up fills
        // later; the wait is for both to arrive.
        waitFor(() -> cache.getQuizQuestionDao().count() > 0 && cache.getBadgeDao().count() > 0);
        User user = Persistence.getUser();
        long now = System.currentTimeMillis();

        // a new route as publishing leaves it: status 3, track, image, children with upload status 2
        Route route = new Route();
        route.setTitle("Uploaded " + now);
        route.setStatus(3);
        route.setCreated(new Date());
        route.setAuthorId(user.getId());
        queue.getRouteDao().insert(route);
        // The inserted row is re-read so the entity holds its stored state before the track and
        // image are added and update() writes them back.
        route.refresh();
        // The two fixes are one minute apart; the second latitude, 48.102, is the end point the
        // server-side check expects.
        Persistence.addPointToWalkedTrack(route, fix(48.1, 500, now - 60000), 500.0);
        Persistence.addPointToWalkedTrack(route, fix(48.102, 510, now), 510.0);
        File image = new File(app.getFilesDir(), "route.jpg");
        // A blank 64 by 48 JPEG is enough to give the route an image; PhotoProvider sets the
        // route's image paths from this file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", image);
        PhotoProvider.setImages(Uri.fromFile(image), route, app);
        route.update();
        Hotspot hotspot = new Hotspot();
        hotspot.setTitle("Weir " + now);
        hotspot.setRouteId(route.getId());
        hotspot.setUploadStatus(2);
        hotspot.setPublish(true);
        hotspot.setAuthorId(user.getId());
        queue.getHotspotDao().insert(hotspot);
        Question question = new Question();
        question.setText("Arches " + now);
        question.setRouteId(route.getId());
        question.setUploadStatus(2);
        question.setAuthorId(user.getId());
        queue.getQuestionDao().insert(question);
        Group group = new Group();
        group.setTitle("Walkers " + now);
        group.setRouteId(route.getId());
        group.setUploadStatus(2);
        group.setAuthorId(user.getId());
        queue.getGroupDao().insert(group);
        // what walking, finding, answering, reading, a badge and the settings queued
        queue.getRouteDoneDao().insert(new RouteDone(600, 1500, new Date(), user.getId(), 2L));
        // A null id lets the DAO assign one; hotspot 3, route 2, question 2 and badge 2 must
        // already exist on the server for these activities to be accepted.
        queue.getHotspotFoundDao().insert(new HotspotFound(null, 3L, user.getId(), now));
        Persistence.setAnswered(new Question(2L));
        QuizQuestion quiz = cache.getQuizQuestionDao().loadAll().get(0);
        Persistence.setAnswered(quiz);
        Persistence.setRead(3);
        Persistence.award(cache.getBadgeDao().load(2L));
        Persistence.setSetting(R.string.key_show_name, false);
        Persistence.setSetting(R.string.key_preferences_changed, true);

        // The handler runs directly on the test thread, so all of the upload has finished before
        // the checks below run.
        Robolectric.setupService(UploadService.class).onHandleIntent(new Intent(app, UploadService.class));

        // The sum covers every queue table, including the user-to-badge links, so one leftover row
        // in any table fails the test.
        assertEquals(0, queue.getRouteDao().count() + queue.getHotspotDao().count() + queue.getQuestionDao().count()
                + queue.getGroupDao().count() + queue.getRouteDoneDao().count() + queue.getHotspotFoundDao().count()
                + queue.getUserToBadgeDao().count());
        assertEquals(0, Persistence.getAnsweredQuestions().length() + Persistence.getAnsweredQuizQuestions().length()
                + Persistence.getReadInfo().length());
        assertFalse(Persistence.isSettingSet(R.string.key_preferences_changed));
        // After the upload the route's local image file and walked track must be gone; either one
        // still present fails.
        assertFalse(new File(route.getImgLLocal()).exists() || route.hasWalkedTrack());

        // This is the user as the server now returns it, fetched with the uploader as both the
        // user and the viewer.
        User sent = answer(callback -> RestClient.getInstance().getUser(user.getId(), user.getId(), callback));
        // The title carries the timestamp, so it is unique to this run; findFirst().get() throws
        // if the route never arrived.
        Route uploaded = sent.getRoutes().stream().filter(r -> r.getTitle().equals(route.getTitle())).findFirst().get();
        assertNotNull(uploaded.getImgL());
        // the server took the ends of the route from its track
        assertEquals(48.102, uploaded.getEndLat(), 1e-6);
        assertEquals("Muenchen", uploaded.getLocation());
        assertTrue(sent.getHotspots().stream().anyMatch(h -> h.getTitle().equals(hotspot.getTitle())));
        assertTrue(sent.getBadges().stream().anyMatch(b -> b.getId() == 2L));
        assertFalse(sent.getShowName());
        List<String> history = new ArrayList<>();
        for (HistoryEntry entry : answer((ApiCallback<HistoryEntry[]> callback) -> RestClient.getInstance().getHistory(user.getId(), callback))) {
            history.add(entry.getEventType() + " " + entry.getTitle());
        }
        // Passing the whole list as the message shows every entry the server returned when an
        // expected one is missing.
        assertTrue(history.toString(), history.containsAll(Arrays.asList("PUBLISHED " + route.getTitle(),
                "CREATED " + question.getText(), "CREATED " + group.getTitle(), "ANSWERED " + quiz.getText())));
        // one entry each for the walk done, the hotspot found, the info read and the two answers
        for (String type : Arrays.asList("WALKED", "FOUND", "READ", "ANSWERED", "ANSWERED")) {
            // Each pass removes the first remaining entry of that type and throws if none is left,
            // so the list needs at least two ANSWERED entries and one each of the others.
            history.remove(history.stream().filter(h -> h.startsWith(type)).findFirst().get());
        }
    }
}
