package de.selnelin.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import de.greenrobot.dao.query.WhereCondition;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import brimebex.About;
import brimebex.Area;
import brimebex.Badge;
import brimebex.Category;
import brimebex.DaoSession;
import brimebex.Feature;
import brimebex.Group;
import brimebex.HistoryEntry;
import brimebex.Hotspot;
import brimebex.Media;
import brimebex.ProtocolEntry;
import brimebex.Question;
import brimebex.QuizQuestion;
import brimebex.Route;
import brimebex.User;
import brimebex.UserToBadge;

/**
 * Static persistence facade over three greenDAO sessions (cache, offline, queue), the app's files
 * folder and the default SharedPreferences. init(Context) must run before any other method, since
 * every path and session field stays null until then.
 */
public final class Persistence {
    private static final String TILES = "tiles_";
    private static final String READ_INFO = "read_info";
    private static final String ANSWERED_QUESTIONS = "answered_questions";
    private static final String ANSWERED_QUIZ_QUESTIONS = "answered_quiz_questions";
    private static final String CORRECT_ANSWER = "correct_answer_";
    private static final int MAX_CACHE_AGE_DAYS = 7;
    public static final String PREFERENCE_LAST_LATITUDE = "last latitude";
    public static final String PREFERENCE_LAST_LONGITUDE = "last longitude";
    private static final String ZIP = ".zip";

    private static Context sContext;
    private static String sFilesFolder;
    private static String sWalkedTracksFolder;
    private static String sCachedTracksFolder;
    private static String sOfflineTracksFolder;
    private static String sOfflineTilesFolder;
    private static String sOfflineImagesFolder;
    private static User sUser;
    private static DaoSession dbCache;
    private static DaoSession dbOffline;
    private static DaoSession dbQueue;
    private static ObjectMapper sObjectMapper = new ObjectMapper();

    static {
        // Server JSON may carry fields the model classes lack; they are skipped instead of failing
        // the whole parse.
        sObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Dates are read and written as "yyyy-MM-dd HH:mm:ss" in the device's default locale and
        // time zone.
        sObjectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
        // Java camelCase properties map to snake_case JSON keys, e.g. accessToken <->
        // access_token.
        sObjectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
    }

    /**
     * Not instantiable
     */
    private Persistence() {
        // Empty
    }

    /**
     * Initialize the persistence layer
     *
     * @param ctx The application context
     */
    public static void init(Context ctx) {
        // Only the first call has any effect; later calls, even with another context, keep the
        // first paths and sessions.
        if (sContext == null) {
            // The application context is kept instead of the passed one, so a passed Activity is
            // not held by this static field.
            sContext = ctx.getApplicationContext();
            sFilesFolder = sContext.getFilesDir().getPath();
            sWalkedTracksFolder = sFilesFolder + File.separator + "walked_tracks";
            sCachedTracksFolder = sFilesFolder + File.separator + "cached_tracks";
            sOfflineTracksFolder = sFilesFolder + File.separator + "offline_tracks";
            sOfflineTilesFolder = sFilesFolder + File.separator + "offline_tiles";
            sOfflineImagesFolder = sFilesFolder + File.separator + "offline_images";
            dbCache = Database.getInstance(sContext).getCache();
            dbOffline = Database.getInstance(sContext).getOffline();
            dbQueue = Database.getInstance(sContext).getQueue();
        }
    }

    public static ObjectMapper getObjectMapper() {
        return sObjectMapper;
    }


