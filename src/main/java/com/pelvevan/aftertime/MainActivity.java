/*
 * Runs the app's home screen. It greets the user by time of day, shows free-letter and warning
 * state from shared preferences, loads letter counts, terms and FAQ text from the server in a
 * background task, and sells a promotional in-app product through the Play Billing client.
 * onCreate runs init (views, preferences, language list, text scaling), then setClick (button
 * handlers), then LoadHomeDataTask. That task's background step fills total_letter_count,
 * total_receive_count, tnc, faq and the two SkuDetails fields that later dialogs read. A purchase
 * comes back through onPurchasesUpdated, handlePurchase and update_after_purchase, which reports
 * it to the server, adds five free letters and saves the total. The settings dialog's spinner
 * changes the stored language code and the push topic, then shows a toast asking the user to
 * restart.
 */
package com.pelvevan.aftertime;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvevan.aftertime.util.SkuHelper;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen activity that also receives billing purchase updates (PurchasesUpdatedListener) and
 * language spinner selections from the settings dialog (OnItemSelectedListener), so both callbacks
 * land on this same instance.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, AdapterView.OnItemSelectedListener {
    /**
     * Used twice: as the shared preferences file name and as the key for the stored device id
     * inside that file.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Loading dialog pieces, set in update_after_purchase.onPreExecute and cancelled in its
     * onPostExecute; they are fields so both steps reach the same dialog.
     */
    LayoutInflater lay_in;
    View loading_view;
    AlertDialog.Builder alertDialogBuilders;
    AlertDialog loadingDialog;
    private BillingClient billingClient;
    TextView free_ss,receive_text,send_text,text_write_letter_btn,text_read_letter_btn;
    ImageView promotion_button,promotion_button_buy_free;
    TextView name_Owner,total_letter,total_receive_letter,salutation;
    LinearLayout write_letter_btn,read_letter_btn;
    ImageView profile;
    /**
     * Filled by get_count on the background thread and shown in LoadHomeDataTask.onPostExecute;
     * they stay empty when the request or parsing fails.
     */
    String total_letter_count = "";
    String total_receive_count = "";
    Button info;
    Button faq_button;
    Button button_ban;
    String currentLanguage = "en", currentLang;
    Locale myLocale;
    String email;
    /**
     * Stored language code, one of en, zhsg, zhtw, fil, por, ru, es, ita, fra or jap. It picks the
     * spinner row, the terms request number, and whether a spinner choice changes anything.
     */
    String mLanguageCode = "";
    /**
     * Terms and FAQ texts from get_tnc; tnc is also passed to WriteLetterActivity as the tnc
     * extra. Both stay empty until the background load has finished.
     */
    String tnc = "";
    String faq = "";
    /**
     * Warning flags from preferences, -1 when unset; init treats the value 1 as a warning
     * received.
     */
    int warning1 = -1;
    int warning2 = -1;
    int warning3 = -1;
    int warning_show = -1;
    TextView free_letter;
    LinearLayout sss123;
    String sub_language;
    /**
     * Kept as a field so the cancel listener built in show_promotion can close the dialog created
     * there.
     */
    AlertDialog promotion_dialog = null;
    /**
     * Free letter count shown on screen; update_after_purchase adds 5 to it and writes it back
     * under the free key.
     */
    int temp_free = 0;
    int show_promotion = 0;
    /**
     * Text scale factor from preferences, default 1, applied by set_size.
     */
    float ratio = 0;
    /**
     * Free letter offer settings: a nonzero buy_free_freeLetter keeps its button visible, and
     * buy_free_startDate (GMT, yyyy-MM-dd HH:mm:ss) plus buy_free_duration hours gives the offer's
     * end time.
     */
    int buy_free_freeLetter = 0;
    String buy_free_startDate = "";
    int buy_free_duration = 0;

    private List<SkuDetails> skuDetailsList_global;
    /**
     * Product details for promotion_five and just_for_reff, set by the SKU query callback;
     * show_promotion reads prices from both, so it needs that query to have returned first.
     */
    SkuDetails promotion_purchase, normal_purchase;
    LinearLayout ll_help_ui;
    String uniqueID;
    /**
     * Push topic for this device, user_ followed by the stored id; an empty value means not yet
     * subscribed.
     */
    String personal_sub;
    private GoogleSignInClient googleSignInClient;
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity is started; the callback does nothing with the granted flag.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });
    /**
     * Order matters: init binds views and reads preferences before setClick attaches handlers to
     * those views, and the background load starts last so its onPostExecute finds total_letter and
     * total_receive_letter already bound.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        askNotificationPermission();

        // setStatusBarColor exists from Lollipop on; translucent status is cleared and system bar
        // backgrounds are enabled so the orange color is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorOrange_new));

        }
        init();
        setClick();

        new LoadHomeDataTask().execute("");
    }
    /**
     * Builds the home screen state from views and stored preferences; called once from onCreate.
     */
    public void init() {
        // The order of these ten labels defines the spinner positions used by onItemSelected and
        // setting_page: 0 en, 1 zhsg, 2 zhtw, 3 fil, up to 9 jap. Reordering here breaks both
        // mappings.
        categories.add("ENGLISH");
        categories.add("简体中文");
        categories.add("繁體中文");
        categories.add("FILIPINO");
        categories.add("PORTUGUÊS");
        categories.add("РУССКИЙ");
        categories.add("ESPAÑOL");
        categories.add("ITALIANO");
        categories.add("FRANÇAIS");
        categories.add("日本語");

        // Sign-in client that requests an ID token for the web_client_id resource; it is only
        // built here.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id)).build());

        write_letter_btn = findViewById(R.id.gogogo);
        free_letter = findViewById(R.id.free);
        name_Owner= findViewById(R.id.textView15);
        total_letter = findViewById(R.id.total_ss);
        salutation = findViewById(R.id.textView11);
        info = findViewById(R.id.imageView14);
        faq_button= findViewById(R.id.button_log_out);
        total_receive_letter = findViewById(R.id.total_sss);
        read_letter_btn = findViewById(R.id.readread);
        // Help UI and ban button start hidden; only the all-three-warnings branch below shows
        // them.
        ll_help_ui = findViewById(R.id.ll_help_ui); ll_help_ui.setVisibility(View.GONE);
        button_ban= findViewById(R.id.button_ban);button_ban.setVisibility(View.GONE);
        promotion_button = findViewById(R.id.promotion_button);
        promotion_button_buy_free = findViewById(R.id.promotion_button_two);
        profile = findViewById(R.id.profile);
        free_ss = findViewById(R.id.free_ss);
        receive_text = findViewById(R.id.total1);
        send_text = findViewById(R.id.total);
        text_write_letter_btn = findViewById(R.id.write_letter_btn);
        text_read_letter_btn= findViewById(R.id.red_letter_btn);
        sss123 = findViewById(R.id.sss123);
        // Greeting by local hour: 0 to 11 morning, 12 to 16 afternoon, 17 to 23 evening. For
        // example, hour 14 picks the afternoon text.
        Date now = Calendar.getInstance().getTime();
        int hours = now.getHours();
        if (hours >= 0 && hours < 12){
            salutation.setText(getResources().getString(R.string.morning_salutation));
        }else if (hours >= 12 && hours < 17) {
            salutation.setText(getResources().getString(R.string.afternoon_salutation));
        } else {
            salutation.setText(getResources().getString(R.string.evening_salutation));
        }
        // Each stored value is read with its default, so a first launch sees free 0, language en,
        // warnings -1, ratio 1, no promotion and no free letter offer.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        temp_free = prefs.getInt("free", 0);
        String nameOwn = prefs.getString("name", "");
        mLanguageCode = prefs.getString("language","en");
        warning1 = prefs.getInt("warning1",-1);
        warning2 = prefs.getInt("warning2",-1);
        warning3 = prefs.getInt("warning3",-1);
        warning_show = prefs.getInt("show_warning",-1);
        uniqueID = prefs.getString(PREF_UNIQUE_ID, null);
        email = prefs.getString("email", null);
        sub_language = prefs.getString("sub_language", null);
        personal_sub = prefs.getString("personal_sub", "");
        show_promotion = prefs.getInt("show_promotion",0);
        ratio = prefs.getFloat("ratio",1);
        buy_free_freeLetter = prefs.getInt("buy_free_freeLetter", 0);
        buy_free_startDate = prefs.getString("buy_free_startDate","");
        buy_free_duration = prefs.getInt("buy_free_duration", 0);
        // Each promotion button stays visible only when its stored flag is nonzero.
        if (show_promotion == 0){
            promotion_button.setVisibility(View.GONE);
        }
        if (buy_free_freeLetter == 0){
            promotion_button_buy_free.setVisibility(View.GONE);
        }
        // An empty stored topic means this device has not yet subscribed to its personal topic;
        // set_personal_topic subscribes and saves the name, so later launches skip this call.
        if (personal_sub == "" || personal_sub.equals("")){
            set_personal_topic();
        }
        Log.d("warning_sign",String.valueOf(warning1)+", "+String.valueOf(warning2)+", "+String.valueOf(warning3)+", "+String.valueOf(warning_show));
        free_letter.setText(Integer.toString(temp_free)+" "+getResources().getString(R.string.letter_text));
        name_Owner.setText(nameOwn);
        // All three warnings at 1 replaces the write button with the help UI and ban button. When
        // some but not all are 1, the warning dialog appears only if show_warning is 1, and it
        // gets the sum of the three; for example 1, 1 and 0 give 2.
        if (warning1 == 1&&warning2 == 1&&warning3 == 1){
            write_letter_btn.setVisibility(View.GONE);
            ll_help_ui.setVisibility(View.VISIBLE);
            button_ban.setVisibility(View.VISIBLE);
        } else if ((warning1 == 1||warning2 == 1||warning3 == 1)&&warning_show == 1) {
            show_warning(warning1+warning2+warning3);
        }
        set_size();
    }
    /**
     * Reads each leading view's current size in pixels, truncates it to an int and multiplies by
     * ratio; a size of 40 with ratio 1.5 gives 60 for every view in that group. Because it starts
     * from the current size, a second call would scale again, so it runs once after inflation.
     */
    public void set_size(){
        // each pair of views is scaled from the first view's original size
        int salutation_size = (int)salutation.getTextSize();
        salutation.setTextSize(salutation_size*ratio);
        name_Owner.setTextSize(salutation_size*ratio);
        // Three views share this base: info, faq_button and button_ban.
        int info_size = (int)info.getTextSize();
        info.setTextSize(info_size*ratio);
        faq_button.setTextSize(info_size*ratio);
        button_ban.setTextSize(info_size*ratio);
        int free_ss_size = (int)free_ss.getTextSize();
        free_ss.setTextSize(free_ss_size*ratio);
        free_letter.setTextSize(free_ss_size*ratio);
        int receive_text_size = (int)receive_text.getTextSize();
        receive_text.setTextSize(receive_text_size*ratio);
        send_text.setTextSize(receive_text_size*ratio);
        int total_letter_size = (int)total_letter.getTextSize();
        total_letter.setTextSize(total_letter_size*ratio);
        total_receive_letter.setTextSize(total_letter_size*ratio);
        int write_btn_size = (int)text_write_letter_btn.getTextSize();
        text_write_letter_btn.setTextSize(write_btn_size*ratio);
        text_read_letter_btn.setTextSize(write_btn_size*ratio);
    }
    /**
     * Attaches handlers only. Each handler opens an activity or one of the dialogs below and reads
     * fields such as tnc, which may still be empty if the background load has not finished.
     */
    public void setClick(){
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {setting_page();}
        });
        write_letter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms text travels as an extra; it is an empty string when tapped before
                // get_tnc has finished.
                Intent intent = new Intent(getApplicationContext(),WriteLetterActivity.class);
                intent.putExtra("tnc",tnc);
                startActivity(intent);
            }
        });

        read_letter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),ReadActivity.class);
                startActivity(intent);
            }
        });
        faq_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_faq();
            }
        });
        button_ban.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_banned_acc();
            }
        });
        promotion_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_promotion();
            }
        });
        promotion_button_buy_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // work out how much time is left on the free letter offer
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsing and formatting both use GMT, so the stored start time and the current
                // time are compared in the same zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date old_d = null;
                try {
                    old_d = sdf.parse(buy_free_startDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long temp_date_long = old_d.getTime();
                // Offer end is the start plus buy_free_duration hours; 60 * 60 * 1000 converts one
                // hour to milliseconds.
                Date new_d = new Date(temp_date_long + (60 * 60 * 1000) * buy_free_duration);
                // Now is formatted and parsed through the same pattern, which drops milliseconds
                // so both dates have whole-second precision.
                String temp_now = sdf.format(Calendar.getInstance().getTime());
                Date now_d = null;
                try {
                    now_d = sdf.parse(temp_now);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Example: the offer ends 24 hours after start and 22 hours 30 minutes have
                // passed, so diff is 90 minutes, giving total_minute 90, hour 1, minute 30. A
                // negative diff means the offer has ended.
                long diff = new_d.getTime() - now_d.getTime();
                if(diff >= 0){
                    //you still got letter left
                    int total_minute = (int) (diff / 1000 / 60);
                    int hour = ((total_minute / 60));
                    int minute = (total_minute % 60);
                    show_buy_free(hour, minute);
                }else{
                    // offer expired
                    promotion_button_buy_free.setVisibility(View.GONE);
                }
            }
        });
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),ProfileActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Shows the offer popup with the remaining time; hour 1 and minute 30 give the expires text
     * followed by 1h 30m. Its action button closes the popup and opens WriteLetterActivity with
     * the tnc extra.
     */
    public void show_buy_free(int cur_hour,int cur_min){
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.pop_up_buy_free, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);

        Button re_enter_but = alertLayouts.findViewById(R.id.rate_us_button);
        ImageView set_image = alertLayouts.findViewById(R.id.imageView13);
        TextView close_btn = alertLayouts.findViewById(R.id.button3);
        TextView timer_text = alertLayouts.findViewById(R.id.timer_text);
        timer_text.setText(getString(R.string.expires)+" "+cur_hour+"h "+cur_min+"m");
        Picasso.get().load(R.drawable.free_buy_image).into(set_image);
        final AlertDialog alertDialog = alertDialogBuilders.create();

        // The transparent background lets the inflated layout draw its own shape;
        // setCancelable(false) stops back and outside touches, so only the popup's buttons dismiss
        // it.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        // The window is made not focusable before show and regains focus only after its decor view
        // carries the immersive fullscreen flags. Most dialogs below repeat this same sequence.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        re_enter_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                Intent intent = new Intent(getApplicationContext(),WriteLetterActivity.class);
                intent.putExtra("tnc",tnc);
                startActivity(intent);
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * True only when there is an active network and it reports connected; a null active network
     * counts as offline. The background tasks use it to skip their requests.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Runs on LoadHomeDataTask's background thread. Each of its three stages swallows exceptions:
     * a failed request leaves inputStream null, reading then fails, result stays empty, parsing an
     * empty string throws, and both counts keep their previous values.
     */
    public void get_count(){
        StrictMode.enableDefaults();
        InputStream inputStream = null;
        //Calling a php file and save the result in one string
        String result = "";
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(EndPoints.SERVER + "get_letter_count.php");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();}
        catch(Exception e){
        }
        //converts streams data into a string
        try{
            // The response is decoded as ISO-8859-1 with an 8-character buffer, and each line gets
            // a newline back, which the JSON parser ignores.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        }catch (Exception e){
        }
        // parse the json array: first entry is the sent count, later ones the received count
        try{
            JSONArray jArray = new JSONArray(result);
            // Example: a response of two objects with number 12 and number 7 sets the sent count
            // to 12 and the received count to 7; with a third object, the last one overwrites the
            // received count.
            for (int i=0;i<jArray.length();i++){
                JSONObject json_data = jArray.getJSONObject(i);
                if (total_letter_count == ""){
                    total_letter_count = json_data.optString("number");
                }else{
                    total_receive_count = json_data.optString("number");
                }
            }
        }catch (Exception e){
        }
    }
    /**
     * Language labels for the settings spinner, filled by init; spinner positions index into this
     * list.
     */
    List<String> categories = new ArrayList<String>();
    /**
     * Called for the settings spinner, including its report of the selection made by setSelection
     * in setting_page. The first branch turns a pick of the stored language into a no-op, so
     * opening settings does not resubscribe. Note that zhtw is position 2 and zhsg position 1.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view,
                               int position, long id) {
        if((mLanguageCode.equals("en")&&position == 0)||
                (mLanguageCode.equals("zhtw")&&position == 2)||
                (mLanguageCode.equals("zhsg")&&position == 1)||
                (mLanguageCode.equals("fil")&&position == 3)||
                (mLanguageCode.equals("por")&&position == 4)||
                (mLanguageCode.equals("ru")&&position == 5)||
                (mLanguageCode.equals("es")&&position == 6)||
                (mLanguageCode.equals("ita")&&position == 7)||
                (mLanguageCode.equals("fra")&&position == 8)||
                (mLanguageCode.equals("jap")&&position == 9)){
                    // current language selected, nothing to change
        }else{
            // Leaves the old language topic before joining the new one, so the device stays
            // subscribed to one language topic at a time.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(sub_language);
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String text = "";
            // Each position sets three things together: the topic, the stored language code and
            // the restart message in that language. The codes must match those checked above and
            // in setting_page and get_tnc.
            if (position == 0){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_en");
                sub_language = "global_lang_en";
                editor.putString("language","en");
                text = "Please restart the application to change the language";
            }else if (position == 1){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ch_s");
                sub_language = "global_lang_ch_s";
                editor.putString("language","zhsg");
                text = "请重新启动应用程序以更改语言";
            }else if (position == 2){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ch_t");
                sub_language = "global_lang_ch_t";
                editor.putString("language","zhtw");
                text = "請重新啟動應用程序以更改語言";
            }else if (position == 3){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_fil");
                sub_language = "global_lang_fil";
                editor.putString("language","fil");
                text = "Mangyaring i-restart ang application upang baguhin ang wika";
            }else if (position == 4){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_por");
                sub_language = "global_lang_por";
                editor.putString("language","por");
                text = "Por favor, reinicie o aplicativo para alterar o idioma";
            }else if (position == 5){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ru");
                sub_language = "global_lang_ru";
                editor.putString("language","ru");
                text = "Пожалуйста, перезапустите приложение, чтобы изменить язык";
            }else if (position == 6){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_es");
                sub_language = "global_lang_es";
                editor.putString("language","es");
                text = "Reinicie la aplicación para cambiar el idioma.";
            }else if (position == 7){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ita");
                sub_language = "global_lang_ita";
                editor.putString("language","ita");
                text = "Riavvia l'applicazione per cambiare la lingua";
            }else if (position == 8){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_fra");
                sub_language = "global_lang_fra";
                editor.putString("language","fra");
                text = "Veuillez redémarrer l'application pour changer la langue";
            }else if (position == 9){
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_jap");
                sub_language = "global_lang_jap";
                editor.putString("language","jap");
                text = "言語を変更するには、アプリケーションを再起動してください";
            }
            editor.putString("sub_language",sub_language);
            // commit writes synchronously, so reading the language back on the next line sees the
            // new value.
            editor.commit();
            mLanguageCode = prefs.getString("language", mLanguageCode);
            // Only the stored code and topic change here; texts already on screen keep their
            // current language, and the toast asks for a restart.
            Toast.makeText(this,text, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Settings dialog with the language spinner, the privacy policy link, the terms dialog and the
     * store rating link. The spinner reuses categories from init, and this activity handles its
     * selections.
     */
    public void setting_page(){
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.setting_pop_up, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        ImageView closetext = alertLayouts.findViewById(R.id.imageView7);
        LinearLayout policy = alertLayouts.findViewById(R.id.gogogo);
        LinearLayout tnc = alertLayouts.findViewById(R.id.readread);
        LinearLayout rate_us = alertLayouts.findViewById(R.id.raterate);
        Spinner spinner = alertLayouts.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_text, categories);

        dataAdapter.setDropDownViewResource(R.layout.spinner_text);
        spinner.setAdapter(dataAdapter);
        // Selection follows the categories order from init: zhtw selects 2 and zhsg selects 1. An
        // unrecognised code leaves the selection unset.
        if (mLanguageCode.equals("en")){
            spinner.setSelection(0);
        }else if (mLanguageCode.equals("zhtw")){
            spinner.setSelection(2);
        }else if (mLanguageCode.equals("zhsg")){
            spinner.setSelection(1);
        }else if (mLanguageCode.equals("fil")){
            spinner.setSelection(3);
        }else if (mLanguageCode.equals("por")){
            spinner.setSelection(4);
        }else if (mLanguageCode.equals("ru")){
            spinner.setSelection(5);
        }else if (mLanguageCode.equals("es")){
            spinner.setSelection(6);
        }else if (mLanguageCode.equals("ita")){
            spinner.setSelection(7);
        }else if (mLanguageCode.equals("fra")){
            spinner.setSelection(8);
        }else if (mLanguageCode.equals("jap")){
            spinner.setSelection(9);
        }
        final AlertDialog alertDialog = alertDialogBuilders.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        closetext.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        policy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The privacy policy opens in a browser as a page under EndPoints.SERVER.
                Uri uri = Uri.parse(EndPoints.SERVER + "new_privacy_policy.html");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        });
        tnc.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {show_tnc();}
        });
        rate_us.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tries the store app's market scheme first; when no activity handles it,
                // ActivityNotFoundException switches to the web store page for the same package
                // name.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }
    /**
     * Fetches terms and FAQ text for the stored language on the background thread. The num
     * parameter has its own numbering, not the spinner's: en 1, zhsg 2, zhtw 3, fil 4, and so on
     * up to jap 10.
     */
    public void get_tnc(){
        String url = "";
        if (mLanguageCode.equals("en")){
            url = EndPoints.SERVER + "get_tnc.php?num=1";
        }else if (mLanguageCode.equals("zhtw")){
            url = EndPoints.SERVER + "get_tnc.php?num=3";
        }else if (mLanguageCode.equals("zhsg")){
            url = EndPoints.SERVER + "get_tnc.php?num=2";
        }else if (mLanguageCode.equals("fil")){
            url = EndPoints.SERVER + "get_tnc.php?num=4";
        }else if (mLanguageCode.equals("por")){
            url = EndPoints.SERVER + "get_tnc.php?num=5";
        }else if (mLanguageCode.equals("ru")){
            url = EndPoints.SERVER + "get_tnc.php?num=6";
        }else if (mLanguageCode.equals("es")){
            url = EndPoints.SERVER + "get_tnc.php?num=7";
        }else if (mLanguageCode.equals("ita")){
            url = EndPoints.SERVER + "get_tnc.php?num=8";
        }else if (mLanguageCode.equals("fra")){
            url = EndPoints.SERVER + "get_tnc.php?num=9";
        }else if (mLanguageCode.equals("jap")){
            url = EndPoints.SERVER + "get_tnc.php?num=10";
        }
        // An unrecognised language code leaves url empty; the request then fails inside the first
        // try, and tnc and faq keep their old values.
        InputStream inputStream = null;
        //Calling a php file and save the result in one string
        String result = "";
        StrictMode.enableDefaults();
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();}
        catch(Exception e){
        }
        //converts streams data into a string
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        }catch (Exception e){
        }
        // parse the json array for the terms and faq texts
        try{
            JSONArray jArray = new JSONArray(result);
            // Each object overwrites both fields, so with several entries the last one wins;
            // optString yields empty text for a missing key.
            for (int i=0;i<jArray.length();i++){
                JSONObject json_data = jArray.getJSONObject(i);
                tnc = json_data.optString("tnc_text");
                faq = json_data.optString("faq");
            }
        }catch (Exception e){
        }
    }
    /**
     * Shows whatever tnc holds when tapped, which is empty before get_tnc completes.
     */
    public void show_tnc(){
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.tnc_pop_up, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        ImageView closetext = alertLayouts.findViewById(R.id.imageView7);
        TextView tnc_text = alertLayouts.findViewById(R.id.textView14);
        tnc_text.setText(tnc);
        final AlertDialog alertDialog = alertDialogBuilders.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        closetext.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

    }
    /**
     * Starts the blacklist update in the background first, then shows the warning dialog with
     * total_warning inserted into the spam_text resource. The update runs on its own and does not
     * wait for the dialog.
     */
    public void show_warning(int total_warning){
        new update_blacklist().execute("");
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.pop_up_warning, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        ImageView iv = alertLayouts.findViewById(R.id.imageView13);
        TextView shot_text = alertLayouts.findViewById(R.id.textView10);
        Button close_btn = alertLayouts.findViewById(R.id.button3);
        Picasso.get().load(R.drawable.warningsign).into(iv);
        String html_text = getResources().getString(R.string.spam_text, total_warning);
        shot_text.setText(html_text);
        final AlertDialog alertDialog = alertDialogBuilders.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }
    /**
     * Runs update_black_list off the main thread, and only when a connected network is present.
     */
    private class update_blacklist extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            if (isNetworkAvailable()) {
                update_black_list();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * POSTs the stored id and email as URL-encoded query parameters; String.valueOf turns a null
     * id or email into the text null. The response stream is closed unread, and any failure is
     * swallowed.
     */
    public void update_black_list(){
        InputStream inputStream = null;
        StrictMode.enableDefaults();
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(EndPoints.SERVER + "update_black_list.php?uuid="+URLEncoder.encode(String.valueOf(uniqueID), "UTF-8")+"&email="+URLEncoder.encode(String.valueOf(email), "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            inputStream.close();}
        catch(Exception e){
        }
    }
    /**
     * Opened from the ban button, which init shows only when all three warnings are 1; the dialog
     * only informs the user and closes.
     */
    public void show_banned_acc(){
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.pop_up_banned, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        Button close_btn = alertLayouts.findViewById(R.id.button4);
        final AlertDialog alertDialog = alertDialogBuilders.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    /**
     * Started from onCreate. Network fetches run only when online, billing setup runs either way,
     * and onPostExecute puts the counts on screen from the UI thread.
     */
    private class LoadHomeDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            if (isNetworkAvailable()) {
                // fetch letter counts and terms/faq texts
                get_count();
                // get_tnc runs after get_count on the same thread, so the terms request starts
                // only when the count request is done.
                get_tnc();
            }
            // Calling load_all_in_App_Purchase right after startConnection queries only if the
            // client is already ready; otherwise it just logs, and onBillingSetupFinished issues
            // the query once connected.
            setUpBillingClient();
            load_all_in_App_Purchase();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Empty strings are shown when offline or when get_count failed.
            total_letter.setText(total_letter_count);
            total_receive_letter.setText(total_receive_count);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * Reuses the terms layout and fills it with faq instead of tnc.
     */
    public void show_faq(){
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.tnc_pop_up, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        ImageView closetext = alertLayouts.findViewById(R.id.imageView7);
        TextView tnc_text = alertLayouts.findViewById(R.id.textView14);
        tnc_text.setText(faq);
        final AlertDialog alertDialog = alertDialogBuilders.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();

        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        closetext.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }
    /**
     * Subscribes to the topic user_ followed by the stored id and saves that name under
     * personal_sub, so init stops calling this once it has been saved. A null id gives the topic
     * user_null.
     */
    public void set_personal_topic(){
        personal_sub = "user_"+uniqueID;
        FirebaseMessaging.getInstance().subscribeToTopic(personal_sub);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("personal_sub","user_"+uniqueID);
        editor.commit();
    }
    /**
     * Needs both normal_purchase and promotion_purchase from the SKU query. The buy button starts
     * the billing flow for the promotion product, and its outcome arrives in onPurchasesUpdated.
     */
    public void show_promotion(){
        DecimalFormat df = new DecimalFormat("#0.00");
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.pop_up_promotion, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        Button get_bonus = alertLayouts.findViewById(R.id.button3);
        TextView old_price = alertLayouts.findViewById(R.id.textView10);
        TextView new_price = alertLayouts.findViewById(R.id.textView11);
        TextView percentage = alertLayouts.findViewById(R.id.textView12);
        TextView cancel_btn = alertLayouts.findViewById(R.id.button33);
        ImageView art = alertLayouts.findViewById(R.id.imageView13);
        Picasso.get().load(R.drawable.promotion_art).into(art);
        long old_price_real = normal_purchase.getOriginalPriceAmountMicros();
        long new_price_real = promotion_purchase.getOriginalPriceAmountMicros();
        // Discount from the two micro amounts; dividing both by 1000000 cancels out. For example,
        // 2990000 and 1490000 give 0.4983, times 100 is 49.83, and 100 minus that is 50.17, which
        // the int cast truncates to 50.
        int percent_real = (int) (100-((double)new_price_real/1000000)/((double)old_price_real/1000000)*100);

        old_price.setText(normal_purchase.getPrice());
        // OR-ing in the strike-through flag crosses out the normal price while keeping the view's
        // existing paint flags.
        old_price.setPaintFlags(old_price.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        new_price.setText(promotion_purchase.getPrice());
        percentage.setText(getString(R.string.save_text)+" "+String.valueOf(percent_real)+"%");
        promotion_dialog = alertDialogBuilders.create();

        promotion_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        promotion_dialog.setCancelable(false);
        promotion_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        promotion_dialog.show();
        promotion_dialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        promotion_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        get_bonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The dialog stays open during the billing flow; only the cancel button closes
                 // it, while update_after_purchase later hides the promotion button.
                 BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                         .setSkuDetails(promotion_purchase)
                         .build();
                 billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {promotion_dialog.cancel();}
        });
    }
    /**
     * Builds the billing client with this activity as purchase listener, so onPurchasesUpdated
     * receives each purchase result, then connects asynchronously; a successful setup triggers the
     * SKU query.
     */
    private void setUpBillingClient(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("inapp","Connected to Google Play");
                    load_all_in_App_Purchase();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Queries the two in-app products and stores each by its id; any other returned id is ignored.
     * When the client is not ready, nothing is queried.
     */
    private void load_all_in_App_Purchase(){
        if (billingClient.isReady()){
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList("just_for_reff", "promotion_five"))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                 @Nullable List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // This callback can arrive after a dialog is opened; until it runs,
                        // normal_purchase and promotion_purchase stay null.
                        for (SkuDetails skuDetails : skuDetailsList){
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            if ("promotion_five".equals(sku)) {
                                promotion_purchase = skuDetails;
                            }else if ("just_for_reff".equals(sku)){
                                normal_purchase = skuDetails;
                            }
                            Log.d("inapp",sku+" : "+price);
                        }
                    }
                }
            });
        }else{
            Log.d("inapp","Not ready lea");
        }
    }
    /**
     * Handles purchases only when the result is OK and the list is present; cancelled or failed
     * flows take the else branch, which reads the code and does nothing with it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            billingResult.getResponseCode();
        }
    }
    /**
     * Pending and other non-purchased states return early. When checkSku returns false, the
     * purchase is credited through update_after_purchase and then consumed.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d("inapp","purchase not completed");
            return;
        }
        boolean check_sku = SkuHelper.INSTANCE.checkSku(purchase.getSkus());
        if (!(check_sku)){
                Log.d("inapp","purchase done");
                new update_after_purchase().execute("");
                // consume the purchase so it can be bought again
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Crediting above does not wait for this consume call, and the consume result is
                // only logged.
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
     * Reports the purchase for the stored id and email. The response is not read and any failure
     * is swallowed, so the local credit in update_after_purchase happens either way.
     */
    public void update_latest_free_letter(){
        StrictMode.enableDefaults();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(EndPoints.SERVER + "update_promotion_purchase.php?uuid=" + URLEncoder.encode(String.valueOf(uniqueID), "UTF-8") + "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
        } catch (Exception e) {
        }
    }
    /**
     * Shows a loading dialog, reports the purchase in the background when online, then credits
     * five free letters locally and shows the success dialog.
     */
    private class update_after_purchase extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            lay_in = LayoutInflater.from(MainActivity.this);
            loading_view = lay_in.inflate(R.layout.sending_pop_up, null);
            alertDialogBuilders = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilders.setView(loading_view);
            loadingDialog = alertDialogBuilders.create();
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            loadingDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
            loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Shows the loading dialog 100 ms later through a Handler bound to the main thread's
            // looper, since onPreExecute runs on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            }, 100);
        }
        @Override
        protected String doInBackground(String... urls) {
            if (isNetworkAvailable()) {
                update_latest_free_letter();
            }
            return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {
            loadingDialog.cancel();
            // Five letters are added to the in-memory count, saved under free and shown; a count
            // of 3 becomes 8 followed by the letter text.
            temp_free = temp_free + 5;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("free", temp_free);
            editor.commit();
            free_letter.setText(Integer.toString(temp_free)+" "+getResources().getString(R.string.letter_text));
            // Hides the promotion button for this session only; on the next launch init shows it
            // again if show_promotion is still nonzero.
            promotion_button.setVisibility(View.GONE);
            show_success_purchase();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * Confirmation dialog; unlike the others, it applies the immersive flags before showing and
     * shows 100 ms later through a Handler.
     */
    public void show_success_purchase(){
        LayoutInflater layoutInflaters = LayoutInflater.from(this);
        View alertLayouts = layoutInflaters.inflate(R.layout.pop_up_purchase_completed, null);
        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(this);
        alertDialogBuilders.setView(alertLayouts);
        Button close_btn = alertLayouts.findViewById(R.id.button4);
        final AlertDialog alertDialog = alertDialogBuilders.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY| SYSTEM_UI_FLAG_LAYOUT_STABLE| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| SYSTEM_UI_FLAG_HIDE_NAVIGATION| SYSTEM_UI_FLAG_FULLSCREEN| SYSTEM_UI_FLAG_LOW_PROFILE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        }, 100);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }
    /**
     * On Android 13 and later, requests the notification permission only when it is not yet
     * granted and the system says no rationale is due; the launcher's callback ignores the answer.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // rationale case: no request is made
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
