/*
 * Shows entry and exit geofence event buttons, each paired with an edit button, and keeps them in
 * step with the Controller through message Handlers. onCreate registers outbox and asks for each
 * event's state, and the replies reach handleMessage, which restyles buttons through onEnable.
 * Turning an event on takes two round trips. First a click asks whether the event is configured;
 * then onConfigured sends the enable request only if it is, and otherwise reports that it is not
 * configured. An edit click asks for the event's data, and the reply opens GeofenceConfActivity
 * for a result. The buttons accept clicks only while PersistentLayer reports being online.
 */
package com.renlenix.lhings.view.fragments;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.view.activities.GeofenceConfActivity;

import java.util.HashMap;
import java.util.Map;

public class EventFragment extends SherlockFragment implements View.OnClickListener, Handler.Callback {

    private View v;
    private Controller controller;
    private Handler outbox;
    private Handler inbox;
    private View geoInLayout;
    private View geoOutLayout;
    /**
     * Toggle buttons for the entry and exit events; both use the same pair of on and off images.
     */
    private Button geofenceInButton, geofenceOutButton;
    /**
     * Edit buttons that request the event's stored data, which then opens the configuration
     * screen.
     */
    private Button configButton_in, configButton_out;

    private Drawable geofenceButtonImageOn;
    private Drawable geofenceButtonImageOff;

    private boolean isFirstAcces;
    /**
     * Last applied look of each toggle, written by setButtonOn and setButtonOff and replayed when
     * onCreateView rebuilds the view.
     */
    private boolean isGeofenceInEnabled, isGeofenceOutEnabled;

    /**
     * Maps an event title from the string resources to its last reported state; a missing entry
     * counts as disabled in onClick.
     */
    private Map<String, Boolean> buttonState = new HashMap<String, Boolean>(2);
    /**
     * Progress dialog spanning a toggle click until the final reply; onEnable shows a result alert
     * only while it is showing.
     */
    private ProgressDialog connectingDialog = null;

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    static final int CONFIGURE_GEOFENCING_EVENT_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirstAcces = true;

        // Controlador
        controller = Controller.getInstance();
        // Built on the creating thread's Looper, so controller replies are handled on that thread.
        outbox = new Handler(this);
        controller.addOutboxHandler(outbox);
        inbox = controller.getInboxHandler();

        geofenceButtonImageOn = getResources().getDrawable(R.drawable.button_events_on_geofence);   // Imagen GeofenceIn/Out ON
        geofenceButtonImageOff = getResources().getDrawable(R.drawable.button_events_off_geofence); // Imagen GeofenceIn/Out OFF

