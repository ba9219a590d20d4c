package de.selnelin.app.routes.walk;

import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.service.UploadService;

import java.util.Date;
import java.util.List;

import brimebex.Hotspot;
import brimebex.Question;
import brimebex.RouteDone;

/**
 * Finish screen of a walk along an existing route (started by WalkAgainActivity). The intent's
 * item is the route recording this walk; "newRouteId" holds the id of the route walked.
 */
public class FinishReWalkedRouteActivity extends BaseFinishRouteActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		route = getRoute();
		// A walk of an existing route is only saved as done: it gets no photo and is not published.
		selectImageButton.setVisibility(View.GONE);
		findViewById(R.id.BPublish).setVisibility(View.GONE);
	}

	/**
	 * Save queues the walk as done for the walked route, marks the hotspots and questions added
	 * on the walk for upload to that route, removes the walk record and starts the upload.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.BSave) {
			long walkedRouteId = getIntent().getLongExtra("newRouteId", -1);
			getQueueSession().getRouteDoneDao().insert(new RouteDone(route.getDuration(), route.getLength(), new Date(),
					Persistence.getUser().getId(), walkedRouteId));

			List<Hotspot> hotspots = getQueueSession().getHotspotDao()._queryRoute_Hotspots(route.getId());
			for (Hotspot hotspot : hotspots) {
				hotspot.setRouteServerId(walkedRouteId);
				hotspot.setUploadStatus(3);
			}
			getQueueSession().getHotspotDao().updateInTx(hotspots);
			List<Question> questions = getQueueSession().getQuestionDao()._queryRoute_Questions(route.getId());
			for (Question question : questions) {
				question.setRouteServerId(walkedRouteId);
				question.setUploadStatus(3);
			}
			getQueueSession().getQuestionDao().updateInTx(questions);

			finishWithResult();
			// Only the walk record and its track go; the hotspots and questions stay queued.
			Persistence.deleteWalkedTrack(route);
			route.delete();
			startService(newIntent(UploadService.class));
		}
	}
}
