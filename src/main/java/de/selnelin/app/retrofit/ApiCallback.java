/*
 * Turns Retrofit results into user-facing error reports. Subclasses supply success. On failure, an
 * HTTP error body is first read as JSON with "code" and "message" and routed to onApiError;
 * anything else goes to handleError, which by default shows or logs a description built by
 * describeError. Dialogs appear only when an activity was given and is resumed. The shared static
 * resources must be set through initResources before any description is built.
 */
package de.selnelin.app.retrofit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;

import de.selnelin.app.R;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.WalkBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class ApiCallback<T> implements Callback<T> {

    /**
     * Null when built by the no-arg constructor, so every dialog path checks it before use.
     */
    private WalkBaseActivity mContext;
    private boolean useDialog;
    /**
     * Static, so one Resources object serves every callback; describeError reads it without a null
     * check, so initResources must run first.
     */
    private static Resources resources;

    public static void initResources(Context context) {
        // Takes the Resources of the application context, so the static field holds no reference
        // to the activity passed in.
        resources = context.getApplicationContext().getResources();
    }

    public ApiCallback() {
        // No activity and no dialogs: showMessage does nothing and showError only logs and builds
        // the text.
        this(null, false);
    }

    public ApiCallback(WalkBaseActivity context, boolean useDialog) {
        this.mContext = context;
        this.useDialog = useDialog;
    }

    protected final Context getContext() {
        return mContext;
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // An error answer with an empty body has no body object and is shown by its status.
        if (retrofitError.getKind() == RetrofitError.Kind.HTTP && retrofitError.getResponse().getBody() != null) {
            // The body is read to the end before parsing; a read failure or a body that is not a
            // JSON object falls back to handleError, as if there were no body.
            try {
                InputStream is = retrofitError.getResponse().getBody().in();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int n;
                while ((n = is.read(b)) != -1) {
                    out.write(b, 0, n);
                }
                is.close();

                // Missing keys do not throw: optInt yields 0 and optString yields "", so
                // {"message":"x"} reaches onApiError as (0, "x").
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                int code = json.optInt("code");
                String message = json.optString("message");
                onApiError(code, message);

            } catch (IOException | JSONException ex) {
                handleError(retrofitError);
            }
        } else {
            handleError(retrofitError);
        }
    }

    /**
     * By default shows the server's message; DelegatingCallback overrides this to intercept codes
     * first.
     */
    public void onApiError(int code, String message) {
        showMessage(message);
    }

    /**
     * Reached for non-HTTP failures, bodiless HTTP errors and error bodies that cannot be parsed.
     */
    public void handleError(RetrofitError retrofitError) {
        showError(retrofitError);
    }

    protected final void showMessage(String message) {
        // Unlike showError, this ignores useDialog; if the activity is not resumed the message is
        // dropped without being logged.
        if ((mContext != null) && mContext.isActivityResumed()) {
            createMessageDialog(message).show();
        }
    }

    protected final void showMessageThen(String message, DialogInterface.OnDismissListener listener) {
        if ((mContext != null) && mContext.isActivityResumed()) {
            AlertDialog dialog = createMessageDialog(message);
            dialog.setOnDismissListener(listener);
            dialog.show();
        }
    }

    protected final void showError(RetrofitError retrofitError) {
        if (useDialog && (mContext != null) && mContext.isActivityResumed()) {
            createErrorDialog(retrofitError).show();
        } else {
            // describeError still runs for its logging, and the returned text is discarded.
            describeError(retrofitError);
        }
    }

    protected final void showErrorThen(RetrofitError retrofitError, DialogInterface.OnDismissListener listener) {
        if (useDialog && (mContext != null) && mContext.isActivityResumed()) {
            AlertDialog dialog = createErrorDialog(retrofitError);
            dialog.setOnDismissListener(listener);
            dialog.show();
        } else {
            describeError(retrofitError);
            // The listener is called at once with a null dialog, so listeners passed here must not
            // depend on their argument.
            listener.onDismiss(null);
        }
    }

    private AlertDialog createMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.error_title);
        builder.setMessage(message);
        return builder.create();
    }

    private AlertDialog createErrorDialog(RetrofitError retrofitError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.error_title);
        builder.setMessage(describeError(retrofitError));
        return builder.create();
    }

    protected final String describeError(RetrofitError retrofitError) {
        Throwable throwable = retrofitError.getCause();
        // Every branch logs the error once before returning. For example, HTTP status 404 with
        // reason "Not Found" gives the error_code text followed by " 404:\nNot Found".
        switch (retrofitError.getKind()) {
            case HTTP:
                Logger.logException(retrofitError);
                return resources.getString(R.string.error_code)
                        + " " + retrofitError.getResponse().getStatus() + ":\n"
                        + retrofitError.getResponse().getReason();
            case NETWORK:
                if (throwable instanceof UnknownHostException) {
                    Logger.logException(retrofitError);
                    return resources.getString(R.string.error_message_unknown_host);
                } else if (throwable instanceof InterruptedIOException) {
                    Logger.logException(retrofitError);
                    return resources.getString(R.string.error_message_interrupted);
                } else if ((throwable instanceof SocketException) || (throwable instanceof SSLException)) {
                    Logger.logException(retrofitError);
                    return resources.getString(R.string.error_message_internet_failure);
                }
                // Other network causes fall through to the generic text below.
                break;

            default: // CONVERSION, UNEXPECTED:
        }
        Logger.logException(retrofitError);
        // The generic text holds the error's class name and message, followed by the try-again
        // line.
        return resources.getString(R.string.error_message)
                + ": " + retrofitError.getClass().getName() + ": "
                + retrofitError.getMessage() + ".\n"
                + resources.getString(R.string.error_message_try_again);
    }

    public final void showToast(int messageId) {
        // Passes the possibly null context from the no-arg constructor straight through.
        AppUtils.showToast(getContext(), messageId);
    }
}
