package com.pelvevan.aftertime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import aftertime.stub.ServerStandIn;

/**
 * The app's start under Robolectric, which is its host here. It does the host's part only: starts
 * the server stand-in and points the app at it, sets up the manifest's providers, launches the
 * LAUNCHER activity, lets its work finish and starts each activity that the app asks for in turn.
 * For every screen it prints the activity's name and visible texts and saves target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * This is shared by every test in the JVM through AppTest, so it is started only once.
     */
    static ServerStandIn server;

    /** Starts the server stand-in once for this JVM and points the app's setting at it. */
    public static synchronized ServerStandIn server() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. url() reports the one actually used.
            server = ServerStandIn.start(0);
            // This is set before any activity is built, here and in AppTest's setUpHost.
            System.setProperty("aftertime.server", server.url());
        }
        return server;
    }

    /** What Android does before any activity: the manifest's providers. */
    public static void setUpProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Lets the app's work finish: the main looper with its delayed posts, AsyncTasks and Volley. */
    public static void settle() throws InterruptedException {
        // The cast holds because AsyncTask's thread pool executor is a ThreadPoolExecutor.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // This ends after 8 quiet rounds in a row, or after 600 rounds. Each round moves the
        // looper 100 ms and sleeps 25 ms, so the cap is 60 s of looper time and about 15 s of
        // sleep.
        for (int quiet = 0, round = 0; quiet < 8 && round < 600; round++) {
            // A positive next scheduled time means a delayed post is still waiting. It counts as
            // busy even when the looper is idle now.
            boolean busy = !looper.isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || looper.getNextScheduledTaskTime().toMillis() > 0 || volleyAtWork();
            looper.idleFor(Duration.ofMillis(100));
            // Any busy round resets the quiet count to zero.
            quiet = busy ? 0 : quiet + 1;
            // This real sleep lets background threads run and post their results back.
            Thread.sleep(25);
        }
    }

    private static boolean volleyAtWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // An idle dispatcher waits on its queue and is not RUNNABLE, so only one doing a
            // request counts.
            if (thread instanceof NetworkDispatcher && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the shown views under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their children are skipped, and so are empty texts. The order is
        // depth-first, parent before children.
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root.isShown() && root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    static void show(String name, View root) throws IOException {
        System.out.println(name + ": " + texts(root));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        // At least 1 × 1, because createBitmap rejects a zero width or height, for example before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    @Test
    public void start() throws Exception {
        server();
        setUpProviders();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This takes the first launcher activity, and throws if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The loop runs until the app starts no further activity.
        for (int screen = 1; intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            show(screen + "-" + type.getSimpleName(), activity.getWindow().getDecorView());
            int n = 0;
            // Dialogs are numbered from 1, counting only those still showing.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    show(screen + "-" + type.getSimpleName() + "-dialog" + (++n), dialog.getWindow().getDecorView());
                }
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component goes to another app, such as a browser or the store. It
            // is printed and skipped.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("  asks another app for " + intent);
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }
}
