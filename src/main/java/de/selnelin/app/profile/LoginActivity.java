/*
 * Runs the sign-in screen, which offers four routes: email login, email registration, Facebook and
 * Google. Each route ends in a RestClient call whose success sets RESULT_OK and finishes the
 * screen. Email and password are checked in the form, and the password is hashed before it is
 * sent. Facebook results reach the registered button callback through callbackManager, then a
 * Graph profile request, then loginWithFacebook. Google needs a fixed call order: account picker,
 * onActivityResult, a token stored in googleToken, a GoogleApiClient connect, and finally
 * onConnected, which copies the profile into the persisted user and logs in.
 */
package de.selnelin.app.profile;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.Media;
import brimebex.MediaDao;
import brimebex.User;

public class LoginActivity extends WalkBaseActivity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private EditText emailField;
	private EditText passwordField;
	private View moreInfoButton;
	/**
	 * Receives every activity result, whatever its request code, so the Facebook button's callback
	 * registered in onCreate gets its login result.
	 */
	private CallbackManager callbackManager;

	/**
	 * Set in onTokenReceived just before connect(), and read later in onConnected when the Google
	 * login request is sent.
	 */
	String googleToken;
	/**
	 * Built once, with the first picked account name, and reused afterwards. A later pick only
	 * reconnects this client and does not change that account name.
	 */
	GoogleApiClient googleApiClient;
	/**
	 * True while a resolution screen started by onConnectionFailed is open, so further failures do
	 * not start a second one.
	 */
	private boolean isResolving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emailField = (EditText) findViewById(R.id.EtEmail);
		passwordField = (EditText) findViewById(R.id.EtPassword);

		findViewById(R.id.BLoginStandard).setOnClickListener(this);
		findViewById(R.id.BRegister).setOnClickListener(this);
		findViewById(R.id.BLoginGoogle).setOnClickListener(this);

		// The SDK is initialised before the CallbackManager is created and before the LoginButton
		// is configured.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();
		LoginButton loginButton = (LoginButton) findViewById(R.id.btLoginFacebook);
		// Asks Facebook for the public profile and the email address; the profile request below
		// reads the picture from that profile.
		List<String> permissions = new ArrayList<String>();
		permissions.add("public_profile");
		permissions.add("email");
		loginButton.setReadPermissions(permissions);
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				fetchFacebookProfile(loginResult);
			}

			@Override
			public void onCancel() {
				onFacebookCancel();
			}

			@Override
			public void onError(FacebookException exception) {
				onFacebookError(exception);
			}
		});
		moreInfoButton = findViewById(R.id.BMoreInfo);
		moreInfoButton.setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A resolution that was cancelled has ended too, so a later failure is resolved again.
		if (requestCode == 7000) {
			isResolving = false;
		}
		// Only successful results reach the switch. The Facebook forwarding at the end still runs
		// for every result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// an account was chosen in the Google account picker
				case 2000:
				case 3000: {
					// The picker returns the chosen account name in this extra.
					final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					new AuthErrorCallback() {
						@Override
						protected void onTokenReceived(String token) {
							googleToken = token;
							if (googleApiClient == null) {
								googleApiClient = new GoogleApiClient.Builder(LoginActivity.this).addConnectionCallbacks
									(LoginActivity.this).addOnConnectionFailedListener(LoginActivity.this).addApi(Plus.API).setAccountName(accountName).addScope(Plus.SCOPE_PLUS_PROFILE).build();
							}
							googleApiClient.connect();
						}
					}.execute(accountName);
				}
				break;
				// returning from the resolution of a failed Google connection
				case 7000:
					// A reconnect is started only if one is not already in progress.
					if (!googleApiClient.isConnecting()) {
						googleApiClient.connect();
					}
					break;
			}
		}
		// Runs after the Google handling and is not limited to a request code.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDialogOk(int dlgId) {
	}

	@Override
	protected void onSelect(int position, long id) {
	}

	@Override
	protected void onDeselect(int position, long id) {
	}

	@Override
	protected void onErrorDismissed(int dlgId) {
	}

	private void onFacebookError(FacebookException exception) {
		// The SDK is initialised before LoginManager is used. Logging out clears the failed
		// Facebook session so the next button press starts a fresh login.
		FacebookSdk.sdkInitialize(getApplicationContext());
		LoginManager.getInstance().logOut();
		showError(exception);
	}

	private void onFacebookCancel() {
	}

	private void fetchFacebookProfile(final LoginResult loginResult) {
		// The callback runs after the Graph call completes. It logs in with or without a picture.
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest
			.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject userJson, GraphResponse response) {
				String imgUrl = null;
				try {
					// the following line extracts the profile picture from the JSON object if possible
					imgUrl = userJson.getJSONObject("picture").getJSONObject("data").getString("url");
				} catch (Exception e) {
					Logger.logException(e);
				}
				loginWithFacebook(loginResult.getAccessToken().getToken(), imgUrl);
			}
		});
		Bundle parameters = new Bundle();
		// picture.type(large) makes the response carry picture.data.url, which the callback reads.
		parameters.putString("fields", "picture.type(large),id,name,link,email,cover");
		request.setParameters(parameters);
		request.executeAsync();
	}

	public void loginWithFacebook(String token, String imgUrl) {
		// The persisted user is changed directly. With a null imgUrl, its existing large image is
		// kept.
		User user = Persistence.getUser();
		if (imgUrl != null) {
			user.setImgL(imgUrl);
		}
		RestClient.getInstance().doFacebookLogin(user, token, new BaseRetrofitCallback<User>() {
			@Override
			public void success(User user, Response response) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void failure(RetrofitError error) {
				// Same logout as onFacebookError, then the base callback's usual failure handling.
				FacebookSdk.sdkInitialize(getApplicationContext());
				LoginManager.getInstance().logOut();
				super.failure(error);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.BLoginStandard:
				// Login and registration share one form and one validation; the flag picks the
				// request.
				submitCredentials(false);
				break;
			case R.id.BRegister:
				submitCredentials(true);
				break;
			case R.id.BLoginGoogle:
				pickGoogleAccount();
				break;
			case R.id.BMoreInfo:
				showMoreInfo();
				break;
		}
	}

	private void showMoreInfo() {
		// unique() gives the single stored entry with this key, or null when there is none.
		Media help = getSession().getMediaDao().queryBuilder().where(MediaDao.Properties.ContentKey.eq("LoginHelpPage"))
			.unique();

		if (help != null) {
			Intent intent = createIntentForItem(MediaActivity.class, help);
			// Opens the entry with a shared-element transition that starts from the info button.
			startActivityWithSharedView(intent, moreInfoButton, R.string.transition_screen);
		} else {
			showMessage("Not found");
		}
	}

	private void pickGoogleAccount() {
		try {
			// Only accounts of type "com.google" are listed. The choice comes back in
			// onActivityResult under request code 2000.
			Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
				false, null, null, null, null);
			launchForResult(accountPicker, 2000);
		} catch (ActivityNotFoundException e) {
			// Without a picker activity the error is logged and nothing else happens.
			Logger.logException(e);
		}

	}

	private void submitCredentials(final boolean register) {
		// Old errors are cleared first, and only the first failing check marks a field. For
		// example, with both fields empty only the email field shows "mandatory", and the password
		// is not checked.
		emailField.setError(null);
		passwordField.setError(null);
		String email = getTrimmedText(emailField);
		if (email == null || email.isEmpty()) {
			emailField.setError(getString(R.string.mandatory));
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailField.setError(getString(R.string.not_valid));
		} else {
			String password = getTrimmedText(passwordField);
			if (password == null || password.isEmpty()) {
				passwordField.setError(getString(R.string.mandatory));
			} else {
				// Both login and registration send the SHA-1 of the trimmed password, never the
				// typed text.
				password = AppUtils.sha1(password);
				if (register) {
					// Registration also sends the id of the locally persisted user.
					RestClient.getInstance().registerUser(email, password, Persistence.getUser().getId(),
						new BaseRetrofitCallback<User>() {
							@Override
							public void success(User user, Response response) {
								setResult(RESULT_OK);
								finish();
							}
						});
				} else {
					RestClient.getInstance().doStandardLogin(email, password, new BaseRetrofitCallback<User>() {
						@Override
						public void success(User user, Response response) {
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void failure(RetrofitError error) {
							// A 401 from login offers password recovery instead of the generic
							// error. Any other failure, including one with no HTTP response, goes
							// to the base handler.
							if (error != null && error.getResponse() != null
								&& error.getResponse().getStatus() == 401) {
								showRecoverPasswordDialog();
							} else {
								super.failure(error);
							}
						}
					});
				}
			}
		}
	}

	final void showRecoverPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.recover_password_title);
		builder.setMessage(R.string.recover_password_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Recovery uses whatever the email field holds when Yes is tapped.
				recoverPassword();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void recoverPassword() {
		String email = getTrimmedText(emailField);
		RestClient.getInstance().recoverPassword(email, new BaseRetrofitCallback<Void>() {
			@Override
			public void success(Void result, Response response) {
				showRecoverMailSent();
			}
		});
	}

	final void showRecoverMailSent() {
		showDialogById(R.string.recover_password_mail_sent_message, R.string.recover_password_mail_sent_title, -1);
	}

	@Override
	public void onConnected(Bundle bundle) {
		// When no person is available, the profile is not copied, but the Google login is still
		// sent.
		if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
			Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);
			Persistence.getUser().setName(person.getDisplayName());
			// Swaps the size parameter in the image URL. For example, "...photo.jpg?sz=50" becomes
			// "...photo.jpg?sz=640", and that one URL is stored as both the large and the small
			// image.
			String imgUrl = person.getImage().getUrl().replaceAll("sz=50", "sz=640");
			Persistence.getUser().setImgL(imgUrl);
			Persistence.getUser().setImgS(imgUrl);
		}
		// The client is needed only to read the profile, so it disconnects before the REST login.
		googleApiClient.disconnect();

		RestClient.getInstance().doGoogleLogin(Persistence.getUser(), googleToken, new BaseRetrofitCallback<User>() {
			@Override
			public void success(User user, Response response) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// With no resolution, or with one already open, the failure is ignored.
		if (!isResolving && connectionResult.hasResolution()) {
			try {
				isResolving = true;
				startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
					7000, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// When the resolution cannot be launched, the flag is reset and a plain reconnect
				// is tried.
				isResolving = false;
				googleApiClient.connect();
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnects a connected Google client when the screen stops.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

}
