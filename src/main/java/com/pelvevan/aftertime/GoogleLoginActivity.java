/*
 * Signs the user in with a Google account and hands the account on. onCreate builds a sign-in
 * client that asks for an ID token for the web client ID in resources, and the button launches its
 * sign-in intent under request code 101. onActivityResult accepts only a successful result with
 * that code, reads the account from the intent, and onLoggedIn passes it to PersonalInfoActivity
 * under LanguagePickActivity.GOOGLE_ACCOUNT before closing this screen. onStart only reports, by
 * toast or log, whether an account is already signed in.
 */
package com.pelvevan.aftertime;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleLoginActivity extends AppCompatActivity {

    private static final String TAG = "AndroidClarified";
    private GoogleSignInClient googleSignInClient;
    private SignInButton googleSignInButton;
    Button Sign_out;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_login);

        googleSignInButton = findViewById(R.id.sign_in_button);

        // requestIdToken makes the returned account carry an ID token issued for this web client
        // ID; without it the account holds no token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id))
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // 101 is the request code that onActivityResult checks to recognise this sign-in
                // result.
                startActivityForResult(signInIntent, 101);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in, or a result for any other request code, falls through and nothing
        // happens.
        if (resultCode == RESULT_OK && requestCode == 101) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onLoggedIn(account);
            } catch (ApiException e) {
                // Google Sign In failed
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            }
        }

    }

    private void onLoggedIn(GoogleSignInAccount googleSignInAccount) {
        Intent intent = new Intent(GoogleLoginActivity.this, PersonalInfoActivity.class);
        intent.putExtra(LanguagePickActivity.GOOGLE_ACCOUNT, googleSignInAccount);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back does not return to the sign-in
        // button.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getLastSignedInAccount returns null when no account is signed in to this app; here it
        // only picks the message and does not skip the sign-in screen.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            Toast.makeText(this, "Already Logged In", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "Not logged in");
        }
    }

}
