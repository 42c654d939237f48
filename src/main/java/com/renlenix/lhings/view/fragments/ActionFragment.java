/*
 * Shows toggle buttons for the notification and vibration actions and keeps them in step with the
 * Controller through two message Handlers. onCreate registers an outbox Handler with the
 * controller and asks for each action's current state. The replies arrive in handleMessage, which
 * passes them to onEnable to restyle the matching button and record its state. A click opens a
 * progress dialog and sends an enable or disable request chosen from the recorded state. The reply
 * closes that dialog and shows a result alert. The buttons accept clicks only while
 * PersistentLayer reports being online.
 */
package com.renlenix.lhings.view.fragments;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.renlenix.lhings.model.PersistentLayer;

import java.util.HashMap;
import java.util.Map;

public class ActionFragment extends SherlockFragment implements Handler.Callback, View.OnClickListener {

    /**
     * Root of the inflated layout; it is set only when onCreateView receives a non-null container.
     */
    private View v;
    private Controller controller;
    /**
     * Handler that has this fragment as its callback; the controller posts replies to it, so they
     * reach handleMessage. It is registered in onCreate and removed in onDestroy.
     */
    private Handler outbox;
    /**
     * The controller's own Handler; every request from this fragment is a Message aimed at it.
     */
    private Handler inbox;
    private View notificationLayout;
    private View vibrationLayout;
    private Button notificationButton;
    private Button vibrationButton;
    private Drawable notificationButtonImageOn;
    private Drawable notificationButtonImageOff;
    private Drawable vibrationButtonImageOn;
    private Drawable vibrationButtonImageOff;

    /**
     * Last applied look of each button, written only by the setButton…On/Off methods; onCreateView
     * replays these when the view is rebuilt while the fragment lives on.
     */
    private boolean isNotificationEnabled;
    private boolean isVibrationEnabled;

    /**
     * True until the first onCreateView; that first view keeps the layout's default button look,
     * and later views replay the stored flags.
     */
    private boolean isFirstAcces;

    /**
     * Maps an action name from the string resources to the last state reported for it; onClick
     * reads it to choose between enabling and disabling. Only onEnable writes it.
     */
    private Map<String, Boolean> buttonState = new HashMap<String, Boolean>(2);
    /**
     * Progress dialog shown between a click and the controller's reply; onEnable shows a result
     * alert only while it is showing, so state replies not caused by a click restyle the button
     * silently.
     */
    private ProgressDialog connectingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirstAcces = true;

        // Controlador
        controller = Controller.getInstance();
        // new Handler(Callback) binds to the current thread's Looper, so replies are handled on
        // the thread that created the fragment.
        outbox = new Handler(this);
        controller.addOutboxHandler(outbox);
        inbox = controller.getInboxHandler();

        notificationButtonImageOn = getResources().getDrawable(R.drawable.button_action_on_notifications);   // Imagen Notificaciones ON
        notificationButtonImageOff = getResources().getDrawable(R.drawable.button_action_off_notifications); // Imagen Notificaciones OFF

        vibrationButtonImageOn = getResources().getDrawable(R.drawable.button_action_on_vibrate);   // Imagen Vibración ON
        vibrationButtonImageOff = getResources().getDrawable(R.drawable.button_action_off_vibrate); // Imagen Vibración OFF

