package com.renlenix.lhings.model.net;

import com.renlenix.lhings.utils.KeyValueBean;

/**
 * This interface (contract) is responsible for handling once the response has been
 * received. It is the connection between the network layer and the application. Depending
 * on the request made, a specific processor is needed.
 */
public interface Processor {

	/**
	 * Encapsulates the primary logic of the application. Read one response object (HTTP, UDP, ...)
	 * and convert it into more meaningful info. 
	 * @param obj
	 * Response object to be processed
	 * @param isFromGcm
	 * Whether the response was received through GCM
	 * @return 
	 * Object of type KeyValueBean containing the integer KEY with the command executed, and the
	 * VALUE with meaningful content
	 */
	KeyValueBean process(Object obj, boolean isFromGcm);
}
