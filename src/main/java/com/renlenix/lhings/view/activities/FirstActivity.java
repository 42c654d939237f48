package com.renlenix.lhings.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.renlenix.lhings.R;
import com.renlenix.lhings.utils.Constants;

/**
 * The screen shown when nobody is kept logged in: the way to the login screen and to the account
 * registration page.
 */
public class FirstActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_activity);
    }

    /**
     * Go to the login screen.
     *
     * @param v
     */
    public void onLogin(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Go to the webpage for registering a new account.
     *
     * @param v
     */
    public void onRegister(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.LHINGS_INVITATION_URI));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
