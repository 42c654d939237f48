/*
 * Hosts three action-bar tabs whose fragments are created on first selection. While resumed it
 * registers its outbox handler with the singleton Controller. Controller replies arrive in
 * handleMessage: a logout opens the login screen and an offline reply retitles the menu item.
 * Confirmed reset and offline dialogs send their requests to the controller's inbox. PlugLhings
 * points at this activity while it is in front, so toasts and Play services dialogs appear here.
 */
package com.renlenix.lhings.view.activities;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.view.fragments.ActionFragment;
import com.renlenix.lhings.view.fragments.DialogListener;
import com.renlenix.lhings.view.fragments.EventFragment;
import com.renlenix.lhings.view.fragments.OfflineDialogFragment;
import com.renlenix.lhings.view.fragments.ResetDialogFragment;
import com.renlenix.lhings.view.fragments.StatusFragment;

/**
 * <p>
 * The main screen: tabs for the actions, the events and the stats.</p>
 */
public class DashboardActivity extends SherlockFragmentActivity implements Handler.Callback, DialogListener {

    private Controller controller;
    /**
     * The controller's handler; messages sent to it are requests for the controller.
     */
    private Handler inbox;
    /**
     * Runs handleMessage on this activity's thread; it is registered with the controller only
     * between onResume and onPause.
     */
    private Handler outbox;
    /**
     * Kept from onCreateOptionsMenu so handleMessage can retitle the offline item; null until the
     * menu exists.
     */
    private Menu _menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set during creation as well, so the activity is current before it first resumes.
        PlugLhings.setCurrentActivity(this);
        controller = Controller.getInstance();
        outbox = new Handler(this);
        inbox = controller.getInboxHandler();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(R.string.action_string, ActionFragment.class);
        addTab(R.string.event_string, EventFragment.class);
        addTab(R.string.status_string, StatusFragment.class);
    }

    /**
     * The fragment class name serves both as the class to instantiate and as the fragment's tag.
     */
    private void addTab(int title, Class<? extends Fragment> fragmentClass) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.addTab(actionBar.newTab()
                .setText(title)
                .setTabListener(new TabListener(fragmentClass.getName())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlugLhings.setCurrentActivity(this);
        // Paired with the removal in onPause, so controller messages reach this activity only
        // while it is resumed.
        controller.addOutboxHandler(outbox);
    }

    @Override
    protected void onPause() {
        controller.removeOutboxHandler(outbox);
        // Clears the reference only if it still points at this activity, so another activity that
        // has become current is left in place.
        clearReferences();
        super.onPause();
    }

    private void clearReferences() {
        Activity currActivity = PlugLhings.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            PlugLhings.setCurrentActivity(null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem offline = menu.findItem(R.id.offline);

        // The item offers the opposite of the current state, and onOptionsItemSelected chooses its
        // branch by this title.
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
        _menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.reset:
                new ResetDialogFragment().show(getSupportFragmentManager(), getString(R.string.reset));
                consumed = true;
                break;
            case R.id.offline:
                // With the offline title the request waits for the user to confirm the dialog;
                // with the online title the app restarts through LoaderActivity straight away.
                String title = item.getTitle().toString();
                if (title.equals(getString(R.string.offline))) {
                    new OfflineDialogFragment().show(getSupportFragmentManager(), getString(R.string.offline));
                } else if (title.equals(getString(R.string.online))) {
                    // LoaderActivity binds again and comes back here
                    startActivity(new Intent(this, LoaderActivity.class));
                    finish();
                }
                consumed = true;
                break;
            case R.id.getstarted:
                startActivity(new Intent(this, GetStartedActivity.class));
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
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
            case C_REQUEST_LOGGED_OUT: //session terminated
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                // Finishing means Back cannot return to a dashboard for a session that has ended.
                finish();
                consumed = true;
                break;
            case C_RESPONSE_OFFLINE: //offline
                if (_menu != null) {
                    // Called directly so the offline item gets its new title as soon as the state
                    // changes.
                    onPrepareOptionsMenu(_menu);
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed;
    }

    /**
     * Sends a reset or offline request depending on the confirmed dialog.
     *
     * @param dialog
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Message message = null;

        // The dialog's tag, set when it was shown, tells which request the user confirmed.
        String dialogName = dialog.getTag();

        if (dialogName.equals(getString(R.string.reset))) {
            message = Message.obtain(inbox, V_REQUEST_RESET, null);
        } else if (dialogName.equals(getString(R.string.offline))) {
            message = Message.obtain(inbox, V_REQUEST_OFFLINE, null);
        }

        // Placed at the front so the controller handles the confirmed request before any messages
        // already queued.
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
     * Adds its tab's fragment the first time the tab is selected, then attaches and detaches it,
     * so the fragment keeps its outbox handler and button states.
     */
    private class TabListener implements ActionBar.TabListener {

        private final String fragmentClass;
        /**
         * Null until the tab is first selected, unless the fragment manager restored the fragment.
         */
        private Fragment fragment;

        public TabListener(String fragmentClass) {
            this.fragmentClass = fragmentClass;
            // A fragment the fragment manager restored is reused, detached until its tab is selected
            fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass);
            // A restored fragment that is still attached would show under whichever tab is
            // selected; detaching it keeps it hidden until its own tab is chosen.
            if (fragment != null && !fragment.isDetached()) {
                getSupportFragmentManager().beginTransaction().detach(fragment).commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment == null) {
                fragment = Fragment.instantiate(DashboardActivity.this, fragmentClass);
                // Uses the class-name tag that the constructor looks for when the activity is
                // recreated.
                ft.add(android.R.id.content, fragment, fragmentClass);
            } else {
                ft.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                // Detaching removes the view but keeps the fragment and its state in the manager
                // for onTabSelected to attach again.
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
