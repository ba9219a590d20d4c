/*
 * Sets a new password from a reset link. The reset token is the last path segment of the Uri that
 * opened the screen; without a Uri the screen closes at once with RESULT_CANCELED. A valid form
 * sends the email, the SHA-1 of the new password and the token in one request. Success shows a
 * dialog whose OK button sets RESULT_OK and finishes, and API errors appear in an error dialog.
 */
package de.selnelin.app.profile;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import de.selnelin.app.R;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseActivity;

import retrofit.client.Response;

public class NewPasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private EditText emailField;
	private String resetToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emailField = (EditText) findViewById(R.id.EtEmail);
		newPasswordField = (EditText) findViewById(R.id.EtNewPassword);
		confirmPasswordField = (EditText) findViewById(R.id.EtNewPassword2);

		findViewById(R.id.BReset).setOnClickListener(this);

		// Cancelled is the default, so any way out other than the success dialog reports cancel.
		setResult(RESULT_CANCELED);
		Uri uri = getIntent().getData();

		if (uri != null) {
			// For example, a link ending in ".../reset/abc123" gives the token "abc123".
			resetToken = uri.getLastPathSegment();
		} else {
			finish();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_new_password;
	}

	@Override
	public void onClick(View v) {
		// Values are used exactly as typed, with no trimming, so spaces count toward the password
		// and the match check.
		String email = emailField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();
		emailField.setError(null);
		newPasswordField.setError(null);
		confirmPasswordField.setError(null);

		// Checks run in order and stop at the first failure, so only one field shows an error at a
		// time.
		if (email == null || email.isEmpty()) {
			emailField.setError(getString(R.string.mandatory));
		} else if (newPassword == null || newPassword.isEmpty()) {
			newPasswordField.setError(getString(R.string.mandatory));
		} else if (confirmPassword == null || confirmPassword.isEmpty()) {
			confirmPasswordField.setError(getString(R.string.mandatory));
		} else if (!newPassword.equals(confirmPassword)) {
			confirmPasswordField.setError(getString(R.string.password_does_not_match));
		} else {
			// Only the hash of the new password is sent, together with the email and the token
			// from the link.
			String pw = AppUtils.sha1(newPassword);
			RestClient.getInstance().recoverPassword2(email, pw, resetToken, new ApiCallback<Void>() {
				@Override
				public void success(Void result, Response response) {
					showPasswordChanged();
				}

				@Override
				public void onApiError(int code, String message) {
					// The server's message is shown in a dialog that has only a title and text.
					showErrorDialog(message);
				}
			});
		}
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title);
		builder.setMessage(message);
		builder.show();
	}

	private void showPasswordChanged() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_changed_title);
		builder.setMessage(R.string.password_changed_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_OK);
				finish();
			}
		});
		builder.show();
	}
}