        // Solicito al controlador el estado inicial de los botones
        sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_EVENT_ENABLED, getString(R.string.event_geofence_in_title)));
        // Both state requests are sent before the view exists; the replies come back through
        // outbox.
        sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_EVENT_ENABLED, getString(R.string.event_geofence_out_title)));

    }//onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState) {
        // With no container, the method returns before any button is looked up, and isFirstAcces
        // stays true.
        if (container == null) {
            return null;
        }

        v = (ScrollView) inflater.inflate(R.layout.events_layout, container, false);

        geoInLayout = v.findViewById(R.id.geofence_in_layout);
        geoOutLayout = v.findViewById(R.id.geofence_out_layout);

        geofenceInButton = (Button) geoInLayout.findViewById(R.id.ButtonGeofenceIn); // Canalizo el evento del botón ubicado en el layout: geofence_in_layout (included)
        geofenceOutButton = (Button) geoOutLayout.findViewById(R.id.ButtonGeofenceOut); // Canalizo el evento del botón ubicado en el layout: geofence_out_layout (included)

        configButton_in = (Button) geoInLayout.findViewById(R.id.ButtonGeofenceInEdit);
        configButton_out = (Button) geoOutLayout.findViewById(R.id.ButtonGeofenceOutEdit);

        geofenceInButton.setOnClickListener(this);
        geofenceOutButton.setOnClickListener(this);
        configButton_in.setOnClickListener(this);
        configButton_out.setOnClickListener(this);

        if (!isFirstAcces) {
            if (this.isGeofenceInEnabled) {
                // setButtonOn chooses which flag to set from the text id, so the id passed must
                // match the button.
                setButtonOn(geofenceInButton, R.string.event_geofence_in_title);
            } else {
                setButtonOff(geofenceInButton, R.string.event_geofence_in_title);
            }

            if (this.isGeofenceOutEnabled) {
                setButtonOn(geofenceOutButton, R.string.event_geofence_out_title);
            } else {
                setButtonOff(geofenceOutButton, R.string.event_geofence_out_title);
            }

        } else {
            isFirstAcces = false;
        }

        // The toggles and the edit buttons take their clickability from the online state when the
        // view is created.
        setButtonsClickable();
        return v;
    }//onCreateView

    @Override
    public void onDestroy() {
        // Stops the controller from sending replies to this fragment once it is destroyed.
        Controller.getInstance().removeOutboxHandler(outbox);
        super.onDestroy();
    }

    /**
     * Función que dependiendo del estado de la conexión, habilita o no los botones
     */
    private void setButtonsClickable() {
        boolean isOnline = PersistentLayer.isOnline();
        geofenceInButton.setClickable(isOnline);
        geofenceOutButton.setClickable(isOnline);
        // The edit buttons follow the same online rule as the toggles.
        configButton_in.setClickable(isOnline);
        configButton_out.setClickable(isOnline);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonGeofenceIn: //Responde al evento click del botón GeofenceIn
                // The dialog opens before the request, so later replies find it showing.
                onEventButtonClickRequest();
                // An enabled event sends 108 and a disabled one sends 111, so each click toggles.
                // Before the controller's first reply the event counts as disabled.
                if (Boolean.TRUE.equals(buttonState.get(getResources().getString(R.string.event_geofence_in_title)))) {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_DISABLE_EVENT, getString(R.string.event_geofence_in_title)));
                } else {
                    // A disabled event is not enabled directly: the controller is first asked
                    // whether it is configured, and onConfigured carries on from the reply.
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_EVENT_CONFIGURED, getString(R.string.event_geofence_in_title)));
                }
                break;
            case R.id.ButtonGeofenceInEdit: //Responde al evento click del botón GeofenceIn con configuración
                // Opens no progress dialog; the data reply is handled in handleMessage.
                sendMessageToController(Message.obtain(inbox, V_REQUEST_EVENT_DATA, PlugLhings.getStringFromRes(R.string.event_geofence_in_title)));
                // El lanzamiento del intent se ejecuta en el handler.
                break;
            case R.id.ButtonGeofenceOut: //Responde al evento click del botón GeofenceOut:
                onEventButtonClickRequest();
                if (Boolean.TRUE.equals(buttonState.get(getResources().getString(R.string.event_geofence_out_title)))) {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_DISABLE_EVENT, getString(R.string.event_geofence_out_title)));
                } else {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_EVENT_CONFIGURED, getString(R.string.event_geofence_out_title)));
                }
                break;
            case R.id.ButtonGeofenceOutEdit: //Responde al evento click del botón GeofenceOut con configuración:
                sendMessageToController(Message.obtain(inbox, V_REQUEST_EVENT_DATA, PlugLhings.getStringFromRes(R.string.event_geofence_out_title)));
                // El lanzamiento del intent se ejecuta en el handler.
                break;
        }//switch
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER for this request code refreshes clickability; any other result is
        // ignored.
        if (requestCode == CONFIGURE_GEOFENCING_EVENT_REQUEST && resultCode == Activity.RESULT_FIRST_USER) {
            setButtonsClickable();
        }
    }

    //Método para enviar eventos/comandos al controlador (controller)
    private void sendMessageToController(Message message) {
        inbox.sendMessage(message);
    }//sendMessagetoController

    // Función en la que se maneja  mensajes procedentes del controlador
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
            case C_RESPONSE_ERROR:
                // Marking the event off first also closes a waiting progress dialog with the
                // disable alert; the error alert is shown after it.
                onEnable(false, (String) msg.obj);
                onError();
                break;
            case C_RESPONSE_IS_EVENT_CONFIGURED:
                onConfigured(msg.arg1 != 0, (String) msg.obj); // Se establece si se realizó correctamente la configuración y se envía orden de activar el evento
                break;
            case C_RESPONSE_IS_EVENT_ENABLED:
                onEnable(msg.arg1 != 0, (String) msg.obj);
                break;
            case C_RESPONSE_EVENT_DATA:
                // A null payload opens no activity.
                if (msg.obj != null) {
                    Intent i = new Intent(EventFragment.this.getSherlockActivity().getApplicationContext(), GeofenceConfActivity.class);
                    // arg1 is a string resource id whose text becomes the extra's key; obj is the
                    // double array stored under that key.
                    i.putExtra(getString(msg.arg1), (double[]) msg.obj);
                    startActivityForResult(i, CONFIGURE_GEOFENCING_EVENT_REQUEST);
                }
                break;
            case C_RESPONSE_EVENT_ENABLE:
                // Reply to an enable or disable request; it takes the same path as a state reply,
                // and the alert appears because the click's progress dialog is still showing.
                onEnable(msg.arg1 != 0, (String) msg.obj);
                break;
            case C_RESPONSE_OFFLINE:
                setButtonsClickable();
                break;
            default:
                // Codes not listed are reported back as not handled.
                handled = false;
                break;
        }//switch
        return handled;
    }//handleMessage

    /**
     * For a configured event, sends the enable request and leaves the progress dialog open until
     * onEnable gets the reply. When the event is not configured, closes the dialog and shows the
     * not-configured alert, leaving the button as it was.
     */
    private void onConfigured(boolean configurated, String event) {
        if (configurated) {
            if (event.equals(getString(R.string.event_geofence_in_title))) {
                sendMessageToController(Message.obtain(inbox, V_REQUEST_ENABLE_EVENT, getString(R.string.event_geofence_in_title)));
            } else if (event.equals(getString(R.string.event_geofence_out_title))) {
                sendMessageToController(Message.obtain(inbox, V_REQUEST_ENABLE_EVENT, getString(R.string.event_geofence_out_title)));
            }
        } else {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            onEventButtonClickResponse(R.string.no_configured);
        }
    }//onConfigured

    /**
     * Restyles the button whose title equals event and, if a click is waiting, shows the matching
     * enable or disable alert. Any title, even one matching neither button, is then stored in
     * buttonState.
     */
    private void onEnable(boolean isEnabled, String event) {
        if (isEnabled) {
            if (event.equals(getString(R.string.event_geofence_in_title))) {
                setButtonOn(geofenceInButton, R.string.event_geofence_in_title);
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onEventButtonClickResponse(R.string.event_geofenceIn_enable);
                }
            } else if (event.equals(getString(R.string.event_geofence_out_title))) {
                setButtonOn(geofenceOutButton, R.string.event_geofence_out_title);
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onEventButtonClickResponse(R.string.event_geofenceOut_enable);
                }
            }
        } else {
            if (event.equals(getString(R.string.event_geofence_in_title))) {
                setButtonOff(geofenceInButton, R.string.event_geofence_in_title);
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onEventButtonClickResponse(R.string.event_geofenceIn_disable);
                }
            } else if (event.equals(getString(R.string.event_geofence_out_title))) {
                setButtonOff(geofenceOutButton, R.string.event_geofence_out_title);
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onEventButtonClickResponse(R.string.event_geofenceOut_disable);
                }
            }
        }
        buttonState.put(event, isEnabled);
    }//onEnable

    private void onError() {
        // The error alert closes only through its OK button, since setCancelable(false) blocks the
        // back press.
        new AlertDialog.Builder(getView().getRootView().getContext())
                .setTitle(getString(R.string.geofence_error_title))
                .setMessage(getString(R.string.geofence_error_message))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }//onError

    private void onEventButtonClickRequest() {
        // The context comes from this fragment's view root, so the method works only while the
        // view exists.
        connectingDialog = new ProgressDialog(getView().getRootView().getContext());
        connectingDialog.setTitle(R.string.connecting);
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }//onEventButtonClickRequest


    private void onEventButtonClickResponse(int messageId) {
        // The guard lets onConfigured call this after it has already dismissed the dialog.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
        new AlertDialog.Builder(getView().getRootView().getContext())
                .setTitle(R.string.event_string)
                .setMessage(messageId)
                .setCancelable(false)
                .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }//onEventButtonClickResponse

    /**
     * Sets isGeofenceInEnabled when textID is the entry title and isGeofenceOutEnabled for any
     * other id. It then applies the OnButton style and the shared on image over a transparent
     * background.
     */
    private void setButtonOn(Button button, int textID) {
        if (textID == R.string.event_geofence_in_title) {
            isGeofenceInEnabled = true;
        } else {
            isGeofenceOutEnabled = true;
        }
        button.setText(textID);
        button.setTextAppearance(getSherlockActivity(), R.style.OnButton);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setCompoundDrawablesWithIntrinsicBounds(null, geofenceButtonImageOn, null, null);
    }//setButtonOn

    /**
     * Mirror of setButtonOn: it clears the flag chosen the same way and applies the OffButton
     * style and the off image.
     */
    private void setButtonOff(Button button, int textID) {
        if (textID == R.string.event_geofence_in_title) {
            isGeofenceInEnabled = false;
        } else {
            isGeofenceOutEnabled = false;
        }
        button.setText(textID);
        button.setTextAppearance(getSherlockActivity(), R.style.OffButton);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setCompoundDrawablesWithIntrinsicBounds(null, geofenceButtonImageOff, null, null);
    }//setButtonOff

}//EventFragment
