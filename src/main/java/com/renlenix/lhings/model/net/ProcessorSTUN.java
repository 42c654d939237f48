package com.renlenix.lhings.model.net;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.annotation.SuppressLint;

import com.renlenix.lhings.lyncnat.STUNMessage;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.utils.ByteMan;
import com.renlenix.lhings.utils.KeyValueBean;

import java.net.DatagramPacket;
import java.util.Arrays;

/**
 * Processor needed whenever an UDP request is made. It does the
 * parsing of the response and handles all the possible responses
 */
@SuppressLint("NewApi") public class ProcessorSTUN implements Processor {
	/**
	 * Kept per instance, so a message matching no case returns whatever this bean already holds.
	 */
	private KeyValueBean data = new KeyValueBean();
	
	/* (non-Javadoc)
	 * @see com.renlenix.lhings.model.net.Processor#process(java.lang.Object, boolean)
	 */
	@Override
	public KeyValueBean process(Object obj, boolean isFromGcm){
		STUNMessage sm;
		
		// Check who is sending the data
		if(!isFromGcm){
			// The receive buffer can be longer than the datagram: a 60-byte message in a 1500-byte
			// buffer is trimmed to 60 bytes.
			DatagramPacket response = (DatagramPacket)obj;
			
			// Create the STUNMessage based on the bytes
			sm = STUNMessage.getSTUNMessage(Arrays.copyOf(response.getData(), response.getLength()));
		}
		else{
			// From GCM, obj must be the raw message bytes, which are copied whole.
			byte[] message = (byte[])obj;
			
			// Create the STUNMessage based on the bytes
			sm = STUNMessage.getSTUNMessage(Arrays.copyOf(message, message.length));
		}
		
		if(sm.isSuccessResponse()){		
			switch (sm.getMethod()) {
			case 1: // API key assignment
				data.setKey(M_RESPONSE_DEVICE_REGISTERED);
				data.setValue(STUNMessage.getAttribute(3075));
				
				break;
			case 3812: // device added
				data.setKey(M_EVENT_TRIGGERED);
				data.setValue(null); // Not necessary for now
				
				break;
			}
		}
		else if(sm.isErrorResponse()){
			Object[] error_code = sm.getErrorCode();
			
			// error_code[0] must be an Integer code; error_code[1] holds the reason.
			switch((Integer)error_code[0]){
			case 400:
				data.setKey(M_BADREQUEST);
				data.setValue(error_code[1].toString());
				break;
			case 401:
				data.setKey(M_ERROR_UNAUTHORIZED);
				data.setValue("device and account do not match");
				break;
			case 605: // invalid timestamp
				// Update the context for further requests
				TimestampOffset();
				
				data.setKey(M_BADTIMESTAMP);
				data.setValue(null);
				break;
			case 606:
				data.setKey(M_DEVQUOTAEXCEEDED);
				data.setValue("You excedeed the maximum number of devices");
				break;
			case 607:
				data.setKey(M_DUPLICATEUUID);
				data.setValue("UUID of device is duplicated");
				break;
			}
		}
		else if(sm.isRequest()){
			switch (sm.getMethod()) {
			case 3813:
				data.setKey(M_ACTION);
				data.setValue(sm);
				break;
			case 2798:
				data.setKey(M_STATS);
				data.setValue(sm);
				break;
			default:
				// An unknown request method returns null, unlike unmatched responses, which return
				// data.
				return null;
			}
		}
		
		return data;
	}
	
	/**
	 * Using the attribute time, adjust the time stamp
	 */
	private void TimestampOffset(){
		// Get the time stamp from Lhings (he is the winning part) and calculate the offset
		byte[] bytesTimestamp = STUNMessage.getAttribute(3073);
		long timestamp = ByteMan.bytesToInteger32(bytesTimestamp);
		int timestampContext = PersistentLayer.getTimestamp();

		// Server 1000 and local 990 add 10; server 990 and local 1000 subtract 10; equal values
		// subtract 0.
		if (timestamp > timestampContext){
			// Lhings timestamp in future
			STUNMessageFactory.setAddTimestamp(timestamp - timestampContext);
		}
		else{
			// Lhings timestamp in past
			STUNMessageFactory.setSubTimestamp(timestampContext - timestamp);
		}
	}

}
