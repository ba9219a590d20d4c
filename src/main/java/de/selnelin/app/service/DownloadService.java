/*
 * Fetches server content for offline use: the user's images, images for groups still missing them,
 * and, for every stored route, its track, its tile file and its new hotspots and questions with
 * their images. runSync calls the three steps in order inside one try, so an exception in one step
 * skips the steps after it. Every image goes through downloadImages, which sets local paths on the
 * entity and reports success; callers persist the entity only on success. Results are written
 * through offlineSession and cacheSession. A progress notification covers the route loop when
 * getShowProgress is true.
 */
package de.selnelin.app.service;

import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Downloadable;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brimebex.Group;
import brimebex.GroupDao;
import brimebex.Hotspot;
import brimebex.Question;
import brimebex.Route;

public class DownloadService extends SyncService {

    /**
     * Created in showProgressNotification, reused by updateProgressText and set to null by
     * hideProgressNotification; while it is null, progress updates do nothing.
     */
    private NotificationCompat.Builder notificationBuilder;

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    @Override
    protected void runSync() {
        try {
            downloadUserImages();
            downloadGroupImages();
            downloadRoutes();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void downloadUserImages() {
        // The user's new local image paths are written to both the offline and the cache session,
        // so the two copies stay in step.
        if (Persistence.getUser() != null && downloadImages(Persistence.getUser())) {
            offlineSession.getUserDao().update(Persistence.getUser());
            cacheSession.getUserDao().update(Persistence.getUser());
        }
    }

    private void downloadGroupImages() {
        // Only groups with a missing local large or small image are fetched, so groups completed
        // in earlier runs are skipped.
        final List<Group> groups = offlineSession.getGroupDao().queryBuilder().whereOr(GroupDao.Properties.ImgLLocal.isNull(), GroupDao.Properties.ImgSLocal.isNull()).list();
        for (final Group group : groups) {
            if (downloadImages(group)) {
                group.update();
            }
        }
    }

    private void downloadRoutes() {
        final List<Route> routes = offlineSession.getRouteDao().loadAll();
        // With no stored routes, no notification is shown or cancelled.
        if (!routes.isEmpty()) {
            showProgressNotification();
            for (final Route route : routes) {
                updateProgressText("Route: " + route.getTitle());
                downloadRoute(route);
            }
            hideProgressNotification();
        }
    }

    private void downloadRoute(final Route route) {
        if (downloadImages(route)) {
            route.update();
        }

        // A failed track or tile download is only logged; the route's hotspots, questions and
        // timestamp are still processed.
        if (route.getRouteData() != null) {
            try {
                Persistence.saveOfflineTrack(route, RestClient.getInstance().getFile(route.getRouteData()));
            } catch (final IOException ioe) {
                Logger.logException(ioe);
            }
        }

        if (route.getTilesFile() != null) {
            try {
                Persistence.saveTiles(route.getId(), RestClient.getInstance().getFile(route.getTilesFile()));
            } catch (final IOException ioe) {
                Logger.logException(ioe);
            }
        }

        final List<Hotspot> hotspots = new ArrayList<>();
        boolean allStored = true;
        // Passing lastOfflineUpdate limits the request to items newer than the last fully
        // successful run.
        for (final Hotspot hotspot : RestClient.getInstance().getNewHotspots(route.getId(), route.getLastOfflineUpdate())) {
            // A hotspot whose images fail is left out of the insert and clears allStored, so it is
            // requested again next time.
            if (downloadImages(hotspot)) {
                hotspots.add(hotspot);
            } else {
                allStored = false;
            }
        }
        offlineSession.getHotspotDao().insertOrReplaceInTx(hotspots);

        final List<Question> questions = new ArrayList<>();
        for (Question question : RestClient.getInstance().getNewQuestions(route.getId(), route.getLastOfflineUpdate())) {
            if (downloadImages(question)) {
                questions.add(question);
            } else {
                allStored = false;
            }
        }
        offlineSession.getQuestionDao().insertOrReplaceInTx(questions);

        // The timestamp is set only once every hotspot and question is stored, so the next run asks
        // again for those whose images failed, and otherwise only for newer ones.
        if (allStored) {
            route.setLastOfflineUpdate(System.currentTimeMillis());
        }
        // The route is saved even when the timestamp is unchanged, before it is cached.
        route.update();

        AppUtils.cacheRoute(App.context, route);

    }

    private boolean downloadImages(final Downloadable item) {
        // The storage folder comes from the entity's class name, for example Hotspot gives
        // "hotspots".
        final String path = item.getClass().getSimpleName().toLowerCase() + "s";

        if (item.getImgL() != null) {
            // A null return means the download failed, so the item counts as not stored and its
            // small image is never tried.
            final String imgLocal = Persistence.download(item.getImgL(), path, item.getId());
            if (imgLocal == null) {
                return false;
            } else {
                item.setImgLLocal(imgLocal);
            }
        }

        if (item.getImgS() != null) {
            final String imgLocal = Persistence.download(item.getImgS(), path, item.getId());
            if (imgLocal == null) {
                //Note: we delete the large Image again, if there is an error with the small one
                Persistence.deleteFile(item.getImgLLocal());
                return false;
            } else {
                item.setImgSLocal(imgLocal);
            }
        }

        // An item with neither image URL counts as stored.
        return true;
    }

    private void showProgressNotification() {
        if (getShowProgress()) {
            // The bar is indeterminate, since the loop only reports the current route title and
            // not a fraction.
            notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.downloading_route))
                .setProgress(100, 0, true);

            // The fixed id lets updateProgressText replace this notification and
            // hideProgressNotification cancel it.
            getNotificationManager().notify(20000001, notificationBuilder.build());
        }
    }

    private void hideProgressNotification() {
        if (getShowProgress()) {
            getNotificationManager().cancel(20000001);
            notificationBuilder = null;
        }
    }

    private void updateProgressText(final String text) {
        if (getShowProgress() && notificationBuilder != null) {
            notificationBuilder.setContentText(text);
            getNotificationManager().notify(20000001, notificationBuilder.build());
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

}
