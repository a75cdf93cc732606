/*
 * Exercises the letter-sending screen. It covers field checks and the commitment checkbox, the
 * exact and random receive-date pickers, direct upload of a text letter, use of a free letter for
 * one with an image, and the paid path through a stub billing client. A Before method seeds a user
 * with no free letters and stores the id and language, so each test starts signed in. Store
 * replaces the activity's billingClient through reflection and records launched products. The
 * tests call onPurchasesUpdated directly to play the store's answers. Two tests stand apart: one
 * on SkuHelper's product check and one on the multipart request body.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.pelvevan.aftertime.util.SkuHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class SendLetterActivityTest extends AppTest {

    /**
     * The text holds an ampersand and commas, and two tests check the server stores it unchanged.
     */
    private static final String LETTER = "Dear future friend, the river behind my house froze today & I thought of you.";
    /**
     * Every product the screen may sell; store() fills the activity field of the same name with
     * details for each.
     */
    private static final String[] PRODUCTS = {"voice", "voice_one_image", "voice_two_image", "voice_three_image",
            "voice_four_image", "voice_five_image", "one_image", "two_image", "three_image", "four_image", "five_image"};

    /** The store's part: it records the products whose flow the app launches. */
    static class Store extends BillingClient {
        /**
         * Products are kept in launch order, so a relaunch of the same product shows as a repeat.
         */
        final List<String> launched = new ArrayList<>();
        /**
         * One OK result is shared by every call that returns a result.
         */
        final BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

        /**
         * The client always claims to be connected and ready, while startConnection and the async
         * queries never call back, so results reach the screen only through onPurchasesUpdated
         * called by the tests.
         */
        public int getConnectionState() { return ConnectionState.CONNECTED; }
        public BillingResult isFeatureSupported(String feature) { return ok; }
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Only the SKU of the first entry of params.zzj() is recorded; no purchase flow
            // actually runs.
            launched.add(params.zzj().get(0).getSku());
            return ok;
        }
        /**
         * queryPurchases returns null, and the remaining calls do nothing.
         */
        public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { }
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        public void endConnection() { }
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { }
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { }
        public void startConnection(BillingClientStateListener listener) { }
        public boolean isReady() { return true; }
    }

    @Before
    public void signedIn() throws Exception {
        // free=0 sends letters with pictures or voice down the paid path unless a test seeds more.
        seed("user|uuid=" + uuid + "|email=kim@mail.example|Name=Kim|birthday=1990-01-01|free=0");
        // Language es is the default here; tests needing another language overwrite it.
        prefs().edit().putString("PREF_UNIQUE_ID", uuid).putString("language", "es").commit();
    }

    private SendLetterActivity send(Intent intent) throws Exception {
        // Each start carries the letter text and the terms text; callers add image or audio paths
        // to the intent beforehand.
        return start(SendLetterActivity.class, intent.putExtra("main_letter", LETTER).putExtra("tnc", "Be kind."));
    }

    private void fill(SendLetterActivity send, String email, String date) {
        ((EditText) send.findViewById(R.id.editText)).setText(email);
        ((EditText) send.findViewById(R.id.etDOB)).setText(date);
        ((CheckBox) send.findViewById(R.id.checkBox)).setChecked(true);
    }

    private Map<String, Object> lastLetter() throws Exception {
        // The current letter count is used as the newest letter's id.
        return server.letter(new JSONArray(get("get_letter_count.php")).getJSONObject(0).getString("number"));
    }

    private boolean shown(String text) {
        // All dialogs shown so far are searched, not just the latest, since an ad and the sent
        // message can be open at once.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the store in place and hands the app all its products, as the store would list them. */
    private Store store(SendLetterActivity send) throws Exception {
        Store store = new Store();
        // billingClient is reached by reflection and made accessible before the stub is set.
        Field client = SendLetterActivity.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(send, store);
        // Each product field gets minimal details built from JSON with id, type and price. These
        // fields are set without setAccessible, so Java allows this only if they are not private.
        for (String product : PRODUCTS) {
            SendLetterActivity.class.getDeclaredField(product)
                    .set(send, new SkuDetails("{\"productId\":\"" + product + "\",\"type\":\"inapp\",\"price\":\"$1.00\"}"));
        }
        return store;
    }

    private BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void wrongOrMissingFieldsGetTheirErrorsAndTheCommitmentItsDialog() throws Exception {
        SendLetterActivity send = send(new Intent());
        // The letter count is kept to prove no upload happens while any field is wrong.
        String count = get("get_letter_count.php");
        // With the checkbox unticked, the click only shows the commitment dialog.
        click(send.findViewById(R.id.button));
        assertTrue(shown(send.getString(R.string.commit_needed_text)));

        // A malformed address and an empty date each get their own error at once.
        fill(send, "not an address", "");
        click(send.findViewById(R.id.button));
        assertEquals(send.getString(R.string.invalid_email_text), ((EditText) send.findViewById(R.id.editText)).getError());
        assertEquals(send.getString(R.string.invalid_receive_date_text), ((EditText) send.findViewById(R.id.etDOB)).getError());

        fill(send, "to@mail.example", "");
        ((EditText) send.findViewById(R.id.etDOB)).setError(null);
        click(send.findViewById(R.id.button));
        assertEquals(send.getString(R.string.invalid_receive_date_text), ((EditText) send.findViewById(R.id.etDOB)).getError());
        // No failed attempt may have added a letter.
        assertEquals(count, get("get_letter_count.php"));

        // The terms button shows the tnc extra in textView14.
        click(send.findViewById(R.id.tnc_button));
        assertEquals("Be kind.", text(dialog(), R.id.textView14));
    }

    @Test
    public void anExactDateIsAWeekAheadAtLeastAndARandomOneFallsInTheChosenYear() throws Exception {
        SendLetterActivity send = send(new Intent());
        EditText date = send.findViewById(R.id.etDOB);
        // Next year's date keeps every pick in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        click(date);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // The minimum date must be at least a week ahead: 7 * 24 * 3600000 = 604,800,000 ms, less
        // a minute's slack for time passing between the click and this check.
        assertTrue(picker.getDatePicker().getMinDate() >= System.currentTimeMillis() + 7 * 24 * 3600_000L - 60_000);
        // Month index 1 is zero-based, so the field shows 02.
        picker.updateDate(year, 1, 3);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(year + "-02-03", date.getText().toString());

        // The random-date button empties the field and changes the hint to ask for a year only.
        click(send.findViewById(R.id.random_date_btn));
        assertEquals("", date.getText().toString());
        assertEquals("YYYY", date.getHint().toString());
        click(date);
        picker = (DatePickerDialog) dialog();
        picker.updateDate(year, 5, 6);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // The field shows just the chosen year, while random_de_date holds a full date within that
        // year.
        assertEquals(String.valueOf(year), date.getText().toString());
        assertTrue(send.random_de_date.startsWith(year + "-"));
    }

    @Test
    public void aPublicTextLetterUploadsAtOnceShowsAnAdLeadsToMainAndOthersCanReadIt() throws Exception {
        // The jap preference must upload as language code 10, and the draft and motion log set
        // here must be cleared once the letter is sent.
        prefs().edit().putString("language", "jap").putString("letter_text", "draft")
                .putString("user_motion", "2026-01-01 10:00:00 2,").commit();
        SendLetterActivity send = send(new Intent());
        fill(send, "to@mail.example", "2031-03-04");
        ((CheckBox) send.findViewById(R.id.checkBox2)).setChecked(true);
        click(send.findViewById(R.id.button));

        Map<String, Object> letter = lastLetter();
        assertEquals(LETTER, letter.get("Message"));
        assertEquals(uuid, letter.get("uuid"));
        assertEquals("to@mail.example", letter.get("email"));
        assertEquals("2031-03-04", letter.get("To_Send_Date"));
        // Money stays 0, since no purchase was made.
        assertEquals("0", letter.get("money"));
        assertEquals("1", letter.get("checked"));
        assertEquals("10", letter.get("language"));
        // Both an ad and the sent message are showing.
        assertTrue(shown("Ad"));
        assertTrue(shown(send.getString(R.string.sent_letter_text)));
        // The motion log is emptied locally after its text reached the server as the user's log.
        assertEquals("", prefs().getString("letter_text", null));
        assertEquals("", prefs().getString("user_motion", null));
        assertEquals("2026-01-01 10:00:00 2,", server.user(uuid, "log"));

        // Closing the sent dialog opens main with FLAG_ACTIVITY_CLEAR_TASK, so the earlier screens
        // are not kept.
        click(dialog().findViewById(R.id.button3));
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Switching to another user id lets the same letter come up for reading, showing it is
        // public.
        prefs().edit().putString("PREF_UNIQUE_ID", "reader-" + uuid).commit();
        ReadActivity read = start(ReadActivity.class, new Intent());
        assertEquals(LETTER, text(read.getWindow().getDecorView(), R.id.textView13));
    }

    @Test
    public void aLetterWithAnImageUsesAFreeLetterAfterConfirmation() throws Exception {
        // Two free letters are set both on the server and locally.
        seed("user|uuid=" + uuid + "|free=2");
        prefs().edit().putInt("free", 2).commit();
        SendLetterActivity send = send(new Intent().putExtra("imagePath1", image().toString()));
        fill(send, "to@mail.example", "2031-03-04");
        click(send.findViewById(R.id.button));
        // The confirmation tells how many free letters the user has, here 2.
        assertEquals(send.getString(R.string.you_have_text, 2), text(dialog(), R.id.textView10));
        click(dialog().findViewById(R.id.button4));

        // One letter is used: the count drops from 2 to 1 in both places.
        assertEquals("1", server.user(uuid, "free"));
        assertEquals(1, prefs().getInt("free", 0));
        byte[] picture = ((Map<String, byte[]>) lastLetter().get("files")).get("pic");
        // The uploaded picture starts with the JPEG start-of-image marker, so the image is sent as
        // JPEG bytes.
        assertEquals((byte) 0xFF, picture[0]);
        assertEquals((byte) 0xD8, picture[1]);
        assertTrue(shown(send.getString(R.string.sent_letter_text)));
        // No ad is shown when a free letter pays for the send.
        assertFalse(shown("Ad"));
    }

    @Test
    public void withoutFreeLettersBuyingOpensTheStoreForTheProductOfTheImagesAndVoice() throws Exception {
        // Each row gives the image count, whether a voice is attached, and the product expected:
        // for example 2 images with voice sell voice_two_image, 5 without voice sell five_image.
        Object[][] table = {{0, true, "voice"}, {1, false, "one_image"}, {2, true, "voice_two_image"}, {5, false, "five_image"}};
        for (Object[] row : table) {
            Intent intent = new Intent();
            // Image extras are numbered from imagePath1 upward.
            for (int i = 1; i <= (Integer) row[0]; i++) {
                intent.putExtra("imagePath" + i, "file:///picked/" + i + ".png");
            }
            if ((Boolean) row[1]) {
                intent.putExtra("audioPath", "/voice.mp3");
            }
            SendLetterActivity send = send(intent);
            Store store = store(send);
            fill(send, "to@mail.example", "2031-03-04");
            click(send.findViewById(R.id.button));
            // With no free letters the confirmation shows the payment text instead of a count.
            assertEquals(send.getString(R.string.payment_text_text), text(dialog(), R.id.textView10));
            click(dialog().findViewById(R.id.button4));
            // Exactly one flow is launched, for the expected product.
            assertEquals(Collections.singletonList(row[2]), store.launched);
            // Confirming the purchase adds a motion entry ending in code 1.
            assertTrue(prefs().getString("user_motion", "").endsWith(" 1,"));
        }
    }

    @Test
    public void aCancelledFlowBringsTheReconsiderDialogOnceAndAPurchaseUploadsWithMoney() throws Exception {
        // With one image and no voice, the product is one_image.
        SendLetterActivity send = send(new Intent().putExtra("imagePath1", image().toString()));
        Store store = store(send);
        fill(send, "to@mail.example", "2031-03-04");
        click(send.findViewById(R.id.button));
        click(dialog().findViewById(R.id.button4));
        // A first USER_CANCELED answer brings the reconsider dialog.
        send.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        settle();
        Dialog reconsider = dialog();
        assertTrue(texts(reconsider).contains(send.getString(R.string.reconsider_text)));
        // A second cancel must leave the same dialog, so it appears only once.
        send.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        settle();
        assertEquals(reconsider, dialog());
        // Agreeing launches the flow again for the same product, so one_image is recorded twice.
        click(reconsider.findViewById(R.id.button4));
        assertEquals(Arrays.asList("one_image", "one_image"), store.launched);
        // The log now holds four entries, each a date, a time and a code of 1, 3 or 4.
        assertTrue(prefs().getString("user_motion", "").matches("(\\S+ \\S+ [134],){4}"));

        // An OK answer carrying a one_image purchase uploads the letter with money 1 and the
        // picture. It also sends the log, now ending in code 4, and clears it locally.
        send.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase("{\"productId\":\"one_image\",\"purchaseToken\":\"t\",\"purchaseState\":1}", "s")));
        settle();
        Map<String, Object> letter = lastLetter();
        assertEquals(LETTER, letter.get("Message"));
        assertEquals("1", letter.get("money"));
        assertTrue(((Map<?, ?>) letter.get("files")).containsKey("pic"));
        assertTrue(shown(send.getString(R.string.sent_letter_text)));
        assertTrue(server.user(uuid, "log").endsWith(" 4,"));
        assertEquals("", prefs().getString("user_motion", null));
    }

    @Test
    public void onlyAKnownFirstProductCountsAsALetterPurchase() {
        // checkSku judges only the first entry: a known product first passes whatever follows, an
        // unknown one fails even with a known product after it.
        assertTrue(SkuHelper.INSTANCE.checkSku(new ArrayList<>(Arrays.asList("voice_five_image", "promotion_five"))));
        assertFalse(SkuHelper.INSTANCE.checkSku(new ArrayList<>(Arrays.asList("promotion_five", "voice"))));
        // An empty list throws NoSuchElementException, so callers must pass at least one product.
        try {
            SkuHelper.INSTANCE.checkSku(new ArrayList<>());
            throw new AssertionError("an empty list has no first product");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void theMultipartBodyCarriesTheFieldsAndTheFilesBytes() throws Exception {
        // The bytes include 0xFF, CR and LF, so the body must carry them raw, not as text.
        byte[] file = {0, 1, (byte) 0xFF, '\r', '\n', 'x'};
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "http://127.0.0.1/", null, null) {
            @Override
            protected Map<String, String> getParams() {
                return Collections.singletonMap("tags", "ü1");
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return Collections.singletonMap("pic", new DataPart("p.jpg", file));
            }
        };
        // The boundary is read back from the content type so the expected body can be built around
        // it.
        String boundary = request.getBodyContentType().replaceFirst("multipart/form-data;boundary=", "");
        // ISO-8859-1 maps each byte to one char, so the body can be compared as a string byte for
        // byte.
        String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);
        // Field values are sent as UTF-8: ü becomes two bytes, seen here as two Latin-1 chars.
        String utf8 = new String("ü1".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

        // Each part opens with two dashes and the boundary, then its headers, a blank line, the
        // content and CRLF. The file part adds a filename and the octet-stream type, and the body
        // ends with the boundary followed by two dashes.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"tags\"\r\n\r\n" + utf8 + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + new String(file, StandardCharsets.ISO_8859_1) + "\r\n"
                + "--" + boundary + "--\r\n", body);
    }
}
