/*
 * Checks GoogleLoginActivity in two cases. A successful sign-in result leads to
 * PersonalInfoActivity with the account attached and finishes the login screen. An account saved
 * earlier makes the screen show an "Already Logged In" toast on start.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GoogleLoginActivityTest extends AppTest {

    @Test
    public void signingInLeadsToPersonalInfoWithTheAccount() throws Exception {
        GoogleLoginActivity login = start(GoogleLoginActivity.class, new Intent());
        // The sign-in control is a view group; its first child is the view that takes the click.
        click(((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0));
        // This next() takes the sign-in intent the click started, and the answer is delivered back
        // to the activity as that request's result.
        shadowOf(login).receiveResult(next(), Activity.RESULT_OK, signInAnswer(account("Hal")));

        Intent next = next();
        assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hal@mail.example", ((GoogleSignInAccount) next.getParcelableExtra("google_account")).getEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anEarlierSignInIsToldOnStart() throws Exception {
        saveSignIn(account("Hal"));
        start(GoogleLoginActivity.class, new Intent());
        assertEquals("Already Logged In", ShadowToast.getTextOfLatestToast());
    }
}
