/*
 * Pushes locally recorded changes to the server through RestClient: changed preferences, new
 * routes with their hotspots, questions and groups, and then progress records such as finished
 * routes, found hotspots, answers, read info and awarded badges. runSync fetches daoSession once
 * and calls the steps in a fixed order inside one try, so an uncaught exception ends the steps
 * after it. A route moves from status 3 to 4 while posting, then to 5 on success or back to 3 on a
 * RetrofitError. uploadRoutes moves the route's children from upload status 2 to 3; the later
 * child steps post those and delete them, and deleteUploadedRoutes removes a status-5 route once
 * none of its children at 3 remain. Each progress step removes only entries whose post succeeded,
 * so failures wait for the next run.
 */
package de.selnelin.app.service;

import android.location.Address;

import de.greenrobot.dao.query.WhereCondition;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.PhotoProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;

import brimebex.DaoSession;
import brimebex.Group;
import brimebex.GroupDao;
import brimebex.Hotspot;
import brimebex.HotspotDao;
import brimebex.HotspotFound;
import brimebex.Question;
import brimebex.QuestionDao;
import brimebex.Route;
import brimebex.RouteDao;
import brimebex.RouteDone;
import brimebex.UserToBadge;

public class UploadService extends SyncService {
    /**
     * Assigned at the start of runSync; every step except uploadHotspotFound reads it, so runSync
     * must set it before calling them.
     */
    private DaoSession daoSession;

    public UploadService() {
        super(UploadService.class.getSimpleName());
    }

