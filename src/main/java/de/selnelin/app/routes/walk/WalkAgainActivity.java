package de.selnelin.app.routes.walk;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.selnelin.app.R;
import de.selnelin.app.hotspots.FindHotspotActivity;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.questions.QuestionActivity;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Comparators;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.NetworkUtils;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import brimebex.Hotspot;
import brimebex.HotspotDao;
import brimebex.Question;
import brimebex.Route;

/**
 * Walks an existing route again. A new Route row records this walk, while the source route's
 * hotspots, questions, start and end drive the targets. Ordered modes visit targets by index, and
 * free mode opens any unfound target that is in range.
 */
public class WalkAgainActivity extends WalkActivity implements SensorEventListener, TrackDownloadTask.TrackLoadListener {

	private List<Hotspot> hotspots;
	private List<Question> questions;
	private Route sourceRoute;

	private SensorManager sensorManager;

	private boolean startAccepted;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Changing one drops
	 * that value on restore.
	 */
	private final String foundTargetsKey = getClass().getSimpleName() + "found targets";
	private final String currentTargetIndexKey = getClass().getSimpleName() + "current_target_index";
	private final String startAcceptedKey = getClass().getSimpleName() + "start_accepted";
	private final String currentWalkingRouteKey = getClass().getSimpleName() + "current_walking_route";
	private final String startReachedKey = getClass().getSimpleName() + "start_reached";
	private boolean startReached = false;

	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
	 * stay distinct.
	 */
	private final int requestCurrentTarget = 9986;
	private final int requestHotspot = 9987;
	private final int requestFindHotspot = 9988;
	private final int requestQuestion = 9989;

	/**
	 * Walk sequence: fake start (id -1), then hotspots and questions sorted by date, then fake end
	 * (id -2). It stays empty until the source track is available.
	 */
	private List<Object> targets = new ArrayList<>();
	private ArrayList<Object> foundTargets = new ArrayList<>();