        // Solicito al controlador el estado inicial de los botones
        sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_ACTION_ENABLED, getString(R.string.action_notifications_name)));
        // Both requests go out before any view exists; their replies are handled later through
        // outbox.
        sendMessageToController(Message.obtain(inbox, V_REQUEST_IS_ACTION_ENABLED, getString(R.string.action_vibration_name)));

    }// onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState) {
        // Without a container there is nothing to show; returning here leaves the buttons null and
        // isFirstAcces still true.
        if (container == null) {
            return null;
        }

        v = (ScrollView) inflater.inflate(R.layout.actions_layout, container, false);

        notificationLayout = v.findViewById(R.id.notification_layout);
        vibrationLayout = v.findViewById(R.id.vibration_layout);

        notificationButton = (Button) notificationLayout.findViewById(R.id.ButtonNotifications); // Canalizo el evento del botón ubicado en el layout: notification_layout (included)
        vibrationButton = (Button) vibrationLayout.findViewById(R.id.ButtonVibration); // Canalizo el evento del botón ubicado en el layout: vibration_layout (included)

        notificationButton.setOnClickListener(this);
        vibrationButton.setOnClickListener(this);

        // A rebuilt view has fresh buttons that need the look recorded earlier; on the first view
        // no state has been applied yet.
        if (!isFirstAcces) {
            if (this.isNotificationEnabled) {
                setButtonNotificationOn();
            } else {
                setButtonNotificationOff();
            }

            if (this.isVibrationEnabled) {
                setButtonVibrationOn();
            } else {
                setButtonVibrationOff();
            }
        } else {
            isFirstAcces = false;
        }

        // Each new view takes its clickability from the online state at that moment.
        setButtonsClickable();
        return v;
    }

    @Override
    public void onDestroy() {
        // Unregisters outbox so the controller stops sending replies to a destroyed fragment.
        Controller.getInstance().removeOutboxHandler(outbox);
        super.onDestroy();
    }

    /**
     * Función que dependiendo del estado de la conexión, habilita o no los botones
     */
    private void setButtonsClickable() {
        // Runs for every new view and whenever the controller reports being offline; while
        // offline, the buttons stay visible but ignore taps.
        boolean isOnline = PersistentLayer.isOnline();
        notificationButton.setClickable(isOnline);
        vibrationButton.setClickable(isOnline);
    }

    //Método para enviar eventos/comandos al controlador (controller)
    private void sendMessageToController(Message message) {
        inbox.sendMessage(message);
    }//sendMessagetoController

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonNotifications: //Responde al evento click del botón notificaciones
                // The progress dialog opens before the request is sent, so onEnable finds it
                // showing when the reply comes back.
                onActionButtonClickRequest();
                // A currently enabled action sends 115 and a disabled one sends 114, so each click
                // toggles. Before the controller's first reply the action counts as disabled.
                if (Boolean.TRUE.equals(buttonState.get(getResources().getString(R.string.action_notifications_name)))) {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_DISABLE_ACTION, getString(R.string.action_notifications_name)));
                } else {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_ENABLE_ACTION, getString(R.string.action_notifications_name)));
                }
                break;
            case R.id.ButtonVibration: //Responde al evento click del botón vibración:
                onActionButtonClickRequest();
                if (Boolean.TRUE.equals(buttonState.get(getResources().getString(R.string.action_vibration_name)))) {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_DISABLE_ACTION, getString(R.string.action_vibration_name)));
                } else {
                    sendMessageToController(Message.obtain(inbox, V_REQUEST_ENABLE_ACTION, getString(R.string.action_vibration_name)));
                }
                break;
        }//switch
    }

    // Función en la que se maneja  mensajes procedentes del controlador
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
            case C_RESPONSE_IS_ACTION_ENABLED:
            case C_RESPONSE_ACTION_ENABLED:
                // arg1 carries the state as an int, where non-zero means enabled, and obj carries
                // the action name.
                onEnable(msg.arg1 != 0, (String) msg.obj);
                // Sin break: continúa en default y el mensaje se devuelve como no manejado
            default:
                handled = false;
                break;
            case C_RESPONSE_OFFLINE:
                // Re-reads the online state instead of forcing the buttons off.
                setButtonsClickable();
                break;
        }//switch
        return handled;
    }//handleMessage


    /**
     * Restyles the button whose name equals action, shows the result alert if a click is waiting,
     * then records the state. A name matching neither button changes no button but is still stored
     * in buttonState.
     */
    private void onEnable(boolean isEnabled, String action) {
        if (isEnabled) {
            if (action.equals(getString(R.string.action_notifications_name))) {
                setButtonNotificationOn();
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onActionButtonClickResponse(R.string.action_notifications_enable);
                }
            } else if (action.equals(getString(R.string.action_vibration_name))) {
                setButtonVibrationOn();
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onActionButtonClickResponse(R.string.action_vibration_enable);
                }
            }
        } else {
            if (action.equals(getString(R.string.action_notifications_name))) {
                setButtonNotificationOff();
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onActionButtonClickResponse(R.string.action_notifications_disable);
                }
            } else if (action.equals(getString(R.string.action_vibration_name))) {
                setButtonVibrationOff();
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    onActionButtonClickResponse(R.string.action_vibration_disable);
                }
            }
        }
        buttonState.put(action, isEnabled);
    }


    private void onActionButtonClickRequest() {
        // The dialog takes its context from the root of this fragment's view, so it works only
        // while that view exists.
        connectingDialog = new ProgressDialog(getView().getRootView().getContext());
        connectingDialog.setTitle(R.string.connecting);
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }//onActionButtonClickRequest


    private void onActionButtonClickResponse(int messageId) {
        // Reached only after onEnable has checked that the dialog is showing, so no null check is
        // needed here.
        connectingDialog.dismiss();
        // With setCancelable(false), back presses do not close the alert; only its OK button does.
        new AlertDialog.Builder(getView().getRootView().getContext())
                .setTitle(R.string.action_string)
                .setMessage(messageId)
                .setCancelable(false)
                .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }//onActionButtonClickResponse

    /**
     * Records the on state, then gives the button the OnButton style and the on image above its
     * text, over a transparent background.
     */
    private void setButtonNotificationOn() {
        isNotificationEnabled = true;
        notificationButton.setText(R.string.action_notifications_name);
        notificationButton.setTextAppearance(getSherlockActivity(), R.style.OnButton);
        notificationButton.setBackgroundColor(Color.TRANSPARENT);
        notificationButton.setCompoundDrawablesWithIntrinsicBounds(null, notificationButtonImageOn, null, null);
    }//setButtonNotificationOn

    /**
     * Mirror of setButtonNotificationOn, using the OffButton style and the off image.
     */
    private void setButtonNotificationOff() {
        isNotificationEnabled = false;
        notificationButton.setText(R.string.action_notifications_name);
        notificationButton.setTextAppearance(getSherlockActivity(), R.style.OffButton);
        notificationButton.setBackgroundColor(Color.TRANSPARENT);
        notificationButton.setCompoundDrawablesWithIntrinsicBounds(null, notificationButtonImageOff, null, null);
    }//setButtonNotificationOff

    /**
     * Same steps as the notification pair, applied to the vibration button and its images.
     */
    private void setButtonVibrationOn() {
        isVibrationEnabled = true;
        vibrationButton.setText(R.string.action_vibration_name);
        vibrationButton.setTextAppearance(getSherlockActivity(), R.style.OnButton);
        vibrationButton.setBackgroundColor(Color.TRANSPARENT);
        vibrationButton.setCompoundDrawablesWithIntrinsicBounds(null, vibrationButtonImageOn, null, null);
    }//setButtonVibrationOn

    private void setButtonVibrationOff() {
        isVibrationEnabled = false;
        vibrationButton.setText(R.string.action_vibration_name);
        vibrationButton.setTextAppearance(getSherlockActivity(), R.style.OffButton);
        vibrationButton.setBackgroundColor(Color.TRANSPARENT);
        vibrationButton.setCompoundDrawablesWithIntrinsicBounds(null, vibrationButtonImageOff, null, null);
    }//setButtonVibrationOff

}//ActionFragment
