package cloud;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cloud stand-in's own STUN codec (RFC 5389 layout), kept apart from the app's so that it shares no static
 * state with it: a 20-byte header (type, length of what follows, magic cookie, transaction ID), then attributes
 * of type, unpadded value length and value zero-padded to 4 bytes; MESSAGE-INTEGRITY (8) last, an HMAC-SHA1 keyed
 * with the USERNAME value.
 */
final class Stun {
	static final int REQUEST = 0, SUCCESS = 0x100, ERROR = 0x110, USERNAME = 6, INTEGRITY = 8, ERROR_CODE = 9;
	private static final int COOKIE = 0x2112A442;

	final int cls, method;
	final byte[] tid;
	final Map<Integer, byte[]> attrs = new LinkedHashMap<>();
	private final byte[] signed; // the bytes the received integrity covers, null when it carries none

	Stun(int cls, int method, byte[] tid) {
		this.cls = cls;
		this.method = method;
		this.tid = tid;
		signed = null;
	}

	/** Parses a received message; IllegalArgumentException when it is no STUN message. */
	Stun(byte[] b) {
		ByteBuffer in = ByteBuffer.wrap(b);
		if (b.length < 20 || in.getInt(4) != COOKIE || 20 + (in.getShort(2) & 0xFFFF) != b.length)
			throw new IllegalArgumentException("not a STUN message");
		int t = in.getShort(0) & 0xFFFF;
		cls = t & 0x110;
		method = (t & 0x0F) | (t >> 1 & 0x70) | (t >> 2 & 0xF80);
		tid = Arrays.copyOfRange(b, 8, 20);
		byte[] s = null;
		for (int at = 20; at + 4 <= b.length; ) {
			int type = in.getShort(at) & 0xFFFF, len = in.getShort(at + 2) & 0xFFFF;
			if (at + 4 + len > b.length)
				throw new IllegalArgumentException("attribute past the end");
			attrs.put(type, Arrays.copyOfRange(b, at + 4, at + 4 + len));
			if (type == INTEGRITY) { // covers all before it, the length field counting up to its end
				s = Arrays.copyOf(b, at);
				s[2] = (byte) ((at + 4) >> 8);
				s[3] = (byte) (at + 4);
			}
			at += 4 + (len + 3) / 4 * 4;
		}
		signed = s;
	}

	Stun put(int type, byte[] value) {
		attrs.put(type, value);
		return this;
	}

	String text(int type) {
		byte[] v = attrs.get(type);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	/** True when it carries an integrity keyed with its own USERNAME that matches. */
	boolean integrityOk() {
		byte[] user = attrs.get(USERNAME);
		return signed != null && user != null && Arrays.equals(hmac(user, signed), attrs.get(INTEGRITY));
	}

	/** The message's bytes, with a MESSAGE-INTEGRITY keyed with key unless key is null. */
	byte[] encode(String key) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer head = ByteBuffer.allocate(20).putShort((short) (cls | (method & 0x0F) | (method & 0x70) << 1
				| (method & 0xF80) << 2)).putShort((short) 0).putInt(COOKIE).put(tid);
		out.writeBytes(head.array());
		attrs.forEach((type, v) -> {
			out.writeBytes(ByteBuffer.allocate(4).putShort(type.shortValue()).putShort((short) v.length).array());
			out.writeBytes(Arrays.copyOf(v, (v.length + 3) / 4 * 4));
		});
		byte[] b = Arrays.copyOf(out.toByteArray(), out.size() + (key == null ? 0 : 24));
		ByteBuffer.wrap(b).putShort(2, (short) (b.length - 20));
		if (key != null) {
			int at = b.length - 24;
			ByteBuffer.wrap(b).putShort(at, (short) INTEGRITY).putShort(at + 2, (short) 20);
			System.arraycopy(hmac(key.getBytes(StandardCharsets.UTF_8), Arrays.copyOf(b, at)), 0, b, at + 4, 20);
		}
		return b;
	}

	private static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The arguments/status layout (3097): a count byte, a length byte per entry, a flag byte whose bit i-1 marks
	 * entry i as a string, then the bodies: a string is its 2-byte value length, 2-byte name length, value, name
	 * (length byte: value + name); anything else is a 4-byte value then the name (length byte: name). Only the
	 * first 8 entries can be strings. Integer, Float (its bits), Boolean (0/1), Date (seconds) or String values.
	 */
	static byte[] status(Map<String, ?> values) {
		int n = values.size(), i = 0, flags = 0;
		byte[] lens = new byte[n];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, ?> e : values.entrySet()) {
			byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
			Object v = e.getValue();
			if (v instanceof String s) {
				byte[] value = s.getBytes(StandardCharsets.UTF_8);
				flags |= 1 << i;
				lens[i] = (byte) (value.length + name.length);
				body.writeBytes(ByteBuffer.allocate(4).putShort((short) value.length).putShort((short) name.length).array());
				body.writeBytes(value);
			} else {
				int x = v instanceof Float f ? Float.floatToIntBits(f) : v instanceof Boolean b ? (b ? 1 : 0)
						: v instanceof Date d ? (int) (d.getTime() / 1000) : ((Number) v).intValue();
				lens[i] = (byte) name.length;
				body.writeBytes(ByteBuffer.allocate(4).putInt(x).array());
			}
			body.writeBytes(name);
			i++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(n);
		out.writeBytes(lens);
		out.write(flags);
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	/** Reads the status layout back: name -> String for string entries, else Integer (the 4 bytes). */
	static Map<String, Object> status(byte[] b) {
		Map<String, Object> values = new LinkedHashMap<>();
		if (b == null)
			return values;
		ByteBuffer in = ByteBuffer.wrap(b);
		int n = b[0] & 0xFF, flags = b[n + 1] & 0xFF, at = n + 2;
		for (int i = 1; i <= n; i++) {
			int len = b[i] & 0xFF;
			if (i <= 8 && (flags & 1 << (i - 1)) != 0) {
				int vlen = in.getShort(at) & 0xFFFF, nlen = in.getShort(at + 2) & 0xFFFF;
				values.put(new String(b, at + 4 + vlen, nlen, StandardCharsets.UTF_8),
						new String(b, at + 4, vlen, StandardCharsets.UTF_8));
			} else
				values.put(new String(b, at + 4, len, StandardCharsets.UTF_8), in.getInt(at));
			at += 4 + len;
		}
		return values;
	}
}
