/*
 * Shows one hotspot with image and map tabs. In guided walk modes it also shows a find button that
 * opens the tabs once the user is within AppGlobals.thresholdMeters of the hotspot. The hotspot
 * and the flags from route, from profile, just found and current target come from the intent or
 * the saved bundle. Finding records a HotspotFound in the queue database, adds the id to
 * AppGlobals.doneIds and asks about a quiz; request code 100 in onDeselect then picks a question.
 * The result carries the item id and, if it changed, the favorite flag.
 */
package de.selnelin.app.hotspots;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.questions.QuizQuestionActivity;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import brimebex.Hotspot;
import brimebex.HotspotFound;
import brimebex.QuizQuestion;

public class HotspotActivity extends WalkBaseActivity implements View.OnClickListener {

	/**
	 * Passed when starting the edit screen; onActivityResult checks only the result code, not this
	 * value.
	 */
	private final int editRequestCode = 1;
	private final String fromRouteKey = getClass().getSimpleName() + "from_ROUTE";
	private final String fromProfileKey = getClass().getSimpleName() + "from profile";
	private final String justFoundKey = getClass().getSimpleName() + "just_found";
	private String hotspotKey = getClass().getSimpleName() + "hotspot";
	private final String currentTargetKey = getClass().getSimpleName() + "current_target";

	/**
	 * Favorite state when the tabs were set up, compared with later results to decide whether the
	 * caller must hear of a change.
	 */
	boolean favorite;
	/**
	 * Holds the item id and, if it changed, the favorite flag; finish copies it into resultData.
	 */
	Bundle extras;
	/**
	 * Handed to every setResult here; finish adds extras (item, favorite) to it for the caller.
	 */
	private final Intent resultData = new Intent();
	Hotspot hotspot;
	private View tabsLayout;
	private View findButton;
	private boolean fromRoute;
	private boolean fromProfile;
	private boolean justFound;
	private HotspotMapFragment mapFragment;
	private HotspotImageFragment imageFragment;
	private boolean isCurrentTarget;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_hotspot;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tabsLayout = findViewById(R.id.LlTabs);
		findButton = findViewById(R.id.BFind);

		if (savedInstanceState != null) {
			fromRoute = savedInstanceState.getBoolean(fromRouteKey);
			fromProfile = savedInstanceState.getBoolean(fromProfileKey);
			justFound = savedInstanceState.getBoolean(justFoundKey);
			hotspot = (Hotspot) savedInstanceState.getSerializable(hotspotKey);
			isCurrentTarget = savedInstanceState.getBoolean(currentTargetKey);
		} else {
			fromRoute = getIntent().getBooleanExtra("from_route", false);
			fromProfile = getIntent().getBooleanExtra("from_profile", false);
			justFound = getIntent().getBooleanExtra("just_found", false);
			hotspot = (Hotspot) getIntent().getSerializableExtra("hotspot");
			isCurrentTarget = getIntent().getBooleanExtra("indicates if the hotspot is the current target", false);
		}

		extras = new Bundle();
		extras.putLong("item", getItemId());

		// The result is set before anything else, so the caller gets RESULT_OK for a hotspot that
		// arrived as just found even if the screen is left at once.
		if (justFound) {
			setResult(RESULT_OK, resultData);
		} else {
			setResult(RESULT_CANCELED, resultData);
		}

		setupTabs();

