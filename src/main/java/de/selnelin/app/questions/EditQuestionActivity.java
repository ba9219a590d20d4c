/*
 * Lets the user create or edit a route question with a text, one correct answer, one wrong answer
 * and a photo. onCreate reads the new-versus-edit mode from saved state or the "new" extra, and
 * when editing it loads the question by item id and fills the fields. A picked photo is kept only
 * when getPhotoAddress yields an address for it, and that address later supplies the question's
 * position. Saving validates the inputs, writes the question through the question DAO and finishes
 * with RESULT_OK. The remove menu deletes the question and reports result code -2.
 */
package de.selnelin.app.questions;

import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.PhotoProvider;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.Date;

import brimebex.Question;

public class EditQuestionActivity extends WalkBaseActivity implements View.OnClickListener {

	private EditText textInput;
	private EditText correctInput;
	private EditText wrongInput;
	private ImageView imageView;

	private Question question;
	private Uri imageUri;
	private boolean isNew;
	/**
	 * Key for keeping isNew across recreation; getClass() gives the runtime class, so a subclass
	 * gets its own key.
	 */
	private final String newStateKey = getClass().getName() + " new question";
	/**
	 * Address of the chosen photo; null until a photo with an address is picked, and saveQuestion
	 * may fill it from the last known location.
	 */
	private Address address;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit_question;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageView = (ImageView) findViewById(R.id.Iv);
		imageView.setOnClickListener(this);

		textInput = (EditText) findViewById(R.id.EtText);
		correctInput = (EditText) findViewById(R.id.EtCorrect);
		wrongInput = (EditText) findViewById(R.id.EtWrong);

		findViewById(R.id.BSave).setOnClickListener(this);

		bindImageSelect();

		// Saved state takes precedence over the intent extra, so the mode survives recreation; a
		// missing extra defaults to false and means editing.
		if (savedInstanceState != null) {
			isNew = savedInstanceState.getBoolean(newStateKey);
		} else {
			isNew = getIntent().getBooleanExtra("new", false);
		}

		if (!isNew) {
			getSupportActionBar().setTitle(R.string.edit_question);
			// When editing, getItemId() is the question's own id, whereas for a new question
			// saveQuestion uses it as the route id.
			question = getSession().getQuestionDao().load(getItemId());
			// Only a local large image is previewed, turned into a file URI from its stored path.
			if (question.getImgLLocal() != null)
				AppUtils.loadImage(Uri.parse("file://" + question.getImgLLocal()), imageView, R.drawable.placeholder, this);

			textInput.setText(question.getText());
			correctInput.setText(question.getAnswerCorrect());
			wrongInput.setText(question.getAnswerWrong());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(newStateKey, isNew);
	}

	@Override
	protected void onDialogOk(int request) {

	}

	@Override
	protected void onSelect(int request, long itemId) {

	}

	@Override
	protected void onDeselect(int request, long itemId) {

	}

	@Override
	protected void onImageSelected(Uri uri) {
		// An edited question supplies its own route id; for a new question the item id already is
		// the route id.
		Long routeID = question != null ? question.getRouteId() : getItemId();
		// When the photo yields no address, the picked URI and the preview stay unchanged, and
		// address is left null.
		address = getPhotoAddress(uri, loadRoute(routeID));

		if (address != null) {
			imageUri = uri;
			AppUtils.loadImage(imageUri, imageView, R.drawable.ic_image, this);
		}
	}

	@Override
	protected void onErrorDismissed(int requestCode) {

	}

	@Override
	public void finish() {
		// Every exit, including the one after a save, deletes the file behind the picked image
		// URI, so saveQuestion's PhotoProvider.setImages call runs before this deletion.
		if (imageUri != null) Persistence.deleteFile(imageUri);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_remove, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_remove:
				// A question that was never saved has nothing to delete, so the screen just
				// finishes without setting a result.
				if (question != null) {
					getSession().getQuestionDao().delete(question);
					if (imageUri != null) Persistence.deleteFile(imageUri);
					Persistence.deleteLocalImages(question);
					// -2 tells the caller the question was removed, distinct from RESULT_OK (-1)
					// and RESULT_CANCELED (0).
					setResult(-2, createItemIntent(question));
				}
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// Saves and closes only when every check passes; otherwise the screen stays open with the
		// errors shown.
		final String text = getTrimmedText(textInput);
		final String correct = getTrimmedText(correctInput);
		final String wrong = getTrimmedText(wrongInput);

		if (validateInput(text, correct, wrong)) {
			saveQuestion(text, correct, wrong);
			finish();
		}
	}

	/**
	 * A question, like a hotspot, is saved only with a photo.
	 */
	protected boolean isImageOptional() {
		return false;
	}

	/**
	 * Clears old errors first so corrected fields lose stale marks, then runs every check instead
	 * of stopping at the first, so all problems show at once.
	 */
	private boolean validateInput(String text, String correct, String wrong) {
		boolean inputOk = true;
		textInput.setError(null);
		correctInput.setError(null);
		wrongInput.setError(null);
		if (text == null || text.isEmpty()) {
			textInput.setError(getString(R.string.mandatory));
			inputOk = false;
		}
		if (correct == null || correct.isEmpty()) {
			correctInput.setError(getString(R.string.mandatory));
			inputOk = false;
		}
		if (wrong == null || wrong.isEmpty()) {
			wrongInput.setError(getString(R.string.mandatory));
			inputOk = false;
		}
		// The photo check passes on a newly picked photo or a stored local image; for example,
		// editing a question whose getImgLLocal is set passes without a new pick.
		if (!isImageOptional() && imageUri == null && (question == null || question.getImgLLocal() == null)) {
			showToast(R.string.toast_no_image_question);
			inputOk = false;
		}
		return inputOk;
	}

	private void saveQuestion(String text, String correct, String wrong) {
		// This local variable shadows the field; this.question is the loaded question, or null for
		// a new one.
		final Question question;
		// Without a photo address, a new question's position falls back to the device's last known
		// location; an edited one keeps its own.
		if (address == null && this.question == null) {
			Location location = AppUtils.getBestLastKnownLocation(this);
			address = AppUtils.reverseGeocode(this, location.getLatitude(), location.getLongitude(), null);
		}

		if (this.question != null) {
			question = this.question;
		} else {
			// A new question is queued, tied to the route id, and given a route server id only
			// when the walk is not in NEW mode.
			question = new Question();
			question.setQueue(true);
			question.setRouteId(getItemId());
			if (walkMode != WalkMode.NEW)
				question.setRouteServerId(getItemId());
			question.setAuthorId(Persistence.getUser().getId());
			question.setCreated(new Date());
		}

		// Every save, new or edited, sets the question to be published.
		question.setPublish(true);

		question.setText(text);
		question.setAnswerCorrect(correct);
		question.setAnswerWrong(wrong);

		// With no address, an edited question keeps its stored coordinates, zip, locality and
		// province.
		if (address != null) {
			question.setLat(address.getLatitude());
			question.setLon(address.getLongitude());
			question.setZip(address.getPostalCode());
			question.setLocation(address.getLocality());
			question.setProvince(address.getAdminArea());
		}

		// The question is persisted before PhotoProvider.setImages runs, then updated again so
		// that any changes setImages makes to it are stored.
		getSession().getQuestionDao().insertOrReplaceInTx(question);
		PhotoProvider.setImages(imageUri, question, this);
		getSession().getQuestionDao().update(question);
		setResult(RESULT_OK, createItemIntent(question));
	}
}
