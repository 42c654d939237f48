package com.renlenix.lhings.lyncnat;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A STUN message (RFC 5389 layout): a 20-byte header of message type, length of what follows the
 * header, magic cookie and transaction ID, then attributes of type, value length and value padded
 * to 4 bytes. STUNMessageFactory sizes and fills the messages it builds; getSTUNMessage parses a
 * received one and keeps its attributes for getAttribute.
 */
public class STUNMessage {

	private static final int MAGIC_COOKIE = 0x2112A442;
	private static final int MESSAGE_INTEGRITY = 8;
	private static final int ERROR_CODE = 9;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The attributes of the last parsed message.
	 */
	private static HashMap<Integer, byte[]> lastAttributes = new HashMap<Integer, byte[]>();

	private final byte[] message;
	private HashMap<Integer, byte[]> attributes = new HashMap<Integer, byte[]>();

	public STUNMessage(int length) {
		message = new byte[length];
		put32(message, 4, MAGIC_COOKIE);
	}

	/**
	 * Parses a received message. Its attributes replace those that getAttribute gives.
	 */
	public static STUNMessage getSTUNMessage(byte[] bytes) {
		STUNMessage s = new STUNMessage(bytes.length);
		System.arraycopy(bytes, 0, s.message, 0, bytes.length);
		int end = Math.min(bytes.length, 20 + get16(bytes, 2));
		int offset = 20;
		while (offset + 4 <= end) {
			int len = get16(bytes, offset + 2);
			s.attributes.put(get16(bytes, offset), Arrays.copyOfRange(bytes, offset + 4, Math.min(end, offset + 4 + len)));
			offset += 4 + (len + 3) / 4 * 4;
		}
		lastAttributes = s.attributes;
		return s;
	}

	/**
	 * @return the value of the attribute in the last parsed message, null when absent
	 */
	public static byte[] getAttribute(int type) {
		return lastAttributes.get(type);
	}

	/**
	 * @return the value of the attribute in this message, null when absent
	 */
	public byte[] getAttributeValue(int type) {
		return attributes.get(type);
	}

	/**
	 * @param cl the class bits already in place: 0 request, 0x100 success, 0x110 error response
	 * @param method the 12-bit method, spread around the class bits
	 */
	public void setMessageType(int cl, int method) {
		put16(message, 0, cl | (method & 0x0F) | (method & 0x70) << 1 | (method & 0xF80) << 2);
	}

	public int getMessageType() {
		return get16(message, 0);
	}

	public static int getMethod(int messageType) {
		return (messageType & 0x0F) | (messageType >> 1 & 0x70) | (messageType >> 2 & 0xF80);
	}

	public int getMethod() {
		return getMethod(getMessageType());
	}

	public boolean isRequest() {
		return (getMessageType() & 0x110) == 0;
	}

	public boolean isSuccessResponse() {
		return (getMessageType() & 0x110) == 0x100;
	}

	public boolean isErrorResponse() {
		return (getMessageType() & 0x110) == 0x110;
	}

	/**
	 * Sets the length field to all that follows the header, integrity room included.
	 */
	public void setLength() {
		put16(message, 2, message.length - 20);
	}

	public void setPayload(HashMap<Integer, byte[]> attrs) {
		int offset = 20;
		for (Integer type : attrs.keySet()) {
			byte[] value = attrs.get(type);
			put16(message, offset, type);
			put16(message, offset + 2, value.length);
			System.arraycopy(value, 0, message, offset + 4, value.length);
			offset += 4 + (value.length + 3) / 4 * 4;
		}
		attributes = attrs;
	}

	public void setTransactionID() {
		byte[] id = new byte[12];
		random.nextBytes(id);
		setTransactionID(id);
	}

	public void setTransactionID(byte[] id) {
		System.arraycopy(id, 0, message, 8, 12);
	}

	public byte[] getTransactionIDBytes() {
		return Arrays.copyOfRange(message, 8, 20);
	}

	/**
	 * Keys the integrity with the message's own USERNAME.
	 */
	public void setMessageIntegrity() {
		setMessageIntegrity(attributes.get(6));
	}

	public void setMessageIntegrity(String key) {
		setMessageIntegrity(key.getBytes(Charset.forName("utf-8")));
	}

	/**
	 * Writes the HMAC-SHA1 of all before it into the last 24 bytes.
	 */
	public void setMessageIntegrity(byte[] key) {
		int offset = message.length - 24;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			mac.update(message, 0, offset);
			put16(message, offset, MESSAGE_INTEGRITY);
			put16(message, offset + 2, 20);
			System.arraycopy(mac.doFinal(), 0, message, offset + 4, 20);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	public byte[] getBytes() {
		return message;
	}

	/**
	 * @return {Integer class*100+number, String reason}
	 */
	public Object[] getErrorCode() {
		byte[] value = attributes.get(ERROR_CODE);
		int end = value.length;
		while (end > 4 && value[end - 1] == 0)
			end--;
		return new Object[] {(value[2] & 0x07) * 100 + (value[3] & 0xFF),
				new String(value, 4, end - 4, Charset.forName("utf-8"))};
	}

	/**
	 * Reads the arguments attribute as STUNMessageFactory writes its status attribute: a count
	 * byte, a length byte per entry, a flag byte marking string entries, then the entry bodies.
	 *
	 * @return argument name to value bytes, null for null
	 */
	public static HashMap<String, byte[]> getActionArgs(byte[] args) {
		if (args == null)
			return null;
		HashMap<String, byte[]> inputs = new HashMap<String, byte[]>();
		int count = args[0] & 0xFF;
		int flags = args[count + 1] & 0xFF;
		int offset = count + 2;
		Charset utf8 = Charset.forName("utf-8");
		for (int i = 1; i <= count; i++) {
			int len = args[i] & 0xFF;
			if (i <= 8 && (flags & 1 << (i - 1)) != 0) {
				int valueLen = get16(args, offset);
				int nameLen = get16(args, offset + 2);
				inputs.put(new String(args, offset + 4 + valueLen, nameLen, utf8),
						Arrays.copyOfRange(args, offset + 4, offset + 4 + valueLen));
			} else {
				inputs.put(new String(args, offset + 4, len, utf8), Arrays.copyOfRange(args, offset, offset + 4));
			}
			offset += 4 + len;
		}
		return inputs;
	}

	private static int get16(byte[] b, int offset) {
		return (b[offset] & 0xFF) << 8 | (b[offset + 1] & 0xFF);
	}

	private static void put16(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >>> 8);
		b[offset + 1] = (byte) value;
	}

	private static void put32(byte[] b, int offset, int value) {
		put16(b, offset, value >>> 16);
		put16(b, offset + 2, value);
	}
}
