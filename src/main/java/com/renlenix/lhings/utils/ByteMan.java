package com.renlenix.lhings.utils;

/**
 * Big-endian conversions between integers and the bytes of STUN messages.
 */
public class ByteMan {

	/**
	 * @return the 4 bytes of value, most significant first
	 */
	public static byte[] integer32ToBytes(int value) {
		return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/**
	 * @return the first 4 bytes read as an unsigned big-endian number
	 */
	public static long bytesToInteger32(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (bytes[i] & 0xFF);
		return value;
	}

	/**
	 * @return the low 2 bytes of value, most significant first
	 */
	public static byte[] integerToBytes(int value) {
		return new byte[] {(byte) (value >>> 8), (byte) value};
	}
}
