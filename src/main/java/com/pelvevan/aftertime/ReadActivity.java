/*
 * Shows unread letters from a server one at a time, lets the user react to each with one of four
 * emoji or report it, and puts a native ad between letters. onCreate builds the views and slide
 * animations, starts loading an ad, and starts a chain of background fetches that alternates
 * between FetchLettersTask and FetchLettersAgainTask until five letters are queued in all_Message
 * or an attempt limit is passed. The head of all_Message is the letter on screen. Pressing Next
 * moves its id into read_letter_num, which is saved to shared preferences, and the slide-out
 * listeners then draw the new head or swap in the ad. The fields looping, loop_count, first_time,
 * number_of_next_pressed, ads_ready and showing_ads carry the fetch and ad state between these
 * callbacks.
 */
package com.pelvevan.aftertime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReadActivity extends AppCompatActivity {

    ImageView back_button,report_button;
    LinearLayout letter_card; //view
    TextView letter_text,date_show; // display text;
    Button next; // next button
    int width,height; // screen width;
    /**
     * trans_in slides a view in from the right edge. trans_out and trans_out_emoji have end
     * listeners that draw the next letter or the ad. trans_out_only has no listener, so it is used
     * when nothing follows. trans_out_ads dismisses the ad panel.
     */
    TranslateAnimation trans_out,trans_in,trans_out_only,trans_out_emoji,trans_out_ads; // animation
    TextView love_text,wow_text,err_text,sad_text;
    ImageView love_btn,wow_btn,err_btn,sad_btn;
    LinearLayout emojiContainer,ads_container;
    String read_letter = ""; // comma-separated ids of read letters
    List<Message> all_Message = Collections.synchronizedList(new ArrayList<Message>()); // load from online; the fetch appends on its own thread
    /**
     * Before each refill attempt this is set to 5 minus the queued count, so with 2 letters queued
     * the server is asked for 3.
     */
    int to_get_num = 5 ; // number of letters to request per fetch
    /**
     * Stays true until the first letter is drawn, so the fetch callbacks draw and reveal the card
     * once, and show the empty dialog only if the first load yields nothing.
     */
    Boolean first_time = true;
    /**
     * In-memory ids of read letters, parsed from read_letter in init. Incoming letters are checked
     * against it and save_data writes it back.
     */
    ArrayList<String> read_letter_num;
    /**
     * True while a fetch chain is running. next_button_pressed starts a new chain only while this
     * is false, so repeated presses do not launch parallel chains.
     */
    Boolean looping = false;
    /**
     * loop_count counts fetch attempts in the current refill. Fetching stops once more than
     * looping_terminator attempts have been made without reaching five letters.
     */
    int loop_count = 0 ,looping_terminator=10;
    /**
     * Used both as the shared preferences file name and as the key under which the stored id is
     * kept.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Read from preferences in init and sent as the uuid parameter of report and emoji requests.
     * It is null if no value is stored under the key.
     */
    private static String uniqueID;
    /**
     * Language read from preferences, defaulting to "en"; get_all_letter turns it into the numeric
     * code sent to the server.
     */
    String mLanguageCode = "";
    /**
     * Allows one reaction per displayed letter. The first emoji tap clears it, and trans_out's end
     * listener sets it again when the next letter is drawn.
     */
    Boolean can_press_emoji = true;
    ProgressBar progress_bar;
    TemplateView template;
    AdLoader adLoader;
    /**
     * Set when an ad has loaded and is waiting; cleared when the shown ad is dismissed, so the
     * same ad is not shown twice.
     */
    Boolean ads_ready = false;
    NativeAd unifiedNativeAd_global = null;
    /**
     * Advances since the last ad. The ad replaces the next letter once this reaches 3 and an ad is
     * ready.
     */
    int number_of_next_pressed = 0;
    /**
     * True while the ad panel stands in for the letter card; the next press then dismisses the ad
     * instead of consuming a letter.
     */
    Boolean showing_ads = false;

    /**
     * width must be measured before init, because init builds every slide animation with a
     * distance of the full screen width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readletter);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = this.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        // On Lollipop and later the status bar is painted white, and the light status bar flag
        // asks for dark icons on it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorWhite));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // init binds the views and loads preferences before init_emoji_button attaches listeners
        // to those views. The first fetch starts last.
        init();
        init_emoji_button();
        load_ads();
        // Marks the chain as running and counts this as attempt 1, so a Next press cannot start a
        // second chain and the limit in onPostExecute counts from here.
        looping = true;
        loop_count = loop_count + 1;
        new FetchLettersTask().execute("");

    }

    /**
     * Builds the AdLoader once and requests the first ad. A loaded ad is only stored here;
     * trans_out's end listener displays it later. A failed load requests again at once through
     * load_ads_call.
     */
    public void load_ads()
    {
        adLoader =  new AdLoader.Builder(getApplicationContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {

                        // Stored rather than shown, so the ad appears at the next advance that
                        // meets the cadence in trans_out's listener.
                        ads_ready = true;
                        unifiedNativeAd_global = unifiedNativeAd;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // retry loading

                        load_ads_call();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        load_ads_call();

    }

    /**
     * Reuses adLoader, so load_ads must have run first. It is also called after an ad is
     * dismissed, to get the next one ready.
     */
    public void load_ads_call ()
    {
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void init()
    {
        NativeTemplateStyle styles = new
                NativeTemplateStyle.Builder().build();
        template = findViewById(R.id.my_template);
        template.setStyles(styles);

        love_btn = findViewById(R.id.love_btn);
        wow_btn = findViewById(R.id.wow_btn);
        err_btn = findViewById(R.id.errrrrr_btn);
        sad_btn = findViewById(R.id.sad_btn);

        love_text = findViewById(R.id.love_count);
        wow_text = findViewById(R.id.wow_count);
        err_text = findViewById(R.id.errrrrr_count);
        sad_text = findViewById(R.id.sad_count);

        ads_container = findViewById(R.id.ads_container);

        emojiContainer = findViewById(R.id.emojicontainer);

        letter_text = findViewById(R.id.textView13);
        next = findViewById(R.id.button6);
        date_show = findViewById(R.id.textView16);
        back_button = findViewById(R.id.imageView7);
        letter_card = findViewById(R.id.ll2);
        progress_bar = findViewById(R.id.progressBar3);
        report_button = findViewById(R.id.imageView7s);
        // Moves from x equal to the screen width back to 0. With a 1080px wide screen the view
        // starts 1080px to the right and slides into place; fillAfter keeps it at the end
        // position.
        trans_in = new TranslateAnimation(width,0,0,0);
        trans_in.setDuration(400);
        trans_in.setFillAfter(true);
        trans_out_only = new TranslateAnimation(0,-width,0,0);
        trans_out_only.setDuration(400);
        trans_out_only.setFillAfter(true);
        trans_out = new TranslateAnimation(0,-width,0,0);
        trans_out.setDuration(400);
        trans_out.setFillAfter(true);
        // By the time this runs, next_button_pressed has already removed the old head, so get(0)
        // here is the letter that follows.
        trans_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                letter_text.setText(all_Message.get(0).message);
                date_show.setText(getResources().getString(R.string.send_on_text)+" "+all_Message.get(0).date);
                love_text.setText(Integer.toString(all_Message.get(0).love));
                wow_text.setText(Integer.toString(all_Message.get(0).wow));
                err_text.setText(Integer.toString(all_Message.get(0).err));
                sad_text.setText(Integer.toString(all_Message.get(0).sad));

                // A new letter allows a new reaction, so the colored icons replace any greyed
                // ones.
                can_press_emoji = true;
                love_btn.setImageResource(R.drawable.love);
                wow_btn.setImageResource(R.drawable.wow);
                err_btn.setImageResource(R.drawable.errrrrr);
                sad_btn.setImageResource(R.drawable.sad);

                // Starting from 0, the first three advances raise the counter to 1, 2 and 3 and
                // slide the card in. On the fourth advance, if an ad has loaded, the ad panel
                // slides in instead; the new letter's text is already set beneath the hidden card.
                if(number_of_next_pressed >= 3 && ads_ready)
                {
                    template.setNativeAd(unifiedNativeAd_global);
                    letter_card.setVisibility(View.GONE);
                    template.setVisibility(View.VISIBLE);
                    ads_container.setVisibility(View.VISIBLE);
                    ads_container.startAnimation(trans_in);
                    showing_ads = true;
                    Log.d("ads_testing","I am at if");
                }
                else
                {
                    Log.d("ads_testing","I am at else");
                    // Only advances that show a letter raise the counter; showing the ad leaves it
                    // at 3 until next_button_pressed resets it.
                    number_of_next_pressed = number_of_next_pressed+ 1;
                    letter_card.startAnimation(trans_in);
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        trans_out_emoji = new TranslateAnimation(0,-width,0,0);
        trans_out_emoji.setDuration(400);
        trans_out_emoji.setFillAfter(true);
        // Started together with trans_out and checks the same ad condition at its own end, so the
        // emoji row is hidden when the ad takes the card's place.
        trans_out_emoji.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // hide the emoji row while an ad is shown
                if(number_of_next_pressed >= 3 && ads_ready)
                {
                    emojiContainer.setVisibility(View.GONE);
                }
                else
                {
                    emojiContainer.startAnimation(trans_in);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        trans_out_ads = new TranslateAnimation(0,-width,0,0);
        trans_out_ads.setDuration(400);
        trans_out_ads.setFillAfter(true);
        // Runs after the ad has slid out. It requests a fresh ad, counts the dismissal as one
        // advance and brings back the card and emoji row, which already hold the next letter. The
        // counter is back at 1 here, so the next ad comes after three more advances.
        trans_out_ads.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                load_ads_call();
                number_of_next_pressed = number_of_next_pressed + 1;
                ads_container.setVisibility(View.GONE);
                template.setVisibility(View.GONE);
                letter_card.setVisibility(View.VISIBLE);
                letter_card.startAnimation(trans_in);
                emojiContainer.setVisibility(View.VISIBLE);
                emojiContainer.startAnimation(trans_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Everything stays hidden until a fetch callback calls first_time_animation or
        // show_no_letter_left.
        letter_card.setVisibility(View.GONE);
        emojiContainer.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        ads_container.setVisibility(View.GONE);
        template.setVisibility(View.GONE);
        report_button.setVisibility(View.GONE);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        report_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                report_letter();
            }
        });
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        read_letter = settings.getString("read_letter",""); // read letter
        uniqueID = settings.getString(PREF_UNIQUE_ID,null);
        mLanguageCode = settings.getString("language","en");
        // Splitting an empty string would give one empty id, so the empty case gets an empty list.
        // A saved value such as "7,9," splits to [7, 9], because split drops the trailing empty
        // field.
        if("".equals(read_letter))
        {
            read_letter_num = new ArrayList<String>();
        }
        else
        {
            read_letter_num = new ArrayList<String>(Arrays.asList(read_letter.split(",")));
            Log.d("checking_size",Integer.toString(read_letter_num.size()));
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                next_button_pressed();



            }
        });
    }

    /**
     * Each of the four buttons sends its reaction code to the server (love "1", wow "2", err "3",
     * sad "4"), calls the matching add method on the head letter, shows its count, blocks further
     * taps and greys out the other three icons. The request runs within the click handler, and any
     * exception it raises is caught, so the local display updates anyway.
     */
    public void init_emoji_button()
    {
        love_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(can_press_emoji)
                {
                    // The server call reads all_Message.get(0).id, so it must run while the
                    // reacted letter is still the head.
                    update_emoji_count("1");
                    all_Message.get(0).add_love();
                    love_text.setText(Integer.toString(all_Message.get(0).love));
                    can_press_emoji = false;
                    wow_btn.setImageResource(R.drawable.wow_bw);
                    err_btn.setImageResource(R.drawable.errrrrr_bw);
                    sad_btn.setImageResource(R.drawable.sad_bw);
                    Log.d("emoji_like",all_Message.get(0).id);
                }
            }
        });
        wow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(can_press_emoji)
                {
                    update_emoji_count("2");
                    all_Message.get(0).add_wow();
                    wow_text.setText(Integer.toString(all_Message.get(0).wow));
                    can_press_emoji = false;
                    love_btn.setImageResource(R.drawable.love_bw);
                    err_btn.setImageResource(R.drawable.errrrrr_bw);
                    sad_btn.setImageResource(R.drawable.sad_bw);
                    Log.d("emoji_like",all_Message.get(0).id);
                }
            }
        });
        err_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(can_press_emoji)
                {
                    update_emoji_count("3");
                    all_Message.get(0).add_err();
                    err_text.setText(Integer.toString(all_Message.get(0).err));
                    can_press_emoji = false;
                    love_btn.setImageResource(R.drawable.love_bw);
                    wow_btn.setImageResource(R.drawable.wow_bw);
                    sad_btn.setImageResource(R.drawable.sad_bw);
                    Log.d("emoji_like",all_Message.get(0).id);

                }
            }
        });
        sad_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(can_press_emoji)
                {
                    update_emoji_count("4");
                    all_Message.get(0).add_sad();
                    sad_text.setText(Integer.toString(all_Message.get(0).sad));
                    can_press_emoji = false;
                    love_btn.setImageResource(R.drawable.love_bw);
                    wow_btn.setImageResource(R.drawable.wow_bw);
                    err_btn.setImageResource(R.drawable.errrrrr_bw);
                    Log.d("emoji_like",all_Message.get(0).id);

                }
            }
        });
    }

    /**
     * The list grows by one per advance and this call drops one entry when it passes 50. A list
     * that reaches 51 loses its oldest id and goes back to 50. It is joined with a trailing comma,
     * e.g. [7, 9] is written as "7,9,", and commit writes to disk before returning.
     */
    public void save_data()
    {
        // check size
        if(read_letter_num.size() > 50)
        {
            // remove the first element
            read_letter_num.remove(0); // remove the first index
        }
        String read = "";
        for(int i = 0; i < read_letter_num.size(); i++)
        {
            read = read + read_letter_num.get(i)+",";
        }
        SharedPreferences.Editor settings = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE).edit();
        settings.putString("read_letter",read);
        settings.commit();
    }
    /**
     * False when there is no active network. The fetch tasks then skip the request, but the
     * attempt still counts toward the limit.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Advances to the next letter. An ad on screen costs one press without consuming a letter, even
     * with one letter left.
     */
    public void next_button_pressed()
    {
        // The last letter is consumed and slid out with trans_out_only, whose lack of a listener
        // means nothing tries to draw a next letter, and then the empty dialog is shown.
        if(all_Message.size() == 1 && !showing_ads) //SHow no letter left
        {
            read_letter_num.add(all_Message.get(0).id);
            all_Message.remove(0);
            letter_card.startAnimation(trans_out_only);
            emojiContainer.startAnimation(trans_out_only);
            save_data();
            show_no_letter_left();

        }
        else if(all_Message.size() == 0)
        {
            // Reached after the queue was emptied, or when it is still empty on a press; nothing
            // is consumed.
            show_no_letter_left();
        }
        else
        {
            // Resets the cadence and clears the ad flags before the slide-out, so trans_out_ads's
            // listener restores the card without another ad being shown at once.
            if(showing_ads)
            {
                number_of_next_pressed = 0;
                ads_ready = false;
                showing_ads = false;
                ads_container.startAnimation(trans_out_ads);
                Log.d("ads_testing","hoho");
            }
            else
            {
                // The head is removed before trans_out starts, so its end listener finds the
                // following letter at index 0.
                read_letter_num.add(all_Message.get(0).id);
                all_Message.remove(0);
                letter_card.startAnimation(trans_out);
                emojiContainer.startAnimation(trans_out_emoji);
                save_data();
                // With two letters left, to_get_num becomes 3, aiming at five queued again. If a
                // chain is already running, nothing is started and the next press checks again.
                if(all_Message.size() <= 2 )
                {
                    // get more

                    if(looping == false)
                    {
                        to_get_num = 5 - all_Message.size();
                        looping = true;
                        loop_count = loop_count + 1;
                        new FetchLettersTask().execute("");
                    }
                }
            }

        }
    }

    /**
     * Replaces the progress bar with the first letter and shows Next and Report. The caller must
     * set the texts first.
     */
    public void first_time_animation()
    {
        progress_bar.setVisibility(View.GONE);
        letter_card.setVisibility(View.VISIBLE);
        letter_card.startAnimation(trans_in);
        emojiContainer.setVisibility(View.VISIBLE);
        emojiContainer.startAnimation(trans_in);
        next.setVisibility(View.VISIBLE);
        report_button.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the reading views and shows a dialog that cannot be cancelled; its button closes the
     * dialog and leaves the activity through onBackPressed.
     */
    public void show_no_letter_left()
    {
        progress_bar.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        letter_card.setVisibility(View.GONE);
        emojiContainer.setVisibility(View.GONE);
        View no_letter_view = LayoutInflater.from(this).inflate(R.layout.no_more_letter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(no_letter_view);
        Button close = no_letter_view.findViewById(R.id.button4);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog. setCancelable(false);
        // The window is not focusable while it is shown and becomes focusable only after the
        // immersive flags are set on its decor view, the usual way to keep the system bars hidden
        // when a dialog appears.
        alertDialog. getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().
                clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.cancel();
                onBackPressed();
            }
        });
    }

    /**
     * Both report buttons send a report for the head letter and then advance past it, while the
     * back text only closes the dialog. The same focus handling as show_no_letter_left keeps the
     * system bars hidden.
     */
    public void report_letter()
    {
        //report spam n inna
        View report_view = LayoutInflater.from(this).inflate(R.layout.report_letter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(report_view);
        Button spam = report_view.findViewById(R.id.spam_button);
        Button inna = report_view.findViewById(R.id.ina_button);
        TextView back = report_view.findViewById(R.id.button3);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog. setCancelable(false);
        alertDialog. getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        alertDialog.getWindow().
                clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        spam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The report must be sent before next_button_pressed, because both read and remove
                // the head of all_Message.
                alertDialog.cancel();
                send_reported_letter_spam();
                next_button_pressed();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.cancel();

            }
        });

        inna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.cancel();
                send_reported_letter_inna();
                next_button_pressed();

            }
        });



    }

    public void get_all_letter()
    {
        // Maps the stored language to the numeric code the server expects; an unlisted language
        // falls back to 1, the same as "en".
        int code = 1;
        if(mLanguageCode.equals("en"))
        {
            code = 1;
        }
        else if(mLanguageCode.equals("zhtw"))
        {

            code = 3;

        }

        else if(mLanguageCode.equals("zhsg"))
        {

            code = 2;

        }
        else if(mLanguageCode.equals("fil"))
        {

            code = 4;

        }
        else if(mLanguageCode.equals("por"))
        {

            code = 5;

        }
        else if(mLanguageCode.equals("ru"))
        {

            code = 6;

        }
        else if(mLanguageCode.equals("es"))
        {

            code = 7;

        }
        else if(mLanguageCode.equals("ita"))
        {

            code = 8;

        }
        else if(mLanguageCode.equals("fra"))
        {

            code = 9;

        }
        else if(mLanguageCode.equals("jap"))
        {

            code = 10;

        }
        else
        {

            code = 1;

        }
        StrictMode.enableDefaults();
        /*Code to parse JSON Retrieved From url --> Read from Online*/
        InputStream is =null;
        String result= "";

        // http post
        try{
            HttpClient httpclient = new DefaultHttpClient();

            // Asks for to_get_num letters in the chosen language; the parameters go in the query
            // string of a POST with no body.
            HttpPost httppost = new HttpPost(EndPoints.SERVER + "get_read_letter.php?num="+Integer.toString(to_get_num)+"&code="+Integer.toString(code));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

        }
        catch(Exception e){

        }

        //convert response to string
        try{
            // If the request failed, is is still null and this throws; result then stays empty,
            // parsing it as JSON fails, and no letters are added in this attempt.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result=sb.toString();
        }catch(Exception e){

        }

        try{
            // Expects a JSON array of objects with Letter_ID, Message, To_Send_Date and four count
            // fields.
            JSONArray jArray = new JSONArray(result);
            for(int i=0;i<jArray.length();i++){
                JSONObject json_data = jArray.getJSONObject(i);
                String letter_id = json_data.optString("Letter_ID");
                String letter = json_data.optString("Message");
                String to_send_letter = json_data.optString("To_Send_Date");
                // Counts arrive as strings. A missing or non-numeric one makes parseInt throw,
                // which ends the loop through the outer catch, keeping the letters added before
                // it.
                int love = Integer.parseInt(json_data.optString("love_count"));
                int wow = Integer.parseInt(json_data.optString("wow_count"));
                int err = Integer.parseInt(json_data.optString("err_count"));
                int sad = Integer.parseInt(json_data.optString("sad_count"));
                // check if read before
                Boolean read_before = false;
                // A letter is skipped if its id is already among the read ids or already queued,
                // so repeated fetches cannot add duplicates.
                for(int t= 0; t < read_letter_num.size(); t++)
                {
                    if(read_letter_num.get(t).equals(letter_id))
                    {
                        //read before
                        read_before = true;
                    }
                }
                for(int z= 0; z < all_Message.size(); z++)
                {
                    if(all_Message.get(z).id.equals(letter_id))
                    {
                        //in the list before
                        read_before = true;
                    }

                }
                if(!read_before)
                {
                    // not read before
                    Message message = new Message(letter_id,letter,to_send_letter,love,wow,err,sad);
                    // Runs on the background thread while the UI thread reads the same list, which
                    // is why all_Message is a synchronized list.
                    all_Message.add(message);
                }

            }
        }catch(Exception e){

        }

    }

    /**
     * Sends a spam report for the head letter. If the queue is empty, get(0) throws inside the try
     * and no request is sent; any failure is ignored.
     */
    public void send_reported_letter_spam()
    {
        StrictMode.enableDefaults();

        // http post
        try{
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(EndPoints.SERVER + "report_letter.php?uuid="+uniqueID+"&letterid="+all_Message.get(0).id+"&spam=1&inna=0");

            httpclient.execute(httppost);

        }
        catch(Exception e){

        }

    }


    /**
     * Same as the spam report, with the flags the other way round.
     */
    public void send_reported_letter_inna()
    {
        StrictMode.enableDefaults();

        // http post
        try{
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(EndPoints.SERVER + "report_letter.php?uuid="+uniqueID+"&letterid="+all_Message.get(0).id+"&spam=0&inna=1");

            httpclient.execute(httppost);

        }
        catch(Exception e){

        }

    }

    /**
     * Sends the reaction code for the head letter together with uniqueID; failures are ignored, so
     * the shown count is not rolled back.
     */
    public void update_emoji_count(String emoji)
    {
        StrictMode.enableDefaults();

        // http post
        try{
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(EndPoints.SERVER + "update_emoji.php?uuid="+uniqueID+"&emoji="+emoji+"&letterid="+all_Message.get(0).id);

            httpclient.execute(httppost);

        }
        catch(Exception e){

        }
    }

    /**
     * One step of the fetch chain. It alternates with FetchLettersAgainTask until five letters are
     * queued or the attempt limit is passed.
     */
    private class FetchLettersTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params) {
            // Without a network the attempt is skipped, and onPostExecute still decides whether to
            // retry.
            if(isNetworkAvailable())
            {
                get_all_letter();
            }

            return "Executed";
        }

        /**
         * Runs on the UI thread after each attempt. Five queued letters end the chain; fewer lead
         * to another attempt until loop_count passes looping_terminator.
         */
        @Override
        protected void onPostExecute(String result) {

            if(all_Message.size() >= 5) // first 5 done loading
            {
                looping = false;
                loop_count = 0;
                // On the first load the head letter is drawn straight into the views and revealed;
                // later refills only extend the queue behind the letter on screen.
                if(first_time)
                {
                    first_time= false;
                    letter_text.setText(all_Message.get(0).message);
                    date_show.setText(getResources().getString(R.string.send_on_text)+" "+all_Message.get(0).date);
                    love_text.setText(Integer.toString(all_Message.get(0).love));
                    wow_text.setText(Integer.toString(all_Message.get(0).wow));
                    err_text.setText(Integer.toString(all_Message.get(0).err));
                    sad_text.setText(Integer.toString(all_Message.get(0).sad));
                    first_time_animation();
                }
            }
            else
            {
                if(loop_count <= looping_terminator)
                {
                    // For example, with 3 letters queued after this attempt, the next one asks for
                    // 2.
                    to_get_num = 5 - all_Message.size();
                    loop_count = loop_count + 1;

                    Log.d("loopings", Integer.toString(loop_count));

                    new FetchLettersAgainTask().execute("");
                    // loop again
                }
                else
                {
                    // The limit was passed on the first load but some letters arrived: show them
                    // and end the chain.
                    if(first_time && all_Message.size() >= 1) // used first time and it works
                    {
                        loop_count = 0;
                        looping = false;
                        first_time= false;
                        letter_text.setText(all_Message.get(0).message);
                        date_show.setText(getResources().getString(R.string.send_on_text)+" "+all_Message.get(0).date);
                        love_text.setText(Integer.toString(all_Message.get(0).love));
                        wow_text.setText(Integer.toString(all_Message.get(0).wow));
                        err_text.setText(Integer.toString(all_Message.get(0).err));
                        sad_text.setText(Integer.toString(all_Message.get(0).sad));
                        first_time_animation();
                    }
                    else
                    {
                        // The first load passed the limit with nothing queued, so the empty dialog
                        // replaces the spinner.
                        if(first_time)
                        {
                            // nothing could be loaded
                            show_no_letter_left();
                        }

                    }
                }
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
     * Mirror of FetchLettersTask, used so the chain alternates between two task classes.
     */
    private class FetchLettersAgainTask extends AsyncTask<String, Void, String>
    {

        /**
         * Runs the same fetch as FetchLettersTask, off the UI thread.
         */
        @Override
        protected String doInBackground(String... params) {
            if(isNetworkAvailable())
            {
                get_all_letter();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // As in FetchLettersTask, the chain ends here, so that the next refill can start.
            if(all_Message.size() >= 5) // first 5 done loading
            {
                looping = false;
                loop_count =0;
                if(first_time)
                {
                    first_time= false;
                    letter_text.setText(all_Message.get(0).message);
                    date_show.setText(getResources().getString(R.string.send_on_text)+" "+all_Message.get(0).date);
                    love_text.setText(Integer.toString(all_Message.get(0).love));
                    wow_text.setText(Integer.toString(all_Message.get(0).wow));
                    err_text.setText(Integer.toString(all_Message.get(0).err));
                    sad_text.setText(Integer.toString(all_Message.get(0).sad));
                    first_time_animation();
                }
            }
            else
            {
                // Same limit as in FetchLettersTask; loop_count is shared, so attempts in both
                // classes count toward it.
                if(loop_count <= looping_terminator)
                {
                    to_get_num = 5 - all_Message.size();
                    loop_count = loop_count + 1;

                    Log.d("loopings", Integer.toString(loop_count));
                    // Control passes back to FetchLettersTask for the next attempt.
                    new FetchLettersTask().execute("");
                    // loop again
                }
                else
                {
                    // Same fallback as in FetchLettersTask: draw what arrived on the first load,
                    // or show the empty dialog if nothing did.
                    if(first_time && all_Message.size() >= 1) // used first time and it works
                    {
                        loop_count = 0;
                        looping = false;
                        first_time= false;
                        letter_text.setText(all_Message.get(0).message);
                        date_show.setText(getResources().getString(R.string.send_on_text)+" "+all_Message.get(0).date);
                        love_text.setText(Integer.toString(all_Message.get(0).love));
                        wow_text.setText(Integer.toString(all_Message.get(0).wow));
                        err_text.setText(Integer.toString(all_Message.get(0).err));
                        sad_text.setText(Integer.toString(all_Message.get(0).sad));
                        first_time_animation();
                    }
                    else
                    {
                        if(first_time)
                        {
                            // nothing could be loaded
                            show_no_letter_left();
                        }

                    }
                }
            }
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
