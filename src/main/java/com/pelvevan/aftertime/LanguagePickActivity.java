/*
 * Lets the user pick one of ten app languages, then moves on to the next screen. onCreate sets a
 * white status bar on Lollipop and later, reads the Google account and the go_where destination
 * from the launching intent, then binds the buttons in init before set_click attaches listeners,
 * so that order matters. Each button subscribes to a language-specific Firebase Messaging topic,
 * records the topic and a language code in the PREF_UNIQUE_ID preferences, applies the code
 * through LocaleHelper.setLocale and calls go_new_activity. The destination is
 * PersonalInfoActivity, carrying the account along, or MainActivity.
 */
package com.pelvevan.aftertime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.messaging.FirebaseMessaging;

public class LanguagePickActivity extends AppCompatActivity {
    /**
     * One button per language, bound in init; each must be assigned before set_click runs, or
     * setOnClickListener would throw NullPointerException.
     */
    Button en,chjt,chft,fil,por,ru,es,ita,fra,jap;
    /**
     * Account received from the launching intent; it is only forwarded to PersonalInfoActivity and
     * is null if the caller sent none.
     */
    GoogleSignInAccount googleSignInAccount;
    /**
     * Extra key under which GoogleLoginActivity puts the account and under which this activity
     * reads and forwards it.
     */
    public static final String GOOGLE_ACCOUNT = "google_account";

    /**
     * Name of the private preferences file that holds the chosen topic under sub_language and the
     * language code under language.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Destination after a pick: 0 goes to PersonalInfoActivity and 1 to MainActivity; any other
     * value, including the -1 default, starts nothing and leaves this screen open.
     */
    int go_where=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);

        // setStatusBarColor needs API 21; the translucent flag is cleared and the draw-backgrounds
        // flag set so the white colour shows, and the light-status-bar flag asks for dark icons
        // against it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        googleSignInAccount = getIntent().getParcelableExtra(GOOGLE_ACCOUNT);
        // When the extra is absent the value is -1, which go_new_activity treats as no
        // destination.
        go_where =  getIntent().getIntExtra("go_where",-1);
        init();
        set_click();
    }

    public void init(){
        en = findViewById(R.id.button_en);
        chjt = findViewById(R.id.button_cn);
        chft = findViewById(R.id.button_cz);
        fil = findViewById(R.id.button_fil);
        por = findViewById(R.id.button_por);
        ru = findViewById(R.id.button_ru);
        es = findViewById(R.id.button_es);
        ita = findViewById(R.id.button_ita);
        fra = findViewById(R.id.button_fra);
        jap = findViewById(R.id.button_jap);
    }

    public void set_click(){

        // One editor is shared by all ten listeners; each click writes both keys and commits
        // synchronously, so the values are stored before the next screen starts.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every listener follows this pattern: topic global_lang_<x>, a language code
                // saved under language, then the same code passed to LocaleHelper, which also
                // keeps it in its own preferences and applies it. Picking a second language
                // subscribes to its topic as well; nothing here unsubscribes from an earlier one.
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_en");
                editor.putString("sub_language", "global_lang_en");
                editor.putString("language", "en");
                editor.commit();
                // The returned Context is ignored, because the legacy path changes this context's
                // Resources and the JVM default locale in place.
                LocaleHelper.setLocale(LanguagePickActivity.this, "en");
                go_new_activity();
            }
        });

        chjt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ch_s");
                editor.putString("sub_language", "global_lang_ch_s");
                // The Simplified Chinese button stores zhsg, which LocaleHelper maps to zh with
                // country sg.
                editor.putString("language", "zhsg");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "zhsg");
                go_new_activity();
            }
        });

        chft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ch_t");
                editor.putString("sub_language", "global_lang_ch_t");
                // zhtw maps to zh with country tw in LocaleHelper.
                editor.putString("language", "zhtw");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "zhtw");
                go_new_activity();
            }
        });

        fil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_fil");
                editor.putString("sub_language", "global_lang_fil");
                editor.putString("language", "fil");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "fil");
                go_new_activity();
            }
        });

        por.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_por");
                editor.putString("sub_language", "global_lang_por");
                editor.putString("language", "por");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "por");
                go_new_activity();
            }
        });

        ru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ru");
                editor.putString("sub_language", "global_lang_ru");
                editor.putString("language", "ru");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "ru");
                go_new_activity();
            }
        });

        es.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_es");
                editor.putString("sub_language", "global_lang_es");
                editor.putString("language", "es");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "es");
                go_new_activity();
            }
        });

        ita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_ita");
                editor.putString("sub_language", "global_lang_ita");
                editor.putString("language", "ita");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "ita");
                go_new_activity();
            }
        });

        fra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_fra");
                editor.putString("sub_language", "global_lang_fra");
                editor.putString("language", "fra");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "fra");
                go_new_activity();
            }
        });

        jap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseMessaging.getInstance().subscribeToTopic("global_lang_jap");
                editor.putString("sub_language", "global_lang_jap");
                // The codes fil, por, ita, fra and jap are the app's own; LocaleHelper translates
                // them to fil-ph, pt, it, fr and ja.
                editor.putString("language", "jap");
                editor.commit();
                LocaleHelper.setLocale(LanguagePickActivity.this, "jap");
                go_new_activity();
            }
        });

    }

    /**
     * Runs only after the preferences and locale have been written, so the stored choice is in
     * place before navigation.
     */
    public void go_new_activity(){
        if(go_where==0) go_personal_activity();
        else if(go_where==1) go_main_activity();
    }

    public void go_personal_activity(){
        Intent intent = new Intent(getApplicationContext(), PersonalInfoActivity.class);
        intent.putExtra(GOOGLE_ACCOUNT, googleSignInAccount);
        startActivity(intent);
        // finish keeps Back from returning to the picker; the account extra may be null here.
        finish();
    }

    public void go_main_activity(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        // MainActivity gets no account extra, only the stored language.
        finish();
    }


}
