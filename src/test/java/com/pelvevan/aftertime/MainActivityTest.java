/*
 * Checks MainActivity against the local server and the stored preferences. It covers the hourly
 * greeting, the name, the free-letter count and the letter totals, plus the settings dialog's
 * language spinner and links. It also covers the FAQ dialog, spam warnings and a ban, the
 * discounted promotion purchase, the time-limited buy-free offer and the profile screen. Every
 * test starts from the same signed-in user, seeded on the server and in the "PREF_UNIQUE_ID"
 * preferences. Tests that need more fields add them on their own.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainActivityTest extends AppTest {

    @Before
    public void signedIn() throws Exception {
        // The same user is stored on the server and in local preferences, with free set to 4 on
        // both sides; the promotion test raises it to 9.
        seed("user|uuid=" + uuid + "|email=jo@mail.example|Name=Jo|birthday=1990-01-01|free=4");
        prefs().edit().putString("PREF_UNIQUE_ID", uuid).putString("email", "jo@mail.example").putString("name", "Jo")
                .putInt("free", 4).putString("language", "en").commit();
    }

    @Test
    public void mainGreetsByTheHourAndShowsNameLettersAndTotals() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The expected greeting uses the same hour thresholds: morning before 12, afternoon from
        // 12 through 16, evening from 17. For example, 16:59 has hour 16 and gives afternoon.
        int greeting = hour < 12 ? R.string.morning_salutation : hour < 17 ? R.string.afternoon_salutation : R.string.evening_salutation;
        // The totals are read straight from the server's reply, so the check holds whatever counts
        // the server returns; element 0 maps to total_ss and element 1 to total_sss.
        JSONArray totals = new JSONArray(get("get_letter_count.php"));

        assertEquals(main.getString(greeting), text(main.getWindow().getDecorView(), R.id.textView11));
        assertEquals("Jo", text(main.getWindow().getDecorView(), R.id.textView15));
        assertEquals("4 letters", text(main.getWindow().getDecorView(), R.id.free));
        assertEquals(totals.getJSONObject(0).getString("number"), text(main.getWindow().getDecorView(), R.id.total_ss));
        assertEquals(totals.getJSONObject(1).getString("number"), text(main.getWindow().getDecorView(), R.id.total_sss));
        // personal_sub is expected to be "user_" followed by the account id.
        assertEquals("user_" + uuid, prefs().getString("personal_sub", null));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(View.GONE, main.findViewById(R.id.promotion_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.promotion_button_two).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_ban).getVisibility());
        assertNull(dialog());
    }

    @Test
    public void settingsChangeTheLanguageAndOpenPrivacyTermsAndRating() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        click(main.findViewById(R.id.imageView14));
        Dialog settings = dialog();
        Spinner spinner = settings.findViewById(R.id.spinner);
        // Position 0 with no sub_language stored, since this setup stores only language "en".
        assertEquals(0, spinner.getSelectedItemPosition());
        assertNull(prefs().getString("sub_language", null));

        // Position 9 is Japanese, which stores "jap" and "global_lang_jap", the same pair as the
        // button_jap row in LanguagePickActivityTest.
        spinner.setSelection(9);
        settle();
        assertEquals("jap", prefs().getString("language", null));
        assertEquals("global_lang_jap", prefs().getString("sub_language", null));
        // The toast text is already in Japanese, so the new language shows in this message even
        // though it asks for a restart.
        assertEquals("言語を変更するには、アプリケーションを再起動してください", ShadowToast.getTextOfLatestToast());
        spinner.setSelection(0);
        settle();
        assertEquals("en", prefs().getString("language", null));
        assertEquals("global_lang_en", prefs().getString("sub_language", null));

        click(settings.findViewById(R.id.gogogo));
        // The privacy link is built on the server URL, so here it points at the local server.
        assertEquals(server.url() + "new_privacy_policy.html", next().getDataString());
        click(settings.findViewById(R.id.raterate));
        // Rating opens a market: URI that carries the package id.
        assertEquals("market://details?id=com.pelvevan.aftertime", next().getDataString());
        click(settings.findViewById(R.id.readread));
        // The terms text is get_tnc.php with num=1; the FAQ test uses num=3.
        assertEquals(new JSONArray(get("get_tnc.php?num=1")).getJSONObject(0).getString("tnc_text"),
                text(dialog(), R.id.textView14));
    }

    @Test
    public void theFaqDialogShowsTheServersText() throws Exception {
        prefs().edit().putString("language", "zhtw").commit();
        MainActivity main = start(MainActivity.class, new Intent());
        // The FAQ dialog opens from the view with id button_log_out.
        click(main.findViewById(R.id.button_log_out));
        assertEquals(new JSONArray(get("get_tnc.php?num=3")).getJSONObject(0).getString("faq"),
                text(dialog(), R.id.textView14));
    }

    @Test
    public void aShownWarningIsToldToTheServer() throws Exception {
        // Warnings 1 and 2 are set and show_warning is 1, on the server and locally alike.
        seed("user|uuid=" + uuid + "|warning1=1|warning2=1|warning3=0|show_warning=1");
        prefs().edit().putInt("warning1", 1).putInt("warning2", 1).putInt("warning3", 0).putInt("show_warning", 1).commit();
        MainActivity main = start(MainActivity.class, new Intent());

        // Two set warnings give the count 2 in spam_text. Showing the dialog also writes
        // show_warning 0 to the server.
        assertEquals(main.getString(R.string.spam_text, 2), text(dialog(), R.id.textView10));
        assertEquals("0", server.user(uuid, "show_warning"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gogogo).getVisibility());
    }

    @Test
    public void aWarningAlreadyShownBringsNoDialog() throws Exception {
        // show_warning 0 marks the warning as already seen, so the start shows no dialog.
        prefs().edit().putInt("warning1", 1).putInt("warning2", 0).putInt("warning3", 0).putInt("show_warning", 0).commit();
        start(MainActivity.class, new Intent());
        assertNull(dialog());
    }

    @Test
    public void threeWarningsBanTheUser() throws Exception {
        // With all three warnings set, gogogo is hidden and no warning dialog appears; the ban
        // dialog opens only when button_ban is clicked.
        prefs().edit().putInt("warning1", 1).putInt("warning2", 1).putInt("warning3", 1).putInt("show_warning", 1).commit();
        MainActivity main = start(MainActivity.class, new Intent());

        assertEquals(View.GONE, main.findViewById(R.id.gogogo).getVisibility());
        assertNull(dialog());
        click(main.findViewById(R.id.button_ban));
        assertTrue(texts(dialog()).contains(main.getString(R.string.banned_long_text)));
    }

    @Test
    public void thePromotionShowsPricesAndAPurchaseAddsFiveLetters() throws Exception {
        seed("user|uuid=" + uuid + "|show_promotion=1");
        prefs().edit().putInt("show_promotion", 1).commit();
        MainActivity main = start(MainActivity.class, new Intent());
        // Prices are set on the activity after start, so the dialog shows these values rather than
        // anything queried from the billing service.
        main.normal_purchase = new SkuDetails("{\"productId\":\"just_for_reff\",\"type\":\"inapp\",\"price\":\"$4.00\",\"price_amount_micros\":4000000}");
        main.promotion_purchase = new SkuDetails("{\"productId\":\"promotion_five\",\"type\":\"inapp\",\"price\":\"$1.00\",\"price_amount_micros\":1000000}");
        click(main.findViewById(R.id.promotion_button));
        View promotion = dialog().getWindow().getDecorView();
        TextView old = promotion.findViewById(R.id.textView10);

        assertEquals("$4.00", old.getText().toString());
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$1.00", text(promotion, R.id.textView11));
        // 75% follows from the micros: (4,000,000 - 1,000,000) / 4,000,000 = 0.75.
        assertEquals("Save 75%", text(promotion, R.id.textView12));

        // A promotion_five purchase is delivered straight to the listener. free goes from 4 to 9
        // on the server and locally, and show_promotion drops to 0.
        main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(new Purchase("{\"productId\":\"promotion_five\",\"purchaseToken\":\"t\",\"purchaseState\":1}", "s")));
        settle();
        assertEquals("9", server.user(uuid, "free"));
        assertEquals("0", server.user(uuid, "show_promotion"));
        assertEquals(9, prefs().getInt("free", 0));
        assertEquals("9 letters", text(main.getWindow().getDecorView(), R.id.free));
        assertEquals(View.GONE, main.findViewById(R.id.promotion_button).getVisibility());
        assertTrue(texts(dialog()).contains(main.getString(R.string.purchase_done_text)));
    }

    /**
     * Stores a 24-hour buy-free offer that began startedAgo milliseconds ago, as GMT "yyyy-MM-dd
     * HH:mm:ss". It then starts MainActivity and opens the offer.
     */
    private MainActivity withOffer(long startedAgo) throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        prefs().edit().putInt("buy_free_freeLetter", 1).putInt("buy_free_duration", 24)
                .putString("buy_free_startDate", gmt.format(new Date(System.currentTimeMillis() - startedAgo))).commit();
        MainActivity main = start(MainActivity.class, new Intent());
        // The button is visible on start even for an expired offer; expiry shows only after the
        // click, which anExpiredBuyFreeOfferIsHidden relies on.
        assertEquals(View.VISIBLE, main.findViewById(R.id.promotion_button_two).getVisibility());
        click(main.findViewById(R.id.promotion_button_two));
        return main;
    }

    @Test
    public void theBuyFreeOfferShowsTheTimeLeftAndLeadsToWriting() throws Exception {
        // 3,630,000 ms is 1 h 0 m 30 s ago. 24 h minus that leaves 22 h 59 m 30 s, shown as "22h
        // 59m" with the seconds dropped.
        withOffer(3630_000);
        View offer = dialog().getWindow().getDecorView();
        assertEquals("Expires in 22h 59m", text(offer, R.id.timer_text));
        click(offer.findViewById(R.id.rate_us_button));
        assertEquals(WriteLetterActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void anExpiredBuyFreeOfferIsHidden() throws Exception {
        // 25 hours ago is one hour past the 24-hour duration, so clicking hides the button and
        // opens no dialog.
        MainActivity main = withOffer(25 * 3600_000);
        assertEquals(View.GONE, main.findViewById(R.id.promotion_button_two).getVisibility());
        assertNull(dialog());
    }

    @Test
    public void theProfileButtonOpensTheStoredProfile() throws Exception {
        // Birthday and personal code are stored only locally; the profile screen reads them from
        // preferences.
        prefs().edit().putString("birthday", "1990-01-01").putString("personal_code", "AT55").commit();
        MainActivity main = start(MainActivity.class, new Intent());
        click(main.findViewById(R.id.profile));
        // The intent the profile button started is used to build the screen, since Robolectric
        // does not launch it by itself.
        ProfileActivity profile = start(ProfileActivity.class, next());

        assertTrue(texts(profile).containsAll(Arrays.asList("Jo", "jo@mail.example", "1990-01-01", "4 letters", "AT55")));
        click(profile.findViewById(R.id.imageView7));
        // Back finishes only the profile screen; the main screen stays.
        assertTrue(profile.isFinishing());
        assertFalse(main.isFinishing());
    }
}
