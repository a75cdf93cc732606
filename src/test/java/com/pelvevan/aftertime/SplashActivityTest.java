/*
 * Tests the splash screen's start-up and sign-in routing. A start with a network shows the terms
 * checkbox and a sign-in button that is enabled only while the box is ticked. Without a network
 * these controls are hidden, and a different server version brings an update dialog instead. After
 * sign-in the user is checked on the server: unknown users and ones without a birthday go to the
 * language screen with go_where 0, known ones with go_where 1 and their data stored. A user
 * already signed in goes straight to main after the screen fetches data and uploads the motion
 * log.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SplashActivityTest extends AppTest {

    @Test
    public void startShowsTheTermsBoxAndASignInThatOnlyATickEnables() throws Exception {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        CheckBox box = splash.findViewById(R.id.checkBox);
        View signIn = splash.findViewById(R.id.sign_in_button);

        // Start-up stores a positive ratio in preferences.
        assertTrue(prefs().getFloat("ratio", 0) > 0);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        // Sign-in stays disabled until the box is ticked, and unticking disables it again.
        assertFalse(signIn.isEnabled());
        box.performClick();
        assertTrue(signIn.isEnabled());
        box.performClick();
        assertFalse(signIn.isEnabled());
        click(splash.findViewById(R.id.textView17));
        // The policy text opens the privacy policy page on the app's server.
        assertEquals(server.url() + "new_privacy_policy.html", next().getDataString());
    }

    @Test
    public void withoutANetworkTheSignInControlsStayHidden() throws Exception {
        // Null active network info means no connection, so the checkbox, sign-in and policy text
        // all stay gone.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = start(SplashActivity.class, new Intent());

        assertEquals(View.GONE, splash.findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.textView17).getVisibility());
    }

    @Test
    public void anotherVersionOnTheServerBringsTheUpdateDialogThatOpensTheStore() throws Exception {
        // The finally block seeds the version back, so later tests get no update dialog.
        seed("version|1.7.0");
        try {
            SplashActivity splash = start(SplashActivity.class, new Intent());
            Dialog update = dialog();
            assertTrue(update.isShowing());
            // While the update dialog shows, sign-in stays hidden.
            assertEquals(View.GONE, splash.findViewById(R.id.sign_in_button).getVisibility());
            click(update.findViewById(R.id.rate_us_button));
            assertEquals("market://details?id=com.pelvevan.aftertime", next().getDataString());
        } finally {
            seed("version|1.6.0");
        }
    }

    /** Ticks the box, taps sign-in and hands the splash Play services' answer. */
    private Intent signInFromSplash(String name) throws Exception {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        splash.findViewById(R.id.checkBox).performClick();
        // The tap goes to the first child of the sign-in button.
        click(((ViewGroup) splash.findViewById(R.id.sign_in_button)).getChildAt(0));
        // The launched sign-in intent is answered with RESULT_OK and an account, and settle lets
        // the server calls finish before the next screen is read.
        shadowOf(splash).receiveResult(next(), Activity.RESULT_OK, signInAnswer(account(name)));
        settle();
        return next();
    }

    @Test
    public void aNewUserIsRegisteredAndGoesToTheLanguageScreenThenPersonalInfo() throws Exception {
        Intent next = signInFromSplash("Ann");

        assertEquals(LanguagePickActivity.class.getName(), next.getComponent().getClassName());
        // go_where 0 marks a user who still needs personal info.
        assertEquals(0, next.getIntExtra("go_where", -1));
        assertEquals(uuid, ((GoogleSignInAccount) next.getParcelableExtra("google_account")).getId());
        // The check now answers with a null birthday, so the user was registered without one.
        assertEquals("[{\"birthday\":null}]", get("check_user_exist.php?uuid=" + uuid));
    }

    @Test
    public void aLostNetworkAtTheUserCheckBringsBackTheSignIn() throws Exception {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        splash.findViewById(R.id.checkBox).performClick();
        click(((ViewGroup) splash.findViewById(R.id.sign_in_button)).getChildAt(0));
        // The network is lost after the tap but before the answer, so the user check cannot run.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(splash).receiveResult(next(), Activity.RESULT_OK, signInAnswer(account("Flo")));
        settle();

        // No screen starts; sign-in shows again and the progress bar hides.
        assertNull(next());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aUserWithoutBirthdayGoesTheSameWay() throws Exception {
        // The user exists but has no birthday, which routes like a new user.
        seed("user|uuid=" + uuid + "|email=bo@mail.example|Name=Bo");
        Intent next = signInFromSplash("Bo");

        assertEquals(LanguagePickActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("go_where", -1));
    }

    @Test
    public void aKnownUserGoesThroughTheLanguageScreenToMainWithHisDataStored() throws Exception {
        seed("user|uuid=" + uuid + "|email=cy@mail.example|Name=Cy|birthday=1991-02-03|free=3|personal_code=AT77");
        Intent next = signInFromSplash("Cy");

        assertEquals(LanguagePickActivity.class.getName(), next.getComponent().getClassName());
        // go_where 1 marks a known user who goes on to main after the language screen.
        assertEquals(1, next.getIntExtra("go_where", -1));
        assertEquals(uuid, prefs().getString("PREF_UNIQUE_ID", null));
        assertEquals("cy@mail.example", prefs().getString("email", null));
        assertEquals("Cy", prefs().getString("name", null));
        assertEquals("1991-02-03", prefs().getString("birthday", null));
        assertEquals(3, prefs().getInt("free", 0));
        assertEquals("AT77", prefs().getString("personal_code", null));
    }

    @Test
    public void aReturningUserGetsHisDataUploadsHisLogAndOpensMain() throws Exception {
        // Times are formatted in GMT; a start an hour ago with a 24-hour duration means the offer
        // is still running.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String hourAgo = gmt.format(new Date(System.currentTimeMillis() - 3600_000));
        seed("user|uuid=" + uuid + "|email=dee@mail.example|Name=Dee|birthday=1990-05-06|free=2|warning1=1"
                + "|show_warning=1|show_promotion=1|show_ma=1|start_date=" + hourAgo + "|duration=24|free_letter=1");
        // The account is saved as already signed in, so no button press is needed.
        saveSignIn(account("Dee"));
        prefs().edit().putString("language", "en").putString("user_motion", "2026-01-01 10:00:00 1,").commit();
        start(SplashActivity.class, new Intent());

        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("en", LocaleHelper.getLanguage(app()));
        assertEquals("Dee", prefs().getString("name", null));
        assertEquals(2, prefs().getInt("free", 0));
        assertEquals(1, prefs().getInt("warning1", 0));
        // warning2 is not seeded and is stored as -1.
        assertEquals(-1, prefs().getInt("warning2", 0));
        assertEquals(1, prefs().getInt("show_warning", 0));
        assertEquals(1, prefs().getInt("show_promotion", 0));
        assertEquals("1", prefs().getString("show_ma", null));
        // The running offer's free letter and start date are stored under the buy_free keys.
        assertEquals(1, prefs().getInt("buy_free_freeLetter", 0));
        assertEquals(hourAgo, prefs().getString("buy_free_startDate", null));
        // The stored motion log reaches the server as the user's log.
        assertEquals("2026-01-01 10:00:00 1,", server.user(uuid, "log"));
    }

    @Test
    public void aMalformedUserDataAnswerKeepsTheStoredData() throws Exception {
        // free is seeded empty, which makes the answer malformed; the values stored beforehand
        // must survive.
        seed("user|uuid=" + uuid + "|email=fay@mail.example|Name=Fay|birthday=1990-05-06|free=");
        saveSignIn(account("Fay"));
        prefs().edit().putString("language", "en").putString("name", "Fay").putString("birthday", "1990-05-06")
                .putInt("free", 3).commit();
        start(SplashActivity.class, new Intent());

        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("Fay", prefs().getString("name", null));
        assertEquals("1990-05-06", prefs().getString("birthday", null));
        assertEquals(3, prefs().getInt("free", 0));
    }

    @Test
    public void anExpiredBuyFreeOfferIsNotStored() throws Exception {
        // The offer's start date lies years in the past, so its 24 hours are long over.
        seed("user|uuid=" + uuid + "|email=ed@mail.example|Name=Ed|birthday=1990-05-06|free=0"
                + "|start_date=2020-01-01 00:00:00|duration=24|free_letter=1");
        saveSignIn(account("Ed"));
        prefs().edit().putString("language", "en").commit();
        start(SplashActivity.class, new Intent());

        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // The -1 default shows that a 0 was written rather than the key being absent: the expired
        // offer grants no free letter.
        assertEquals(0, prefs().getInt("buy_free_freeLetter", -1));
    }
}