    @Override
    protected void runSync() {
        try {
            // Must run before the steps below, because they query through daoSession.
            daoSession = Database.getInstance(getApplicationContext()).getQueue();
            uploadPreferences();
            uploadRoutes();
            uploadHotspots();
            uploadQuestions();
            uploadGroups();
            deleteUploadedRoutes();
            uploadRouteDone();
            uploadHotspotFound();
            uploadAnsweredQuestions();
            uploadAnsweredQuizQuestions();
            uploadReadInfo();
            uploadBadgesAwarded();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The changed flag is cleared before posting, so a change made during the post sets it again.
     * Any exception, including one from a null user, restores the flag so the next run retries.
     */
    private void uploadPreferences() {
        if (Persistence.isSettingSet(R.string.key_preferences_changed)) {
            try {
                Persistence.setSetting(R.string.key_preferences_changed, false);

                RestClient.getInstance().updatePreferences(Persistence.getUser().getId(),
                    Persistence.isSettingSet(R.string.key_route_favorited),
                    Persistence.isSettingSet(R.string.key_hotspot_favorited),
                    Persistence.isSettingSet(R.string.key_show_profile),
                    Persistence.isSettingSet(R.string.key_show_name),
                    Persistence.isSettingSet(R.string.key_show_image),
                    Persistence.isSettingSet(R.string.key_show_province)
                );
            } catch (final Exception e) {
                Logger.logException(e);
                Persistence.setSetting(R.string.key_preferences_changed, true);
            }
        }
    }

    /**
     * Only routes at status 3 are picked up; each is uploaded and its children are handed on to
     * the child upload steps.
     */
    private void uploadRoutes() {
        final List<Route> routes = daoSession.getRouteDao().queryBuilder()
            .where(RouteDao.Properties.Status.eq(3))
            .list();
        for (final Route route : routes) {
            Logger.logVerbose("Uploading route " + route.getId());

            String walkedTrack;
            try {
                // A route without a walked track is skipped and stays at status 3, so it is tried
                // again on every run.
                walkedTrack = Persistence.getWalkedTrack(route);
            } catch (final IOException ioe) {
                if (!AppGlobals.debugEnabled) {
                    com.a.a.a_2.a(ioe);
                }
                Logger.logExceptionWithMessage("Track for route " + route.getId() + " does not exist - route can not be uploaded", ioe);
                continue;
            }

            // Any missing zip, locality or province is filled by reverse geocoding the start
            // coordinates and saved before posting.
            if (route.getZip() == null || route.getLocation() == null || route.getProvince() == null) {
                final Address address = AppUtils.reverseGeocode(this, route.getStartLat(), route.getStartLon(), null);
                route.setZip(address.getPostalCode());
                route.setLocation(address.getLocality());
                route.setProvince(address.getAdminArea());
                route.update();
            }

            // Children are matched by the local route id and queried before the route is posted;
            // only the first matching group is used.
            final List<Hotspot> hotspots = daoSession.getHotspotDao().queryBuilder()
                .where(HotspotDao.Properties.UploadStatus.eq(2))
                .where(HotspotDao.Properties.RouteId.eq(route.getId()))
                .list();
            final List<Question> questions = daoSession.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.UploadStatus.eq(2))
                .where(QuestionDao.Properties.RouteId.eq(route.getId()))
                .list();
            final List<Group> groups = daoSession.getGroupDao().queryBuilder()
                .where(GroupDao.Properties.UploadStatus.eq(2))
                .where(GroupDao.Properties.RouteId.eq(route.getId()))
                .list();
            final Group group = (groups == null || groups.isEmpty()) ? null : groups.get(0);

            //do upload route first
            long routeServerId;
            try {
                // Status 4 is saved before the post. Only a RetrofitError sets it back to 3; any
                // other exception leaves the route at 4 and ends runSync.
                route.setStatus(4);
                route.update();

                route.getFeatures();

                // A route without a local image is posted with an empty string as its image.
                String routeImage = encodeImage(route.getImgLLocal());

                routeServerId = RestClient.getInstance().postNewRoute(route, routeImage, walkedTrack);
                // The server id is stored right away; the children below and deleteUploadedRoutes
                // use it.
                route.setServerId(routeServerId);
                route.update();
            } catch (final RetrofitError re) {
                final StringBuilder sb = new StringBuilder("Uploading route ");
                // The server id is added to the message only when an earlier attempt already
                // stored one.
                if (route.getServerId() != null) {
                    sb.append(route.getServerId()).append(" ");
                }
                sb.append("failed;");

                Logger.logExceptionWithMessage(sb.toString(), re);

                route.setStatus(3);
                route.update();
                continue;
            }

            // Status 5 marks the route for deleteUploadedRoutes, which runs later in the same
            // sync.
            route.setStatus(5);
            route.update();

            //proceed with associated hotspots
            for (final Hotspot hotspot : hotspots) {
                hotspot.setRouteServerId(routeServerId);
                hotspot.setUploadStatus(3);
            }
            daoSession.getHotspotDao().updateInTx(hotspots);

            //proceed with hotspot questions
            for (final Question question : questions) {
                question.setRouteServerId(routeServerId);
                question.setUploadStatus(3);
            }
            daoSession.getQuestionDao().updateInTx(questions);

            //finally proceed with the group
            if (group != null) {
                // Both the group's route id and its server route id are set to the server id.
                group.setRouteId(routeServerId);
                group.setRouteServerId(routeServerId);
                group.setUploadStatus(3);
                group.update();
            }

            // Local images and the walked track are deleted only after the route post has
            // succeeded.
            Persistence.deleteLocalImages(route);
            Persistence.deleteWalkedTrack(route);

            Logger.logVerbose("Uploading route ok");
        }
    }

    /**
     * A status-5 route is deleted only when no hotspot, question or group for it is still at
     * upload status 3 and markAsUploaded returns true. For example, if one hotspot failed and went
     * back to 3, the route is kept and checked again on the next run.
     */
    private void deleteUploadedRoutes() {
        final List<Route> routes = daoSession.getRouteDao().queryBuilder()
            .where(RouteDao.Properties.Status.eq(5))
            .list();
        for (final Route route : routes) {

            final List<Hotspot> hotspots = daoSession.getHotspotDao().queryBuilder()
                .where(HotspotDao.Properties.UploadStatus.eq(3))
                .where(HotspotDao.Properties.RouteId.eq(route.getId()))
                .list();

            final List<Question> questions = daoSession.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.UploadStatus.eq(3))
                .where(QuestionDao.Properties.RouteId.eq(route.getId()))
                .list();

            final List<Group> groups = daoSession.getGroupDao().queryBuilder()
                .where(GroupDao.Properties.UploadStatus.eq(3))
                .where(GroupDao.Properties.RouteId.eq(route.getId()))
                .list();

            if (hotspots.isEmpty() && questions.isEmpty() && groups.isEmpty()) {
                if (RestClient.getInstance().markAsUploaded(route.getServerId())) {
                    route.delete();
                }
            }
        }
    }

