/*
 * Lets a user schedule a letter of text, up to five images and an optional audio clip to be
 * emailed on a future date, then uploads it as one multipart request. onCreate reads the letter
 * parts from the launching Intent, binds the form, wires the clicks and connects billing, whose
 * asynchronous product query fills the SkuDetails fields that showPayment later uses. Pressing
 * send checks the commitment box, email and date, then either uploads at once, spends a
 * free-letter credit fetched from the server, or opens a payment dialog whose successful purchase
 * triggers the upload. State is shared through fields and a private SharedPreferences file, which
 * holds the device id, the credit count, the language, a text-size ratio and a timestamped log of
 * payment-dialog choices.
 */
package com.pelvevan.aftertime;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pelvevan.aftertime.util.SkuHelper;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing PurchasesUpdatedListener makes this activity the billing client's listener, so
 * every purchase result lands in onPurchasesUpdated.
 */
public class SendLetterActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Serves both as the SharedPreferences file name and as the key of the stored device id inside
     * it.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Loaded from preferences in init and null if nothing was stored; it is sent as the "tags"
     * form field, as the uuid query value of each server call, and as the prefix of every uploaded
     * file name.
     */
    private static String uniqueID = null;

    TextView random_date_btn, select_date_btn;
    Button send;
    CheckBox commitment, allow_to_be_public;
    ImageView back_button, tnc_button;

    /**
     * Written only by the init_ads load callbacks and read by show_ads, so an ad that has not
     * finished loading is simply not shown.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Shared by both sending tasks: each task's onPreExecute replaces it, and the upload response
     * and error handlers cancel it, so it must exist before the server answers.
     */
    AlertDialog loadingDialog;
    AlertDialog.Builder alertDialogBuilders;
    LayoutInflater lay_in;
    View loading_view;

    /**
     * Raw Intent extras; a null image path means that slot is empty, and showPayment picks the
     * product by the highest filled slot, checking from the fifth down to the first.
     */
    String img_p1, img_p2, img_p3, img_p4, img_p5, audio_Path, main_text;
    /**
     * Parsed only for non-null paths in get_path and read in getByteData to decode each picture.
     */
    Uri img1, img2, img3, img4, img5;


    /**
     * In exact-date mode holds the full YYYY-MM-DD date; in random mode holds only the chosen
     * year, while the full date goes to random_de_date.
     */
    EditText etDOB;
    EditText email_address;
    TextView email_label, date_label, commit_label,public_label;
    /**
     * Count of free letters, first read from preferences key "free", replaced by the server value
     * in get_free, raised by one on a "successfullywithletter" reply and lowered by one after a
     * free send.
     */
    int free_letter = 0;
    /**
     * mLanguageCode is the stored language key; upload_language is its numeric code sent as the
     * "language" field, and stays empty for a key init does not map.
     */
    String mLanguageCode ="", upload_language = "";
    DatePickerDialog picker;
    /**
     * Text-size multiplier from preferences, defaulting to 1.0; set_size applies it to every form
     * label and control.
     */
    float ratio;


    /**
     * Null until querySkuDetailsAsync answers with OK; each field then holds the product whose id
     * matches its name, and showPayment hands one of them to the billing flow.
     */
    SkuDetails voice_one_image, voice_two_image, voice_three_image, voice_four_image, voice_five_image, voice
            , one_image, two_image, three_image, four_image, five_image;

    /**
     * True only for a letter with neither a first image nor audio; show_success_letter_sent shows
     * the interstitial once and resets it to false.
     */
    boolean to_show_ads = false;

    private BillingClient billingClient;

    /**
     * Starts an asynchronous interstitial load; the result arrives later in the callback, so
     * show_ads may run before any ad is ready.
     */
    public void init_ads(){
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing the reference on failure keeps show_ads on its log-only branch
                        // instead of showing a stale ad.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Shows the ad only if a load has completed; otherwise it writes a debug line and the flow
     * carries on without an ad.
     */
    public void show_ads(){
        if (mInterstitialAd != null) {
            mInterstitialAd.show(SendLetterActivity.this);
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendletter);

        // From API 21 the status bar is drawn white with dark icons so it matches the form
        // background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorWhite));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // get_path must run before init, because init reads img_p1 and audio_Path to decide on
        // rewarded ads and get_path sets to_show_ads; billing setup comes last since its product
        // query finishes asynchronously.
        get_path();
        init();
        setClick();
        setUpBillingClient();

    }

    /**
     * Builds a client that reports purchases to this activity, allows pending purchases and, once
     * the connection reports OK, queries the product list; a disconnect is ignored, so the
     * SkuDetails fields keep whatever the earlier query stored.
     */
    private void setUpBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d("inapp","Connected to Google Play");
                    load_all_in_App_Purchase();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Requests details for eleven one-time products and stores each returned entry in the field
     * named after its id; ids outside the list are ignored, and if the client is not ready only a
     * log line is written.
     */
    private void load_all_in_App_Purchase() {
        if (billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList("voice","voice_one_image","voice_two_image",
                            "voice_three_image","voice_four_image","voice_five_image","one_image",
                            "two_image","three_image","four_image","five_image"))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // On any non-OK response no field is assigned, so the SkuDetails fields stay
                    // null and a later billing launch gets no product.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            Log.d("inapp",skuDetails.toString());
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            if ("voice".equals(sku))    {
                                voice = skuDetails;
                            } else if ("voice_one_image".equals(sku)) {
                                voice_one_image = skuDetails;
                            } else if ("voice_two_image".equals(sku)) {
                                voice_two_image = skuDetails;
                            } else if ("voice_three_image".equals(sku)) {
                                voice_three_image = skuDetails;
                            } else if ("voice_four_image".equals(sku)) {
                                voice_four_image = skuDetails;
                            } else if ("voice_five_image".equals(sku)) {
                                voice_five_image = skuDetails;
                            } else if ("one_image".equals(sku)) {
                                one_image = skuDetails;
                            } else if ("two_image".equals(sku)) {
                                two_image = skuDetails;
                            } else if ("three_image".equals(sku)) {
                                three_image = skuDetails;
                            } else if ("four_image".equals(sku)) {
                                four_image = skuDetails;
                            } else if ("five_image".equals(sku)) {
                                five_image = skuDetails;
                            }
                            Log.d("inapp",sku + " : " + price);
                        }
                    }
                }
            });
        } else {Log.d("inapp","Not ready lea");}

    }

    /**
     * Copies the letter parts and the terms text out of the launching Intent; a missing extra
     * leaves its field null, and only non-null image paths are turned into Uris.
     */
    public void get_path(){
        Intent intent = getIntent();
        img_p1 = intent.getStringExtra("imagePath1");
        img_p2 = intent.getStringExtra("imagePath2");
        img_p3 = intent.getStringExtra("imagePath3");
        img_p4 = intent.getStringExtra("imagePath4");
        img_p5 = intent.getStringExtra("imagePath5");
        audio_Path = intent.getStringExtra("audioPath");
        main_text = intent.getStringExtra("main_letter");
        tnc = intent.getStringExtra("tnc");

        if (img_p1 != null) {
            img1 = Uri.parse(img_p1);
        }

        if (img_p2 != null) {
            img2 = Uri.parse(img_p2);
        }

        if (img_p3 != null) {
            img3 = Uri.parse(img_p3);
        }

        if (img_p4 != null) {
            img4 = Uri.parse(img_p4);
        }

        if (img_p5 != null) {
            img5 = Uri.parse(img_p5);
        }

        // The ad decision looks only at the first image slot and the audio path: a text-only
        // letter turns ads on and starts loading one at once, so it is likely ready by the time
        // the send succeeds.
        if (img_p1 == null && audio_Path == null) {
            to_show_ads = true;
            init_ads();
        }


    }

    /**
     * show_ma comes from preferences key "show_ma"; the value "1" turns on the rewarded-ad setup
     * in init and the rewarded-ad path in the payment dialog's cancel handler.
     */
    String show_ma = "";
    int show_number = 0;

    /**
     * Binds the views, loads the stored settings, applies the locale, maps the language to its
     * upload code and finally scales the text, which needs the views already bound.
     */
    public void init(){
        select_date_btn = findViewById(R.id.select_date_btn);
        random_date_btn = findViewById(R.id.random_date_btn);
        commitment = findViewById(R.id.checkBox);
        allow_to_be_public = findViewById(R.id.checkBox2);
        back_button = findViewById(R.id.imageView7);
        tnc_button = findViewById(R.id.tnc_button);
        send = findViewById(R.id.button);
        etDOB = findViewById(R.id.etDOB);
        // With no input type and no focus the field never opens a keyboard, so only the click
        // listener's date picker can fill it.
        etDOB.setInputType(InputType.TYPE_NULL);
        etDOB.setFocusable(false);
        email_address = findViewById(R.id.editText);
        email_label = findViewById(R.id.textView);
        date_label = findViewById(R.id.textView5);
        commit_label = findViewById(R.id.textView12);
        public_label = findViewById(R.id.textView122);

        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        uniqueID = sharedPref.getString(PREF_UNIQUE_ID, null);
        free_letter = sharedPref.getInt("free",0);
        mLanguageCode = sharedPref.getString("language","");
        show_ma = sharedPref.getString("show_ma","");
        ratio = sharedPref.getFloat("ratio",1.0f);

        // Reads the same "language" key as mLanguageCode; any exception from the locale change is
        // only logged, so the screen still opens in the current locale.
        String lo = sharedPref.getString("language","");
        try {
            LocaleHelper.setLocale(SendLetterActivity.this, lo);
        } catch (Exception e){
            Log.d("Errorssdsd ",e.getMessage());
        }

        // Restores the choice log saved by update_user_motion_to_phone, so entries from earlier
        // visits are still uploaded with the next letter.
        user_motion = sharedPref.getString("user_motion","");

        // Maps each known language key to the server's numeric code, for example "zhsg" to "2" and
        // "jap" to "10"; any other key, including the empty default, leaves upload_language empty.
        if (mLanguageCode.equals("en")) {
            upload_language = "1";
        } else if (mLanguageCode.equals("zhtw")) {
            upload_language = "3";
        } else if (mLanguageCode.equals("zhsg")) {
            upload_language = "2";
        } else if (mLanguageCode.equals("fil")) {
            upload_language = "4";
        } else if (mLanguageCode.equals("por")) {
            upload_language = "5";
        } else if (mLanguageCode.equals("ru")) {
            upload_language = "6";
        } else if (mLanguageCode.equals("es")) {
            upload_language = "7";
        } else if (mLanguageCode.equals("ita")) {
            upload_language = "8";
        } else if (mLanguageCode.equals("fra")) {
            upload_language = "9";
        } else if (mLanguageCode.equals("jap")) {
            upload_language = "10";
        }

        if (show_ma == "1" || show_ma.equals("1")) {
            if (img_p1 != null || audio_Path != null ) {
                init_rewarded_ads1();
                init_rewarded_ads2();
            }
        }

        init_rewarded_text_letter_ads();

        set_size();
    }

    /**
     * Reads two base sizes, one from the date buttons and one from the commitment box, and sets
     * each control to base times ratio; for example a base of 42.7 truncates to 42 and with ratio
     * 1.2 becomes 50.4.
     */
    public void set_size() {

        int commit_text_size = (int) commitment.getTextSize();
        int select_date_text_size = (int) select_date_btn.getTextSize();
        select_date_btn.setTextSize(select_date_text_size * ratio);
        random_date_btn.setTextSize(select_date_text_size  * ratio);
        commitment.setTextSize(commit_text_size  * ratio);
        allow_to_be_public.setTextSize(commit_text_size  * ratio);
        send.setTextSize(commit_text_size  * ratio);
        etDOB.setTextSize(commit_text_size  * ratio);
        email_address.setTextSize(commit_text_size  * ratio);
        email_label.setTextSize(commit_text_size  * ratio);
        date_label.setTextSize(commit_text_size  * ratio);
        commit_label.setTextSize(commit_text_size  * ratio);
        public_label.setTextSize(commit_text_size  * ratio);

    }

    /**
     * Chooses the product from two facts, whether audio exists and the highest filled image slot:
     * audio plus five images uses voice_five_image, three images without audio uses three_image,
     * audio alone uses voice. The letter is not sent here; handlePurchase sends it once the
     * purchase succeeds. Any exception while building or launching the flow is only logged.
     */
    public void showPayment() {
        if (audio_Path == null) {
            if (img_p5 != null) {
                try {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(five_image)
                            .build();
                    billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                } catch (Exception e) {
                    Log.d("inapp", String.valueOf(e));
                }
            } else if (img_p4 != null) {
                try {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(four_image)
                            .build();
                    billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                } catch (Exception e) {
                    Log.d("inapp", String.valueOf(e));
                }
            } else if (img_p3 != null) {
                try {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(three_image)
                            .build();
                    billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                } catch (Exception e) {
                    Log.d("inapp", String.valueOf(e));
                }
            } else if (img_p2 != null) {
                try {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(two_image)
                            .build();
                    billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                } catch (Exception e) {
                    Log.d("inapp", String.valueOf(e));
                }
            } else if (img_p1 != null) {
                try {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(one_image)
                            .build();
                    billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                } catch (Exception e) {
                    Log.d("inapp", String.valueOf(e));
                }
            } else {
                // With no audio and no images nothing needs paying for, so the letter is sent
                // straight away with use_money still 0.
                new SendLetterTask().execute("");
            }
        } else {
            if (audio_Path != null) {
                if (img_p5 != null) {
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(voice_five_image)
                                .build();
                        billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                    } catch (Exception e) {
                        Log.d("inapp", String.valueOf(e));
                    }
                } else if (img_p4 != null) {
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(voice_four_image)
                                .build();
                        billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                    } catch (Exception e) {
                        Log.d("inapp", String.valueOf(e));
                    }
                } else if (img_p3 != null) {
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(voice_three_image)
                                .build();
                        billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                    } catch (Exception e) {
                        Log.d("inapp", String.valueOf(e));
                    }
                } else if (img_p2 != null) {
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(voice_two_image)
                                .build();
                        billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                    } catch (Exception e) {
                        Log.d("inapp", String.valueOf(e));
                    }
                } else if (img_p1 != null) {
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(voice_one_image)
                                .build();
                        billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                    } catch (Exception e) {
                        Log.d("inapp", String.valueOf(e));
                    }
                }  else {
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(voice)
                                .build();
                        billingClient.launchBillingFlow(SendLetterActivity.this, flowParams);
                    } catch (Exception e) {
                        Log.d("inapp", String.valueOf(e));
                    }
                }
            }
        }

    }

    /**
     * Null or empty input is rejected before the platform email pattern is tried, so the matcher
     * never sees an empty value.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Trimming makes a field holding only spaces count as empty.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    /**
     * 1 means an exact date picked by the user, 2 means a random day inside a chosen year; it
     * decides the hint, which picker opens and which value is sent as the "date" field.
     */
    int date_selection_or_random = 1;

    public void setClick() {

        // Switching mode clears the date field so a value entered in the other mode is never sent;
        // clicking the mode that is already selected does nothing.
        select_date_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (date_selection_or_random != 1) {
                    date_selection_or_random = 1;
                    select_date_btn.setBackgroundResource(R.drawable.round_buttom);
                    select_date_btn.setTextColor(Color.parseColor("#ffffff"));
                    random_date_btn.setBackgroundResource(R.drawable.round_button_deselected);
                    random_date_btn.setTextColor(Color.parseColor("#4B5160"));
                    etDOB.setText("");
                    etDOB.setHint("YYYY-MM-DD");
                }
            }
        });

        random_date_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (date_selection_or_random != 2) {
                    date_selection_or_random = 2;
                    random_date_btn.setBackgroundResource(R.drawable.round_buttom);
                    random_date_btn.setTextColor(Color.parseColor("#ffffff"));
                    select_date_btn.setBackgroundResource(R.drawable.round_button_deselected);
                    select_date_btn.setTextColor(Color.parseColor("#4B5160"));
                    etDOB.setText("");
                    etDOB.setHint("YYYY");
                }
            }
        });

        tnc_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_tnc();
            }
        });
        // Needs the commitment box, a valid email and a non-empty date, in that order. A letter
        // with neither audio nor a first image uploads for free at once; otherwise a positive
        // cached credit count checks the server first, and a zero count goes straight to the
        // payment dialog.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commitment.isChecked()){
                    if (isValidEmail(email_address.getText()) && (!isEmpty(etDOB)) ) {
                        if (audio_Path == null) {
                            if (img_p1 == null) {
                                new SendLetterTask().execute("");
                            } else {
                                if (free_letter > 0) {
                                    new GetFreeLettersTask().execute("");
                                } else {
                                    show_payment_dialog();
                                }
                            }
                        } else {
                            if (free_letter > 0) {
                                new GetFreeLettersTask().execute("");
                            } else {
                                show_payment_dialog();
                            }
                        }
                    } else if (!isValidEmail(email_address.getText())) {
                        email_address.setError(getResources().getString(R.string.invalid_email_text));
                        if (isEmpty(etDOB)) {
                            etDOB.setError(getResources().getString(R.string.invalid_receive_date_text));
                        }
                    } else if (isEmpty(etDOB)) {
                        etDOB.setError(getResources().getString(R.string.invalid_receive_date_text));
                    }
                } else {
                    show_use_commit_not_check();
                }
            }
        });

        // The keyboard is hidden first so it does not cover the picker, and the old error is
        // cleared because a value is about to be entered.
        etDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                if (date_selection_or_random == 1) {
                    openDatePickerDialog(v);
                } else if (date_selection_or_random == 2){
                    openDatePickerDialog_random(v);
                }
                etDOB.setError(null);
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Compresses the bitmap as JPEG, starting at quality 100 and dropping by 10 per pass until the
     * output is at most 2,000,000 bytes. The initial 2000001 forces at least one pass. For example
     * outputs of 3.1 MB at 100 and 2.2 MB at 90 keep going, and 1.8 MB at 80 is returned.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long target_size = 2000001; //2MB
        int quality = 100;

        while (target_size > 2000000) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            target_size = byteArrayOutputStream.toByteArray().length;
            quality -=10;
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; the stream is closed in finally even
     * if a read fails, and a missing file throws IOException, which getByteData catches, so the
     * audio part is left out.
     */
    public byte[] convert(String pathName) throws IOException{

        String audio = pathName;
        FileInputStream fileInputStream=new FileInputStream(audio);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];

        int bytesRead = 0;
        try {
            while ((bytesRead = fileInputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
        } finally {
            fileInputStream.close();
        }

        byte[] bytes = bos.toByteArray();
        return bytes;


    }

    /**
     * Builds a POST multipart request to EndPoints.UPLOAD_URL and enqueues it. Volley sends it on
     * its own threads and delivers the reply on the main thread, so this method returns before the
     * server answers and the calling task's onPostExecute does not wait for the result.
     */
    private void uploadBitmap() {
        String url = EndPoints.UPLOAD_URL;
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        loadingDialog.cancel();
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            // "successfully" shows the sent dialog; "successfullywithletter" also
                            // grants one free letter and saves the new count before showing it;
                            // any other message is only logged, and the loading dialog is already
                            // gone.
                            if (obj.getString("message").equals("successfully")) {
                                Log.d("inappa","yeah!");
                                show_success_letter_sent();
                            } else {
                                if (obj.getString("message").equals("successfullywithletter")) {
                                    Log.d("inappa","yeah! new Letter!");
                                    free_letter = free_letter + 1;
                                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putInt("free",free_letter);
                                    editor.commit();
                                    show_success_letter_sent();
                                } else {
                                    Log.d("inappa","NOOOOOOOOOOOOO!");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error only closes the loading dialog and logs,
                        // leaving the user on the form to try again.
                        loadingDialog.cancel();
                        Log.d("APP_ERROR", String.valueOf(error.getMessage()));
                    }
                }) {

            // Form fields of the upload. In random mode "date" carries the full random day from
            // random_de_date, not the year shown in the field; "money" is "1" only after a
            // completed purchase, and "checked" mirrors the public checkbox.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("tags", uniqueID);
                params.put("email", String.valueOf(email_address.getText()));
                if (date_selection_or_random == 1) {
                    params.put("date", String.valueOf(etDOB.getText()));
                } else if (date_selection_or_random == 2){
                    params.put("date", random_de_date);
                }
                params.put("money", String.valueOf(use_money));
                if (allow_to_be_public.isChecked()){
                    params.put("checked", "1");
                } else {
                    params.put("checked", "0");
                }
                params.put("language", upload_language);
                // The letter text is URL-encoded as UTF-8 before it goes into the form, so for
                // example "Hi you" is sent as "Hi+you".
                try {
                    String encoded = URLEncoder.encode(main_text, "UTF-8");
                    params.put("main_letter", encoded);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return params;
            }

            /*
             * Here we are passing image by renaming it with a unique name
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                // Adds one part per filled image slot, keyed "pic" and "pic2" to "pic5", plus
                // "audio", each named with the device id and the current milliseconds; an image
                // that fails to decode is left out while the others still go.
                Map<String, DataPart> params = new HashMap<>();
                if (img_p1 != null) {
                    long imagename = System.currentTimeMillis();
                    String namerandom = uniqueID + "_" + imagename;
                    Bitmap bitm = null;
                    try {
                        bitm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), img1);
                        params.put("pic", new DataPart(namerandom + ".jpg", getFileDataFromDrawable(bitm)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (img_p2 != null) {
                    long imagename = System.currentTimeMillis();
                    String namerandom = uniqueID + "_" + imagename;
                    Bitmap bitm = null;
                    try {
                        bitm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), img2);
                        params.put("pic2", new DataPart(namerandom + ".jpg", getFileDataFromDrawable(bitm)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (img_p3 != null) {
                    long imagename = System.currentTimeMillis();
                    String namerandom = uniqueID + "_" + imagename;
                    Bitmap bitm = null;
                    try {
                        bitm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), img3);
                        params.put("pic3", new DataPart(namerandom + ".jpg", getFileDataFromDrawable(bitm)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (img_p4 != null) {
                    long imagename = System.currentTimeMillis();
                    String namerandom = uniqueID + "_" + imagename;
                    Bitmap bitm = null;
                    try {
                        bitm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), img4);
                        params.put("pic4", new DataPart(namerandom + ".jpg", getFileDataFromDrawable(bitm)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (img_p5 != null) {
                    long imagename = System.currentTimeMillis();
                    String namerandom = uniqueID + "_" + imagename;
                    Bitmap bitm = null;
                    try {
                        bitm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), img5);
                        params.put("pic5", new DataPart(namerandom + ".jpg", getFileDataFromDrawable(bitm)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The audio part is always named with an .mp3 extension and carries the file bytes
                // as read.
                if (audio_Path != null) {
                    long imagename = System.currentTimeMillis();
                    String namerandom = uniqueID + "_" + imagename;
                    try {
                        params.put("audio", new DataPart(namerandom + ".mp3", convert(audio_Path)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return params;
            }
        };

        //adding the request to volley
        Volley.newRequestQueue(this).add(volleyMultipartRequest);
    }

    /**
     * Opens a full-date picker starting on today, with the earliest selectable day one week ahead,
     * and writes the choice as YYYY-MM-DD with a zero-padded month and day.
     */
    public void openDatePickerDialog(View v) {
        Calendar cldr = Calendar.getInstance();
        int day = cldr.get(Calendar.DAY_OF_MONTH);
        int month = cldr.get(Calendar.MONTH);
        int year = cldr.get(Calendar.YEAR);

        picker = new DatePickerDialog(SendLetterActivity.this,AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker gives a zero-based month, so one is added first; month index
                        // 2 with day 5 becomes "YYYY-03-05", while month index 10 with day 12
                        // becomes "YYYY-11-12".
                        if (monthOfYear + 1 <= 9) {
                            if (dayOfMonth <= 9) {
                                etDOB.setText(String.valueOf(year) + '-' + "0" + String.valueOf(monthOfYear + 1) + '-' + "0" + String.valueOf(dayOfMonth));
                            } else {
                                etDOB.setText(String.valueOf(year) + '-' + "0" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth));
                            }
                        } else {
                            if (dayOfMonth <= 9) {
                                etDOB.setText(String.valueOf(year) + '-' + String.valueOf(monthOfYear + 1) + '-' + "0" + String.valueOf(dayOfMonth));
                            } else {
                                etDOB.setText(String.valueOf(year) + '-' + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth));
                            }
                        }
                    }
                }, year, month, day) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };

        Calendar date_now = Calendar.getInstance();
        // 7*24*60*60*1000 is 604,800,000 ms, which fits in an int before being added to the
        // current time.
        long afterAweek = date_now.getTimeInMillis() + (7*24 * 60 * 60 * 1000);
        picker.getDatePicker().setMinDate(afterAweek);

        picker.show();
    }

    /**
     * Opens a year-only picker; when a year is chosen a random instant between its start and
     * December 31 is formatted into random_de_date, and only the year is shown in the field.
     */
    public void openDatePickerDialog_random(View v) {
        Calendar cldr = Calendar.getInstance();
        int day = cldr.get(Calendar.DAY_OF_MONTH);
        int month = cldr.get(Calendar.MONTH);
        int main_year = cldr.get(Calendar.YEAR);

        picker = new DatePickerDialog(SendLetterActivity.this,AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String yearvalue = String.valueOf(year);

                        // pick a random day between the earliest allowed day of that year and Dec 31
                        long startdate;

                        // In the current year the range starts one week after the moment the
                        // picker opened, matching the picker's minimum date; any later year starts
                        // on January 1 at the current time of day.
                        if (main_year == year) {
                            startdate = cldr.getTimeInMillis() + (7*24 * 60 * 60 * 1000);
                        } else {
                            Calendar startDate = Calendar.getInstance();
                            startDate.set(Calendar.YEAR, year);
                            startDate.set(Calendar.MONTH, 0);
                            startDate.set(Calendar.DAY_OF_MONTH, 1);
                            startdate = startDate.getTimeInMillis();
                        }

                        // Only the year, month and day are set, so the end keeps the current time
                        // of day.
                        Calendar endDate = Calendar.getInstance();
                        endDate.set(Calendar.YEAR, year);
                        endDate.set(Calendar.MONTH, 11);
                        endDate.set(Calendar.DAY_OF_MONTH, 31);
                        long enddate = endDate.getTimeInMillis();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String temp = sdf.format(new Date(enddate));
                        Log.d("Random_Date",temp);

                        Random random = new Random();
                        // Scales a uniform fraction over the span; for instance a fraction of 0.25
                        // lands a quarter of the way from the start to December 31.
                        long random_inMillis = startdate + (long) ((Math.random() * (enddate - startdate)));
                        String randomDateString = sdf.format(new Date(random_inMillis));

                        // getParams reads this in random mode, so the stored full date, not the
                        // displayed year, is what gets uploaded.
                        random_de_date = randomDateString;

                        etDOB.setText(yearvalue);
                    }
                }, main_year, month, day) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Looks up the platform's own "day" and "month" spinner ids and hides them,
                // leaving only the year spinner visible.
                int day = getResources().getIdentifier("day", "id", "android");
                //Hide the day spinner
                getDatePicker().findViewById(day).setVisibility(View.GONE);

                int month = getResources().getIdentifier("month", "id", "android");
                //Hide the month spinner
                getDatePicker().findViewById(month).setVisibility(View.GONE);
            }
        };

        Calendar date_now = Calendar.getInstance();
        long afterAweek = date_now.getTimeInMillis() + (7*24 * 60 * 60 * 1000);
        // The one-week minimum also keeps the year spinner from going back before the current
        // year.
        picker.getDatePicker().setMinDate(afterAweek);

        picker.show();
    }

    /**
     * Empty until a year is picked in random mode; switching modes clears only the visible field,
     * not this value.
     */
    String random_de_date = "";

    /**
     * Without a focused view there is no window token to hide the keyboard from, so it does
     * nothing.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Sends a letter that costs no credit: onPreExecute prepares the loading dialog,
     * doInBackground enqueues the upload and then posts the choice log if it has entries, and
     * onPostExecute clears that log.
     */
    private class SendLetterTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            uploadBitmap();
            // The upload and the log post both run from the background thread, because
            // upload_user_motion makes a blocking HTTP call.
            if (user_motion != "" && !user_motion.equals("")) {
                upload_user_motion();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing here empties the log in memory and in preferences, so entries already
            // posted are not sent again with the next letter.
            if (user_motion != "" && !user_motion.equals(""))  {
                update_user_motion_to_phone("n",true);
            }

        }

        @Override
        protected void onPreExecute() {
            lay_in = LayoutInflater.from(SendLetterActivity.this);
            loading_view = lay_in.inflate(R.layout.sending_pop_up, null);
            alertDialogBuilders = new AlertDialog.Builder(SendLetterActivity.this);
            alertDialogBuilders.setView(loading_view);
            loadingDialog = alertDialogBuilders.create();
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Hides the system bars while the dialog is up; the window is made non-focusable first
            // and made focusable again afterwards so its controls still take input.
            loadingDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // The dialog appears after 100 ms and only if the activity is not finishing, since
            // showing it on a finishing activity would fail.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    if (!isFinishing()) {
                        loadingDialog.show();
                    }
                }}, 100);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Refreshes the free-letter count from the server off the main thread; the dialog offering a
     * free letter appears only if the fresh count is still positive. With a server count of 0
     * nothing is shown, and the next send press goes to the payment dialog.
     */
    private class GetFreeLettersTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            get_free();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (free_letter > 0){
                show_success();
            }

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * Spends one free letter: the server count is lowered first, the choice log is posted, the
     * upload is enqueued, then the local count is lowered and saved.
     */
    private class SendFreeLetterTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            update_login_data();
            if (user_motion != "" && !user_motion.equals("")) {
                upload_user_motion();
            }
            uploadBitmap();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs after the upload is only enqueued, so the local credit is spent whether or not
            // the server later accepts the letter.
            free_letter = free_letter - 1 ;
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("free",free_letter);
            editor.commit();

            if (user_motion != "" && !user_motion.equals(""))  {
                update_user_motion_to_phone("n",true);
            }

        }


        @Override
        protected void onPreExecute() {
            lay_in = LayoutInflater.from(SendLetterActivity.this);
            loading_view = lay_in.inflate(R.layout.sending_pop_up, null);
            alertDialogBuilders = new AlertDialog.Builder(SendLetterActivity.this);
            alertDialogBuilders.setView(loading_view);
            loadingDialog = alertDialogBuilders.create();
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Unlike SendLetterTask, this dialog is shown at once, before the immersive flags are
            // applied.
            if (!isFinishing()) {
                loadingDialog.show();
            }

            loadingDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    public static void showLoadingPopUp() {

    }

    private RewardedAd reward_ads1;


    public void init_rewarded_ads1() {
        return;

    }


    private RewardedAd reward_ads2;

    public void init_rewarded_ads2() {
        return;

    }


    /**
     * A successful result handles each purchase in the list; a user cancel logs choice "3" and
     * offers the reconsider dialog, at most once per activity instance through show_one_time;
     * other response codes are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            update_user_motion_to_phone("3",false);
            if (show_one_time) {
                show_reconsider();
                show_one_time = false;
            }

        }
    }

    /**
     * Cleared after the first cancel so later cancels on this screen only add to the log.
     */
    Boolean show_one_time = true;

    /**
     * Acts only on a purchase in the PURCHASED state whose products pass
     * SkuHelper.INSTANCE.checkSku; it marks the letter as paid, starts the upload and consumes the
     * purchase so the same product can be bought again for the next letter.
     */
    private void handlePurchase(Purchase purchase) {

        ArrayList<String> skus = purchase.getSkus();

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && SkuHelper.INSTANCE.checkSku(skus) ) {
            Log.d("inapp","purchase done");
            use_money = 1;
            new SendLetterTask().execute("");
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.d("inapp","purchase comsume!");
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }

    }

    /**
     * 0 until handlePurchase sets it to 1, and sent as the "money" form field.
     */
    int use_money = 0;

    /**
     * Tells the server to take one free letter from this device id; the response and any exception
     * are ignored, so a failure leaves the server count unchanged without telling the user.
     */
    public void update_login_data(){

        StrictMode.enableDefaults();

        try {
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.execute(new HttpPost(EndPoints.SERVER + "minus_free.php?uuid="+uniqueID));
        }

        catch(Exception e)
        {

        }
    }


    /**
     * Asks the server for this device's free-letter count and parses a JSON array such as
     * [{"free":"2"}]; each element overwrites free_letter, so the last one wins. A failure at any
     * stage leaves the previous count in place.
     */
    public void get_free(){

        StrictMode.enableDefaults();
        InputStream inputStream = null;
        String result = "";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpPost(EndPoints.SERVER + "get_free.php?uuid="+uniqueID));
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
        }

        catch(Exception e)
        {

        }
        //convert response to string
        try{
            // If the request failed, inputStream is still null and reading it throws, which is
            // caught; result stays empty, the JSON parse below then throws too, and free_letter
            // keeps its value.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();

        }catch(Exception e)
        {
        }

        JSONArray json = null;
        try{
            json = new JSONArray(result);

            for (int i = 0; i < json.length(); i++) {
                JSONObject o = json.getJSONObject(i);

                free_letter = Integer.parseInt(o.optString("free"));
            }
        }catch(Exception e)
        {
        }

    }

    /**
     * Shows the remaining count; Ok spends a free letter through SendFreeLetterTask, while Cancel
     * saves the server-fresh count to preferences and falls through to the payment dialog.
     */
    public void show_success(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.use_free_letter,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alert);

        Button ok = alert.findViewById(R.id.button4);
        Button cancel = alert.findViewById(R.id.button3);

        TextView you_have = alert.findViewById(R.id.textView10);
        you_have.setText(getResources().getString(R.string.you_have_text,free_letter));

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (!isFinishing()) {
            alertDialog.show();
        }
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendFreeLetterTask().execute("");
                alertDialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("free",free_letter);
                editor.commit();
                alertDialog.cancel();
                show_payment_dialog();
            }
        });

    }

    /**
     * Asks whether to pay; Ok starts the billing flow and logs choice "1", and the cancel text
     * logs choice "2" and, when show_ma is "1" and both rewarded ads are loaded, goes to the
     * rewarded-ad path.
     */
    public void show_payment_dialog(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.payment_pop_up,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alert);

        Button ok = alert.findViewById(R.id.button4);
        TextView cancel = alert.findViewById(R.id.button3);

        TextView you_have = alert.findViewById(R.id.textView10);
        you_have.setText(getResources().getString(R.string.payment_text_text));

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayment();
                update_user_motion_to_phone("1",false);
                alertDialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_user_motion_to_phone("2",false);
                if (show_ma == "1" || show_ma.equals("1")) {
                    if (reward_ads1 != null && reward_ads2 != null) {
                        show_reward_ads();
                    }
                }
                alertDialog.cancel();
            }
        });
    }

    /**
     * Runs after a successful upload: shows the interstitial at most once, clears the saved draft
     * under "letter_text" so it is not restored later, and shows the sent dialog.
     */
    public void show_success_letter_sent(){

        if (to_show_ads) {
            show_ads();
            to_show_ads = false;
        }

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("letter_text","");
        editor.commit();

        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.letter_sent,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alert);

        Button rate_us = alert.findViewById(R.id.rate_us_button);
        ImageView sending_letter = alert.findViewById(R.id.imageView13);
        TextView ok = alert.findViewById(R.id.button3);
        TextView you_have = alert.findViewById(R.id.textView10);
        ImageView smiling = alert.findViewById(R.id.imageView14);

        Picasso.get()
                .load(R.drawable.smile)
                .into(smiling);

        Picasso.get()
                .load(R.drawable.sending_letter)
                .into(sending_letter);

        you_have.setText(getResources().getString(R.string.sent_letter_text));

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (!isFinishing()) {
            alertDialog.show();
        }
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Ok restarts MainActivity in a new, cleared task and finishes this screen, so back does
        // not return to the sent form.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SendLetterActivity.this.finish();
            }
        });

        rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the Play Store app first and falls back to the web page if no app
                    // handles the market link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

    }

    /**
     * Shown when send is pressed without the commitment box checked; its only button closes it and
     * leaves the form as it was.
     */
    public void show_use_commit_not_check(){

        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.user_commit_done,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alert);

        Button ok_ = alert.findViewById(R.id.button4);

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        ok_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

    }

    /**
     * Overwritten in get_path, which runs after field initializers, so it holds the Intent's "tnc"
     * extra, or null if the extra is absent.
     */
    String tnc = "";

    /**
     * Shows the terms text in a non-cancelable dialog that only its close image dismisses.
     */
    public void show_tnc() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.tnc_pop_up,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alert);

        ImageView close = alert.findViewById(R.id.imageView7);
        TextView tnc_t = alert.findViewById(R.id.textView14);

        tnc_t.setText(tnc);

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });


    }


    /**
     * Comma-separated entries of the form "yyyy-MM-dd HH:mm:ss code,", where the codes written
     * here are "1" to "4" from the payment and reconsider dialogs; it persists under "user_motion"
     * until a letter is sent.
     */
    String user_motion = "";

    /**
     * With clear set it empties the log; otherwise it appends one timestamped entry, for example
     * choice "2" adds "<timestamp> 2,". commit writes synchronously, so the entry survives if the
     * app is closed right after.
     */
    public void update_user_motion_to_phone(String motion, Boolean clear) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (clear) {
            user_motion = "";
            editor.putString("user_motion","");
        } else if (!clear) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            user_motion = user_motion + date + " " + motion + ",";
            editor.putString("user_motion",user_motion);
        }
        editor.commit();
    }

    /**
     * Posts the log as a query parameter after turning spaces into %20; the field itself is
     * rewritten, so until it is cleared it holds the encoded form. The response and any exception
     * are ignored.
     */
    public void upload_user_motion(){

        user_motion = user_motion.replaceAll(" ","%20");

        StrictMode.enableDefaults();

        try {
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.execute(new HttpPost(EndPoints.SERVER + "upload_user_motion.php?uuid="+uniqueID
                    +"&log="+user_motion));
        }

        catch(Exception e)
        {

        }
    }

    public void show_reward_ads (){
    }

    private RewardedAd reward_text_letter;

    public void init_rewarded_text_letter_ads(){
        return;

    }

    public void load_ads(){
        return;
    }



    /**
     * Offers another chance to pay after a cancelled purchase, shown 100 ms later unless the
     * activity is finishing; Ok restarts the billing flow and logs choice "4".
     */
    public void show_reconsider(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.pop_up_reconsider,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alert);

        Button ok = alert.findViewById(R.id.button4);
        TextView cancel = alert.findViewById(R.id.button3);
        ImageView image_reconsider = alert.findViewById(R.id.imageView13);

        Picasso.get()
                .load(R.drawable.reconsider)
                .into(image_reconsider);

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }}, 100);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayment();
                update_user_motion_to_phone("4",false);
                alertDialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }


}
