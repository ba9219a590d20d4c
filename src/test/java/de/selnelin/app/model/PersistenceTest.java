/*
 * Exercises Persistence and Database under Robolectric. Objects parsed from server JSON and stored
 * end up in the cache session. Rows inserted into the queue session are found by upload-status
 * queries. Persistence.clearOldCache drops cached routes and hotspots older than a week. Before
 * each test, setUp clears the static context and the Database instance and then initialises
 * Persistence again, so each test works on sessions of its own application.
 */
package de.selnelin.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brimebex.DaoSession;
import brimebex.Feature;
import brimebex.Hotspot;
import brimebex.HotspotDao;
import brimebex.Question;
import brimebex.QuestionDao;
import brimebex.Route;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /**
     * One day in milliseconds, 86,400,000; the L makes the product a long, so 8 * DAY cannot
     * overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Database database;

    @Before
    public void setUp() throws Exception {
        // Persistence and Database keep the first application's sessions in static fields.
        for (Field field : new Field[]{Persistence.class.getDeclaredField("sContext"), Database.class.getDeclaredField("instance")}) {
            // setAccessible lets the test write the private static fields; set to null, they make
            // the next init and getInstance start from nothing.
            field.setAccessible(true);
            field.set(null, null);
        }
        Persistence.init(RuntimeEnvironment.getApplication());
        database = Database.getInstance(RuntimeEnvironment.getApplication());
    }

    private static <T> T fromServer(String json, Class<T> type) throws Exception {
        // Parses with the app's own ObjectMapper, as server answers are read, and then stores the
        // result through Persistence.
        T result = Persistence.getObjectMapper().readValue(json, type);
        Persistence.store(result);
        return result;
    }

    @Test
    public void expandedRouteFromServerLandsInCache() throws Exception {
        // The feature is stored first so that the route's property id 3 can resolve to it; the
        // route JSON also carries unknown_key, which readValue must accept without failing.
        fromServer("[{\"id\": 3, \"name\": \"Lake\"}]", Feature[].class);
        fromServer("{\"id\": 7, \"title\": \"Loop\", \"created\": \"2024-05-01 10:00:00\", \"properties\": [{\"id\": 3}],"
                + " \"hotspots\": [{\"id\": 11, \"route_id\": 7, \"title\": \"Tower\", \"lat\": 48.1, \"published\": true}],"
                + " \"questions\": [{\"id\": 21, \"route_id\": 7, \"text\": \"How high?\", \"answer_correct\": \"30 m\"}],"
                + " \"unknown_key\": 1}", Route.class);

        // The loads that follow clearCaches show what the cache session returns for id 7.
        database.clearCaches();
        Route route = database.getCache().getRouteDao().load(7L);
        // A row read from the cache reports "CACHE" as its db, and the route keeps 7 as its server
        // id; the nested hotspot and question carry the same marker.
        assertEquals("CACHE", route.getDb());
        assertEquals(Long.valueOf(7), route.getServerId());
        Hotspot hotspot = route.getHotspots().get(0);
        assertEquals("Tower", hotspot.getTitle());
        assertTrue(hotspot.getPublished());
        assertEquals("CACHE", hotspot.getDb());
        Question question = route.getQuestions().get(0);
        assertEquals("30 m", question.getAnswerCorrect());
        assertEquals("CACHE", question.getDb());
        assertEquals("Lake", route.getFeatures().get(0).getName());
    }

    @Test
    public void queuedHotspotAndQuestionAreFoundByUploadQueries() {
        DaoSession queue = database.getQueue();
        Hotspot hotspot = new Hotspot();
        hotspot.setRouteId(5L);
        // Status 2 and route 5 make this the one row that both where clauses below match;
        // otherRoute differs only in its route id.
        hotspot.setUploadStatus(2);
        queue.getHotspotDao().insert(hotspot);
        Hotspot otherRoute = new Hotspot();
        otherRoute.setRouteId(6L);
        otherRoute.setUploadStatus(2);
        queue.getHotspotDao().insert(otherRoute);
        Question question = new Question();
        question.setRouteId(5L);
        // The question has status 3, so the status-2 query on questions at the end finds nothing.
        question.setUploadStatus(3);
        queue.getQuestionDao().insert(question);
        database.clearCaches();

        // UploadService: pending (2) and ready (3) items of one route
        List<Hotspot> hotspots = queue.getHotspotDao().queryBuilder()
                .where(HotspotDao.Properties.UploadStatus.eq(2))
                .where(HotspotDao.Properties.RouteId.eq(5L))
                .list();
        // Chained where calls are combined with AND, so the route-6 hotspot with the same status
        // is left out.
        assertEquals(1, hotspots.size());
        assertEquals(hotspot.getId(), hotspots.get(0).getId());
        assertEquals("QUEUE", hotspots.get(0).getDb());
        List<Question> questions = queue.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.UploadStatus.eq(3))
                .where(QuestionDao.Properties.RouteId.eq(5L))
                .list();
        assertEquals(1, questions.size());
        assertEquals("QUEUE", questions.get(0).getDb());
        assertTrue(queue.getQuestionDao().queryBuilder().where(QuestionDao.Properties.UploadStatus.eq(2)).list().isEmpty());
    }

    @Test
    public void clearOldCacheRemovesOnlyRowsOlderThanAWeek() {
        DaoSession cache = database.getCache();
        long now = System.currentTimeMillis();
        Route old = new Route(1L);
        // Eight days old, past the week; the route at six days and the hotspot at one day stay.
        old.setDownloaded(new Date(now - 8 * DAY));
        Route recent = new Route(2L);
        recent.setDownloaded(new Date(now - 6 * DAY));
        cache.getRouteDao().insertInTx(old, recent);
        Hotspot oldHotspot = new Hotspot(1L);
        oldHotspot.setDownloaded(new Date(now - 8 * DAY));
        Hotspot recentHotspot = new Hotspot(2L);
        recentHotspot.setDownloaded(new Date(now - DAY));
        cache.getHotspotDao().insertInTx(oldHotspot, recentHotspot);

        Persistence.clearOldCache();

        List<Route> routes = cache.getRouteDao().loadAll();
        assertEquals(1, routes.size());
        assertEquals(Long.valueOf(2), routes.get(0).getId());
        List<Hotspot> hotspots = cache.getHotspotDao().loadAll();
        assertEquals(1, hotspots.size());
        assertEquals(Long.valueOf(2), hotspots.get(0).getId());
    }
}