    /**
     * Each hotspot at upload status 3 is saved as 4 before posting. A returned id of -1 or a
     * RetrofitError puts it back to 3 for retry; on success the row and its local images are
     * deleted.
     */
    private void uploadHotspots() {
        final List<Hotspot> hotspots = daoSession.getHotspotDao().queryBuilder()
            .where(HotspotDao.Properties.UploadStatus.eq(3))
            .list();
        for (final Hotspot hotspot : hotspots) {
            Logger.logVerbose("Uploading hotspot " + hotspot.getId());

            try {
                hotspot.setUploadStatus(4);
                daoSession.getHotspotDao().update(hotspot);

                String hotspotImage = encodeImage(hotspot.getImgLLocal());
                final Long newHotspotId = RestClient.getInstance().postNewHotspot(hotspot, hotspotImage);
                if (newHotspotId == -1L) {
                    hotspot.setUploadStatus(3);
                    daoSession.getHotspotDao().update(hotspot);
                    continue;
                }

                daoSession.getHotspotDao().delete(hotspot);
                Persistence.deleteLocalImages(hotspot);

                Logger.logVerbose("Upload hotspot ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Uploading hotspot failed", re);
                hotspot.setUploadStatus(3);
                daoSession.getHotspotDao().update(hotspot);
            }
        }
    }

    /**
     * Same pattern as uploadHotspots: the status goes 3 to 4 before the post, back to 3 on a -1 id
     * or a RetrofitError, and the row and images are deleted on success.
     */
    private void uploadQuestions() {
        final List<Question> questions = daoSession.getQuestionDao().queryBuilder()
            .where(QuestionDao.Properties.UploadStatus.eq(3))
            .list();
        for (final Question question : questions) {
            Logger.logVerbose("Uploading question " + question.getId());

            try {
                question.setUploadStatus(4);
                daoSession.getQuestionDao().update(question);

                String questionImage = encodeImage(question.getImgLLocal());
                final Long newQuestionId = RestClient.getInstance().postNewQuestion(question, questionImage);

                if (newQuestionId == -1L) {
                    question.setUploadStatus(3);
                    daoSession.getQuestionDao().update(question);
                    continue;
                }

                daoSession.getQuestionDao().delete(question);
                Persistence.deleteLocalImages(question);

                Logger.logVerbose("Uploading question ok");
            } catch (RetrofitError re) {
                Logger.logExceptionWithMessage("Uploading question failed", re);
                question.setUploadStatus(3);
                daoSession.getQuestionDao().update(question);
            }
        }
    }

    /**
     * Unlike hotspots and questions, no returned id is checked: any post that does not throw a
     * RetrofitError is followed by deleting the group and its images.
     */
    private void uploadGroups() {
        final List<Group> groups = daoSession.getGroupDao().queryBuilder()
            .where(GroupDao.Properties.UploadStatus.eq(3))
            .list();
        for (final Group group : groups) {

            Logger.logVerbose("Uploading group " + group.getId());
            try {
                group.setUploadStatus(4);
                group.update();

                String groupImage = encodeImage(group.getImgLLocal());
                RestClient.getInstance().postNewGroup(group, groupImage);
                group.delete();
                Persistence.deleteLocalImages(group);

                Logger.logVerbose("Uploading group ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Uploading group failed", re);
                group.setUploadStatus(3);
                group.update();
            }
        }
    }

