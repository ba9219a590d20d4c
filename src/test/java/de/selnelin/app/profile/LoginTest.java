/*
 * Runs the app's login, registration, logout, password-reset and re-login paths under Robolectric
 * against the backend. A default CookieHandler installed by record() sees each outgoing request.
 * It appends the path, query and Authorization header to sent, notes paths that declare a
 * Content-Encoding, and blocks the path named by hold() until the test counts down release. sent,
 * encoded and held are reset before each test. Afterwards, stopRecording removes the handler and
 * logs the Facebook login manager out. Helpers open the account screen, start the login screen and
 * hand its result back through the stored loginIntent.
 */
package de.selnelin.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import backend.Backend;
import brimebex.User;
import de.selnelin.app.AppTest;
import de.selnelin.app.MainActivity;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.ResponseConverter;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RoutesFragment;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /** Path, query and Authorization header of each request the app sends. */
    static final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /** Paths of the requests that declared a Content-Encoding. */
    static final Set<String> encoded = ConcurrentHashMap.newKeySet();
    /**
     * The path whose request the handler blocks; volatile because the handler runs on request
     * threads while the test thread sets it.
     */
    static volatile String held;
    /**
     * The test counts this down to let the held request go on.
     */
    static volatile CountDownLatch release;
    /**
     * The intent that started the login screen, kept by openLogin so that finishLogin answers that
     * same request.
     */
    static Intent loginIntent;

    @Before
    public void recordRequests() {
        record();
    }

    /** OkHttp asks the default CookieHandler before each request: it records it, and holds one path while asked to. */
    static void record() {
        sent.clear();
        encoded.clear();
        held = null;
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                // Entries look like "/login_standard.php?t=login [token]": the header value is a
                // list, so it prints in brackets, or as null when absent. wasSent relies on this
                // form.
                sent.add(uri.getPath() + "?" + uri.getQuery() + " " + headers.get("Authorization"));
                if (headers.containsKey("Content-Encoding")) {
                    encoded.add(uri.getPath());
                }
                try {
                    // Blocks the request's thread for at most 20 seconds, so a test that never
                    // counts down still goes on.
                    if (uri.getPath().equals(held)) {
                        release.await(20, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // get may only throw IOException, so an interrupt is passed on as one and that
                    // request fails.
                    throw new IOException(e);
                }
                // No cookies are added to any request.
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
    }

    @After
    public void stopRecording() {
        // Removes the recording handler so it does not outlive the test.
        CookieHandler.setDefault(null);
        // Logs out of the Facebook login manager so that one test's login does not carry into the
        // next.
        LoginManager.getInstance().logOut();
    }

    static void hold(String path) {
        // The fresh latch is set before the path; with both fields volatile, a request that sees
        // the new path also sees this latch.
        release = new CountDownLatch(1);
        held = path;
    }

    static boolean wasSent(String path, String token) {
        // Iterating a synchronized list needs its lock, because request threads may add entries
        // meanwhile.
        synchronized (sent) {
            // A null token matches any header; otherwise the entry must end with the bracketed
            // token, e.g. token abc matches "... [abc]" but not "... [xabc]".
            return sent.stream().anyMatch(s -> s.startsWith(path) && (token == null || s.endsWith("[" + token + "]")));
        }
    }

    static User serverLogin(String email, String password) {
        // Logs in directly through the REST client with the SHA-1 of the password, as the app
        // sends it; the reset test expects null when the backend refuses.
        return answer(cb -> RestClient.getInstance().doStandardLogin(email, AppUtils.sha1(password), cb));
    }

    /** A new MainActivity over the stored user, once its start-up login has answered. */
    static MainActivity restart() {
        // The token before the restart; the new screen's start-up login replaces it, and the wait
        // below ends on that change. This needs a stored user with a token.
        String before = Persistence.getUser().getAccessToken();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> !before.equals(Persistence.getUser().getAccessToken()));
        return main;
    }

    static String header(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(R.id.navigation_drawer).findViewById(id);
        // Returns null when the view is hidden, so a temporary user's hidden e-mail compares as
        // null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The drawer header shows the stored user (the e-mail only when registered) and push is registered with its token. */
    static void waitForHeaderAndPush(MainActivity main) {
        User user = Persistence.getUser();
        // The push registration must carry the current token, which shows it happened after the
        // latest login.
        waitFor(() -> user.getName().equals(header(main, R.id.TvName))
                && (user.getTemporary() ? header(main, R.id.TvEmail) == null : user.getEmail().equals(header(main, R.id.TvEmail)))
                && wasSent("/push_register.php", user.getAccessToken()));
    }

    /** Drawer -> profile -> menu account -> the login/logout button. */
    static void clickLoginLogout(MainActivity main) {
        // The section is selected directly and each fragment is waited for, so the click lands on
        // the account screen's button.
        main.onSectionSelected(MainMenuItem.PROFILE);
        ProfileTest.shown(main, ProfileFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_account);
        ProfileTest.shown(main, UserAccountFragment.class);
        main.findViewById(R.id.BLoginLogout).performClick();
    }

    /** The LoginActivity a temporary user's login button starts. */
    static LoginActivity openLogin(MainActivity main) {
        clickLoginLogout(main);
        // For a temporary user the button starts the login screen; the intent is kept for
        // finishLogin.
        loginIntent = ProfileTest.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    /** Waits for the login screen to close with RESULT_OK and hands that back to the account screen. */
    static void finishLogin(MainActivity main, LoginActivity login) {
        // The login screen closes itself once the login has succeeded.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Null data: the account screen gets only RESULT_OK for its original request.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startWithStoredUserLogsInAgainShowsUserAndRegistersPushAndAFailureStaysSilent() {
        startApp();
        User user = Persistence.getUser();
        // restart returns only after the start-up login has replaced the token; the id shows it is
        // the same user.
        MainActivity main = restart();
        assertEquals(user.getId(), Persistence.getUser().getId());
        assertTrue(wasSent("/login_standard.php?t=login", null));
        waitForHeaderAndPush(main);

        user = Persistence.getUser();
        // With a wrong password on the stored user, the next start-up login fails.
        user.setPassword("wrong");
        sent.clear();
        // Built without the launch intent and not through restart, which would wait for a token
        // change that never comes.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> wasSent("/login_standard.php?t=login", null));
        // About 1.5 s of real time lets the failing answer arrive; after it there must be no
        // dialog, no closing screen and no new token.
        long answered = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());
        assertEquals(user.getAccessToken(), Persistence.getUser().getAccessToken());
    }

    @Test
    public void logInWithPasswordAndMoreInfo() {
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        login.findViewById(R.id.BMoreInfo).performClick();
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), help.getComponent().getClassName());
        // The help screen's item is the media row whose content key is LoginHelpPage, read from
        // the login screen's session.
        assertEquals("LoginHelpPage", login.getSession().getMediaDao().load(help.getLongExtra("item", -1)).getContentKey());

        type(login, R.id.EtEmail, "ben@example.org");
        type(login, R.id.EtPassword, "berge");
        login.findViewById(R.id.BLoginStandard).performClick();
        finishLogin(main, login);
        // The seeded account has id 2, and the header now shows its e-mail.
        assertEquals(2L, (long) Persistence.getUser().getId());
        assertEquals("ben@example.org", header(main, R.id.TvEmail));
        // the header takes its colour from the picture, also when a new screen loads it again
        waitFor(() -> headerColor(main) != 0);
        MainActivity again = restart();
        waitFor(() -> headerColor(again) == headerColor(main));
    }

    static int headerColor(MainActivity main) {
        // The colour is held by the background of TvName's parent; 0 means no ColorDrawable is set
        // yet.
        Drawable background = ((View) main.findViewById(R.id.navigation_drawer).findViewById(R.id.TvName).getParent()).getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @Test
    public void aCancelledGoogleResolutionIsStartedAgainOnTheNextFailure() {
        LoginActivity login = openLogin(startApp());
        ConnectionResult failed = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(login, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        login.onConnectionFailed(failed);
        // A failure with a resolution starts its intent sender for a result under request code
        // 7000.
        ShadowActivity.IntentSenderRequest first = shadowOf(login).getLastIntentSenderRequest();
        assertEquals(7000, first.requestCode);
        // The resolution is cancelled under the same request code; this must not block the next
        // attempt.
        shadowOf(login).callOnActivityResult(7000, Activity.RESULT_CANCELED, null);
        login.onConnectionFailed(failed);
        // A new sender request, not the first one still recorded, shows that the second failure
        // started the resolution again.
        assertNotSame(first, shadowOf(login).getLastIntentSenderRequest());
    }

    /** The login form goes out plain, so it declares no (gzip) Content-Encoding. */
    @Test
    public void loginFormGoesOutWithoutAContentEncoding() {
        // A direct login as the seeded account with id 2; the recording handler saw every request
        // it sent.
        assertEquals(2L, (long) serverLogin("ben@example.org", "berge").getId());
        assertEquals(Collections.emptySet(), encoded);
    }

    /** An answer is read whole across the 1024-byte reads; an error answer without a body shows its status. */
    @Test
    public void answerAcrossReadsAndErrorWithoutBody() throws Exception {
        // 1023 ASCII bytes then ü, which is two bytes in UTF-8, so ü covers bytes 1023 and 1024
        // and is split between the first and second 1024-byte read; the 1028-byte text must come
        // back unchanged.
        String text = String.join("", Collections.nCopies(1023, "a")) + "\u00fcber";
        assertEquals(text, new ResponseConverter().fromBody(
                new TypedByteArray("application/json", text.getBytes(StandardCharsets.UTF_8)), String.class));

        MainActivity main = startApp();
        String url = AppGlobals.baseUrl + "/login_standard.php";
        // A 502 error with a null body goes to the callback's failure, which shows a dialog made
        // of the error_code label, the status and its reason.
        new ApiCallback<User>(main, true) {
            @Override
            public void success(User user, Response response) {
            }
        }.failure(RetrofitError.httpError(url, new Response(url, 502, "Bad Gateway", Collections.emptyList(), null), null, User.class));
        assertEquals(main.getString(R.string.error_code) + " 502:\nBad Gateway", message(latestDialog()));
    }

    @Test
    public void wrongPasswordOffersRecoveryAndSendsTheMail() {
        LoginActivity login = openLogin(startApp());
        type(login, R.id.EtEmail, "anna@example.org");
        type(login, R.id.EtPassword, "falsch");
        login.findViewById(R.id.BLoginStandard).performClick();
        // A wrong password answers with a dialog offering to recover it.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(login.getString(R.string.recover_password_message), message(latestDialog()));
        // The backend prints its mails to standard output, so the positive click and the wait run
        // inside captureOut.
        String mail = captureOut(() -> {
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> latestDialog().isShowing()
                    && login.getString(R.string.recover_password_mail_sent_message).equals(message(latestDialog())));
        });
        assertTrue(mail.contains("mail to anna@example.org"));
        // The login screen stays open after the recovery mail.
        assertFalse(login.isFinishing());
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() {
        LoginActivity login = openLogin(startApp());
        // The address has no @, so the form refuses it before sending.
        type(login, R.id.EtEmail, "anna.example.org");
        type(login, R.id.EtPassword, "wandern");
        login.findViewById(R.id.BLoginStandard).performClick();
        assertEquals(login.getString(R.string.not_valid), ((EditText) login.findViewById(R.id.EtEmail)).getError().toString());
        // Half a second of real time for any request to go out; none to the login path may appear.
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        assertFalse(wasSent("/login_standard.php?t=login", null));
    }

    @Test
    public void googleLoginStoresAndShowsTheUserAndLogsInAgainAtStart() {
        MainActivity main = startApp();
        long temporaryId = Persistence.getUser().getId();
        // A unique address per run, so the backend has no earlier user for it.
        String email = "g" + System.nanoTime() + "@gmail.com";
        Account account = new Account(email, "com.google");
        // The account and an auth token for the scope string the app asks for are placed in the
        // AccountManager, so the login gets the token without a real sign-in.
        AccountManager.get(main).addAccountExplicitly(account, null, null);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // Three dot-separated parts whose middle part is URL-safe Base64 JSON with sub and email
        // claims for this address.
        String idToken = "e30." + Base64.encodeToString(("{\"sub\":\"s" + email + "\",\"email\":\"" + email + "\"}").getBytes(), flags) + ".x";
        AccountManager.get(main).setAuthToken(account, "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", idToken);

        LoginActivity login = openLogin(main);
        login.findViewById(R.id.BLoginGoogle).performClick();
        Intent picker = shadowOf(login).getNextStartedActivity();
        // The picker returns the chosen account's name, as the platform's account chooser does.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        finishLogin(main, login);
        User user = Persistence.getUser();
        // The Google login keeps the temporary user's id: the user is carried over, not replaced.
        assertEquals(temporaryId, (long) user.getId());
        assertEquals("google", user.getProvider());
        assertEquals(email, header(main, R.id.TvEmail));

        main = restart();
        // At start-up the stored Google user logs in through the Google endpoint again.
        assertTrue(wasSent("/login_google.php", null));
        assertEquals(temporaryId, (long) Persistence.getUser().getId());
        waitForHeaderAndPush(main);
    }

    @Test
    public void facebookLoginStoresAndShowsTheUserAndLogsInAgainAtStart() throws Exception {
        MainActivity main = startApp();
        long temporaryId = Persistence.getUser().getId();
        LoginActivity login = openLogin(main);
        login.findViewById(R.id.btLoginFacebook).performClick();
        // A unique picture URL per run; the stored user's large image must equal it.
        String picture = "http://graph.example.org/p" + System.nanoTime() + ".jpg";
        // completeLogin finishes the Facebook login the button started, with a token and a profile
        // of id, name and picture URL.
        LoginManager.completeLogin("fb" + System.nanoTime(), new JSONObject().put("id", "77").put("name", "Fe Buk")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", picture))));
        finishLogin(main, login);
        User user = Persistence.getUser();
        assertEquals(temporaryId, (long) user.getId());
        assertEquals("facebook", user.getProvider());
        assertEquals(picture, user.getImgL());
        // The Facebook login makes the user non-temporary while keeping its id.
        assertFalse(user.getTemporary());

        main = restart();
        assertTrue(wasSent("/login_facebook.php", null));
        assertEquals(temporaryId, (long) Persistence.getUser().getId());
        waitForHeaderAndPush(main);
    }

    @Test
    public void newPasswordFromTheMailLinkRefusesAMismatchAndResets() {
        startApp();
        String email = "reset" + System.nanoTime() + "@example.org";
        // Registers the e-mail with the old password for the current user's id, directly through
        // the REST client.
        LoginTest.<User>answer(cb -> RestClient.getInstance().registerUser(email, AppUtils.sha1("old"), Persistence.getUser().getId(), cb));
        String mail = captureOut(() -> LoginTest.<Void>answer(cb -> RestClient.getInstance().recoverPassword(email, cb)));
        // The mail carries the reset link; the pattern takes the first http URL that ends in
        // /reset_password/ and a word token.
        Matcher link = Pattern.compile("http\\S*/reset_password/\\w+").matcher(mail);
        assertTrue(link.find());

        NewPasswordActivity screen = Robolectric.buildActivity(NewPasswordActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()))).setup().get();
        type(screen, R.id.EtEmail, email);
        type(screen, R.id.EtNewPassword, "neu1");
        type(screen, R.id.EtNewPassword2, "neu2");
        screen.findViewById(R.id.BReset).performClick();
        // Mismatched passwords are refused on the second field, and no dialog appears.
        assertEquals(screen.getString(R.string.password_does_not_match),
                ((EditText) screen.findViewById(R.id.EtNewPassword2)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        type(screen, R.id.EtNewPassword2, "neu1");
        screen.findViewById(R.id.BReset).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(screen.getString(R.string.password_changed_message), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        // The old password no longer logs in; the new one does, for the same e-mail.
        assertNull(serverLogin(email, "old"));
        assertEquals(email, serverLogin(email, "neu1").getEmail());
    }

    @Test
    public void registerCarriesTheTemporaryUserOverAndLogOutStartsANewOne() {
        MainActivity main = startApp();
        long temporaryId = Persistence.getUser().getId();
        LoginActivity login = openLogin(main);
        String email = "reg" + System.nanoTime() + "@example.org";
        type(login, R.id.EtEmail, email);
        type(login, R.id.EtPassword, "secret");
        login.findViewById(R.id.BRegister).performClick();
        finishLogin(main, login);
        // Registering keeps the temporary id and makes the user a registered one.
        assertEquals(temporaryId, (long) Persistence.getUser().getId());
        assertFalse(Persistence.getUser().getTemporary());
        assertEquals(email, header(main, R.id.TvEmail));
        User registered = serverLogin(email, "secret");
        assertEquals(temporaryId, (long) registered.getId());
        // Back leaves the account screen; the backend's device record then points at the
        // registered user.
        main.onBackPressed();
        waitFor(() -> Backend.device(DEVICE_ID) != null && Backend.device(DEVICE_ID).get("user_id").asLong() == registered.getId());

        // the new temporary user's registration waits until the logout's unregistration is seen
        hold("/push_register.php");
        clickLoginLogout(main);
        // The logout is done once a different user is stored.
        waitFor(() -> Persistence.getUser() != null && !registered.getId().equals(Persistence.getUser().getId()));
        // The unregistration went out with the logged-out user's token, and the backend dropped
        // the device while the new registration was still held.
        assertTrue(wasSent("/push_unRegister.php", registered.getAccessToken()));
        waitFor(() -> Backend.device(DEVICE_ID) == null);
        release.countDown();
        // After the release, the new user's registration can go out; the user is temporary and the
        // routes screen is shown.
        assertTrue(Persistence.getUser().getTemporary());
        ProfileTest.shown(main, RoutesFragment.class);
        waitForHeaderAndPush(main);
    }

    /** A log out while the cache holds no route asks for the routes as the new temporary user, once it exists. */
    @Test
    public void logOutWithNoCachedRouteListsTheRoutesAsTheNewTemporaryUser() {
        MainActivity main = startApp();
        String email = "out" + System.nanoTime() + "@example.org";
        // Registers the current user directly through the REST client, then empties the route
        // cache so the routes list must come from the server.
        LoginTest.<User>answer(cb -> RestClient.getInstance().registerUser(email, AppUtils.sha1("secret"), Persistence.getUser().getId(), cb));
        Database.getInstance(main).getCache().getRouteDao().deleteAll();
        // Holding the temporary-user request leaves the app without a user for a while, the window
        // in which it must not ask for routes yet.
        hold("/login_standard.php");
        clickLoginLogout(main);
        waitFor(() -> wasSent("/login_standard.php?t=create_temporary_user", null));
        // One second of real time with the request still held, before the release lets the new
        // user be created.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        release.countDown();
        waitFor(() -> Persistence.getUser() != null);
        assertTrue(Persistence.getUser().getTemporary());
        RoutesFragment routes = (RoutesFragment) ProfileTest.shown(main, RoutesFragment.class);
        waitFor(() -> !ProfileTest.rows(routes).isEmpty());
        // The routes request carried the new temporary user's token.
        assertTrue(wasSent("/routes.php?t=get&", Persistence.getUser().getAccessToken()));
        // No error dialog appeared during the held window.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void codeThreeLogsInAgainAndSendsTheRequestOnceMore() {
        MainActivity main = startApp();
        User user = Persistence.getUser();
        // An expired token on the stored user, which the next request sends.
        user.setAccessToken("expired");
        main.onSectionSelected(MainMenuItem.PROFILE);
        waitFor(() -> !"expired".equals(Persistence.getUser().getAccessToken()));
        String token = Persistence.getUser().getAccessToken();
        assertEquals(user.getId(), Persistence.getUser().getId());
        // The repeated expanded-user request carries the fresh token.
        waitFor(() -> wasSent("/users.php?t=get_user_expanded", token));
        // The first attempt went out with the expired token, and the login that followed also
        // carried it in its header.
        assertTrue(wasSent("/users.php?t=get_user_expanded", "expired"));
        assertTrue(wasSent("/login_standard.php?t=login", "expired"));
    }

    /** What the backend prints (its mails) while the action runs. */
    static String captureOut(Runnable action) {
        // The current stream is put back in finally, even when the action throws or an assertion
        // inside it fails.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush, so each println reaches the buffer at once.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        // Decoded with the platform's default charset.
        return bytes.toString();
    }
}
