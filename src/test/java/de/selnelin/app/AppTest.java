package de.selnelin.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import retrofit.client.Response;

import de.selnelin.app.model.Database;
import de.selnelin.app.model.HotspotFilter;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.RouteFilter;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.walk.WalkActivity;

/**
 * Shared by the app's Robolectric tests: the backend replacement started once per JVM, waiting
 * on the main looper for the app's requests, and the static state the app keeps between tests.
 */
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() {
        backend.Backend.start();
    }

    /** Each test gets a new application; the statics that only the first App.onCreate sets are cleared for it. */
    @After
    public void clearStatics() throws Exception {
        Database database = Database.getInstance(RuntimeEnvironment.getApplication());
        for (brimebex.DaoSession session : new brimebex.DaoSession[]{database.getCache(), database.getOffline(), database.getQueue()}) {
            session.getDatabase().close();
        }
        clear(Persistence.class, "sContext", "sUser");
        clear(Database.class, "instance");
        clear(RouteFilter.class, "sInstance");
        clear(HotspotFilter.class, "sInstance");
        clear(RestClient.class, "instance");
        // A walk's timer outlives its test and would tick into the next one.
        Field timer = WalkActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            ((java.util.Timer) timer.get(null)).cancel();
        }
        clear(WalkActivity.class, "timer");
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper, and lets the app's background requests answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // a screen between two states (a list still laying out) is asked again
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** What an asynchronous RestClient call answers (null on an error). */
    @SuppressWarnings("unchecked")
    public static <T> T answer(Consumer<ApiCallback<T>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ApiCallback<T>() {
            @Override
            public void success(T t, Response response) {
                result.set(t == null ? "" : t);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get() instanceof RetrofitError || "".equals(result.get()) ? null : (T) result.get();
    }

    /** The device's ANDROID_ID. */
    public static final String DEVICE_ID = "3b9f0c27d41e8a65";

    /** A device always has its ANDROID_ID, which Robolectric leaves unset; the app registers push with it. */
    public static void giveDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Starts the app as the launcher does and waits until the start-up login has stored a user. */
    public static MainActivity startApp() {
        giveDeviceId();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> Persistence.getUser() != null);
        return activity;
    }

    /** The text of every shown TextView below the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