    /**
     * Store entity to correct table
     *
     * @param entity The entity to store
     * @param <T>    The type of the entity
     */
    public static <T> void store(T entity) {
        // One timestamp for the whole call, so every row written here gets the same downloaded
        // value.
        Date now = new Date();

        // Dispatch is on the exact runtime class; subclasses and unlisted types fall through and
        // nothing is stored. A null entity throws here.
        Class type = entity.getClass();
        if (type == User.class) {
            User user = (User) entity;
            dbCache.getUserDao().insertOrReplaceInTx(user);
            // Only a user with an access token becomes the logged-in user and is kept in the
            // offline database, which getUser() reads after a restart.
            if (user.getAccessToken() != null) {
                sUser = user;
                dbOffline.getUserDao().insertOrReplaceInTx(user);
            }
            updateBadges(user);
            // Like the routes and hotspots below, the user's badges are kept in the cache, which
            // also ties them to it for the badge screen.
            dbCache.getBadgeDao().insertOrReplaceInTx(user.getBadges());

            for (Route route : user.getRoutes()) {
                route.setDownloaded(now);
                route.setStatus(6);
            }
            dbCache.getRouteDao().insertOrReplaceInTx(user.getRoutes());

            for (Hotspot hotspot : user.getHotspots()) {
                hotspot.setDownloaded(now);
                hotspot.setUploadStatus(6);
            }
            dbCache.getHotspotDao().insertOrReplaceInTx(user.getHotspots());

        } else if (type == Badge[].class) {
            // Badges, areas, categories, media and about entries replace their whole table: an
            // empty array leaves the table empty.
            dbCache.getBadgeDao().deleteAll();
            dbCache.getBadgeDao().insertInTx((Badge[]) entity);

        } else if (type == Area[].class) {
            dbCache.getAreaDao().deleteAll();
            dbCache.getAreaDao().insertInTx((Area[]) entity);

        } else if (type == Category[].class) {
            dbCache.getCategoryDao().deleteAll();
            dbCache.getCategoryDao().insertInTx((Category[]) entity);

        } else if (type == Feature[].class) {
            Feature[] features = (Feature[]) entity;
            dbCache.getFeatureDao().deleteAll();
            dbCache.getFeatureDao().insertInTx(features);
            // Features are mirrored into the queue database as well as the cache.
            dbQueue.getFeatureDao().deleteAll();
            dbQueue.getFeatureDao().insertInTx(features);

        } else if (type == QuizQuestion[].class) {
            dbCache.getQuizQuestionDao().deleteAll();
            dbCache.getQuizQuestionDao().insertOrReplaceInTx((QuizQuestion[]) entity);

        } else if (type == Group.class) {
            Group group = (Group) entity;
            group.setDownloaded(now);
            dbCache.getGroupDao().insertOrReplaceInTx(group);

        } else if (type == Group[].class) {
            Group[] groups = (Group[]) entity;
            for (Group group : groups) {
                group.setDownloaded(now);
                group.setUploadStatus(6);
            }

            dbCache.getGroupDao().insertOrReplaceInTx(groups);

        } else if (type == Route.class) {
            Route route = (Route) entity;
            route.setDownloaded(now);
            // The server id is copied from the id before insertOrReplace, so the row keeps the
            // server id under this key.
            route.setServerId(route.getId());
            dbCache.getRouteDao().insertOrReplaceInTx(route);
            // Only the single-route branch stores the route's hotspots and questions; the array
            // branch stores the routes and their feature links only.
            dbCache.getHotspotDao().insertOrReplaceInTx(route.getHotspots());
            dbCache.getQuestionDao().insertOrReplaceInTx(route.getQuestions());
            // Runs after the route row is written and rebuilds that route's feature links.
            updateFeatures(route);

        } else if (type == Route[].class) {
            Route[] routes = (Route[]) entity;
            for (Route route : routes) {
                route.setServerId(route.getId());
                route.setDownloaded(now);
            }

            dbCache.getRouteDao().insertOrReplaceInTx(routes);
            updateFeatures(routes);

        } else if (type == Hotspot.class) {
            Hotspot hotspot = (Hotspot) entity;
            hotspot.setDownloaded(now);
            dbCache.getHotspotDao().insertOrReplaceInTx(hotspot);

        } else if (type == Hotspot[].class) {
            Hotspot[] hotspots = (Hotspot[]) entity;
            for (Hotspot hotspot : hotspots) {
                hotspot.setDownloaded(now);
            }
            dbCache.getHotspotDao().insertOrReplaceInTx(hotspots);

        } else if (type == Question.class) {
            Question question = (Question) entity;
            question.setDownloaded(now);
            question.setUploadStatus(6);
            dbCache.getQuestionDao().insertOrReplaceInTx(question);

        } else if (type == Question[].class) {
            Question[] questions = (Question[]) entity;
            for (Question question : questions) {
                question.setDownloaded(now);
            }
            dbCache.getQuestionDao().insertOrReplaceInTx(questions);

        } else if (type == ProtocolEntry[].class) {
            ProtocolEntry[] protocolEntries = (ProtocolEntry[]) entity;
            for (ProtocolEntry protocolEntry : protocolEntries) {
                protocolEntry.setDownloaded(now);
            }
            dbCache.getProtocolEntryDao().insertOrReplaceInTx(protocolEntries);

        } else if (type == HistoryEntry[].class) {
            HistoryEntry[] history = (HistoryEntry[]) entity;
            for (HistoryEntry entry : history) {
                entry.setDownloaded(now);
            }
            dbCache.getHistoryEntryDao().insertOrReplaceInTx(history);

        } else if (type == Media[].class) {
            dbCache.getMediaDao().deleteAll();
            dbCache.getMediaDao().insertInTx((Media[]) entity);

        } else if (type == About[].class) {
            dbCache.getAboutDao().deleteAll();
            dbCache.getAboutDao().insertInTx((About[]) entity);
        }
    }