	/**
	 * Index into targets of the next point to reach. It may grow past the last element, which
	 * getCurrentTarget treats as no target.
	 */
	private int currentTargetIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sourceRoute = getRoute();
		// A null source route could not be read from the cache, so only logging and an error
		// message follow and no walk starts.
		if (sourceRoute != null) {
			updateTitle();

			// let's reuse our not yet finished walked route instance, in case if the activity has restarted after the config change
			if (savedInstanceState != null) {
				// get the current walked route instead of creating a copy
				long currentWalkingRouteId = savedInstanceState.getLong(currentWalkingRouteKey);
				route = getQueueSession().getRouteDao().load(currentWalkingRouteId);

				// restore track start acceptance
				startAccepted = savedInstanceState.getBoolean(startAcceptedKey);
				startReached = savedInstanceState.getBoolean(startReachedKey);

				// restore data related to the processed points
				currentTargetIndex = savedInstanceState.getInt(currentTargetIndexKey);
				// Stored with putSerializable in onSaveInstanceState. The targets list is rebuilt,
				// so found items are matched by id rather than by reference.
				foundTargets = (ArrayList<Object>) savedInstanceState.getSerializable(foundTargetsKey);
			} else {
				// create a copy of the route that was passed with the intent
				route = new Route();
				route.setTitle(sourceRoute.getTitle());
				route.setCreated(new Date());
				// Inserting before refresh gives the route its id, which onSaveInstanceState
				// stores to reuse the row after a restart. The walk record belongs to the queue,
				// where aborting deletes it and the finish screen reads it.
				getQueueSession().getRouteDao().insert(route);
				route.refresh();

				// clear the pending and done ids
				AppGlobals.pendingIds.clear();
				AppGlobals.doneIds.clear();
			}

			// load hotspots and questions list
			hotspots = getCacheSession().getHotspotDao().queryBuilder()
				.where(HotspotDao.Properties.RouteId.eq(sourceRoute.getId()))
				.orderAsc(HotspotDao.Properties.Created).list();
			questions = getCacheSession().getQuestionDao()._queryRoute_Questions(sourceRoute.getId());

			// download the source route's track if it isn't there yet
			if (!sourceRoute.hasDownloadedTrack()) {
				// they call us back
				new TrackDownloadTask(this, sourceRoute).execute();
			} else {
				// The target list and tabs need the local track, so they are built either here or
				// from onTrackLoaded once the download has finished.
				showWalkScreen();
			}

			// Tracking starts even while the track download is still running.
			connectLocationClient();
		} else {
			Logger.reportError("Network status: " + NetworkUtils.getConnectionType(this));
			Logger.reportError("Error loading route " + getItemId() + " from cache to rewalk a route.");
			showMessageByIdWithType(R.string.error_loading_route, 10);
		}
	}


	/**
	 * Returns the target at currentTargetIndex, or null once the index is past the end or before
	 * the list has been built.
	 */
	public Object getCurrentTarget() {
		if (currentTargetIndex < targets.size()) {
			return targets.get(currentTargetIndex);
		}
		return null;
	}

	/**
	 * Builds the header image, the target list and the tabs. It runs once per walk, after the
	 * source track is stored locally.
	 */
	private void showWalkScreen() {
		findViewById(R.id.VShadow).setVisibility(View.VISIBLE);
		AppUtils.loadImage(toImageUri(sourceRoute), (ImageView) findViewById(R.id.Iv), R.drawable.placeholder_photo, this);

		buildTargetList();

		// info and map show the source route, hotspots and questions
		// belong to the newly created route
		BaseFragment info = BaseFragment.createFragment(Screen.ROUTE_INFO).withItem(getItemId()).withStringArg("wich_db", sourceRoute.getDb());
		BaseFragment map = BaseFragment.createFragment(Screen.ROUTE_MAP).withItem(getItemId()).withBooleanArg("walking", true).withWalkMode(walkMode).withStringArg("wich_db", sourceRoute.getDb());
		BaseFragment hotspots = BaseFragment.createFragment(Screen.ROUTE_HOTSPOTS).withItem(route.getId()).withStringArg("wich_db", route.getDb());
		hotspots.withLongArg("newRouteId", sourceRoute.getId().longValue());
		hotspots.withWalkMode(walkMode);

		BaseFragment questions = BaseFragment.createFragment(Screen.ROUTE_QUESTIONS).withItem(route.getId()).withStringArg("wich_db", route.getDb());
		questions.withLongArg("newRouteId", sourceRoute.getId().longValue());
		questions.withWalkMode(walkMode);

		bindTabs(new BaseFragment[] { info, map, hotspots, questions }, new Screen[] {
				Screen.ROUTE_INFO,
				Screen.ROUTE_MAP,
				Screen.ROUTE_HOTSPOTS,
				Screen.ROUTE_QUESTIONS
		}, R.id.BInfo, R.id.BMap, R.id.BHotspots, R.id.BQuestions);

		if (walkMode == WalkMode.ADVANCED || walkMode == WalkMode.EASY || walkMode == WalkMode.EXPERT) {
			// Index 1 is the map tab, which opens first in these modes.
			tabs.get(1).performClick();
		}

		// Asks the user to walk to the start, unless restored state shows the start was already
		// accepted.
		promptGoToStart();
	}

	private void refreshTargetImage() {
		if (getRouteMap() != null) {
			getRouteMap().loadTargetImage();
		}
	}

	private void promptGoToStart() {
		if (!startAccepted) {
			showMessageWithType(getString(R.string.go_to_start), 1);
		}
	}

	private void promptGoToEnd() {
		showMessage(getString(R.string.go_to_end));
	}

	/**
	 * Opens the finder for the current target unless it is the fake end (-2). For the end, the
	 * user is asked to walk there instead.
	 */
	private void processCurrentTarget() {
		Object currentTarget = getCurrentTarget();

		if (currentTarget != null) {
			// Anything that is not a Hotspot is cast to Question, so targets must hold only these
			// two types.
			long currentTargetId = currentTarget instanceof Hotspot ? ((Hotspot) currentTarget).getId() :
				((Question) currentTarget).getId();
			boolean end = currentTargetId == -2;

			// the end is not reached yet, so look for the next hotspot
			if (!end) {
				launchFindHotspot();
			} else {
				// ask user to go to the end
				promptGoToEnd();
			}

			refreshTargetImage();
		}
	}

	@Override
	public void onBackPressed() {
		if (route == null) {
			super.onBackPressed();
		} else {
			showConfirmation(route, R.string.confirm_cancel);
		}
	}

	@Override
	protected void onDialogOk(int id) {
		// user accepted he has arrived at the starting point
		if (id == 1) {
			startAccepted = true;
		}
		if (id == 102) {
			promptGoToEnd();
		}
		if (id == 101) {
			launchFindHotspot();
		}

		refreshTargetImage();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The rotation sensor only feeds the map heading in expert mode. onStop unregisters it.
		if (walkMode == WalkMode.EXPERT) {
			registerSensor();
		}
	}

	/**
	 * The fake start goes to index 0 and the fake end is appended. Other code recognises them only
	 * by the ids -1 and -2.
	 */
	private void buildTargetList() {
		targets.addAll(hotspots);
		targets.addAll(questions);
		Collections.sort(targets, Comparators.dateComparator());

		Hotspot startHotspot = new Hotspot();
		startHotspot.setTitle(getString(R.string.Start));
		startHotspot.setLat(sourceRoute.getStartLat());
		startHotspot.setLon(sourceRoute.getStartLon());
		startHotspot.setFakeHotspot(true);
		startHotspot.setId(-1L);

		Hotspot endHotspot = new Hotspot();
		endHotspot.setTitle(getString(R.string.end));
		endHotspot.setLat(sourceRoute.getEndLat());
		endHotspot.setLon(sourceRoute.getEndLon());
		endHotspot.setFakeHotspot(true);
		endHotspot.setId(-2L);

		targets.add(0, startHotspot);
		targets.add(endHotspot);
	}

	private void updateTitle() {
		// show the source route's title
		getSupportActionBar().setTitle(sourceRoute.getTitle());
		if (AppGlobals.debugEnabled) {
			getSupportActionBar().setTitle(sourceRoute.getTitle() + " - " + sourceRoute.getId());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Only fixes with accuracy better than minAccuracy are used. A null location also ends up
		// in the debug log branch.
		if (location != null && !(location.getAccuracy() >= minAccuracy)) {
			if (getRouteMap() != null) {
				getRouteMap().loadTargetImage();

				// check whether we are inside a mark
				if (startAccepted) {
					// free mode accepts any target in range
					if (walkMode == WalkMode.FREE) {
						Object target = findNextFreeTarget();
						if (target != null) {
							openTarget(target);
						}
					} else {
						Object target = getNextTargetInRange();
						// ensure that the next point to walk to has been found and we are close to it
						if (target != null) {
							onTargetReached(target);
						}
					}
				}
			}
		}else {
			Logger.logDebug("Location not accurate enough");
		}
	}

	/** Called when the current target is in range in any mode but the free one.
	 *
	 * @param target
	 *
	 *  */
	private void onTargetReached(Object target) {
		if (target instanceof Hotspot) {
			Hotspot hotspot = (Hotspot) target;

			// only the fake start and end points are handled here
			if (hotspot.getId() < 0) {
				// increase the index due to found target
				currentTargetIndex++;

				if (hotspot.getId() == -1) {
					// The fake end always follows the start, so index + 1 is in range.
					final Object nextTarget = targets.get(targets.indexOf(target) + 1);
					if (nextTarget instanceof Hotspot && ((Hotspot) nextTarget).getId() == -2) {
						// there is no target between start and end
						playAlarmSound();
						// 102 is used when nothing lies between start and end, so the user heads
						// for the end. 101 is used otherwise and opens the finder for the next
						// hotspot.
						showMessageByIdWithType(R.string.start_found, 102);
					} else {
						// there is a target after the start position
						playAlarmSound();
						showMessageByIdWithType(R.string.start_found, 101);
					}
				}
				// notify user about track end
				if (hotspot.getId() == -2) {
					playAlarmSound();
					showEndFound();
				}
			}
		}
	}

	/**
	 * Free mode only. Start and end just show a message. A real hotspot is marked done and opened.
	 * A question is marked found and confirmed, with the answer returning to onDeselect as 3 (open
	 * it by id) or 4.
	 */
	private void openTarget(Object target) {
		playAlarmSound();

		if (target instanceof Hotspot) {
			Hotspot hotspot = (Hotspot) target;
			if (hotspot.getId() == -1) {
				showStartFound();
			} else if (hotspot.getId() == -2) {
				showEndFound();
			} else {
				hotspot.refresh();
				AppGlobals.doneIds.add(hotspot.getId());
				Intent intent = new Intent(this, HotspotActivity.class)
					.putExtra("item", hotspot.getId())
					.putExtra("wich_db", hotspot.getDb())
					.putExtra("from_route", true)
					.putExtra("just_found", true);
				walkMode.setFor(intent);
				startActivityForResult(intent, requestHotspot);
			}
		} else {
			Question question = (Question) target;
			question.setFound(true);
			showConfirmDialog(R.string.question_found, null, 3, 4, question.getId().longValue());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCurrentTarget == requestCode) {
			// we might exceed the targets list, so just set it to an index that
			// corresponds to the end, and show it
			if (currentTargetIndex >= targets.size()) {
				currentTargetIndex = targets.size() - 1;
			}
			processCurrentTarget();
		}
		if (requestHotspot == requestCode && resultCode == RESULT_OK) {
			// Free mode does not use the index, so only ordered modes advance after a hotspot.
			if (walkMode != WalkMode.FREE) {
				currentTargetIndex++;
				processCurrentTarget();
			}
		}
		if (requestQuestion == requestCode) {
			// No increment here, because openNearbyQuestion already advanced the index before
			// opening the question.
			if (walkMode != WalkMode.FREE) {
				processCurrentTarget();
			}
		}
		if (requestFindHotspot == requestCode) {
			refreshTargetImage();
		}
	}

	/**
	 * Returns the first unfound target within thresholdMeters in list order and records it in
	 * foundTargets, or returns null. Until the start is reached, the scan ends at the first
	 * question or at the first in-range hotspot that is not the start.
	 */
	private Object findNextFreeTarget() {
		Object target = null;

		for (Object point : targets) {
			// avoid already found targets
			if (isAlreadyFound(point)) {
				continue;
			}

			if (point instanceof Hotspot) {
				Hotspot hotspot = (Hotspot) point;
				int distanceToHotspot = distanceToHotspot(hotspot);
				// no location known yet
				if (distanceToHotspot == -1) {
					continue;
				}

				if (!(distanceToHotspot <= AppGlobals.thresholdMeters)) {
					continue;
				}

				// avoid hotspots if the start was not yet reached
				if (!startReached && hotspot.getId() != -1) {
					break;
				}
				// in case of start hit, it might be first hotspot to find
				if (hotspot.getId() == -1) {
					startReached = true;
					target = point;
					foundTargets.add(point);
					break;
				}

				// if we reach the target, we can finish the track
				if (hotspot.getId() == -2 && startReached) {
					target = point;
					foundTargets.add(point);
					break;
				}
				target = point;
				foundTargets.add(point);
				break;
			} else {
				// free mode doesn't care about target indices, so
				// let's just find the next near question
				if (!startReached) {
					break;
				}

				Question question = (Question) point;
				int distanceToQuestion = distanceToQuestion(question);

				// no location known yet
				if (distanceToQuestion == -1) {
					continue;
				}

				if (distanceToQuestion <= AppGlobals.thresholdMeters) {
					target = point;
					foundTargets.add(point);
					break;
				}

			}
		}
		return target;
	}

	/**
	 * Compares by type and id because restored foundTargets are deserialized copies, and a hotspot
	 * and a question may share an id. The differing defaults -101 and -100 keep an object of
	 * neither type from matching.
	 */
	private boolean isAlreadyFound(Object target) {
		long pointId = -101;
		if (target instanceof Hotspot) {
			pointId = ((Hotspot) target).getId();
		}

		if (target instanceof Question) {
			pointId = ((Question) target).getId();
		}

		for (Object foundTarget : foundTargets) {
			long foundTargetId = -100;
			if (foundTarget instanceof Hotspot) {
				foundTargetId = ((Hotspot) foundTarget).getId();
			}
			if (foundTarget instanceof Question) {
				foundTargetId = ((Question) foundTarget).getId();
			}

			if (pointId == foundTargetId && target.getClass() == foundTarget.getClass()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delivers the current target if the current location is inside the
	 * definition radius of it. */
	private Object getNextTargetInRange() {
		Object target = getCurrentTarget();
		if (target != null) {
			int distanceToTarget = target instanceof Hotspot ? distanceToHotspot((Hotspot) target)
				: distanceToQuestion((Question) target);

			// ignore the point as not accessible
			if (!(distanceToTarget <= AppGlobals.thresholdMeters)) {
				target = null;
			}
		}

		return target;
	}

	/** Evaluates how far the question is from the current location
	 * @return Distance in meters or -1 when not determinable yet */
	private int distanceToQuestion(Question question) {
		if (currentLocation == null) {
			return -1;
		} else {
			Location marker = new Location("");
			marker.setLatitude(question.getLat());
			marker.setLongitude(question.getLon());
			// distanceTo gives float meters, and the cast truncates, so 12.9 m becomes 12.
			return (int) currentLocation.distanceTo(marker);
		}
	}

	@Override
	protected void onFinish(View button) {
		// Needs a recorded track plus a first and a last fix. Otherwise only a toast is shown and
		// the walk goes on. The new route's endpoints come from the actual fixes, not from the
		// source route.
		if (route.hasWalkedTrack() && startLocation != null && lastLocation != null) {
			stopLocationUpdates();
			stopTimer();
			route.setStartLat(startLocation.getLatitude());
			route.setStartLon(startLocation.getLongitude());
			route.setEndLat(lastLocation.getLatitude());
			route.setEndLon(lastLocation.getLongitude());
			route.setDuration(durationSeconds);
			route.setLength((int) distanceMeters);
			route.setRise((int) totalRise);
			getQueueSession().getRouteDao().updateInTx(new Route[] { route });
			finished = true;
			// pass the source route's id as well
			Intent intent = createIntentForItem(FinishReWalkedRouteActivity.class, route);
			// The finish screen gets the source route id next to the new route.
			intent.putExtra("newRouteId", sourceRoute.getId());
			startActivityWithTransition(intent, 0, button, R.string.transition_screen);
		} else {
			showToast(R.string.toast_no_track);
		}
	}

	/**
	 * Only advanced and expert modes open the finder, and only when the current target is a
	 * hotspot, fake start and end included.
	 */
	private synchronized void launchFindHotspot() {
		if (walkMode == WalkMode.ADVANCED || walkMode == WalkMode.EXPERT) {
			if (currentTargetIndex < targets.size()) {
				Object target = targets.get(currentTargetIndex);
				if (target instanceof Hotspot) {
					Hotspot hotspot = (Hotspot) target;

					Intent intent = new Intent(this, FindHotspotActivity.class);
					Bundle extras = new Bundle();
					extras.putSerializable("hotspot", hotspot);
					// May be -1 when no location is known yet.
					intent.putExtra("distance", distanceToHotspot(hotspot));
					intent.putExtras(extras);
					walkMode.setFor(intent);
					startActivityForResult(intent, requestFindHotspot);
				}
			}
		}
	}

	private void showEndFound() {
		showMessageById(R.string.end_found);
	}

	private void showStartFound() {
		showMessageById(R.string.start_found);
	}

	/** @return Distance in meters or -1 when not determinable yet */
	public int distanceToHotspot(Hotspot point) {
		if (currentLocation == null) {
			return -1;
		} else {
			Location marker = new Location("");
			marker.setLatitude(point.getLat());
			marker.setLongitude(point.getLon());
			return (int) currentLocation.distanceTo(marker);
		}
	}

	private void registerSensor() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onStop() {
		// The sensor is registered only in expert mode. The null check covers the other modes.
		unregisterSensor();
		super.onStop();
	}

	private void unregisterSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onSelect(int requestCode, long result) {
	}

	@Override
	protected void onDeselect(int requestCode, long result) {
		if (requestCode == 2) {
			// Answer 2 comes from onHotspotChanged. The guard keeps the index at most equal
			// to targets.size().
			if (currentTargetIndex < targets.size()) {
				currentTargetIndex++;
				refreshTargetImage();
			}
		}
		if (requestCode == 3) {
			for (Question question : questions) {
				// search for the question that was found
				if (question.getId() == result) {
					openQuestion(question);
					break;
				}
			}
		}
		if (requestCode == 4) {
			processCurrentTarget();
		}
		if (requestCode == 103) {
			// try to open the current question if it is in range
			openNearbyQuestion();
		}
	}

	@Override
	protected void onErrorDismissed(int errorId) {
	}

	private void openQuestion(Question question) {
		// The id stays in pendingIds, so a question opens at most once per walk here. onCreate
		// clears the set when a new walk begins.
		if (!AppGlobals.pendingIds.contains(question.getId())) {
			AppGlobals.pendingIds.add(question.getId());

			startActivityForResult(new Intent(this, QuestionActivity.class)
					.putExtra("item", question.getId())
					.putExtra("wich_db", question.getDb())
					.putExtra("answerable", true),
				requestQuestion);
		}
	}

	@Override
	public void onHotspotChanged() {
		// The answer returns with id 2, which onDeselect handles by advancing the index.
		showConfirmDialogWithLabels(R.string.confirm_next_target, null, 2, -1, android.R.string.yes, R.string.no);
	}

	@Override
	public void onSkip() {
		// Advances without a bound check. An index past the end simply yields no current target.
		currentTargetIndex++;
		launchFindHotspot();
		refreshTargetImage();
	}

	@Override
	public void onQuestionOpening() {
		currentTargetIndex++;
		launchFindHotspot();
		refreshTargetImage();
	}

	@Override
	public void onTargetClick() {
		Object target = getCurrentTarget();

		if (target != null) {
			if (target instanceof Hotspot) {
				Hotspot hotspot = (Hotspot) target;

				if (!hotspot.isFakeHotspot()) {
					// show the hotspot
					Intent intent = createIntentForItem(HotspotActivity.class, hotspot);
					intent.putExtra("indicates if the hotspot is the current target", true);
					startActivityForResult(intent, requestHotspot);
				}
			} else {
				// Answer 103 is handled in onDeselect through openNearbyQuestion.
				showChoiceDialog(getString(R.string.try_to_find_question), "", 103, -1, -1L, R.string.yes, R.string.no);
			}
		}
	}

	private void openNearbyQuestion() {
		// Assumes the current target is a question, which holds when it comes from choice 103 in
		// onTargetClick. The index advances before opening, so the question's result
		// does not advance it again.
		Question question = (Question) targets.get(currentTargetIndex);
		if (AppUtils.isQuestionNearby(question)) {
			currentTargetIndex++;
			openQuestion(question);
		} else {
			showToast(R.string.toast_not_close_enough_questions);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (getRouteMap() != null) {
			getRouteMap().updateCompassDirection(event, lastLocation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// nothing
	}

	@Override
	public void onTrackLoaded(Exception exception) {
		// if there is no exception, the route was downloaded, so we can go on
		if (exception == null) {
			showWalkScreen();
		} else {
			showErrorResource(R.string.error_loading_route);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save current position in the walking sequence
		outState.putInt(currentTargetIndexKey, currentTargetIndex);
		// save pass accepted flag
		outState.putBoolean(startAcceptedKey, startAccepted);
		outState.putBoolean(startReachedKey, startReached);
		// save the id of the route being walked, if its source route could be loaded
		if (route != null) {
			outState.putLong(currentWalkingRouteKey, route.getId());
		}
		// save the list of reached track points
		outState.putSerializable(foundTargetsKey, foundTargets);

		super.onSaveInstanceState(outState);
	}
}
