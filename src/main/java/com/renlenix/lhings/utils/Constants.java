package com.renlenix.lhings.utils;

/**
 * Contains the constants used by the whole application
 *
 */
public class Constants {

	/**
	 * 3478 is the standard STUN port.
	 */
	public static final int LHINGS_PORT_UDP = 3478; // Server Port UDP
	public static final String LHINGS_URI = "www.iot-platform.example"; // Server URI
	public static final String LHINGS_INVITATION_URI = "https://www.iot-platform.example/laas/public/registerNewAccount"; // Server invitation URL
	public static final String LHINGS_PWD_REMINDER_URI = "https://www.iot-platform.example/laas/goRemindPassword"; // Server reminder password URL  
	public static final short LHINGS_DEVNAME_LEN = 20; // The device name length
	/**
	 * 36 characters is the text form of a UUID: 32 hex digits plus 4 hyphens. The same UUID takes
	 * 16 bytes in binary.
	 */
	public static final short LHINGS_UUID_LEN = 36; // Length of the device UUID string
	public static final short LHINGS_UUID_HEX_LEN = 16; // Length of the device UUID in bytes
	public static final String API_DEVICE_URI = "/laas/api/v1/devices/"; // Server API URI for devices
	public static final String API_DEVICE_SESSION = "/states/online"; // Server API path for the device online state
	public static final String API_ACCOUNT_URI = "/laas/api/v1/account/"; // Server API URL for account
	public static final String API_ACCOUNT_LOGIN_QUERY = "/apikey?password="; // Server API URL for API Key for Provisioning
	public static final String protocol = "https://";
	public static final long LHINGS_RTX_TIMEOUT = 500; // Retransmission timeout
	public static final short LHINGS_MAX_RETRY =  6; // Max number of Retransmission
	public static final short LHINGS_TIMEOUT  =  1;
	public static final short LHINGS_TIMESTAMP_MAX_DELAY = 10;
	public static final short LHINGS_USERNAME_LEN =  30; // The username length
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;


	/** 
	 * REQUEST_TYPEs available: ADD, REMOVE_INTENT, REMOVE_LIST
	 */
	public static enum REQUEST_TYPE {ADD,REMOVE_INTENT,REMOVE_LIST};


	// Error Code
	public static final int SC_UUID_ERROR = 404;
	public static final int SC_LHINGS_ERROR = 457;

	// Buffer total Len
	public static final int LHINGS_BUFFER_MAX_SIZE =1500; //Bytes

	public static final int MULTIPLIER = 100;

	public static final int   myLocalUDPport = 6745;
	public static final short defaultMessageExpirationTime = 60;




	/**
	 * 30000 fits in a short only because the limit is 32767. A larger value would need a wider
	 * type.
	 */
	public static final short    LHINGS_KEEP_ALIVE_TIME  =  30000;

}