    /**
     * Update the users_to_badges table with the given user
     *
     * @param user The user
     */
    private static void updateBadges(User user) {
        dbCache.getUserToBadgeDao().queryBuilder().where(new WhereCondition.StringCondition("user_id=?", user.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
        SQLiteDatabase db = dbCache.getDatabase();
        db.beginTransaction();

        SQLiteStatement stmt = db
            .compileStatement("INSERT INTO users_to_badges (user_id, badge_id, created) VALUES (?, ?, " + getCurrentDateTime() + ")");
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        for (Badge badge : user.getBadges()) {
            if (user == getUser()) {
                editor.putBoolean(Badge.class.getSimpleName() + badge.getId(), true);
            }

            stmt.bindLong(1, user.getId());
            stmt.bindLong(2, badge.getId());
            stmt.execute();
            stmt.clearBindings();
        }

        editor.commit();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Update the routes_to_features table with the given routes
     *
     * @param routes The routes
     */
    private static void updateFeatures(Route... routes) {
        // All routes are handled in one transaction, so the link rows are either all rewritten or
        // left as they were.
        SQLiteDatabase db = dbCache.getDatabase();
        db.beginTransaction();

        SQLiteStatement stmt_delete = db.compileStatement("DELETE FROM routes_to_features WHERE route_id = ?");
        // The created column gets the value built by getCurrentDateTime(), not a bound
        // parameter; the same value is used for every row of this call.
        SQLiteStatement stmt_insert = db.compileStatement("INSERT INTO routes_to_features (route_id, feature_id, created) VALUES (?, ?, "
                                                              + getCurrentDateTime() + ")");
        for (Route route : routes) {
            // Existing links of the route are removed first, so afterwards routes_to_features
            // matches route.getFeatures() exactly and repeats add no duplicates.
            stmt_delete.bindLong(1, route.getId());
            stmt_delete.execute();
            stmt_delete.clearBindings();
            for (Feature feature : route.getFeatures()) {
                stmt_insert.bindLong(1, route.getId());
                stmt_insert.bindLong(2, feature.getId());
                stmt_insert.execute();
                stmt_insert.clearBindings();
            }
        }

        stmt_delete.close();
        stmt_insert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Check whether a RouteToFeature entry exists in the queue
     *
     * @param routeId   The route id
     * @param featureId The feature Id
     * @return True if there is a RouteToFeature entry
     */
    public static boolean noRouteToFeature(Long routeId, Long featureId) {
        return !dbQueue.getRouteToFeatureDao().queryRaw("WHERE route_id=? AND feature_id=?", routeId.toString(), featureId.toString())
            .isEmpty();
    }


    /**
     * Get the default SharedPreferences
     *
     * @return The default SharedPreferences
     */
    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    /**
     * Get the current logged in user
     *
     * @return The user the is logged in or null, if there is no logged in user.
     */
    public static User getUser() {
        // The user is cached in a static field; the first user of the offline database is loaded
        // only on a miss. Returns null when none is stored.
        if (sUser == null) {
            List<User> users = dbOffline.getUserDao().loadAll();
            if (users != null && !users.isEmpty()) {
                sUser = users.get(0);
            }
        }
        return sUser;
    }

    /**
     * Reset user data
     */
    public static void resetUser() {

        // Both stores and the static field are cleared, so the next getUser() finds nothing and
        // returns null.
        dbOffline.getUserDao().deleteAll();
        dbCache.getUserDao().deleteAll();
        sUser = null;
    }

    /**
     * Check if the setting was enabled
     *
     * @param resId The setting resource
     * @return True if the setting was enabled
     */
    public static boolean isSettingSet(int resId) {
        // A preference that was never written reads as false.
        return getSharedPreferences().getBoolean(sContext.getString(resId), false);
    }

    /**
     * Set a user setting
     *
     * @param resId The setting resource
     * @param value The new setting value
     */
    public static void setSetting(int resId, boolean value) {
        getSharedPreferences().edit().putBoolean(sContext.getString(resId), value).commit();
    }

    /**
     * Return the ids of the questions that were already answered
     *
     * @return The answered questions
     */
    public static JSONObject getAnsweredQuestions() {
        return getJson(ANSWERED_QUESTIONS);
    }

    /**
     * Set the answered questions
     *
     * @param questions The answered questions
     */
    public static void setAnsweredQuestions(JSONObject questions) {
        setJson(ANSWERED_QUESTIONS, questions);
    }

    /**
     * Return the ids of the quiz-questions that were already answered
     *
     * @return The answered questions
     */
    public static JSONObject getAnsweredQuizQuestions() {
        return getJson(ANSWERED_QUIZ_QUESTIONS);
    }

    /**
     * Set the answered quiz-questions
     *
     * @param questions The answered quiz-questions
     */
    public static void setAnsweredQuizQuestions(JSONObject questions) {
        setJson(ANSWERED_QUIZ_QUESTIONS, questions);
    }

    /**
     * Add an answered question
     *
     * @param answerable The question that was answered
     */
    public static void setAnswered(Answerable answerable) {
        if (answerable.isQuiz()) {
            // Answering a quiz question also records it as correctly answered.
            setJson(answerable.getId(), ANSWERED_QUIZ_QUESTIONS, getAnsweredQuizQuestions());
            setCorrectlyAnswered(answerable, true);
        } else {
            setJson(answerable.getId(), ANSWERED_QUESTIONS, getAnsweredQuestions());
        }
    }

    public static Boolean isCorrectlyAnswered(QuizQuestion question) {
        SharedPreferences prefs = getSharedPreferences();
        // Three states: null when nothing was recorded, otherwise the stored flag. The key is
        // CORRECT_ANSWER plus the id, e.g. "correct_answer_12".
        return prefs.contains(CORRECT_ANSWER + question.getId()) ? prefs.getBoolean(CORRECT_ANSWER + question.getId(), false) : null;
    }

    /**
     * Set whether the given quiz question is correctly answered
     *
     * @param answerable The question
     * @param correct    True if correctly answered, null to remove the state
     */
    public static void setCorrectlyAnswered(Answerable answerable, Boolean correct) {
        // Calls for non-quiz questions change nothing.
        if (answerable.isQuiz()) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            if (correct == null) {
                editor.remove(CORRECT_ANSWER + answerable.getId());
            } else {
                editor.putBoolean(CORRECT_ANSWER + answerable.getId(), correct);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, unlike the commit() calls elsewhere in this class.
            editor.apply();
        }
    }

    /**
     * Return the ids of the information that were already was read
     *
     * @return The read info
     */
    public static JSONObject getReadInfo() {
        return getJson(READ_INFO);
    }

    /**
     * Set read information
     *
     * @param readInfo The read information
     */
    public static void setReadInfo(JSONObject readInfo) {
        setJson(READ_INFO, readInfo);
    }

    /**
     * Set the given feature read
     *
     * @param feature The id of the feature
     */
    public static void setRead(long feature) {
        setJson(feature, READ_INFO, getReadInfo());
    }

    /**
     * Get JSONObject from shared preference with provided key.
     *
     * @param key The key to identify shared preferences
     * @return The corresponding JSONObject
     */
    private static JSONObject getJson(String key) {
        try {
            // A missing key yields an empty object; a stored string that is not valid JSON throws
            // a RuntimeException.
            return new JSONObject(getSharedPreferences().getString(key, "{}"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Store json to application's preferences
     *
     * @param key The key in the shared preferences
     * @param json The object to store
     */
    public static void setJson(String key, JSONObject json) {
        getSharedPreferences().edit().putString(key, json.toString()).commit();
    }

    /**
     * Store id with the current time to some JSON object saved to application's preferences
     *
     * @param id  The id of the element to add
     * @param key The key of the object in the shared preferences
     * @param json The object to add the id to
     */
    private static void setJson(long id, String key, JSONObject json) {
        try {
            // Mutates the passed object, then stores it whole. The id becomes a string key with
            // the current millis as value, e.g. id 42 adds "42": <millis>.
            json.put(String.valueOf(id), System.currentTimeMillis());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        getSharedPreferences().edit().putString(key, json.toString()).commit();
    }

    /**
     * Check if the given badge was already awarded
     *
     * @param badge The badge to check
     * @return True if the badge was already awarded
     */
    public static boolean isAwarded(Badge badge) {
        // A null badge counts as already awarded, so award(null) returns false and writes nothing.
        return badge == null ? true : getSharedPreferences().getBoolean(Badge.class.getSimpleName() + badge.getId(), false);
    }

    /**
     * Mark the given badge as awarded
     *
     * @param badge The badge to check
     * @return True if the given badge was not awarded, yet.
     */
    public static boolean award(Badge badge) {
        if (isAwarded(badge)) {
            return false;
        }

        // The key is the class's simple name plus the id, e.g. "Badge7", the same key isAwarded()
        // reads.
        getSharedPreferences().edit().putBoolean(Badge.class.getSimpleName() + badge.getId(), true).commit();
        UserToBadge utb = new UserToBadge();
        // Needs a logged-in user; getUser() returning null makes this throw after the preference
        // was already set.
        utb.setUserId(Persistence.getUser().getId());
        utb.setBadgeId(badge.getId());
        dbQueue.getUserToBadgeDao().insert(utb);
        return true;
    }

    private static File getWalkedTrackFile(Route route) {
        // Named "<route id>_<route.getDb()>"; cached and offline tracks use "<route id>.zip" in
        // their own folders.
        return new File(sWalkedTracksFolder, route.getId() + "_" + route.getDb());
    }

    private static File getCachedTrackFile(Route route) {
        return new File(sCachedTracksFolder, route.getId() + ZIP);
    }

    private static File getOfflineTrackFile(Route route) {
        return new File(sOfflineTracksFolder, route.getId() + ZIP);
    }

    /**
     * @param file A File object to a textFile
     * @return All rows of the file concatenated in a single String.
     * @throws IOException
     */
    private static String readTextFile(File file) throws IOException {
        // A missing file throws FileNotFoundException instead of returning an empty string.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        StringBuilder result = new StringBuilder();
        InputStream is = new FileInputStream(file);
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        String buffer;
        // Lines are joined without separators. Walked-track points end with "," before the
        // newline, so the result is one comma-separated list, e.g. "52.5 13.4 0.0 1000,52.6 13.4
        // 0.0 2000,".
        while ((buffer = r.readLine()) != null) {
            result.append(buffer);
        }

        r.close();
        return result.toString();
    }

    /**
     * @param track The textual representation of an array of GPS location points (like in the walked_track files) separated by commas.
     * @return Array of GPS location points
     */
    public static Location[] toLocations(String track) {
        // Null or empty input returns null, not an empty array.
        Location[] locations = null;

        if (track != null && !track.isEmpty()) {
            // String.split drops trailing empty strings, so the comma after the last point adds no
            // element: "a,b," gives two points.
            String[] locationStrings = track.split(",");
            locations = new Location[locationStrings.length];
            int i = 0;
            for (String locationString : locationStrings) {
                // Each point is "lat lon alt time", e.g. "52.5 13.4 34.0 1000". Fewer than four
                // parts or a part that is not a number throws.
                String[] locationParts = locationString.split(" ");
                Location loc = new Location("");
                loc.setLatitude(Double.valueOf(locationParts[0]));
                loc.setLongitude(Double.valueOf(locationParts[1]));
                loc.setAltitude(Double.valueOf(locationParts[2]));
                loc.setTime(Long.valueOf(locationParts[3]));
                locations[i++] = loc;
            }
        }
        return locations;
    }

    /**
     * Adds a GPS point and altitude to the currently walked tourist walked_track. The walked_track is saved as a file in the local
     * file system.  Format is: lat lon alti time
     *
     * @param location The location to write to the walked_track
     * @param altitude The altitude at the location
     */
    public static void addPointToWalkedTrack(Route route, Location location, Double altitude) {
        File dir = new File(sWalkedTracksFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // A null altitude is written as 0.0: the conditional's type is double, so the 0 is
        // promoted.
        String locationString = location.getLatitude() + " " + location.getLongitude() + " " + (altitude != null ? altitude : 0) + " " + location
            .getTime() + ",";

        // Write as a single line
        File walkedTrackFile = getWalkedTrackFile(route);
        try {
            if (!walkedTrackFile.exists()) {
                walkedTrackFile.createNewFile();
            }

            // Opened in append mode, so each call adds one point to the end of the existing track.
            BufferedWriter buf = new BufferedWriter(new FileWriter(walkedTrackFile, true));
            buf.append(locationString);
            // The newline is removed again when readTextFile() joins the lines.
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return Get the walked track of the given route
     * @throws IOException
     */
    public static String getWalkedTrack(Route route) throws IOException {
        return readTextFile(getWalkedTrackFile(route));
    }

    /**
     * @return Get the currently cached track
     * @throws IOException
     */
    public static String getCachedTrack(Route route) throws IOException {
        return readZipFile(getCachedTrackFile(route));
    }

    /**
     * @return Get the currently offline track
     * @throws IOException
     */
    public static String getOfflineTrack(Route route) throws IOException {
        return readZipFile(getOfflineTrackFile(route));
    }

    /**
     * Remove walked track from file system.
     */
    public static void deleteWalkedTrack(Route route) {
        getWalkedTrackFile(route).delete();
    }

    /**
     * Remove cached track from file system.
     */
    public static void deleteCachedTrack(Route route) {
        getCachedTrackFile(route).delete();
    }

    private static String readZipFile(File file) throws IOException {
        StringBuilder result = new StringBuilder();
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        ZipFile zipFile = new ZipFile(file);
        // Only the "track.txt" entry of the archive is read.
        ZipEntry zipEntry = zipFile.getEntry("track.txt");
        InputStream is = zipFile.getInputStream(zipEntry);

        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        String buffer;
        while ((buffer = r.readLine()) != null) {
            result.append(buffer);
        }

        r.close();
        zipFile.close();
        return result.toString();
    }

    /**
     * @return True, if there is an walked_track for the current route
     */
    public static boolean existsWalkedTrackForRoute(Route route) {
        return getWalkedTrackFile(route).exists();
    }

    /**
     * @return True, if there is a cached track for the current route
     */
    public static boolean existsCachedTrackForRoute(Route route) {
        return getCachedTrackFile(route).exists();
    }

    /**
     * @return True, if there is a offline track for the current route
     */
    public static boolean existsOfflineTrackForRoute(Route route) {
        return getOfflineTrackFile(route).exists();
    }

    /**
     * Save response to a track file for future use.
     */
    public static void saveCachedTrack(Route route, Response response) throws IOException {
        saveTrack(sCachedTracksFolder, route, response);
    }

    /**
     * Save response to a track file for future use.
     */
    public static void saveOfflineTrack(Route route, Response response) throws IOException {
        saveTrack(sOfflineTracksFolder, route, response);
    }

    private static void saveTrack(String path, Route route, Response response) throws IOException {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Save track
        File track = new File(path, route.getId() + ZIP);
        // An existing file is removed first, so the new download fully replaces it.
        if (track.exists()) {
            track.delete();
        }

        // The body is copied in 1 KB chunks as received, not unpacked; readZipFile() opens it
        // later as a zip.
        InputStream in = response.getBody().in();
        FileOutputStream fos = new FileOutputStream(track);
        byte[] buff = new byte[1024];
        int len;
        while ((len = in.read(buff)) != -1) {
            fos.write(buff, 0, len);
        }

        fos.flush();
        fos.close();
        in.close();
    }

    /**
     * Delete the local images (drawable), if any.
     *
     * @param media The entity, where the local images should be deleted
     */
    public static void deleteLocalImages(Downloadable media) {
        // The small image is deleted only when a large one is recorded.
        if (media.getImgLLocal() != null) {
            deleteFile(media.getImgLLocal());
            deleteFile(media.getImgSLocal());
        }
    }

    /**
     * Delete the given resource, if any
     *
     * @param resource The resource to delete
     */
    public static void deleteFile(String resource) {
        if (resource != null) {
            Uri uri = Uri.parse(resource);
            deleteFile(uri);
        }
    }

    /**
     * Delete the given resource, if any
     *
     * @param uri The resource to delete
     */
    public static void deleteFile(Uri uri) {
        if (uri != null) {
            deleteFileInternal(uri.getPath());
        }
    }

    /**
     * Delete the file at the given path, if the path is not null or empty
     *
     * @param path The path of the file to delete
     */
    private static void deleteFileInternal(String path) {
        if (path != null && !path.isEmpty()) {
            new File(path).delete();
        }
    }

    public static byte[] getTile(int x, int y, int zoom) throws IOException {
        // Tiles are flat files named "<zoom>_<x>_<y>.png", e.g. zoom 15, x 17600, y 10740 gives
        // "15_17600_10740.png". A missing tile throws FileNotFoundException.
        FileInputStream fis = new FileInputStream(new File(sOfflineTilesFolder, zoom + "_" + x + "_" + y + ".png"));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, len);
        }

        output.flush();
        byte[] map = output.toByteArray();
        output.close();
        fis.close();
        return map;
    }

    public static void saveTiles(long routeid, Response response) throws IOException {
        // The route's tile flag is cleared before any tile is written and set only after the whole
        // archive was unpacked, so an interrupted download leaves the route marked as having no
        // tiles.
        resetTilesForRoute(routeid);

        File dir = new File(sOfflineTilesFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        ZipInputStream zipIn = new ZipInputStream(response.getBody().in());
        byte[] buffer = new byte[1024];

        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null) {
            // Only the last name segment of each entry is used, so every tile lands directly in
            // the shared tiles folder. A tile with the same name from another route is
            // overwritten.
            File tile = new File(sOfflineTilesFolder, new File(entry.getName()).getName());
            if (tile.exists()) {
                tile.delete();
            }

            FileOutputStream fos = new FileOutputStream(tile);
            int len;
            while ((len = zipIn.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            fos.close();
            zipIn.closeEntry();
        }

        zipIn.close();
        // The flag is a preference key "tiles_<route id>", e.g. "tiles_15".
        getSharedPreferences().edit().putBoolean(TILES + routeid, true).commit();
    }

    public static boolean existTilesForRoute(long routeid) {
        // Reflects only the preference flag, not whether the tile files are still on disk.
        return getSharedPreferences().getBoolean(TILES + routeid, false);
    }

    public static void resetTilesForRoute(long routeid) {
        getSharedPreferences().edit().remove(TILES + routeid).commit();
    }

    /**
     * Download the given media file to local file system.
     *
     * @param srcUrl The url of the media resource to load from downloadType
     * @return The local url
     */
    public static String download(String srcUrl, String downloadType, long elementId) {
        String destUrl = null;
        // A null or empty source URL returns null without touching the file system.
        if (srcUrl != null && !srcUrl.isEmpty()) {
            // Local layout is offline_images/<downloadType>/<elementId>/<last path segment of
            // srcUrl>.
            File destDir = new File(sOfflineImagesFolder + File.separator + downloadType + File.separator + elementId);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            Uri srcUri = Uri.parse(srcUrl);
            File localImage = new File(destDir + File.separator + srcUri.getLastPathSegment());
            destUrl = localImage.toString();

            // An existing file is reused without downloading again, and its path is still
            // returned.
            if (!localImage.exists()) {
                try {
                    // srcUrl is taken as relative and appended to AppGlobals.baseUrl.
                    URL url = new URL(AppGlobals.baseUrl + srcUrl);
                    URLConnection conn = url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    int length = conn.getContentLength();

                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(localImage);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    int previous = 0;
                    int current = 0;
                    long total = 0;
                    while ((count = in.read(buffer)) != -1) {
                        total += count;
                        // Progress in steps of ten percent
                        current = (int) total * 100 / length;
                        if (current % 10 != 0 || previous == current) {
                            current = previous;
                        }
                        out.write(buffer, 0, count);
                        previous = current;
                    }

                    in.close();
                    out.close();
                } catch (IOException e) {
                    Logger.logException(e);
                    // A failed download removes the partial file and returns null, so a later call
                    // tries again.
                    localImage.delete();
                    destUrl = null;
                }
            }
        }

        return destUrl;
    }

    /**
     * Deletes a route from the queue.
     *
     * @param route Route to delete.
     */
    public static void deleteRouteFromQueue(Route route) {
        // Files and images go first: the hotspot and question rows queried below hold the image
        // paths, so they must still exist while the images are deleted.
        deleteWalkedTrack(route);
        deleteLocalImages(route);
        List<Hotspot> hotspots = dbQueue.getHotspotDao().queryRaw("WHERE route_id=?", route.getId().toString());
        for (Hotspot hotspot : hotspots) {
            deleteLocalImages(hotspot);
        }
        List<Question> questions = dbQueue.getQuestionDao().queryRaw("WHERE route_id=?", route.getId().toString());
        for (Question question : questions) {
            deleteLocalImages(question);
        }

        // The route row itself is removed last, after its hotspots, questions and feature links.
        dbQueue.getHotspotDao().deleteInTx(hotspots);
        dbQueue.getQuestionDao().deleteInTx(questions);
        dbQueue.getRouteToFeatureDao().queryBuilder().where(new WhereCondition.StringCondition("route_id=?", route.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
        dbQueue.getRouteDao().deleteByKey(route.getId());
    }

    /**
     * @return The current datetime for sqlite
     * @see #getDateTime(long)
     */
    private static String getCurrentDateTime() {
        return getDateTime(System.currentTimeMillis());
    }

    /**
     * Return the sqlite representation for the given millis: greenDAO keeps dates as INTEGER
     * milliseconds, so that is the number itself.
     *
     * @param millis The millis
     * @return The sqlite value for the given millis
     */
    private static String getDateTime(long millis) {
        return String.valueOf(millis);
    }

    /**
     * Clear all cached data older than MAX_CACHE_AGE_DAYS days.
     */
    public static void clearOldCache() {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int before it is
        // subtracted from the long.
        long deletePrior = System.currentTimeMillis() - MAX_CACHE_AGE_DAYS * 24 * 60 * 60 * 1000;
        File trackFolder = new File(sCachedTracksFolder);
        if (trackFolder.isDirectory()) {
            for (String track : trackFolder.list()) {
                File trackFile = new File(trackFolder, track);
                // Cached track files are aged by their last-modified time on disk, not by any
                // database value.
                if (trackFile.lastModified() < deletePrior) {
                    trackFile.delete();
                }
            }
        }

        // Clear the cache for route, hotspot, question, group, history and protocol entities
        String deletePriorQuery = "downloaded< " + getDateTime(deletePrior);
        WhereCondition.StringCondition dateCondition = new WhereCondition.StringCondition(deletePriorQuery);
        dbCache.getRouteDao().queryBuilder().where(dateCondition).buildDelete().executeDeleteWithoutDetachingEntities();
        dbCache.getHotspotDao().queryBuilder().where(dateCondition).buildDelete().executeDeleteWithoutDetachingEntities();
        dbCache.getQuestionDao().queryBuilder().where(dateCondition).buildDelete().executeDeleteWithoutDetachingEntities();
        dbCache.getGroupDao().queryBuilder().where(dateCondition).buildDelete().executeDeleteWithoutDetachingEntities();
        dbCache.getHistoryEntryDao().queryBuilder().where(dateCondition).buildDelete().executeDeleteWithoutDetachingEntities();
        dbCache.getProtocolEntryDao().queryBuilder().where(dateCondition).buildDelete().executeDeleteWithoutDetachingEntities();

        Logger.logDebug("Clear old cache executed");
    }

    public static void deleteAllTemporaryImageFiles() {
        File dir = new File(sFilesFolder);
        if (dir.isDirectory()) {
            for (String child : dir.list()) {
                // Only top-level files of the files folder whose names have UUID form plus "jpg"
                // are removed; subfolders are not searched.
                if (child.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.jpg")) {
                    File file = new File(dir, child);
                    file.delete();
                }
            }
        }
    }

    public static void deleteOfflineRoute(long id) {
        // The route must be in the cache database; otherwise load() returns null and the next line
        // throws.
        Route route = dbCache.getRouteDao().load(id);
        // The cached copy is kept with its offline flag cleared, and the offline database row is
        // removed. The offline track file stays on disk.
        route.setOffline(false);
        route.update();
        dbOffline.getRouteDao().deleteByKey(id);
    }
}
