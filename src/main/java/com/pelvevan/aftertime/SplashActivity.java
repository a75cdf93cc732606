/*
 * Runs the launch screen and decides where the user goes next. CheckVersionTask compares the
 * published version with version and, when no update is needed, looks for a previous Google
 * sign-in; otherwise the user signs in after ticking the terms box. CheckUserTask then asks the
 * server about the account and starts one of three routes: register it and open personal info,
 * open personal info at once, or fetch the user's data into SharedPreferences and open the main
 * screen. Each task fills fields on a worker thread that its onPostExecute reads afterwards. A
 * short timer and the tasks share the go_main, go_personal and seconds_end flags, so whichever of
 * them finishes last performs the navigation.
 */
package com.pelvevan.aftertime;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    ProgressBar splashProgressBar;
    CheckBox tncCheckBox;
    ImageView main_image;
    /**
     * Free count from the get_free response; it is written to preferences under "free" only if the
     * whole response parsed.
     */
    int free_total = 0;
    String birthday_total = null;
    String name_total = null;
    /**
     * Both flags are set per row by check_if_user_exist, and CheckUserTask picks its route from
     * them. If the server returns no rows, both stay false, which leads to registration.
     */
    boolean got_record = false;
    boolean got_record_but_no_birthday = false;
    boolean user_checked = false;
    /**
     * Set only after every row of the get_free response parsed without an exception.
     * GetUserDataTask uses it to decide whether to overwrite the stored user fields.
     */
    boolean user_data_read = false;
    /**
     * Delay in milliseconds before the posted Runnable in onCreate runs. It is the earliest moment
     * any navigation can happen.
     */
    private final int SPLASH_DISPLAY_LENGTH = 50;
    /**
     * go_main and go_personal record that a task finished before the timer. seconds_end records
     * that the timer fired before any task finished. Both the timer and the tasks' onPostExecute
     * run on the main thread, so one side sets a flag and the other acts on it.
     */
    boolean go_main = false;
    boolean go_personal = false;
    boolean seconds_end = false;
    /**
     * When true, both navigation methods open LanguagePickActivity first. It is set on a fresh
     * sign-in, or when no language has been stored yet.
     */
    boolean go_to_language_scene = false;
    TextView privacy;
    /**
     * When true, onCreate also starts TestingGetUserDataTask, which stores the fixed testing_id
     * and testing_email instead of a Google account.
     */
    private Boolean testing_bool = false;
    private String testing_email = "tester@mail.example";
    private String testing_id = "000000000000000000000";
    /**
     * These keep -1 unless the matching key is read from the response, and the value is then
     * stored as is under warning1..3 and show_warning.
     */
    int warning1 = -1;
    int warning2 = -1;
    int warning3 = -1;
    int warning_show = -1;

    /**
     * Log loaded from the "user_motion" preference. If non-empty, it is uploaded by
     * upload_user_motion, and whatever remains is written back by GetUserDataTask.
     */
    String user_motion = "";
    String personal_code;

    String show_ma;

    /**
     * Read with optInt, so a missing key gives 0.
     */
    int show_promotion = 0;
    private SignInButton googleSignInButton;

    private GoogleSignInClient googleSignInClient;

    private static final String TAG = "AndroidClarified";

    /**
     * Used both as the SharedPreferences file name and as the key under which the account id is
     * stored.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    // This is the current app version
    //change after new ver..
    private String version = "1.6.0";
    // This is the current app version published online
    String get_version = "";

    /**
     * Filled from the second and any later rows of the version response; the first row fills
     * get_version. Either value matching version counts as up to date.
     */
    String get_version2 = "";

    /**
     * Set from the sign-in result or the last signed-in account. Its id and email go into every
     * server URL built by the network methods.
     */
    GoogleSignInAccount account;

    /**
     * Screen size in pixels, set by calculate_ratio. The loop there declares locals with the same
     * names, so it reads these through this.width and this.height.
     */
    int height = 0;
    int width = 0;

    /**
     * These keep 0 and "" unless the response's start_date window is still open.
     */
    int buy_free_freeLetter = 0;
    String buy_free_startDate = "";
    int buy_free_duration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //Change ui color of status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));

            //Change ui color of status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }

        main_image = findViewById(R.id.imageView);
        Picasso.get().load(R.drawable.splash_screen_main).into(main_image);

        tncCheckBox = findViewById(R.id.checkBox);
        splashProgressBar = findViewById(R.id.progressBar);
        privacy = findViewById(R.id.textView17);
        // Only the second string is wrapped in a font tag, so the link part of the sentence is
        // coloured and the first part keeps the view's colour.
        String text_font = "<font color='#EBBB8A'>" + getResources().getString(R.string.sign_in_text_back) + "</font>";
        privacy.setText(Html.fromHtml(getResources().getString(R.string.sign_in_text_front) + " " + text_font));
        googleSignInButton = findViewById(R.id.sign_in_button);
        // Asks for an ID token for the web client id and for the email address. getEmail in the
        // URLs depends on this request.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // Request code 101 is the only one onActivityResult handles.
                startActivityForResult(signInIntent, 101);
            }

        });
        // Stays disabled until the terms checkbox is ticked. The checkbox listener below toggles
        // it on every click.
        googleSignInButton.setEnabled(false);
        if (testing_bool == true) {
            // Runs alongside the normal flow and navigates to the main screen on its own, using
            // the same timer handshake.
            new TestingGetUserDataTask().execute("");
        }

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page from the server in whatever app handles
                // ACTION_VIEW.
                Uri uri = Uri.parse(EndPoints.SERVER + "new_privacy_policy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(intent);
            }
        });
        tncCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    googleSignInButton.setEnabled(true);
                } else {
                    googleSignInButton.setEnabled(false);
                }
            }
        });

        // Handler() binds to the main thread's looper, so this runs on the UI thread like
        // onPostExecute. A task that already finished set go_main or go_personal and is followed
        // here; otherwise seconds_end tells the next task to navigate itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (go_main == true) {
                    go_main_activity();
                } else if (go_personal == true) {
                    go_personal_activity();
                } else {
                    seconds_end = true;
                }

            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Any other result, such as a cancelled sign-in, leaves the sign-in controls visible so the
     * user can try again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 101) {
            //authenticating token
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when sign-in failed. The catch below only logs it, so the UI
                // is left unchanged.
                account = task.getResult(ApiException.class);

                // Swaps the sign-in controls for the progress bar while CheckUserTask runs.
                splashProgressBar.setVisibility(View.VISIBLE);
                googleSignInButton.setVisibility(View.GONE);
                privacy.setVisibility(View.GONE);
                tncCheckBox.setVisibility(View.GONE);

                // A fresh sign-in always passes through language selection before personal info or
                // the main screen.
                go_to_language_scene = true;
                new CheckUserTask().execute("");
            } catch (ApiException e) {
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            }
        }

    }

    /**
     * Opens PersonalInfoActivity with the account under LanguagePickActivity.GOOGLE_ACCOUNT and
     * closes this screen.
     */
    private void onLoggedIn(GoogleSignInAccount googleSignInAccount) {
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtra(LanguagePickActivity.GOOGLE_ACCOUNT, googleSignInAccount);
        startActivity(intent);

        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        // A stored ratio of 0, the default, means it was never computed. The measurement then runs
        // once and later starts reuse the stored value.
        if (prefs.getFloat("ratio", 0) == 0) {
            calculate_ratio();
        }

        // Runs on every start, so returning to this screen repeats the version check.
        if (isNetworkAvailable()) {
            new CheckVersionTask().execute("");
        } else {
            // With no network the sign-in controls are hidden and nothing else starts, so only the
            // splash image remains until the activity starts again.
            googleSignInButton.setVisibility(View.GONE);
            privacy.setVisibility(View.GONE);
            tncCheckBox.setVisibility(View.GONE);
        }
    }


    /**
     * Finds the text size at which textView19 fills a fixed share of the screen and stores it
     * relative to the view's initial size as "ratio". Example: an initial size of 40 px and a
     * first passing size of 20 give a ratio of 0.5. The view is left at the size found.
     */
    public void calculate_ratio() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        int i = 0;
        int result = 0;
        TextView tv = findViewById(R.id.textView19);
        // getTextSize returns pixels, while setTextSize(int) below takes scaled pixels. The stored
        // ratio therefore relates sp to px.
        int maxi = (int) tv.getTextSize();

        // Find the first text size whose measured bounds exceed the target share of the screen
        for (i = 5; i < 1000; i++) {
            tv.setTextSize(i);
            // Both arguments are 0, which means an unspecified measure spec, so the view reports
            // its natural size for the current text size.
            tv.measure(0, 0);
            int width = tv.getMeasuredWidth();
            int height = tv.getMeasuredHeight();

            double widthRatio = (double) width / this.width;
            double heightRatio = (double) height / this.height;

            // Stops at the first size whose width exceeds 10.37% of the screen width or whose
            // height exceeds 2.95% of the screen height. If no size up to 999 passes, result stays
            // 0, so 0 is stored and the ratio is measured again on the next start.
            if (widthRatio > 0.1037) {
                result = i;
                break;
            } else if (heightRatio > 0.0295) {
                result = i;
                break;
            }
        }
        float ratio = ((float) (result)) / maxi;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("ratio", ratio);

        // commit writes synchronously, so the value is present before any later activity reads it.
        editor.commit();

        Log.d("testSize", String.valueOf(ratio));
        Log.d("testSize", String.valueOf(maxi));
        Log.d("testSize", String.valueOf(result));
    }

    /**
     * onPreExecute applies the stored language and hides the sign-in controls. The background step
     * fetches the published versions, and onPostExecute either shows the update dialog or
     * continues to the account check.
     */
    private class CheckVersionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isNetworkAvailable()) {
                // Fills get_version and get_version2. On any network or parse failure they keep
                // their initial value.
                get_curr_version();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The account check runs when either published version equals version, or when no
            // version was fetched and the fields still hold their initial value. In every other
            // case the update dialog is shown and the flow stops here.
            if (get_version == "" || get_version2 == "" || (get_version.equals(version)) || get_version2.equals(version)) {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                account = signInAccount;
                if (signInAccount != null) {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                    String check_language = prefs.getString("language", "");
                    user_motion = prefs.getString("user_motion", "");
                    // No stored language means language selection has not been done yet, so it is
                    // routed through LanguagePickActivity.
                    if (check_language == "")
                    {
                        go_to_language_scene = true;
                    } else {
                        Log.d("Errorssdsd ", check_language);
                        try {
                            LocaleHelper.setLocale(SplashActivity.this, check_language);
                        } catch (Exception e) {
                            Log.d("Errorssdsd ", e.getMessage());
                        }
                    }
                    // Signed in from an earlier session: the server is asked about this account
                    // without showing the sign-in button.
                    new CheckUserTask().execute("");

                } else {
                    // No earlier sign-in, so the sign-in controls replace the progress bar.
                    splashProgressBar.setVisibility(View.GONE);
                    googleSignInButton.setVisibility(View.VISIBLE);
                    privacy.setVisibility(View.VISIBLE);
                    tncCheckBox.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Not logged in");
                }
            } else {
                //new version alert
                show_new_update();
            }
        }

        @Override
        protected void onPreExecute() {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            String check_language = prefs.getString("language", "");
            // Applies the stored language before anything else runs. Unlike onPostExecute, this
            // call has no try block around it.
            if (check_language != "")
            {
                LocaleHelper.setLocale(SplashActivity.this, check_language);
            }
            // The controls are hidden until onPostExecute decides whether a sign-in is needed.
            googleSignInButton.setVisibility(View.GONE);
            privacy.setVisibility(View.GONE);
            tncCheckBox.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


    /**
     * Tells the server about the account through id and email query parameters. The response is
     * not read, and every exception is swallowed, so UpdateLoginDataTask continues to personal
     * info either way.
     */
    public void update_login_data() {
        // Turns on StrictMode's default detection and log penalties for the calling thread and for
        // the VM.
        StrictMode.enableDefaults();

        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(EndPoints.SERVER + "user.php?uuid=" + account.getId() + "&email=" + account.getEmail());
            org.apache.http.HttpResponse response = httpClient.execute(httpPost);

        } catch (Exception E) {
        }

    }

    /**
     * Checked again inside every background task, because connectivity can change after the task
     * is queued.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Fetches the user's stored values and copies them into fields for GetUserDataTask to persist.
     * Requesting, reading and parsing each have their own catch. If the request fails, inputStream
     * stays null, reading throws, result stays "", parsing "" throws, and user_data_read stays
     * false.
     */
    public void get_user_data_all() {

        StrictMode.enableDefaults();

        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient();
        InputStream inputStream = null;

        HttpPost httpPost;
        org.apache.http.HttpResponse response;
        HttpEntity entity;
        String result = "";
        try {

            // Set up HTTP post
            httpPost = new HttpPost(EndPoints.SERVER + "get_free.php?uuid=" + account.getId() + "&email=" + account.getEmail());

            // Execute HTTP Post Request
            response = httpClient.execute(httpPost);
            entity = response.getEntity();

            inputStream = entity.getContent();
        } catch (Exception e) {
        }
        // Convert response to string
        try {
            // The body is decoded as ISO-8859-1 and rebuilt line by line with "\n", so non-Latin-1
            // text from the server arrives mis-decoded.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
        }
        //get the data from the json object
        try {
            JSONArray jsonArray = new JSONArray(result);


            // Each row overwrites the same fields, so with several rows the last one wins.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing or non-numeric "free" throws here before any other field of that row
                // is set. The catch then ends the loop and user_data_read stays false.
                free_total = Integer.parseInt(jsonObject.optString("free"));
                birthday_total = jsonObject.optString("birthday");
                name_total = jsonObject.optString("Name");
                if (jsonObject.optString("warning1") != "null") {
                    warning1 = jsonObject.optInt("warning1");
                }
                if (jsonObject.optString("warning2") != "null") {
                    warning2 = jsonObject.optInt("warning2");
                }

                if (jsonObject.optString("warning3") != "null") {
                    warning3 = jsonObject.optInt("warning3");
                }
                if (jsonObject.optString("show_warning") != "null") {
                    warning_show = jsonObject.optInt("show_warning");
                }

                //promotion  
                show_promotion = jsonObject.optInt("show_promotion");


                personal_code = jsonObject.optString("personal_code");

                show_ma = jsonObject.optString("show_ma");


                if (jsonObject.optString("start_date") != "null") {
                    // start_date is read as GMT. The window ends duration hours later; for
                    // example, a duration of 48 adds 172,800,000 ms.
                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formatter1.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date value1 = formatter1.parse(jsonObject.optString("start_date"));
                    Date finish_date = new Date(value1.getTime() + (jsonObject.optInt("duration") * 60 * 60 * 1000));
                    Date cDate = Calendar.getInstance().getTime();
                    // Formatting and re-parsing the current time in the same pattern drops
                    // milliseconds, so both sides of the comparison have whole-second precision.
                    Date cDate_date = formatter1.parse(formatter1.format(cDate));
                    // A difference of exactly 0 still counts, so the window includes its final
                    // second.
                    if ((finish_date.getTime() - cDate_date.getTime()) >= 0) {
                        buy_free_freeLetter = jsonObject.optInt("free_letter");
                        buy_free_startDate = jsonObject.optString("start_date");
                        buy_free_duration = jsonObject.optInt("duration");


                    }
                }
            }
            user_data_read = true;
        } catch (Exception E) {
        }
    }

    /**
     * Asks the server whether this account is registered and whether it has a birthday, and
     * records the answer in the got_record flags. An empty JSON array "[]" still sets
     * user_checked, with both flags false. Any failure, including no connection, leaves
     * user_checked false.
     */
    public void check_if_user_exist() {
        StrictMode.enableDefaults();

        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient();
        InputStream inputStream = null;

        HttpPost httpPost;
        org.apache.http.HttpResponse response;
        HttpEntity entity;
        String result = "";
        try {

            // Set up HTTP post
            httpPost = new HttpPost(EndPoints.SERVER + "check_user_exist.php?uuid=" + account.getId() + "&email=" + account.getEmail());

            // Execute HTTP Post Request
            response = httpClient.execute(httpPost);
            entity = response.getEntity();

            inputStream = entity.getContent();
        } catch (Exception e) {
        }
        // Convert response to string
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
        }
        //get the data from the json object
        try {
            JSONArray jsonArray = new JSONArray(result);


            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("birthday") != "null") {
                    got_record = true;
                } else {
                    got_record_but_no_birthday = true;
                }


            }
            user_checked = true;
        } catch (Exception E) {
        }
    }

    /**
     * Opens language selection with go_where 0 and the account, or personal info directly. finish
     * removes this screen from the back stack either way.
     */
    public void go_personal_activity() {
        if (go_to_language_scene == true) {
            Intent intent = new Intent(getApplicationContext(), LanguagePickActivity.class);
            intent.putExtra(LanguagePickActivity.GOOGLE_ACCOUNT, account);
            intent.putExtra("go_where", 0);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), PersonalInfoActivity.class);
            intent.putExtra(LanguagePickActivity.GOOGLE_ACCOUNT, account);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Like go_personal_activity, but with go_where 1 and without passing the account.
     */
    public void go_main_activity() {
        if (go_to_language_scene == true) {
            Intent intent = new Intent(getApplicationContext(), LanguagePickActivity.class);
            intent.putExtra("go_where", 1);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reads the published version list. Each row's tnc_text fills get_version on the first row and
     * get_version2 afterwards, so a later row replaces an earlier one in get_version2.
     */
    public void get_curr_version() {
        StrictMode.enableDefaults();

        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost;
        org.apache.http.HttpResponse response;
        HttpEntity entity;
        InputStream inputStream = null;
        String result = "";
        try {

            // Set up HTTP post
            httpPost = new HttpPost(EndPoints.SERVER + "get_curr_version.php");

            // Execute HTTP Post Request
            response = httpClient.execute(httpPost);
            entity = response.getEntity();

            inputStream = entity.getContent();
        } catch (Exception e) {
        }
        // Convert response to string
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
        }
        //get the data from the json object
        try {
            JSONArray jsonArray = new JSONArray(result);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);


                if (get_version == "") {
                    get_version = jsonObject.optString("tnc_text");
                } else {
                    get_version2 = jsonObject.optString("tnc_text");
                }
            }

        } catch (Exception E) {
        }
    }

    /**
     * Route for a registered user with a birthday: it fetches the user's data, uploads any pending
     * motion log, saves everything to preferences and heads to the main screen.
     */
    private class GetUserDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isNetworkAvailable()) {
                get_user_data_all();
                if (user_motion != "" && user_motion.equals("") == false) {
                    upload_user_motion();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The account id, email and remaining motion log are saved even when the data read
            // failed, so a later screen can still identify the user.
            editor.putString(PREF_UNIQUE_ID, account.getId());
            editor.putString("email", account.getEmail());
            editor.putString("user_motion", user_motion);
            // the user's data from the server replaces the stored one only when it was read whole
            if (user_data_read) {
                editor.putInt("free", free_total);
                editor.putString("birthday", birthday_total);
                editor.putString("name", name_total);
                editor.putInt("warning1", warning1);
                editor.putInt("warning2", warning2);
                editor.putInt("warning3", warning3);
                editor.putInt("show_warning", warning_show);
                editor.putInt("show_promotion", show_promotion);
                editor.putString("personal_code", personal_code);
                editor.putString("show_ma", show_ma);
                editor.putInt("buy_free_freeLetter", buy_free_freeLetter);
                editor.putInt("buy_free_duration", buy_free_duration);
                editor.putString("buy_free_startDate", buy_free_startDate);
            }
            editor.commit();
            // The timer has already fired, so navigate now; otherwise the timer's Runnable will
            // see go_main and navigate.
            if (seconds_end == true) {
                go_main_activity();
            } else {
                go_main = true;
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
     * Same persistence and navigation as GetUserDataTask, but for the fixed testing identity. The
     * three fields are written whether or not the fetch succeeded, so a failure stores 0 and null.
     */
    private class TestingGetUserDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isNetworkAvailable()) {
                testing_get_user_data_all();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("free", free_total);
            editor.putString("birthday", birthday_total);
            editor.putString("name", name_total);
            editor.putString(PREF_UNIQUE_ID, testing_id);
            editor.putString("email", testing_email);

            editor.commit();
            if (seconds_end == true) {
                go_main_activity();
            } else {
                go_main = true;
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
     * Route for an account unknown to the server: register it, then continue to personal info
     * through the timer handshake.
     */
    private class UpdateLoginDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isNetworkAvailable()) {
                update_login_data();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (seconds_end == true) {
                go_personal_activity();
            } else {
                go_personal = true;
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
     * Chooses the next step from the server's answer about the account. Unchecked leads to sign-in
     * again, no record leads to registration, a record without a birthday leads to personal info,
     * and a record with a birthday leads to data loading.
     */
    private class CheckUserTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isNetworkAvailable()) {
                check_if_user_exist();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Also reached when offline, because check_if_user_exist is skipped and user_checked
            // stays false.
            if (user_checked == false) {
                // no answer from the server: the user signs in again
                splashProgressBar.setVisibility(View.GONE);
                googleSignInButton.setVisibility(View.VISIBLE);
                privacy.setVisibility(View.VISIBLE);
                tncCheckBox.setVisibility(View.VISIBLE);
            } else if (got_record == false && got_record_but_no_birthday == false) {

                //upload_account_data
                new UpdateLoginDataTask().execute("");
            } else if (got_record == false && got_record_but_no_birthday == true) {
                if (seconds_end == true) {
                    go_personal_activity();
                } else {
                    go_personal = true;
                }
            } else if (got_record == true && got_record_but_no_birthday == false) {
                //get data
                new GetUserDataTask().execute("");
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
     * Shows a dialog that cannot be dismissed by back or outside touches. It offers the store page
     * for this package, and the X button only closes the dialog, leaving the sign-in controls
     * hidden.
     */
    public void show_new_update() {
        LayoutInflater layoutInflater = LayoutInflater.from(SplashActivity.this);
        View new_version_view = layoutInflater.inflate(R.layout.pop_up_new_version, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
        alertDialogBuilder.setView(new_version_view);


        Button ok_rate_btn = new_version_view.findViewById(R.id.rate_us_button);
        ImageView main_image = new_version_view.findViewById(R.id.imageView14);
        TextView pop_up_xButton = new_version_view.findViewById(R.id.button3);

        Picasso.get().load(R.drawable.splash_screen_main).into(main_image);


        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.setCancelable(false);
        // FLAG_NOT_FOCUSABLE is set while show() runs and the immersive flags are applied, so the
        // dialog does not bring the system bars back. It is cleared afterwards so the dialog's
        // buttons accept input.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        pop_up_xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        ok_rate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Opens the store app through the market scheme. If no app handles it,
                    // ActivityNotFoundException switches to the web store page for the same
                    // package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));

                } catch (ActivityNotFoundException e) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }

    /**
     * Reads only free, birthday and Name for the fixed testing identity. It uses the same
     * three-stage request, read and parse as get_user_data_all, and sets no completion flag.
     */
    public void testing_get_user_data_all() {

        StrictMode.enableDefaults();

        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient();
        InputStream inputStream = null;

        HttpPost httpPost;
        org.apache.http.HttpResponse response;
        HttpEntity entity;
        String result = "";
        try {

            // Set up HTTP post
            httpPost = new HttpPost(EndPoints.SERVER + "get_free.php?uuid=" + testing_id + "&email=" + testing_email);

            // Execute HTTP Post Request
            response = httpClient.execute(httpPost);
            entity = response.getEntity();

            inputStream = entity.getContent();
        } catch (Exception e) {
        }
        // Convert response to string
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
        }
        //get the data from the json object
        try {
            JSONArray jsonArray = new JSONArray(result);


            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                free_total = Integer.parseInt(jsonObject.optString("free"));
                birthday_total = jsonObject.optString("birthday");
                name_total = jsonObject.optString("Name");

            }
        } catch (Exception E) {
        }
    }

    /**
     * Sends the motion log as a query parameter. Only spaces are escaped to %20; every other
     * character goes into the URL unchanged.
     */
    public void upload_user_motion() {
        String log = user_motion.replaceAll(" ", "%20");
        StrictMode.enableDefaults();

        // Create a new HttpClient and Post Header
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(EndPoints.SERVER + "upload_user_motion.php?uuid=" + account.getId() + "&log=" + log);
            // If execute throws, user_motion keeps its content, and GetUserDataTask saves it again
            // for the next launch.
            org.apache.http.HttpResponse response = httpClient.execute(httpPost);
            // uploaded: the stored log starts again, as after a letter is sent
            user_motion = "";

        } catch (Exception E) {
        }

    }


}
