/*
 * Routes traffic between the user interface, the cloud layer and geofence events. The view posts
 * requests to the inbox handler, which runs them on a dedicated looper thread. Each request is
 * either answered at once from PersistentLayer or handed to a freshly created State that is stored
 * in _state and run through onRequest. Cloud results come back through dataReceived, which replies
 * to every registered outbox handler and moves on to the next state, for example device binding,
 * then sending the descriptor, then online. The fields _state, request, requestArgument and
 * updateDescriptor tie these paths together.
 */
package com.renlenix.lhings.controllers;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.renlenix.lhings.R;
import com.renlenix.lhings.model.OnData;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.model.State;
import com.renlenix.lhings.model.StateAction;
import com.renlenix.lhings.model.StateDeviceBinding;
import com.renlenix.lhings.model.StateOffline;
import com.renlenix.lhings.model.StateOnline;
import com.renlenix.lhings.model.StateReset;
import com.renlenix.lhings.model.StateSendDescriptor;
import com.renlenix.lhings.model.StateStartUserSession;
import com.renlenix.lhings.model.StateStats;
import com.renlenix.lhings.model.events.GeofenceUpdate;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.NameValueBean;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 *
 * MVC Controller
 * 
 */
public class Controller implements OnData {

	// <p>
	// Singleton
	// </p>

	private static Controller _controller;

	/**
	 * Creates the single instance on the first call. The constructor starts the inbox thread and
	 * registers the geofence receiver, so PlugLhings.getContext() must already work when this
	 * first runs.
	 */
	public static Controller getInstance() {
		if (_controller == null)
			_controller = new Controller();
		return _controller;
	}



	/**
	 * Looper thread on which view requests are processed one at a time, in the order they arrive.
	 */
	private final HandlerThread inboxHandlerThread;
	private final Handler inboxHandler;
	/**
	 * A copy-on-write list lets handlers be added or removed while notifyOutboxHandlers iterates.
	 * addIfAbsent keeps the same handler from receiving each reply twice.
	 */
	private final CopyOnWriteArrayList<Handler> outboxHandlers;

	/**
	 * Replaced by changeState and run by onRequest. It stays null until the first state-changing
	 * request or cloud message arrives.
	 */
	private State _state;
	/**
	 * Set when the descriptor changed while not online. The next M_ACTION_OK or M_STATS_OK clears
	 * it and sends the descriptor instead of returning to online.
	 */
	private boolean updateDescriptor;
	/**
	 * The latest view request code and its string argument. notifyUIAfterDescriptorUpdate reads
	 * them once the cloud confirms the descriptor, so it can tell the view which toggle took
	 * effect.
	 */
	private int request;
	private String requestArgument;

