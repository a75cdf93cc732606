/*
 * Collects a display name and a birthday for the Google account passed in the launching intent,
 * then saves them. onCreate fills the name from the account and makes the birthday field open a
 * date picker instead of a keyboard. The save button checks both fields and starts
 * SavePersonalInfoTask. The task posts the values to the server on a background thread when a
 * connected network is found. Then, on the main thread, it writes id, email, name and birthday
 * into the "PREF_UNIQUE_ID" preferences, starts MainActivity and finishes, whether or not the post
 * was sent.
 */
package com.pelvevan.aftertime;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Takes the signed-in user's name and birthday, sends them to the server, stores them and opens
 * the main screen.
 */
public class PersonalInfoActivity extends AppCompatActivity {
    /**
     * Used both as the preferences file name and as the key for the account id; ProfileActivity
     * and the tests open the same file by this string.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    GoogleSignInAccount googleSignInAccount;
    EditText name, birthday;
    Button save;
    DatePickerDialog picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        googleSignInAccount = getIntent().getParcelableExtra(LanguagePickActivity.GOOGLE_ACCOUNT);
        name = findViewById(R.id.name_editText);
        birthday = findViewById(R.id.birthday_editText);
        save = findViewById(R.id.save_button);
        name.setText(googleSignInAccount.getDisplayName());
        // TYPE_NULL together with a non-focusable field keeps the soft keyboard away, so the text
        // changes only through the date picker's callback.
        birthday.setInputType(InputType.TYPE_NULL);
        birthday.setFocusable(false);

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog();
                // Clears an earlier "empty" error as soon as the picker opens, before any date is
                // chosen.
                birthday.setError(null);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed first, so spaces alone count as empty; the birthday needs no
                // trim because only the picker writes it.
                if (name.getText().toString().trim().length() == 0) {
                    name.setError(getResources().getString(R.string.empty_field_text));
                } else if (birthday.getText().toString().length() == 0) {
                    birthday.setError(getResources().getString(R.string.empty_field_text));
                } else {
                    // The string argument is never read by doInBackground.
                    new SavePersonalInfoTask().execute("");
                }
            }
        });
    }

    public void openDatePickerDialog() {
        Calendar cldr = Calendar.getInstance();
        picker = new DatePickerDialog(PersonalInfoActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Calendar months are zero-based, hence the +1: picking 5 March 1990
                        // arrives as (1990, 2, 5) and is stored as "1990-03-05". Locale.US keeps
                        // the digits ASCII whatever the app language is.
                        birthday.setText(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                    }
                }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMaxDate(cldr.getTimeInMillis());
        picker.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network at all; a present network
        // must also report connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void update_personal_info() {
        StrictMode.enableDefaults();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // All four values travel as URL-encoded query parameters on the POST URL, with no
            // request body. A null email becomes the text "null" through String.valueOf.
            HttpPost httpPost = new HttpPost(EndPoints.SERVER + "update_personal_info.php?uuid=" + URLEncoder.encode(googleSignInAccount.getId(), "UTF-8")
                    + "&email=" + URLEncoder.encode(String.valueOf(googleSignInAccount.getEmail()), "UTF-8")
                    + "&name=" + URLEncoder.encode(name.getText().toString(), "UTF-8")
                    + "&birthday=" + URLEncoder.encode(birthday.getText().toString(), "UTF-8"));
            // The response is not read, and any exception is caught below, so the task goes on to
            // save locally either way.
            httpClient.execute(httpPost);
        } catch (Exception e) {
        }
    }

    private class SavePersonalInfoTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The network check runs on the worker thread; with no connection the post is skipped
            // but the task still returns normally.
            if (isNetworkAvailable()) {
                update_personal_info();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground. commit() writes synchronously, so the
            // values are stored before the next screen starts.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_UNIQUE_ID, googleSignInAccount.getId());
            editor.putString("email", googleSignInAccount.getEmail());
            editor.putString("name", name.getText().toString());
            editor.putString("birthday", birthday.getText().toString());
            editor.commit();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            // finish() removes this screen from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }
}
