/*
 * Keeps an animated progress bar on screen while startup runs, and waits for the shared Controller
 * to report how it went. onCreate registers this activity's own Handler as an outbox with the
 * Controller singleton. If the connection and Play Services checks pass, it then posts
 * V_REQUEST_DEVICE to the Controller's inbox. Replies arrive in handleMessage: a descriptor opens
 * the dashboard, a logout opens the login screen, a network error switches to offline mode, and an
 * error shows an unauthorized dialog. The online flag in PersistentLayer is shared state that the
 * options menu reads to label its online/offline item. PlugLhings holds this activity as current
 * from create/resume until pause/destroy.
 */
package com.renlenix.lhings.view.activities;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.view.fragments.DialogListener;
import com.renlenix.lhings.view.fragments.OfflineDialogFragment;
import com.renlenix.lhings.view.fragments.ResetDialogFragment;

import java.lang.reflect.Field;

/**
 * <p>
 * The activity displayed while Lhings is starting.</p>
 */
public class LoaderActivity extends SherlockFragmentActivity implements Handler.Callback, DialogListener {

    /**
     * Controller singleton, obtained in onCreate after the progress bar has started; used to
     * register and unregister the outbox.
     */
    private Controller controller;
    private CustomProgressBar customBar;
    /**
     * Controller's inbox handler; every request from this screen is posted here.
     */
    private Handler inbox;
    /**
     * Receives Controller replies through handleMessage; it stays registered until onDescriptor or
     * onDestroy removes it.
     */
    private Handler outbox;
    /**
     * Set only once onCreateOptionsMenu has run, so it is null before then; onOffline checks for
     * that before refreshing the menu.
     */
    private Menu _menu;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader_activity);
        PlugLhings.setCurrentActivity(this);
        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets the framework's private permanent-menu-key flag to false through reflection, so
            // the action bar shows its overflow button; any failure, such as the field not
            // existing, is caught and logged and startup continues.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        customBar = (CustomProgressBar) findViewById(R.id.progressBar);
        // customBar must be looked up first, since start animates it.
        start();
        controller = Controller.getInstance();
        outbox = new Handler(this);
        // The outbox is registered before the device request at the end of this method is posted.
        controller.addOutboxHandler(outbox);
        inbox = controller.getInboxHandler();

        //Check Google PLAY SERVICES
        if (PlugLhings.checkConnection()) {
            if (PlugLhings.checkPlayServices()) {
                //Request binding
                Message bindingMessage = Message.obtain(inbox, V_REQUEST_DEVICE, null);
                inbox.sendMessage(bindingMessage);
            }
        } else {
            onOffline();
        }
    }

    /**
     * Marks the app offline, lets PlugLhings handle the no-connection notice, and re-runs
     * onPrepareOptionsMenu so the toggle item shows "online".
     */
    private void onOffline() {
        PersistentLayer.setOnline(false);
        PlugLhings.onNoConnection();
        if (_menu != null) {
            onPrepareOptionsMenu(_menu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlugLhings.setCurrentActivity(this);
        // Result ignored; the check is repeated on every resume.
        PlugLhings.checkPlayServices();

        if (!PlugLhings.checkConnection()) {
            onOffline();
        }

    }

    @Override
    protected void onPause() {
        // Releases the current-activity slot before the framework pauses this screen.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops Controller replies from reaching a destroyed activity.
        controller.removeOutboxHandler(outbox);
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clears the slot only when it still holds this instance, so an activity that registered
     * itself in the meantime is left in place.
     */
    private void clearReferences() {
        Activity currActivity = PlugLhings.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            PlugLhings.setCurrentActivity(null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item's title names the action the user can take: "offline" while online, "online"
        // while offline.
        MenuItem offline = menu.findItem(R.id.offline);

        if (PersistentLayer.isOnline()) {
            offline.setTitle(getString(R.string.offline));
        } else {
            offline.setTitle(getString(R.string.online));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept so onOffline can refresh the title later.
        _menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DialogFragment resetdialog, offdialog;
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.reset:
                resetdialog = new ResetDialogFragment();
                // The tag given here is the reset string; onDialogPositiveClick compares the tag
                // with the same strings to choose which request to send.
                resetdialog.show(getSupportFragmentManager(), getString(R.string.reset));
                consumed = true;
                break;
            case R.id.offline:
                // The title set in onPrepareOptionsMenu decides the action: "Offline" opens a
                // confirmation dialog and "Online" restarts the activity; any other title does
                // nothing, but the click is still reported as consumed.
                if (item.getTitle().equals("Offline")) {
                    offdialog = new OfflineDialogFragment();
                    offdialog.show(getSupportFragmentManager(), getString(R.string.offline));
                } else if (item.getTitle().equals("Online")) {
                    onBackOnline();
                }
                consumed = true;
                break;
            case R.id.getstarted:
                startActivity(new Intent(this, GetStartedActivity.class));
                consumed = true;
                break;
            default:
                consumed= false;
        }
        return consumed;
    }

    @SuppressLint("NewApi")
    private void onBackOnline() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A resolution that ends OK shows a toast and resends the device request; any other
            // result ends the process, and so does any request code other than this one.
            case Constants.CONNECTION_FAILURE_RESOLUTION_REQUEST:
                switch (resultCode) {
                    case RESULT_OK:
                        Toast.makeText(this, getString(R.string.resolved), Toast.LENGTH_SHORT).show();

                        //Request binding
                        Message bindingMessage = Message.obtain(inbox, V_REQUEST_DEVICE, null);
                        inbox.sendMessage(bindingMessage);
                        break;
                    default:
                        Toast.makeText(this, getString(R.string.no_resolution), Toast.LENGTH_LONG).show();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        Toast.makeText(this, getString(R.string.unknown_activity_request_code), Toast.LENGTH_LONG).show();
                        android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                Toast.makeText(this, getString(R.string.unknown_activity_request_code), Toast.LENGTH_LONG).show();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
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
        boolean consumed = false;
        switch (msg.what) {
            // Returns true for the four handled codes; for any other code it returns false, and
            // Handler then falls back to its own handleMessage.
            case C_RESPONSE_DESCRIPTOR: //Lhings ready
                PersistentLayer.setOnline(true);
                onDescriptor();
                consumed = true;
                break;
            case C_REQUEST_LOGGED_OUT: //session terminated
                PersistentLayer.setOnline(false);
                onLogout();
                consumed = true;
                break;
            case C_RESPONSE_NO_CONNECTION: //Network error
                // Stops the progress animation before switching to offline mode.
                stop();
                onOffline();
                consumed = true;
                break;
            case C_RESPONSE_ERROR: //unauthorized
                onError();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed;
    }

    /**
     * The method is called when the Descriptor was well-received.
     */
    private void onDescriptor() {
        // Unregisters the outbox before leaving so no further replies reach this finishing
        // activity; finish removes the loader from the back stack.
        stop();
        controller.removeOutboxHandler(outbox);
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the unauthorized dialog and requests a logout when it is confirmed.
     */
    private void onError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.unauthorized_title))
                .setMessage(getString(R.string.unauthorized_message))
                .setCancelable(true)
                .setNeutralButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Confirming sends V_REQUEST_RESET; since the dialog is cancelable,
                        // dismissing it any other way sends nothing.
                        Message logoutMessage = Message.obtain(inbox, V_REQUEST_RESET, null);
                        inbox.sendMessage(logoutMessage);
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The method is called when the Session was terminated.
     */
    private void onLogout() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends a reset or offline request depending on the confirmed dialog.
     *
     * @param dialog
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Local variables, fetched fresh from the singleton, shadow the fields.
        Controller controller = Controller.getInstance();
        Handler inbox = controller.getInboxHandler();
        Message message = null;

        String dialogName = dialog.getTag();

        if (dialogName.equals(getString(R.string.reset))) {
            message = Message.obtain(inbox, V_REQUEST_RESET, null);
        } else if (dialogName.equals(getString(R.string.offline))) {
            message = Message.obtain(inbox, V_REQUEST_OFFLINE, null);
        }

        // Posted at the front of the queue, so it is handled before any messages already waiting
        // in the inbox.
        inbox.sendMessageAtFrontOfQueue(message);
    }

    /**
     * When user cancels the dialog, nothing happens.
     *
     * @param dialog
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        //Do nothing
    }

    /**
     * Begins the progress animation; called once from onCreate.
     */
    private void start() {
        customBar.startAnimation();
    }

    /**
     * Dismisses the progress bar on a descriptor or a network error.
     */
    private void stop() {
        customBar.dismiss();
    }
}