	private Controller() {
		outboxHandlers = new CopyOnWriteArrayList<Handler>();
		inboxHandlerThread = new HandlerThread("Controller Inbox");
		inboxHandlerThread.start();
		this.updateDescriptor = false;

		// Receiver fired when an event is triggered
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Only a "message" extra equal to "start" counts as entering the event; any other
				// value is treated as the event ending.
				boolean positiveEvent = false;
				String eventName = intent.getStringExtra("name");

				if (intent.getStringExtra("message").equals("start"))
					positiveEvent = true;

				// if the state is changed, update description
				if (PersistentLayer.setEvent(eventName, positiveEvent))
					updateDescriptor();

				// When a geofence-in or geofence-out event ends, the matching stored geofence data
				// key is passed to setLastGeo with false.
				if (!positiveEvent) {
					if (eventName.equals(PlugLhings.getStringFromRes(R.string.event_geofence_in_title)))
						PersistentLayer.setLastGeo(PlugLhings.getStringFromRes(R.string.event_geofence_data_in), false);

					if (eventName.equals(PlugLhings.getStringFromRes(R.string.event_geofence_out_title)))
						PersistentLayer.setLastGeo(PlugLhings.getStringFromRes(R.string.event_geofence_data_out), false);
				}
			}
		};
		// Only "geofence" intents sent through LocalBroadcastManager reach this receiver; dispose
		// unregisters it.
		LocalBroadcastManager.getInstance(PlugLhings.getContext()).registerReceiver(receiver, new IntentFilter("geofence"));

		// Runs each posted message on the inbox thread. A JSONException is printed and that
		// message is dropped, so the thread keeps serving later requests.
		inboxHandler = new Handler(inboxHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					Controller.this.handleMessage(msg);
				} catch (JSONException e) {	e.printStackTrace(); }
			}
		};
		
	}

	// <p>
	// Communication with the View
	// </p>

	/* I/O Queques */

	public final void dispose() {
		// After the looper quits, messages sent to the inbox handler are no longer processed.
		inboxHandlerThread.getLooper().quit();
		LocalBroadcastManager.getInstance(PlugLhings.getContext()).unregisterReceiver(receiver);
	}

	public final Handler getInboxHandler() {
		return inboxHandler;
	}

	public final void addOutboxHandler(Handler handler) {
		outboxHandlers.addIfAbsent(handler);
	}

	public final void removeOutboxHandler(Handler handler) {
		outboxHandlers.remove(handler);
	}

	/**
	 * Each handler gets its own pooled Message, because one Message can be delivered to only one
	 * target.
	 */
	final void notifyOutboxHandlers(int messageType, int arg1, int arg2, Object object) {
		if (!outboxHandlers.isEmpty()) {
			for (Handler handler : outboxHandlers) {
				Message msg = Message.obtain(handler, messageType, arg1, arg2, object);
				msg.sendToTarget();
			}
		}
	}


	private BroadcastReceiver receiver;

	/**
	 * View request handler.
	 * 
	 * @param msg data sent from View through the controller inbox handler.
	 * @throws JSONException 
	 */
	private void handleMessage(Message msg) throws JSONException {

		// Every request overwrites this, including the ones answered directly below. The
		// descriptor reply therefore reflects the latest request, not necessarily the one that
		// changed the descriptor.
		request = msg.what;

		switch (msg.what) {
			// The view is told to wait before StateStartUserSession receives the login payload
			// from msg.obj.
			case V_REQUEST_LOGIN: {
				notifyOutboxHandlers(C_REQUEST_WAIT, 0, 0, null);
				this.changeState(new StateStartUserSession(this, this));
				this.onRequest(msg.obj);
				break;
			}
			case V_REQUEST_RESET: {
				this.changeState(new StateReset(this, this));
				this.onRequest(null);
				break;
			}
			case V_REQUEST_DEVICE: {
				this.changeState(new StateDeviceBinding(this, this));
				this.onRequest(null);
				break;
			}
			case V_REQUEST_DESCRIPTOR: {
				this.changeState(new StateSendDescriptor(this, this));
				this.onRequest(null);
				break;
			}
			case V_REQUEST_IS_LOGGED: {
				// Boolean answers are carried in arg1 as 1 or 0, here and in the replies below.
				notifyOutboxHandlers(C_RESPONSE_IS_LOGGED, PersistentLayer.IsLogged()? 1 : 0, 0, null);
				break;
			}
			case V_REQUEST_OFFLINE: {
				this.changeState(new StateOffline(this, this));
				this.onRequest(null);
				break;
			}
			case V_REQUEST_ENABLE_EVENT: {
				// Kept so that, if the change is confirmed later through the descriptor, the reply
				// still names this event.
				requestArgument = (String) msg.obj;
				startEvent ((String) msg.obj);
				break;
			}
			case V_REQUEST_DISABLE_EVENT: {
				requestArgument = (String) msg.obj;
				stopEvent ((String) msg.obj);
				break;
			}
			case V_REQUEST_CONFIGURE_EVENT: {
				NameValueBean eventBeanSet = (NameValueBean) msg.obj;
				notifyOutboxHandlers(C_RESPONSE_SET_EVENT, PersistentLayer.setEventData(eventBeanSet)? 1 : 0 , 0, eventBeanSet.getName());
				break;
			}
			case V_REQUEST_EVENT_DATA: {
				
				String eventName = (String) msg.obj;
				// type holds the resource id of the geofence data key, or zero for any other
				// event. The view receives that id in arg1, with null data when it is zero.
				int type = 0;
				
				if (eventName.equals(PlugLhings.getStringFromRes(R.string.event_geofence_in_title)))
					type = R.string.event_geofence_data_in;
				else if (eventName.equals(PlugLhings.getStringFromRes(R.string.event_geofence_out_title)))
					type = R.string.event_geofence_data_out;

				if (type != 0)
					notifyOutboxHandlers(C_RESPONSE_EVENT_DATA, type, 0, PersistentLayer.getEventData( PlugLhings.getStringFromRes(type)));
				else notifyOutboxHandlers(C_RESPONSE_EVENT_DATA, 0, 0, null);
				
				break;
			}
			case V_REQUEST_IS_EVENT_CONFIGURED: {
				
				String eventNameisConf = (String) msg.obj;
				
				// Only the geofence-in and geofence-out titles get a reply; any other name
				// produces no message.
				if (eventNameisConf.equals(PlugLhings.getStringFromRes(R.string.event_geofence_in_title)))
					notifyOutboxHandlers(C_RESPONSE_IS_EVENT_CONFIGURED, 
							PersistentLayer.isEventConfigured(PlugLhings.getStringFromRes(R.string.event_geofence_data_in))? 1 : 0, 0, eventNameisConf);
				
				if (eventNameisConf.equals(PlugLhings.getStringFromRes(R.string.event_geofence_out_title)))
					notifyOutboxHandlers(C_RESPONSE_IS_EVENT_CONFIGURED, 
							PersistentLayer.isEventConfigured(PlugLhings.getStringFromRes(R.string.event_geofence_data_out))? 1 : 0, 0, eventNameisConf);
				
				break;
			}
			case V_REQUEST_IS_EVENT_ENABLED: {
				notifyOutboxHandlers(C_RESPONSE_IS_EVENT_ENABLED, 
						PersistentLayer.isEventEnabled((String) msg.obj)? 1 : 0, 0, msg.obj);
				break;
			}
			case V_REQUEST_IS_ACTION_ENABLED: {
				notifyOutboxHandlers(C_RESPONSE_IS_ACTION_ENABLED, 
						PersistentLayer.isActionEnabled((String) msg.obj)? 1 : 0, 0, msg.obj);
				break;
			}
			case V_REQUEST_ENABLE_ACTION: {
				// Only when setActionEnabled returns true is the descriptor updated and the view
				// answered with 1. If the descriptor is sent right away, another reply follows
				// from notifyUIAfterDescriptorUpdate once the cloud confirms it. Disabling gives
				// no immediate reply.
				if (PersistentLayer.setActionEnabled(msg.obj, true))	{
					
					requestArgument = (String) msg.obj;
					updateDescriptor();
					notifyOutboxHandlers(C_RESPONSE_ACTION_ENABLED, 1, 0, msg.obj);
				}
				else notifyOutboxHandlers(C_RESPONSE_ACTION_ENABLED, 0, 0, msg.obj);
				break;
			}
			case V_REQUEST_DISABLE_ACTION: {
				if (PersistentLayer.setActionEnabled(msg.obj, false))	{
					
					requestArgument = (String) msg.obj;
					updateDescriptor();
				}
				break;
			}
			case V_REQUEST_ACTION_DATA: {
				notifyOutboxHandlers(C_RESPONSE_ACTION_DATA, 0, 0, PersistentLayer.getActionData((String) msg.obj));
				break;
			}
			case V_REQUEST_IS_STAT_ENABLED: {
				notifyOutboxHandlers(C_RESPONSE_IS_STAT_ENABLED, 
						PersistentLayer.isStatEnabled((String) msg.obj)? 1 : 0, 0, msg.obj);
				break;
			}
			case V_REQUEST_ENABLE_STAT: {
				if (PersistentLayer.setStatEnabled(msg.obj, true))	{
					
					requestArgument = (String) msg.obj;
					updateDescriptor();
					notifyOutboxHandlers(C_RESPONSE_STAT_ENABLED, 1, 0, msg.obj);
				}
				else notifyOutboxHandlers(C_RESPONSE_STAT_ENABLED, 0, 0, msg.obj);
				break;
			}
			case V_REQUEST_DISABLE_STAT: {
				if (PersistentLayer.setStatEnabled(msg.obj, false))	{
					requestArgument = (String) msg.obj;
					updateDescriptor();
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Sends the descriptor at once only when the current state is StateOnline; otherwise it sets
	 * the flag. Example: enabling a stat while StateAction is current postpones the send until
	 * M_ACTION_OK arrives.
	 */
	private void updateDescriptor()	{
		
		if (_state instanceof StateOnline)	{
			
			changeState(new StateSendDescriptor(this, this));
			onRequest(null);
		}
		else this.updateDescriptor = true;
	}

	/**
	 * Change controller state to the appointed state.
	 * 
	 * @param state new state to change the controller current state.
	 */
	public void changeState(State state) {
		this._state = state;
	}

	/**
	 * Delegate handling operation to the controller current state.
	 */
	private void onRequest(Object arg) {
		// changeState must have run first, because _state is null before that.
		this._state.handle(arg);
	}

	/*
	 * Cloud comunication Manager. 
	 * 
	 */
	
	

	

	@Override
	public void dataReceived(KeyValueBean keyValueBean) {
		// Keys are the M_ codes from ControllerProtocol; codes not listed here are ignored.
		switch (keyValueBean.getKey()) {
		
		case M_RESPONSE_LOGGED: {
			notifyOutboxHandlers(C_RESPONSE_LOGGED_IN, 0 , 0, keyValueBean.getValue());
			break;
		}
		case M_RESPONSE_CREATED: {
			// The cloud accepted the descriptor. The view is told, the pending toggle reply is
			// sent, and the controller returns to online.
			notifyOutboxHandlers(C_RESPONSE_DESCRIPTOR, 0 , 0, null);
			notifyUIAfterDescriptorUpdate ();
			this.changeState(new StateOnline(this, this));
			this.onRequest(null);
			break;
		}
		case M_RESPONSE_DEVICE_BIND: {
			// After binding, geofence updates restart if at least one geofence is active, and the
			// descriptor is then sent.
			if (PersistentLayer.numberOfActiveGeofences() >= 1)
				GeofenceUpdate.getInstance().requestUpdates();
			this.changeState(new StateSendDescriptor(this, this));
			this.onRequest(null);
			break;
		}
		case M_DEVQUOTAEXCEEDED: {
			PlugLhings.onQuotaExcedeed();
			break;
		}
		case M_ACTION: {
			this.changeState(new StateAction(this, this));
			this.onRequest(keyValueBean.getValue());
			break;
		}
		case M_STATS: {
			this.changeState(new StateStats(this, this));
			this.onRequest(keyValueBean.getValue());
			break;
		}
		case M_ACTION_OK:
		case M_STATS_OK: {
			// When an action or stats request is finished, a postponed descriptor change is sent
			// before going back to online.
			if (updateDescriptor)	{
				
				updateDescriptor = false;
				this.changeState(new StateSendDescriptor(this, this));
				this.onRequest(null);
			}
			else	{
				
				this.changeState(new StateOnline(this, this));
				this.onRequest(null);
			}
			break;
		}
		case M_ERROR_UNAUTHORIZED: {
			notifyOutboxHandlers(C_RESPONSE_ERROR, 0, 0, keyValueBean.getValue());
			break;
		}
		case M_NO_CONNECTION: {
			notifyOutboxHandlers(C_RESPONSE_NO_CONNECTION, 0, 0, null);
			break;
		}
		case M_TIMEOUT: {
			PlugLhings.onTimeout();
			break;
		}
		case M_BADTIMESTAMP: {
			// A bad timestamp is handed to the current state through queueError rather than
			// reported to the view.
			this._state.queueError(M_BADTIMESTAMP);
			break;
		}
		case M_RESPONSE_LOGOUT: {
			
			// Geofence updates stop before reset clears the stored data, while the count of active
			// geofences is still available.
			if (PersistentLayer.numberOfActiveGeofences() >= 1)
				GeofenceUpdate.getInstance().stopUpdates();
			PersistentLayer.reset();
			notifyOutboxHandlers(C_REQUEST_LOGGED_OUT, 0 , 0, null);
			break;
		}
		case M_RESPONSE_OFFLINE: {
			if (PersistentLayer.numberOfActiveGeofences() >= 1)
				GeofenceUpdate.getInstance().stopUpdates();
			PersistentLayer.setOnline(false);
			notifyOutboxHandlers(C_RESPONSE_OFFLINE, 0 , 0, null);
			break;
		}
		default:
			break;
		}
	}

	private void startEvent (String newEvent)	{

		// Only geofence events are handled; other names get no reply. When no geofence is active
		// yet, GeofenceUpdate is asked for updates and the view hears nothing here. Otherwise the
		// event is stored, the descriptor is updated and the view is answered at once.
		if (newEvent.equals(PlugLhings.getStringFromRes(R.string.event_geofence_in_title)) || 
				newEvent.equals(PlugLhings.getStringFromRes(R.string.event_geofence_out_title)))
			if (PersistentLayer.numberOfActiveGeofences() == 0)
				GeofenceUpdate.getInstance().requestUpdates(newEvent);
			else	{
				PersistentLayer.setEvent(newEvent, true);
				updateDescriptor();
				notifyOutboxHandlers(C_RESPONSE_EVENT_ENABLE, 1, 0, newEvent);
			}
	}

	private void stopEvent (String oldEvent)	{

		// The reverse of startEvent: when exactly one geofence is active, GeofenceUpdate stops it.
		// Otherwise the event is stored as off and answered at once with arg1 0.
		if (oldEvent.equals(PlugLhings.getStringFromRes(R.string.event_geofence_in_title)) || 
				oldEvent.equals(PlugLhings.getStringFromRes(R.string.event_geofence_out_title)))
			if (PersistentLayer.numberOfActiveGeofences() == 1)
				GeofenceUpdate.getInstance().stopUpdates(oldEvent);
			else	{
				PersistentLayer.setEvent(oldEvent, false);
				updateDescriptor();
				notifyOutboxHandlers(C_RESPONSE_EVENT_ENABLE, 0, 0, oldEvent);
			}
	}

	private void notifyUIAfterDescriptorUpdate () {

		// Uses the request recorded in handleMessage, with arg1 1 for enable and 0 for disable.
		// Any other request code sends nothing.
		switch (request) {
		case V_REQUEST_ENABLE_EVENT:
			notifyOutboxHandlers(C_RESPONSE_EVENT_ENABLE, 1, 0, requestArgument);
			break;
		case V_REQUEST_DISABLE_EVENT:
			notifyOutboxHandlers(C_RESPONSE_EVENT_ENABLE, 0, 0, requestArgument);
			break;
		case V_REQUEST_ENABLE_ACTION:
			notifyOutboxHandlers(C_RESPONSE_ACTION_ENABLED, 1, 0, requestArgument);
			break;
		case V_REQUEST_DISABLE_ACTION:
			notifyOutboxHandlers(C_RESPONSE_ACTION_ENABLED, 0, 0, requestArgument);
			break;
		case V_REQUEST_ENABLE_STAT:
			notifyOutboxHandlers(C_RESPONSE_STAT_ENABLED, 1, 0, requestArgument);
			break;
		case V_REQUEST_DISABLE_STAT:
			notifyOutboxHandlers(C_RESPONSE_STAT_ENABLED, 0, 0, requestArgument);
			break;
		default:
			break;
		}
	}
}