    /**
     * Any exception is caught here, so one failing record does not end runSync.
     */
    private void uploadRouteDone() {
        for (RouteDone rd : daoSession.getRouteDoneDao().loadAll()) {
            Logger.logVerbose("Uploading route done " + rd.getRouteId());
            try {
                RestClient.getInstance().postDoneRoute(rd.getRouteId(), rd.getUserId(), rd.getDuration(), rd.getLength());
                // The delete matches on route_id and user_id, so every stored row for that pair is
                // removed, not just this entity; cached entity objects are left attached.
                daoSession.getRouteDoneDao().queryBuilder()
                    .where(new WhereCondition.StringCondition("route_id=? AND user_id=?", rd.getRouteId(), rd.getUserId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
                Logger.logVerbose("Uploading route done ok");
            } catch (final Exception ex) {
                Logger.logExceptionWithMessage("Uploading route done failed", ex);
            }
        }
    }

    /**
     * This step takes its session from Database instead of daoSession. Successful posts are
     * collected and deleted together in one transaction after the loop, so failed ones stay
     * stored.
     */
    private void uploadHotspotFound() {
        final List<HotspotFound> found = Database.getInstance(getApplicationContext())
                .getQueue().getHotspotFoundDao().loadAll();
        final List<HotspotFound> uploadedList = new ArrayList<>();
        for (HotspotFound hotspotFound : found) {
            Logger.logVerbose("Uploading hotspot found " + hotspotFound.getHotspotId());
            try {
                RestClient.getInstance().postFound(hotspotFound.getHotspotId(), hotspotFound.getUserId(), hotspotFound.getTimestamp());
                uploadedList.add(hotspotFound);
                Logger.logVerbose("Uploading hotspot found ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Uploading hotspot found failed", re);
            }
        }
        Database.getInstance(getApplicationContext())
                .getQueue().getHotspotFoundDao().deleteInTx(uploadedList);
    }

    /**
     * Keys are question ids parsed as longs, and values are sent as longs. A key that is not a
     * number throws a NumberFormatException, which is not caught here and ends runSync.
     */
    private void uploadAnsweredQuestions() {
        final JSONObject answered = Persistence.getAnsweredQuestions();
        final Iterator<String> it = answered.keys();
        while (it.hasNext()) {
            final String key = it.next();
            Logger.logVerbose("Uploading question answered " + key);
            try {
                RestClient.getInstance()
                    .postAnswered(Long.parseLong(key), Persistence.getUser().getId(),
                        answered.optLong(key));
                // Removing through the iterator drops the key from answered, so the object written
                // back below holds only the keys whose post failed.
                it.remove();
                Logger.logVerbose("Upload question answered ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Upload question answered failed", re);
            }
        }
        // Written back even when nothing was sent, which replaces the stored object with the
        // remaining entries.
        Persistence.setAnsweredQuestions(answered);
    }

    /**
     * Same pattern as uploadAnsweredQuestions, but it posts quiz answers; the value is read before
     * the post.
     */
    private void uploadAnsweredQuizQuestions() {
        final JSONObject answered = Persistence.getAnsweredQuizQuestions();
        final Iterator<String> it = answered.keys();
        while (it.hasNext()) {
            final String key  = it.next();
            long   value = answered.optLong(key);

            Logger.logVerbose("Uploading quiz question answered " + key);
            try {
                RestClient.getInstance()
                    .postQuizAnswered(Long.parseLong(key), Persistence.getUser().getId(), value);
                it.remove();
                Logger.logVerbose("Upload quiz question answered ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Upload quiz question answered failed", re);
            }
        }
        Persistence.setAnsweredQuizQuestions(answered);
    }

    /**
     * Same pattern again for read info: posted keys are removed, and the rest are written back for
     * the next run.
     */
    private void uploadReadInfo() {
        final JSONObject read = Persistence.getReadInfo();
        final Iterator<String> it = read.keys();
        while (it.hasNext()) {
            final String key = it.next();
            Logger.logVerbose("Uploading info read " + key);
            try {
                RestClient.getInstance()
                        .postInfoRead(Long.parseLong(key), Persistence.getUser().getId(), read.optLong(key));
                it.remove();
                Logger.logVerbose("Upload info read ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Upload info read failed", re);
            }
        }
        Persistence.setReadInfo(read);
    }

    /**
     * Each badge record is deleted right after its own post succeeds, so a RetrofitError leaves it
     * stored for retry.
     */
    private void uploadBadgesAwarded() {
        final List<UserToBadge> utbs = daoSession.getUserToBadgeDao().loadAll();
        for (final UserToBadge utb : utbs) {
            Logger.logVerbose("Uploading badge awarded " + utb.getBadgeId());
            try {
                RestClient.getInstance().postBadgeAwarded(utb.getBadgeId(), utb.getUserId());
                daoSession.getUserToBadgeDao().delete(utb);
                Logger.logVerbose("Uploading badge awarded ok");
            } catch (final RetrofitError re) {
                Logger.logExceptionWithMessage("Uploading badge awarded failed", re);
            }
        }
    }

    /**
     * A null path yields an empty string, so the post calls always receive a non-null image value.
     */
    private String encodeImage(String imagePath) {
        if (imagePath != null) {
            return PhotoProvider.encodeBase64(imagePath, this);
        } else {
            return "";
        }
    }
}
