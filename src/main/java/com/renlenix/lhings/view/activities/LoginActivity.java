/*
 * Login screen. It reads an email and password, checks the email's format locally, and posts
 * V_REQUEST_LOGIN with both values to the Controller's inbox. Replies arrive on a registered
 * outbox Handler. A wait shows the spinner, and success optionally stores the credentials and
 * moves on to LoaderActivity. An error highlights both fields, and a network error hides the
 * spinner and hands off to PlugLhings. Touching the layout hides the soft keyboard, and the up
 * button opens FirstActivity.
 */
package com.renlenix.lhings.view.activities;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.PersistentLayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * The application's Login screen</p>
 */
public class LoginActivity extends SherlockFragmentActivity implements Handler.Callback, View.OnTouchListener {

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private Controller controller;
    private EditText email;
    /**
     * Both values are refreshed on every onAccess; pwdStr is the value stored on login when
     * keepLoggedIn is set.
     */
    private String emailStr;
    /**
     * False until the checkbox is clicked; onKeepLoggedChecked is its only writer.
     */
    private boolean keepLoggedIn;
    private Handler outbox;
    private ProgressBar progressBar;
    private EditText pwd;
    private String pwdStr;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        PlugLhings.setCurrentActivity(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        email = (EditText) findViewById(R.id.email);
        pwd = (EditText) findViewById(R.id.password);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The keyboard starts hidden, even though the email field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Touches on the whole layout go to onTouch, which hides the keyboard.
        findViewById(R.id.login_layout).setOnTouchListener(this);
        controller = Controller.getInstance();
        outbox = new Handler(this);
        // Registered so the Controller's login replies reach handleMessage.
        controller.addOutboxHandler(outbox);

        // Without a connection the screen stays open; PlugLhings only handles the notice.
        if(!PlugLhings.checkConnection()){
            PlugLhings.onNoConnection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlugLhings.setCurrentActivity(this);
        if(!PlugLhings.checkConnection()){
            PlugLhings.onNoConnection();
        }
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controller.removeOutboxHandler(outbox);
        super.onDestroy();
    }

    /**
     * On access to the dashboard.
     *
     * @param v
     */
    public void onAccess(View v) {
        // Retrieve email and password
        emailStr = email.getText().toString();
        // An invalid email shows a toast and turns the field red, and nothing is sent; this method
        // never restores the background.
        pwdStr = pwd.getText().toString();

        // Check email
        if (!isEmailValid(emailStr)) {
            Toast.makeText(getApplicationContext(), getString(R.string.mail_error), Toast.LENGTH_LONG).show();
            email.setBackgroundColor(Color.parseColor("#FF9494"));
        } else {
            // Send Login Message
            String[] userData = {emailStr, pwdStr};
            Handler inbox = controller.getInboxHandler();
            // obj is a two-element array: the email first, then the password.
            Message loginMessage = Message.obtain(inbox, V_REQUEST_LOGIN, userData);
            inbox.sendMessage(loginMessage);
        }
    }

    /**
     * Go to a webpage for requesting a password.
     *
     * @param v
     */
    public void onPwdReminder(View v) {
        // The page opens only if some installed activity can handle the view intent; otherwise the
        // tap does nothing.
        Uri remindPasswordWebPage = Uri.parse("https://portal.example/laas/goRemindPassword");
        Intent intent = new Intent(Intent.ACTION_VIEW, remindPasswordWebPage);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * On checking keep me logged in.
     *
     * @param v
     */
    public void onKeepLoggedChecked(View v) {
        // v must be a CheckBox, or the cast fails.
        keepLoggedIn = ((CheckBox) v).isChecked();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clears the PlugLhings slot only while it still points at this activity.
     */
    private void clearReferences() {
        Activity currActivity = PlugLhings.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            PlugLhings.setCurrentActivity(null);
        }
    }

    /**
     * Manage available messages.
     *
     * @param msg
     * @return boolean
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Wait, logged-in and error are reported as consumed; the no-connection case is handled
        // but returns false, as unknown codes do.
        boolean consumed = false;
        switch (msg.what) {
            case C_REQUEST_WAIT: //waiting for answer
                onWait();
                consumed = true;
                break;
            case C_RESPONSE_LOGGED_IN: //user logged
                PersistentLayer.setOnline(true);
                progressBar.setVisibility(View.GONE);
                onLogin();
                consumed = true;
                break;
            case C_RESPONSE_ERROR: //user not authorized
                progressBar.setVisibility(View.GONE);
                onError();
                consumed = true;
                break;
            case C_RESPONSE_NO_CONNECTION: //Network error
                progressBar.setVisibility(View.GONE);
                PlugLhings.onNoConnection();
                break;
            default:
        }
        return consumed;
    }

    /**
     * Shows the progress bar while waiting for an answer.
     */
    private void onWait() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The method is called when the login succeeded.
     */
    private void onLogin() {
        // The password and logged flag are persisted only when "keep me logged in" was checked;
        // the outbox is removed before leaving so later replies do not reach this finishing
        // screen.
        if (keepLoggedIn) {
            PersistentLayer.setPassword(pwdStr);
            PersistentLayer.setLogged(true);
        }
        controller.removeOutboxHandler(outbox);
        Intent intent = new Intent(getApplicationContext(), LoaderActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The method is called when the login was no well-received.
     */
    private void onError() {
        // Marks both fields red, since the reply does not say which value was rejected.
        Toast.makeText(getApplicationContext(), getString(R.string.login_error), Toast.LENGTH_LONG).show();
        email.setBackgroundColor(Color.parseColor("#FF9494"));
        pwd.setBackgroundColor(Color.parseColor("#FF9494"));
    }

    /**
     * Validate the given Mail String.
     *
     * @param mail
     * @return boolean
     */
    private static boolean isEmailValid(CharSequence mail) {

        // The pattern is compiled again on each call; matches requires the whole input to fit, not
        // just a part of it.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Opens FirstActivity without finishing this one.
                startActivity(new Intent(this, FirstActivity.class));
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard from whichever view has focus; returning false leaves the touch to
        // normal handling.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        return false;
    }
}
