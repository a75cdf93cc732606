/*
 * Base class for the Robolectric tests. Before each test it gets the shared local server through
 * AppStart.server(), installs the manifest's content providers and clears the static sign-in store
 * of Play services, so each test starts as a fresh process would. Subclasses then seed server data
 * and preferences and start an activity with start(). start() runs the activity to the resumed
 * state and waits for its work to settle. The other helpers read the next started intent, the
 * dialogs and the visible texts.
 */
package com.pelvevan.aftertime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import aftertime.stub.ServerStandIn;

/**
 * What the tests share: the server stand-in on loopback, the host's part (providers, the answers
 * of Play services and of the store) and a few ways to look at the screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * The same instance in every test, since AppStart.server() starts it only once per JVM.
     */
    protected ServerStandIn server;
    /**
     * A new random id for each test instance. It serves as the Google account id and as the
     * server's user key, so records from different tests don't share a user.
     */
    protected String uuid = UUID.randomUUID().toString();

    @Before
    public void setUpHost() throws Exception {
        server = AppStart.server();
        AppStart.setUpProviders();
        // A new process: Play services' sign-in keeps its store in static fields.
        for (Class<?> type : new Class<?>[]{Storage.class, Class.forName("com.google.android.gms.auth.api.signin.internal.zbn")}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** An earlier sign-in, saved as Play services saves it. */
    protected void saveSignIn(GoogleSignInAccount account) {
        // Saves the account where the Play services sign-in looks for an earlier sign-in, so
        // GoogleLoginActivity finds it on start.
        Storage.getInstance(app()).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        // The same file name that PersonalInfoActivity and ProfileActivity use.
        return app().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
    }

    /** Lines for the server stand-in, as in its data file; "\t" parts, one record a line. */
    protected void seed(String... lines) throws Exception {
        // The lines are joined with newlines and each "|" becomes a tab, so "user|uuid=u1|free=4"
        // is loaded as "user\tuuid=u1\tfree=4".
        server.load(new StringReader(String.join("\n", lines).replace("|", "\t")));
    }

    protected String get(String script) throws Exception {
        // Fetches the script's reply from the local server directly, which gives the expected
        // value without going through the app.
        try (InputStream in = new URL(server.url() + script).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    protected static void settle() throws InterruptedException {
        AppStart.settle();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setClass replaces any component already on the intent. setup() takes the activity
        // through create, start, resume and visible before settle waits for its background work.
        T activity = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
        settle();
        return activity;
    }

    protected Intent next() {
        // Removes and returns the oldest started-activity intent not yet taken, or null; each call
        // consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected GoogleSignInAccount account(String name) throws Exception {
        return GoogleSignInAccount.zab("{\"id\":\"" + uuid + "\",\"email\":\"" + name.toLowerCase()
                + "@mail.example\",\"displayName\":\"" + name + "\",\"expirationTime\":\"" + Long.MAX_VALUE
                + "\",\"obfuscatedIdentifier\":\"" + uuid + "\",\"grantedScopes\":[]}");
    }

    /** The result intent that Play services' sign-in screen sends back. */
    protected Intent signInAnswer(GoogleSignInAccount account) {
        // The two extras a successful sign-in result carries: the account and a success status.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** A picture on this device, as a picker hands it over. */
    protected Uri image() throws Exception {
        File file = File.createTempFile("picked", ".png", app().getCacheDir());
        // A 40 by 30 solid blue PNG, written to the cache directory and returned as a file: URI.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    protected Dialog dialog() {
        // The dialog Robolectric recorded most recently, or null when there is none.
        return ShadowDialog.getLatestDialog();
    }

    protected List<String> texts(Activity activity) {
        return AppStart.texts(activity.getWindow().getDecorView());
    }

    protected List<String> texts(Dialog dialog) {
        return AppStart.texts(dialog.getWindow().getDecorView());
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    protected void click(View view) throws InterruptedException {
        // performClick runs the listener synchronously; settle then lets the tasks and requests it
        // started finish before the assertions.
        view.performClick();
        settle();
    }
}
