/*
 * Defines integer message codes for three channels. V_ codes are view requests, used as
 * Message.what on the controller's inbox handler. C_ codes are replies the controller sends to
 * outbox handlers. M_ codes are keys of the KeyValueBean objects passed to dataReceived. Each
 * group has its own hundreds range (101–120, 201–225, 301–325), so a value alone shows which
 * channel it belongs to.
 */
package com.renlenix.lhings.controllers;

/**
 * 
 * <p>
 * Lights platform view to controller transport messages protocol. Any controller that
 * use this protocol is capable to provide full support to the platform user interface.
 * </p>
 *
 */
public interface ControllerProtocol {
	
	//Requests view->controller
	
	final static int V_REQUEST_LOGIN = 101;
	/**
	 * Each handled V_ code is a case label in Controller.handleMessage, so two equal values would
	 * not compile; codes without a case are ignored there.
	 */
	final static int V_REQUEST_RESET = 102;
	final static int V_REQUEST_DEVICE = 103;
	final static int V_REQUEST_DESCRIPTOR = 104;
	final static int V_REQUEST_IS_LOGGED = 105;
	final static int V_REQUEST_OFFLINE = 106;
	final static int V_REQUEST_ENABLE_EVENT = 107;
	final static int V_REQUEST_DISABLE_EVENT = 108;
	final static int V_REQUEST_CONFIGURE_EVENT = 109;
	final static int V_REQUEST_EVENT_DATA = 110;
	final static int V_REQUEST_IS_EVENT_CONFIGURED = 111;
	final static int V_REQUEST_IS_EVENT_ENABLED = 112;
	final static int V_REQUEST_IS_ACTION_ENABLED = 113;
	final static int V_REQUEST_ENABLE_ACTION = 114;
	final static int V_REQUEST_DISABLE_ACTION = 115;
	final static int V_REQUEST_SETTING_ACTION = 116;
	final static int V_REQUEST_ACTION_DATA = 117;
	final static int V_REQUEST_IS_STAT_ENABLED = 118;
	final static int V_REQUEST_ENABLE_STAT = 119;
	final static int V_REQUEST_DISABLE_STAT = 120;
	
	// Messages controller->view
	
	final static int C_RESPONSE_LOGGED_IN = 201;
	final static int C_EVENT_NOTIFICATION = 202;
	final static int C_STATE_UPDATE = 203;
	final static int C_ACTION_NOTIFICATION = 204;
	final static int C_OFFLINE = 205;
	final static int C_REQUEST_LOGGED_OUT = 206;
	final static int C_RESPONSE_ERROR = 207;
	/**
	 * Sent before a login starts, so the view can show a waiting state until C_RESPONSE_LOGGED_IN
	 * or C_RESPONSE_ERROR arrives.
	 */
	final static int C_REQUEST_WAIT = 208;
	final static int C_BOUNDED = 209;
	final static int C_RESPONSE_DESCRIPTOR = 210;
	/**
	 * arg1 is 1 when PersistentLayer reports a logged-in user, otherwise 0.
	 */
	final static int C_RESPONSE_IS_LOGGED = 212;
	final static int C_RESPONSE_IS_EVENT_CONFIGURED = 213;
	final static int C_RESPONSE_IS_EVENT_ENABLED = 214;
	final static int C_RESPONSE_EVENT_DATA = 215;
	final static int C_RESPONSE_IS_ACTION_CONFIGURED = 216;
	final static int C_RESPONSE_IS_ACTION_ENABLED = 217;
	final static int C_RESPONSE_ACTION_DATA = 218;
	final static int C_RESPONSE_ACTION_ENABLED = 219;
	final static int C_RESPONSE_IS_STAT_ENABLED = 220;
	final static int C_RESPONSE_STAT_ENABLED = 221;
	/**
	 * arg1 is 1 when the event was enabled and 0 when it was disabled; obj carries the event name.
	 */
	final static int C_RESPONSE_EVENT_ENABLE = 222;
	final static int C_RESPONSE_SET_EVENT = 223;
	final static int C_RESPONSE_OFFLINE = 224;
	final static int C_RESPONSE_NO_CONNECTION = 225;
	
	// Messages cloud->controller
	
	final static int M_RESPONSE_LOGGED = 301;
	final static int M_RESPONSE_CREATED = 302;
	final static int M_ERROR_JSON = 303;
	final static int M_ERROR = 304;
	final static int M_ERROR_MOVED = 305;
	final static int M_ERROR_UUID = 306;
	final static int M_RESPONSE_DEVICE_REGISTERED = 307;
	final static int M_RESPONSE_DEVICE_BIND = 308;
	final static int M_DEVICE_ONLINE = 309;
	final static int M_EVENT_TRIGGERED = 310;
	/**
	 * Handed to the current state's queueError instead of being shown to the view.
	 */
	final static int M_BADTIMESTAMP = 311;
	final static int M_BADREQUEST = 312;
	final static int M_ERROR_UNAUTHORIZED = 313;
	final static int M_DEVQUOTAEXCEEDED = 314;
	final static int M_DUPLICATEUUID = 315;
	final static int M_ACTION = 316;
	final static int M_STATS = 317;
	/**
	 * M_ACTION_OK and M_STATS_OK share one handler: the controller either sends a postponed
	 * descriptor or returns to online.
	 */
	final static int M_ACTION_OK = 318;
	final static int M_STATS_OK = 319;
	final static int M_TIMER_STOPPED = 320;
	final static int M_RESPONSE_LOGOUT = 321;
	final static int M_RESPONSE_OFFLINE = 322;
	final static int M_TIMEOUT = 323;
	final static int M_RESPONSE_DESCRIPTOR = 324;
	final static int M_NO_CONNECTION = 325;
}
