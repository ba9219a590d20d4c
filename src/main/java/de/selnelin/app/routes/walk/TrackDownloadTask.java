/*
 * Fetches a route's track file through the REST client in the background and saves it into the
 * local cache. Any failure is kept and reported to the listener on the UI thread.
 */
package de.selnelin.app.routes.walk;

import android.os.AsyncTask;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;

import retrofit.client.Response;

import brimebex.Route;

/**
 * Downloads the route's track file in the background and caches it. The listener always receives
 * onTrackLoaded, with null on success.
 */
public class TrackDownloadTask extends AsyncTask<Void, Void, Void> {

	private Route route;
	private final TrackLoadListener listener;
	/**
	 * Set on the background thread and read in onPostExecute; it stays null when both the fetch
	 * and the save succeed.
	 */
	private Exception loadError;

	/**
	 * The activity doubles as the listener that is called back when the task ends.
	 */
	public TrackDownloadTask(WalkAgainActivity activity, Route route) {
		this.route = route;
		this.listener = activity;
	}

	protected Void downloadTrack(Void... params) {

		try {
			Response response = RestClient.getInstance().getFile(route.getRouteData());

			Persistence.saveCachedTrack(route, response);
		} catch (Exception e) {
			loadError = e;
		}
		return null;
	}

	protected void notifyListener(Void result) {
		super.onPostExecute(result);
		listener.onTrackLoaded(loadError);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return downloadTrack(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		notifyListener(result);
	}

	public interface TrackLoadListener {
		void onTrackLoaded(Exception e);
	}
}
