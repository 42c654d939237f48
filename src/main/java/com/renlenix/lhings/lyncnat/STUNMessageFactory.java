/*
 * Builds STUNMessage objects for the client's exchanges with the server, each from a map of
 * numeric attribute types to value bytes. Each builder assembles its attributes, mostly starting
 * from addCommonAttrs with username, timestamp and optional device id, then calls getSTUNMessage,
 * which sizes the message from the map before setting type, length and payload; transaction id and
 * message integrity are applied afterwards. Responses copy the request's method and transaction
 * id. The timestamp offsets are static and shared by all callers, and each built timestamp is also
 * stored in PersistentLayer.
 */
package com.renlenix.lhings.lyncnat;

import com.fasterxml.uuid.impl.UUIDUtil;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.utils.ByteMan;
import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.utils.StatusTypeValue;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class STUNMessageFactory {

	/* Usage: get totally constructed instances of STUNMessages
	 * call methods according to desired message type
	 */
	
	private static final STUNMessageFactory stf = new STUNMessageFactory();
	/**
	 * Offsets in seconds applied to the clock in addTimestamp; a non-zero addTimestamp takes
	 * precedence over subTimestamp.
	 */
	private static long addTimestamp = 0;
	private static long subTimestamp = 0;
	
	//ensures we have a singleton factory
	private STUNMessageFactory() {}	
	
	/**
	 * Example: one attribute of 5 bytes gives remainder 1 and adds 5 + 8 - 1 = 12, that is 4 for
	 * type and length plus 8 for the padded value; with room for integrity the total is 20 + 12 +
	 * 24 = 56. Type and length are set before the payload is written.
	 */
	public STUNMessage getSTUNMessage(boolean roomForMessageIntegrity, int cl, int method, HashMap<Integer, byte[]> attrs) {
		// 20-byte header, each attribute adds a 4-byte type/length plus its value padded to 4 bytes
		int length = 20;
		for(byte[] array : attrs.values()) {
			int remainder = array.length % 4;
			if(remainder==0) {
				length += array.length+4;
			} else {
				length += array.length + 8 - remainder;
			}
		}
		if(roomForMessageIntegrity) {
			length+=24;
		}
		STUNMessage s = new STUNMessage(length);
		s.setMessageType(cl, method);
		s.setLength();
		s.setPayload(attrs);
		return s;
	}
	
	public STUNMessage getSTUNMessage(int cl, int method, HashMap<Integer, byte[]> attrs) {
		return getSTUNMessage(true,cl,method,attrs);
	}
	
	/**
	 * Space for integrity is always reserved here, even when addMessageIntegrity is false, which
	 * lets callers add a keyed integrity later as getSuccessResponse and the non-4xx error path
	 * do.
	 */
	public STUNMessage getSTUNMessage(int cl, int method, HashMap<Integer, byte[]> attrs, boolean addTrId, boolean addMessageIntegrity) {
		STUNMessage s = getSTUNMessage(cl,method,attrs);
		if(addTrId) {
			s.setTransactionID();
		}
		if(addMessageIntegrity) {
			s.setMessageIntegrity();
		} 
		return s;
	}

	public STUNMessage getSTUNMessage(int cl, int method, HashMap<Integer, byte[]> attrs, boolean addTrId) {
			return getSTUNMessage(cl,method,attrs,addTrId,true);
	}
	
	public STUNMessage getSuccessResponse(STUNMessage mRequest, HashMap<String, StatusTypeValue> statusMap) {
		return getSuccessResponse(null,mRequest,statusMap,false);
		
	}
	
	public static void setAddTimestamp(long timestamp) {
		STUNMessageFactory.addTimestamp = timestamp;
	}
	
	public static void setSubTimestamp(long timestamp) {
		STUNMessageFactory.subTimestamp = timestamp;
	}
	
	private long getAddTimestamp() {
		return STUNMessageFactory.addTimestamp;
	}
	
	private long getSubTimestamp() {
		return STUNMessageFactory.subTimestamp;
	}
	
	/**
	 * Takes whole seconds since the epoch as an int and shifts them by the configured offset, e.g.
	 * 1,000 s with addTimestamp 30 gives 1,030. The result is saved in PersistentLayer before
	 * being encoded, so it holds the timestamp of the last message built.
	 */
	private byte[] addTimestamp() {
		Date timestampDate = new Date();
		int timestampInt = (int) (timestampDate.getTime()/1000);
		if( getAddTimestamp() != 0) {
			PersistentLayer.setTimestamp((int) (timestampInt + getAddTimestamp()));
		} else {
			if(getSubTimestamp() != 0) {
				PersistentLayer.setTimestamp((int) (timestampInt - getSubTimestamp()));
			} else {
				PersistentLayer.setTimestamp(timestampInt);
			}
		}
		return ByteMan.integer32ToBytes(PersistentLayer.getTimestamp());
	}
	
	/**
	 * The method is copied from the request, and the class is 256 (0x100). Without a username,
	 * the request's attribute 6 is used both as the username and as the integrity key.
	 */
	public STUNMessage getSuccessResponse(String username, STUNMessage mRequest, HashMap<String, StatusTypeValue> statusMap, boolean addUsername) {
		int method = STUNMessage.getMethod(mRequest.getMessageType());
		HashMap<Integer, byte[]> attrs = new HashMap<Integer, byte[]>();
		attrs.put(3073, addTimestamp()); // timestamp
		//TODO: check this
		attrs.put(3104, PersistentLayer.getRegid().getBytes()); // registration id
		if(username==null) {
			attrs.put(6, mRequest.getAttributeValue(6));	
		} else {
			try {
				attrs.put(6, username.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {}
		}
		if(statusMap!=null) {
			byte[] statusArg = setStatusAttribute(statusMap);
			attrs.put(3097, statusArg); // status
		}
		// The transaction id is left unset here because the request's id is copied below;
		// integrity is applied once here without arguments and again after the id is copied, keyed
		// by the username.
		STUNMessage mResponse = getSTUNMessage(256, method, attrs, false, true);
		mResponse.setTransactionID(mRequest.getTransactionIDBytes());
		mResponse.setMessageIntegrity(username==null?new String(mRequest.getAttributeValue(6),Charset.forName("utf-8")):username);
		return mResponse;
	}
	
	/**
	 * Layout: one byte with the entry count, one length byte per entry, one bitmask byte marking
	 * which positions hold strings, then the entries in HashMap key order. A string entry is 2
	 * bytes value length, 2 bytes name length, value, name, and its length byte counts everything
	 * after the first 4; any other entry is a 4-byte value then the name, and its length byte is
	 * the name length, so non-string values need at least 4 bytes. Example: only "on" with a
	 * non-string value gives header 1, 2, 0x00 and a 6-byte entry, 9 bytes in all.
	 */
	private byte[] setStatusAttribute(HashMap<String, StatusTypeValue> statusMap) {
		
		int bodyLen = 0;
		int i = 1;
		byte[] stringByte = new byte[1];
		ArrayList<byte[]> argFormat = new ArrayList<byte[]>();
		byte[] header = new byte[statusMap.size() + 1 + 1];
		header[0]=(byte)statusMap.size();
		stringByte[0]=0x00;
		
		Set<String> statusSet = statusMap.keySet();
		Iterator<String> iterator= statusSet.iterator();
		
		try {
			
			while(iterator.hasNext()) {
				String name = iterator.next();
				byte[] nameByte = name.getBytes("utf-8");
				StatusTypeValue pair = statusMap.get(name);
				if(pair.getType().equalsIgnoreCase("string")) {
					setStringPosition(i,stringByte);
					byte[] arg = new byte[4+nameByte.length+pair.getValueLen()];
					header[i] = (byte) (arg.length - 4);
					System.arraycopy(ByteMan.integerToBytes(pair.getValueLen()), 0, arg, 0, 2);
					System.arraycopy(ByteMan.integerToBytes(nameByte.length), 0, arg, 2, 2);
					System.arraycopy(pair.getValue(), 0, arg, 4, pair.getValueLen());
					System.arraycopy(nameByte, 0, arg, 4+pair.getValueLen(), nameByte.length);
					bodyLen += arg.length;
					argFormat.add(arg);
				} else {
					byte[] arg = new byte[4+nameByte.length];
					bodyLen += arg.length;
					header[i] = (byte) nameByte.length;
					System.arraycopy(pair.getValue(), 0, arg, 0, 4);
					System.arraycopy(nameByte, 0, arg, 4, nameByte.length);
					argFormat.add(arg);
				}
				i++;
			}
		} catch (UnsupportedEncodingException e) {
			System.err.println("Error while encoding message, see stacktrace for details");
			e.printStackTrace();
		}
		
		// The bitmask goes in the header's last byte, after all length bytes.
		System.arraycopy(stringByte, 0, header, header.length - 1, 1);
		
		byte[] status = new byte[header.length + bodyLen];
		System.arraycopy(header, 0, status, 0, header.length);
		
		Iterator<byte[]> itb = argFormat.iterator();
		int wroteSoFar = header.length;
		while(itb.hasNext()) {
			byte[] tmp = itb.next();
			System.arraycopy(tmp, 0, status, wroteSoFar, tmp.length);
			wroteSoFar+=tmp.length;
		}

		return status;
	}
	
	/**
	 * Sets bit position-1 of the mask, so only the first eight entries can be flagged; later
	 * positions leave it unchanged.
	 */
	private void setStringPosition(int position, byte[] stringByte) {
		switch(position) {
			case 1 : stringByte[0] |= 0x01;break;
			case 2 : stringByte[0] |= 0x02;break;
			case 3 : stringByte[0] |= 0x04;break;
			case 4 : stringByte[0] |= 0x08;break;
			case 5 : stringByte[0] |= 0x10;break;
			case 6 : stringByte[0] |= 0x20;break;
			case 7 : stringByte[0] |= 0x40;break;
			case 8 : stringByte[0] |= 0x80;break;
			default : break;
		}
	}
	
	public STUNMessage getErrorResponse (STUNMessage mRequest, int errorCode, String reason) {
		return getErrorResponse(mRequest,errorCode,reason,null);
	}
	
	/**
	 * Value layout: two zero bytes, then the hundreds digit, then the remainder, then the reason
	 * padded to a multiple of 4. Example: 401 with "Unauthorized" (12 bytes) gives bytes 4 and 1,
	 * and a value of 12 + 4 = 16 bytes.
	 */
	public STUNMessage getErrorResponse (STUNMessage mRequest, int errorCode, String reason, String username) {
		// Integer division makes this true only for codes 400 to 499, e.g. 404 but not 500 or 399.
		boolean is4xx = (errorCode/100==4);
		int rlen = reason.getBytes().length;
		int remainder = rlen % 4;
		if(remainder!=0) {
			rlen+=4-remainder;
		}
		rlen+=4;
		byte[] value = new byte[rlen];
		value[0]=0x00;
		value[1]=0x00;
		// Only byte 1 of each ByteMan.integerToBytes result is kept, one byte per part.
		value[2]=ByteMan.integerToBytes(errorCode/100)[1];
		value[3]=ByteMan.integerToBytes(errorCode%100)[1];
		final byte [] bReason = reason.getBytes();
		System.arraycopy(bReason, 0, value, 4, bReason.length);
		HashMap<Integer, byte[]> attrs = new HashMap<Integer, byte[]>();
		attrs.put(9, value); // error code
		
//TODO: check user GMT time
		attrs.put(3073, addTimestamp()); // timestamp
		attrs.put(3092, ByteMan.integer32ToBytes(Constants.defaultMessageExpirationTime)); // expiration time
		
		int method = mRequest.getMethod();
		
		/* 4xx errors are sent without username and message integrity */
		byte[] usr = null;
		if(!is4xx) {
			// The request's attribute 6 wins; username is used only when the request has none, so
			// in that case it must be non-null.
			usr = mRequest.getAttributeValue(6);
			if(usr==null) {
				usr = username.getBytes();
			}
			attrs.put(6, usr);
		}
		
		STUNMessage mResponse;
		if(!is4xx) {
			// Non-4xx: integrity space is reserved but filled only below, keyed by the username
			// bytes once the request's transaction id is copied.
			mResponse = getSTUNMessage(272, method, attrs, false, false);
			mResponse.setTransactionID(mRequest.getTransactionIDBytes());
			mResponse.setMessageIntegrity(usr);
		} else {
			// The false flag leaves out the 24 integrity bytes, so the message length matches a
			// body without integrity.
			mResponse = getSTUNMessage(false,272, method, attrs);
			mResponse.setTransactionID(mRequest.getTransactionIDBytes());
		}
		
		return mResponse;
	}
	
	/* provides a STUNMessage (binding request) starting a session with the server;
	 * the device name is only added when includeName is set
	 */
	public STUNMessage getStartSessionMessage(
			String username, 
			String name,
			String uuid,
			String regid,
			boolean includeName) {
		
		// The String uuid is parsed by UUIDUtil into its 16 raw bytes; name is read only when
		// includeName is set, so it may be null otherwise.
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username,uuid);
		//TODO: handle cloud/local includeName
		if(includeName) {
			attrs.put(3090, name.getBytes()); // device name
		}
		//TODO: fix this constant
		attrs.put(3074, new byte[] {0x01});
		attrs.put(3104, regid.getBytes()); // registration id
		
		return getSTUNMessage(0,1,attrs,true,true);
	}
	
public STUNMessage getStartSessionMessage(
		String username, 
		String name,
		byte[] uuid,
		String regid,
		boolean includeName) {
	
	// Same as the String variant except the device id bytes are used exactly as given; a null uuid
	// leaves the device id out.
	HashMap<Integer, byte[]> attrs = addCommonAttrs(username,uuid);
	//TODO: handle cloud/local includeName
	if(includeName) {
		attrs.put(3090, name.getBytes());
	}
	//TODO: fix this constant
	attrs.put(3074, new byte[] {0x01});
	attrs.put(3104, regid.getBytes());
	
	return getSTUNMessage(0,1,attrs,true,true);
}

	public STUNMessage getStartSessionMessage(
			String username,
			String name,
			String regid,
			boolean includeName) {
		
		// No device id is sent, and attribute 3074 carries 0x02 where the variants with a uuid
		// send 0x01.
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username);
		if(includeName) {
			attrs.put(3090, name.getBytes());
		}
		attrs.put(3074, new byte[] {0x02});
		attrs.put(3104, regid.getBytes());
		
		return getSTUNMessage(0,1,attrs,true,true);
	}

	
	public STUNMessage getEventMessage(
			String username,
			String uuid,
			String eventName,
			String payload
			) {
		
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username,uuid);
		attrs.put(3090, eventName.getBytes());
		// An empty payload drops attribute 3096 entirely; payload itself must be non-null.
		if(!payload.isEmpty()) {
			attrs.put(3096, payload.getBytes());
		} 
		return getSTUNMessage(0,3812,attrs,true,true);
	}
	
	
	public STUNMessage getEndSessionMessage(String username, String uuid) {
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username,uuid);
		attrs.put(3074, new byte[1]);
		// This overload requests a transaction id and adds integrity, like the other session
		// messages.
		return getSTUNMessage(0,1,attrs,true);
	}
	
	public STUNMessage getNoNATMessage(String username,String name) {
		// name goes through the String uuid path, so it must be in UUID text form; this message
		// gets no transaction id and no integrity, only reserved space for it.
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username,name);
		return getSTUNMessage(0,2730,attrs);
	}
	
	public STUNMessage getLogMessageRequest(String username,String uuid,int errorLevel,String message) {
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username,uuid);
		// Only the low byte of errorLevel is kept by the cast.
		byte[] errLevelBytes = {(byte) errorLevel};
		attrs.put(3094, errLevelBytes); // error level
		attrs.put(3093, message.getBytes()); // log string
		return getSTUNMessage(0,10,attrs, true,true);
	}
	
	public STUNMessage getKeepAliveMessage(String username, String uuid) {
		HashMap<Integer, byte[]> attrs = addCommonAttrs(username, uuid);
		return getSTUNMessage(0,3818,attrs,true,true);
	}
	
	/**
	 * Username bytes use the platform default charset; a null uuid omits attribute 3075, which is
	 * how the session variant without a device id works.
	 */
	private HashMap<Integer, byte[]> addCommonAttrs(String username, byte[] uuid) {
		HashMap<Integer, byte[]> attrs = new HashMap<Integer, byte[]>();
		attrs.put(6, username.getBytes()); // username
		attrs.put(3073, addTimestamp()); // timestamp
		if(uuid!=null) {
			//TODO: DEAL WITH THE DEPRECATION ISSUE
			attrs.put(3075, uuid); // device id
		}
		return attrs;
	}

	/**
	 * uuid must be a parsable UUID string; the parsed bytes then go through the byte[] overload.
	 */
	private HashMap<Integer, byte[]> addCommonAttrs(String username, String uuid) {
		byte[] bytes = UUIDUtil.asByteArray(UUIDUtil.uuid(uuid));
		return addCommonAttrs(username,bytes);
	}
	
	private HashMap<Integer, byte[]> addCommonAttrs(String username) {
		//TODO: DEAL WITH THE DEPRECATION ISSUE
		byte[] bytes = null;
		return addCommonAttrs(username,bytes);
	}

	/**
	 * Returns the one shared instance; the private constructor keeps others from being made.
	 */
	public static STUNMessageFactory getFactory() {
		return stf;
	}
	
}
