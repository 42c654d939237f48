package com.renlenix.lhings;

import static org.junit.Assert.*;

import com.renlenix.lhings.model.net.ProcessorHTTPS;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.LhingsException;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class ProcessorHTTPSTest {

	/**
	 * Set when ProcessorHTTPS closes a body stream built by process.
	 */
	private boolean closed;

	// HTTPS answer rules: each status and body the cloud sends gives its key, a body that is not the JSON expected none; other statuses throw
	@Test
	public void answers() {
		check(301, "K", process(200, "{\"name\":\"apikey\",\"value\":\"K\"}"));
		check(308, null, process(200, "{\"message\":\"ok\"}"));
		KeyValueBean created = process(201, "{}");
		assertEquals(302, created.getKey());
		// A 201 gives its StatusLine as the value rather than a text.
		assertEquals(201, ((StatusLine) created.getValue()).getStatusCode());
		assertTrue("201 body left unread", closed);
		check(305, "https://x.example/", process(302, "", "https://x.example/"));
		check(312, "m", process(457, "{\"responseStatus\":\"400\",\"message\":\"m\"}"));
		check(313, "m", process(457, "{\"responseStatus\":\"401\",\"message\":\"m\"}"));
		check(306, "m", process(457, "{\"responseStatus\":\"404\",\"message\":\"m\"}"));
		// A 200 body that is not JSON gives key 0 and no value, as an unknown responseStatus does
		// below.
		check(0, null, process(200, "Service unavailable"));
		check(0, null, process(457, "{\"responseStatus\":\"teapot\",\"message\":\"m\"}"));
		try {
			process(500, "boom");
			fail();
		} catch (LhingsException e) {
			// The message must hold both the status and the body text.
			assertTrue(e.getMessage(), e.getMessage().contains("HTTP error 500") && e.getMessage().contains("boom"));
		}
	}

	private static void check(int key, Object value, KeyValueBean bean) {
		assertEquals(key, bean.getKey());
		assertEquals(value, bean.getValue());
	}

	/**
	 * Location values are optional; each one given becomes a Location header, as the 302 case
	 * needs.
	 */
	private KeyValueBean process(int status, String body, String... location) {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "R");
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(new ByteArrayInputStream(body.getBytes()) {
			@Override
			public void close() {
				closed = true;
			}
		});
		response.setEntity(entity);
		for (String value : location)
			response.addHeader("Location", value);
		return new ProcessorHTTPS().process(response, false);
	}
}