		// Only on first start, so a recreated screen does not store the find again or repeat the
		// quiz dialog.
		if (justFound && savedInstanceState == null) {
			markHotspotFound();
		}
	}

	private void setupTabs() {
		// Loads the hotspot only when neither the intent nor the saved state supplied one.
		if (hotspot == null) {
			hotspot = getHotspot();
		}
		getSupportActionBar().setTitle(hotspot.getTitle());
		favorite = hotspot.isFavorite();

		// Both views start hidden and the walk mode decides which one shows. In NONE, FREE or NEW
		// the tabs show. In EASY, ADVANCED or EXPERT, a hotspot already in doneIds shows the tabs;
		// an unfound current target shows only the find button; an unfound hotspot that is not the
		// target shows neither.
		findButton.setVisibility(View.GONE);
		tabsLayout.setVisibility(View.GONE);

		imageFragment = (HotspotImageFragment) BaseFragment.createFragment(Screen.HOTSPOT_IMAGE);
		// fromProfile goes to the image fragment and fromRoute to the map fragment, and both get
		// the hotspot's db name.
		imageFragment.withWalkMode(walkMode).withItem(getItemId()).withFromParent(fromProfile).withStringArg("wich_db", hotspot.getDb());
		mapFragment = (HotspotMapFragment) BaseFragment.createFragment(Screen.HOTSPOT_MAP);
		mapFragment.withItem(getItemId()).withFromParent(fromRoute).withWalkMode(walkMode).withStringArg("wich_db", hotspot.getDb());

		bindTabs(new BaseFragment[]{imageFragment, mapFragment},
						new Screen[]{Screen.HOTSPOT_IMAGE, Screen.HOTSPOT_MAP}
						,
						R.id.BImage, R.id.BMap);

		if (walkMode == WalkMode.NONE || walkMode == WalkMode.FREE || walkMode == WalkMode.NEW) {
			tabsLayout.setVisibility(View.VISIBLE);
		}
		if (walkMode == WalkMode.EASY
						|| walkMode == WalkMode.ADVANCED
						|| walkMode == WalkMode.EXPERT) {
			if (!AppGlobals.doneIds.contains(hotspot.getId()) && isCurrentTarget) {
				findButton.setVisibility(View.VISIBLE);
				findButton.setOnClickListener(this);
				tabsLayout.setVisibility(View.GONE);
			}

			if (AppGlobals.doneIds.contains(hotspot.getId())) {
				findButton.setVisibility(View.GONE);
				tabsLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(fromRouteKey, fromRoute);
		outState.putBoolean(fromProfileKey, fromProfile);
		outState.putBoolean(justFoundKey, justFound);
		outState.putSerializable(hotspotKey, hotspot);
		outState.putBoolean(currentTargetKey, isCurrentTarget);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDialogOk(int requestCode) {
	}

	@Override
	protected void onSelect(int requestCode, long profileId) {
	}

	@Override
	protected void onDeselect(int requestCode, long profileId) {
		// Picks a question in three passes over all quiz questions in the session. First it keeps
		// those with no answer state (null). If none are left, it keeps those not answered
		// correctly. If all were correct, it resets every state to null, saves them and uses all.
		// For example, states true, false, true leave only the second question after the second
		// pass.
		if (requestCode == 100) {
			List<QuizQuestion> questions = getSession().getQuizQuestionDao().loadAll();
			if (questions.isEmpty()) {
				showToast(R.string.no_questions_for_this_hotspots);
			} else {
				List<QuizQuestion> toDo = new ArrayList<>(questions);
				ListIterator<QuizQuestion> iterator = toDo.listIterator();
				while (iterator.hasNext()) {
					if (Persistence.isCorrectlyAnswered(iterator.next()) != null) {
						iterator.remove();
					}
				}
				if (toDo.isEmpty()) {
					toDo = new ArrayList<>(questions);
					iterator = toDo.listIterator();
					while (iterator.hasNext()) {
						if (Persistence.isCorrectlyAnswered(iterator.next())) {
							iterator.remove();
						}
					}
					if (toDo.isEmpty()) {
						for (QuizQuestion question : questions) {
							Persistence.setCorrectlyAnswered(question, null);
						}
						getSession().getQuizQuestionDao().updateInTx(questions);
						toDo = questions;
					}
				}

				int random = new Random().nextInt(toDo.size());
				launchIntent(createIntentForItem(QuizQuestionActivity.class, toDo.get(random)));
			}
		}
	}

	@Override
	protected void onErrorDismissed(int requestCode) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_hotspot, menu);

		MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
		MenuItem editItem = menu.findItem(R.id.action_edit);

		updateFavoriteItem(favoriteItem);

		// Editing is offered only in walk mode NEW, and favoriting in every other mode.
		if (walkMode != WalkMode.NEW) {
			editItem.setVisible(false);
			favoriteItem.setVisible(true);
		} else {
			editItem.setVisible(true);
			favoriteItem.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_favorite:
				// Asks the server to set the opposite of the current favorite state.
				RestClient.getInstance().setHotspotAsFavorite(Persistence.getUser().getId(), getItemId(), !hotspot.isFavorite(), new BaseRetrofitCallback() {
					@Override
					public void success(Object o, retrofit.client.Response response) {
						onFavoriteResult((Boolean) o, response);
					}

					public void onFavoriteResult(Boolean bool, retrofit.client.Response response) {
						// The flag is kept in extras only while it differs from the state at
						// setup. For example, opened as favorite and toggled off gives
						// favorite=false; toggled on again removes the key.
						if ((favorite && !bool) || (!favorite && bool)) {
							extras.putBoolean("favorite", bool);
						} else {
							extras.remove("favorite");
						}

						hotspot.setFavorite(bool);
						// The local count moves by one in the direction of the new state and is
						// saved with the hotspot.
						hotspot.setFavoriteCount(hotspot.getFavoriteCount() + (bool ? 1 : -1));
						hotspot.update();

						updateFavoriteItem(item);
					}
				});
				break;
			case R.id.action_edit:
				startActivityWithTransition(createIntentForItem(EditHotspotActivity.class, hotspot),
								editRequestCode, findViewById(R.id.container), R.string.transition_image);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateFavoriteItem(MenuItem item) {
		item.setIcon(hotspot.isFavorite() ? R.drawable.ic_action_favorite_on : R.drawable.ic_action_favorite_off);
		item.setTitle(hotspot.isFavorite() ? R.string.action_unfavorite : R.string.action_favorite);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful edit, the tabs are rebuilt from the updated hotspot and the edit
		// result is passed on.
		if (resultCode == RESULT_OK) {
			setupTabs();
			setResult(RESULT_OK, data);
		}

	}

	@Override
	public void onClick(View view) {
		Location currentLocation = AppUtils.getBestLastKnownLocation(this);
		float[] result = new float[1];
		// distanceBetween writes the distance into result[0].
		Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), hotspot.getLat(), hotspot.getLon(), result);
		// Location.distanceBetween gives metres, and that value is compared with
		// AppGlobals.thresholdMeters.
		if (result[0] <= AppGlobals.thresholdMeters) {
			tabsLayout.setVisibility(View.VISIBLE);
			findButton.setVisibility(View.GONE);
			// A null configuration tells HotspotImageFragment to show its more-hotspots button and
			// drop the favorites margin, instead of handling a real configuration change.
			findFragment(Screen.HOTSPOT_IMAGE).onConfigurationChanged(null);
			justFound = true;
			setResult(RESULT_OK, resultData);
			markHotspotFound();
		} else {
			showToast(R.string.toast_not_close_enough_hotspots);
		}
	}

	/**
	 * Stores the find in the queue database with a millisecond timestamp and adds it to doneIds,
	 * which setupTabs checks to show the tabs. The dialog uses request code 100, which onDeselect
	 * handles.
	 */
	private void markHotspotFound() {
		HotspotFound hotspotFound = new HotspotFound();
		hotspotFound.setHotspotId(hotspot.getId());
		hotspotFound.setUserId(Persistence.getUser().getId());
		hotspotFound.setTimestamp(System.currentTimeMillis());
		Database.getInstance(getApplicationContext()).getQueue().getHotspotFoundDao().insertOrReplaceInTx(hotspotFound);
		AppGlobals.doneIds.add(hotspot.getId());
		showConfirmDialogDefault(R.string.do_quiz, R.string.toast_hotspot_found, 100, -1);
	}

	@Override
	public void finish() {
		resultData.putExtras(extras);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Only drops the references to the fragments.
		if (imageFragment != null) {
			imageFragment = null;
		}
		if (mapFragment != null) {
			mapFragment = null;
		}

		super.onDestroy();
	}
}
