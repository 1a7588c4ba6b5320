/*
 * Base class for Robolectric tests. Before each test it clears the view-model factory singleton
 * and installs a test WorkManager that runs work on its own thread. After each test it clears the
 * remote-config values and closes the database. waitFor polls a condition while draining the main
 * looper, and inBackground runs work on a new thread and blocks for the result. collectTexts
 * gathers visible text, and render draws the window into a PNG.
 */
package yinga.media.tz;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import feed.reader.app.MyApplication;

/**
 * Shared set-up: the app under Robolectric, WorkManager on a background thread, and waits for the
 * work that the app posts back to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public MyApplication app;

    @Before
    public void setUpApp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The view-model factory singleton would keep an earlier test's application and database.
        try {
            // Reads the private static "sInstance" field by reflection. If the field is missing or
            // inaccessible, the test fails with an AssertionError.
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Work runs on a separate single thread rather than synchronously, so its effects appear
        // later and tests must poll for them with waitFor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    // The test's database closes with it.
    @After
    public void tearDownApp() {
        // Stops a "default_feeds_json" value set by one test from reaching the next test.
        FirebaseRemoteConfig.getInstance().values.clear();
        app.repository.database.close();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up 30 seconds after the call with an AssertionError. Each pass idles the main
        // looper so that posted callbacks and LiveData deliveries run, then sleeps 20 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    // Database work may not run on the main thread.
    public static <T> T inBackground(Callable<T> work) {
        try {
            // Blocks the calling thread until the work is done. An exception thrown by the work
            // arrives wrapped by the future and is rethrown inside a RuntimeException. Calls are
            // also made from inside waitFor conditions.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the view tree depth-first, adding a parent's text before its children's. Only
     * TextViews that are shown and have non-empty text are collected, and that includes buttons.
     */
    public static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Bitmap render(Activity activity, String pngPath) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Forces an exact 480 by 800 pixel layout from the origin so the output size does not
        // depend on the device setup. The ARGB bitmap is written as a PNG, and try-with-resources
        // closes the file even if compress fails.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(pngPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
