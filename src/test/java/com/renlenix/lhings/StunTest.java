/*
 * Checks STUN messages from STUNMessageFactory at the byte level. parse verifies the magic cookie,
 * the length field and, when given a key, the trailing MESSAGE-INTEGRITY; the tests then read
 * attributes back through static STUNMessage calls that refer to the message parsed last. Request,
 * success and error layouts are covered. The last test checks that ProcessorSTUN, on a 605 error,
 * moves later timestamps to the server's time, setting and resetting the factory's static
 * timestamp shifts itself.
 */
package com.renlenix.lhings;

import static org.junit.Assert.*;

import com.renlenix.lhings.lyncnat.STUNMessage;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.model.net.ProcessorSTUN;
import com.renlenix.lhings.utils.ByteMan;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.StatusTypeValue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The STUN layout the app and the cloud share: STUNMessage with STUNMessageFactory, and
 * ProcessorSTUN's timestamp rule.
 */
@RunWith(LhingsTestRunner.class)
public class StunTest {

	private static final String USER = "user@example.com", UUID = "0a1b2c3d-4e5f-4061-8273-8495a6b7c8d9";
	private final STUNMessageFactory factory = STUNMessageFactory.getFactory();

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
	}

	/** The message parsed, after checking its cookie, its length field and its trailing HMAC-SHA1 keyed with key. */
	private static STUNMessage parse(byte[] m, String key) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(m);
		// Offset 4 holds the fixed STUN magic cookie.
		assertEquals(0x2112A442, b.getInt(4));
		// The length field counts everything after the 20-byte header.
		assertEquals(m.length - 20, b.getShort(2));
		// A null key skips the integrity check, for 4xx errors that carry none.
		if (key != null) {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA1"));
			// The HMAC covers every byte before the last 24, which are the integrity attribute: a
			// 4-byte type and length, then the 20-byte HMAC-SHA1.
			mac.update(m, 0, m.length - 24);
			assertEquals(8, b.getShort(m.length - 24));
			assertEquals(20, b.getShort(m.length - 22));
			assertArrayEquals(mac.doFinal(), Arrays.copyOfRange(m, m.length - 20, m.length));
		}
		return STUNMessage.getSTUNMessage(m);
	}

	// Layout: a request the factory builds parses back whole, its integrity keyed with the username.
	@Test
	public void requestParsesBack() throws Exception {
		STUNMessage sent = factory.getEventMessage(USER, UUID, "Geofence in", "at home");
		STUNMessage got = parse(sent.getBytes(), USER);
		assertTrue(got.isRequest());
		assertEquals(3812, got.getMethod());
		// Method 3812 is 0xEE4: its low four bits (0x4) stay at bits 0-3, the next three (6) go to
		// bits 5-7 and the top five (0x1D) to bits 9-13, leaving class bits 4 and 8 at zero for a
		// request, so 0x4 + 0xC0 + 0x3A00 = 0x3AC4.
		assertEquals(0x3AC4, ByteBuffer.wrap(got.getBytes()).getShort(0)); // the method's bits around the class's
		assertArrayEquals(sent.getTransactionIDBytes(), got.getTransactionIDBytes());
		assertEquals(USER, new String(STUNMessage.getAttribute(6), "utf-8"));
		assertEquals("Geofence in", new String(STUNMessage.getAttribute(3090), "utf-8"));
		assertEquals("at home", new String(STUNMessage.getAttribute(3096), "utf-8"));
		ByteBuffer id = ByteBuffer.wrap(STUNMessage.getAttribute(3075));
		// Attribute 3075 holds the UUID as 16 bytes, most significant half first, as the cloud's
		// bytes(UUID) writes it.
		assertEquals(java.util.UUID.fromString(UUID), new java.util.UUID(id.getLong(), id.getLong()));
		// The timestamp attribute 3073 must equal the one PersistentLayer reports.
		assertEquals(PersistentLayer.getTimestamp(), ByteMan.bytesToInteger32(STUNMessage.getAttribute(3073)));
	}

	// Answers: a success response keeps the request's transaction ID and method; its status map reads back, strings and 4-byte values.
	@Test
	public void successResponseCarriesStatus() throws Exception {
		STUNMessage request = parse(factory.getKeepAliveMessage(USER, UUID).getBytes(), USER);
		HashMap<String, StatusTypeValue> status = new HashMap<String, StatusTypeValue>();
		status.put("BATTERY STATUS", new StatusTypeValue("string", "90.0".getBytes("utf-8")));
		status.put("count", new StatusTypeValue("integer", ByteMan.integer32ToBytes(7)));
		STUNMessage got = parse(factory.getSuccessResponse(request, status).getBytes(), USER);
		assertTrue(got.isSuccessResponse());
		// 3818 is the keep-alive request's method, which the response keeps.
		assertEquals(3818, got.getMethod());
		assertArrayEquals(request.getTransactionIDBytes(), got.getTransactionIDBytes());
		// Values come back as raw bytes, so each is decoded the way it was written: UTF-8 text,
		// then a 32-bit integer.
		HashMap<String, byte[]> args = STUNMessage.getActionArgs(STUNMessage.getAttribute(3097));
		assertEquals(2, args.size());
		assertEquals("90.0", new String(args.get("BATTERY STATUS"), "utf-8"));
		assertEquals(7, ByteMan.bytesToInteger32(args.get("count")));
	}

	// Errors: code and reason read back, whatever its letters; a 4xx carries no username or integrity, a 6xx both.
	@Test
	public void errorResponses() throws Exception {
		STUNMessage request = parse(factory.getKeepAliveMessage(USER, UUID).getBytes(), USER);
		// Parsed with no key, since a 4xx error has no integrity attribute to check.
		STUNMessage got = parse(factory.getErrorResponse(request, 400, "Bad request").getBytes(), null);
		assertTrue(got.isErrorResponse());
		assertArrayEquals(new Object[] {400, "Bad request"}, got.getErrorCode());
		// In STUN, attribute 6 is USERNAME and 8 is MESSAGE-INTEGRITY; both must be absent.
		assertNull(STUNMessage.getAttribute(6));
		assertNull(STUNMessage.getAttribute(8));
		// A reason with non-ASCII letters must read back unchanged, so its UTF-8 bytes are kept
		// whole.
		got = parse(factory.getErrorResponse(request, 400, "D\u00e9j\u00e0 vu").getBytes(), null);
		assertArrayEquals(new Object[] {400, "D\u00e9j\u00e0 vu"}, got.getErrorCode());
		// A 6xx error built with the username carries it and an integrity keyed with it, so parse
		// checks the HMAC.
		got = parse(factory.getErrorResponse(request, 605, "Invalid timestamp", USER).getBytes(), USER);
		assertEquals(3818, got.getMethod());
		assertArrayEquals(new Object[] {605, "Invalid timestamp"}, got.getErrorCode());
	}

	// Bad timestamp: 605 becomes 311 and later messages take the server's time, ahead or behind.
	@Test
	public void badTimestampShiftsClock() throws Exception {
		try {
			for (int shift : new int[] {100, -100}) {
				// The shift goes into one setting and the other is zero: 100 sets add 100 and sub
				// 0, while -100 sets add 0 and sub 100.
				STUNMessageFactory.setAddTimestamp(Math.max(shift, 0));
				STUNMessageFactory.setSubTimestamp(Math.max(-shift, 0));
				STUNMessage request = parse(factory.getKeepAliveMessage(USER, UUID).getBytes(), USER);
				// The error is built while the shift holds, so it carries the shifted time as the
				// server's clock.
				byte[] error = factory.getErrorResponse(request, 605, "Invalid timestamp").getBytes();
				STUNMessageFactory.setAddTimestamp(0);
				STUNMessageFactory.setSubTimestamp(0);
				factory.getKeepAliveMessage(USER, UUID);
				// ProcessorSTUN turns the 605 error into key 311 and takes up the time it carries.
				KeyValueBean bean = new ProcessorSTUN().process(error, true);
				assertEquals(311, bean.getKey());
				parse(factory.getKeepAliveMessage(USER, UUID).getBytes(), USER);
				long now = System.currentTimeMillis() / 1000 + shift;
				// With a shift of -100 and the clock at T, the next keep-alive must carry T - 100;
				// the delta of 1 allows for a second passing.
				assertEquals(now, ByteMan.bytesToInteger32(STUNMessage.getAttribute(3073)), 1);
			}
		} finally {
			// The shift settings are static, so they are reset even when an assertion fails,
			// keeping other tests on the real clock.
			STUNMessageFactory.setAddTimestamp(0);
			STUNMessageFactory.setSubTimestamp(0);
		}
	}
}
