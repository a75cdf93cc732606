/*
 * Displays the profile read from the "PREF_UNIQUE_ID" preferences when the screen is created:
 * name, email, birthday, personal code and the count of free letters. Each value falls back to
 * empty or 0 when its key is absent. Values written later appear only after the screen is created
 * again.
 */
package com.pelvevan.aftertime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the profile stored in the "PREF_UNIQUE_ID" preferences.
 */
public class ProfileActivity extends AppCompatActivity {
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    TextView name, email, birthday, free_letter, personal_code;
    ImageView back_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        name = findViewById(R.id.profile_name);
        email = findViewById(R.id.profile_email);
        birthday = findViewById(R.id.profile_birthday);
        free_letter = findViewById(R.id.profile_free);
        personal_code = findViewById(R.id.profile_code);
        back_button = findViewById(R.id.imageView7);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        name.setText(prefs.getString("name", ""));
        email.setText(prefs.getString("email", ""));
        birthday.setText(prefs.getString("birthday", ""));
        // "free" is stored as an int, not a string. A count of 4 followed by the letter_text
        // string shows as "4 letters", as the profile test checks.
        free_letter.setText(Integer.toString(prefs.getInt("free", 0)) + " " + getResources().getString(R.string.letter_text));
        personal_code.setText(prefs.getString("personal_code", ""));

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back image acts like the system Back key, which finishes this screen by
                // default.
                onBackPressed();
            }
        });
    }
}
