/*
 * Answers a server request for stats. handle receives the request message and finds every method
 * in Stats that carries the Stat annotation and whose name is enabled. It invokes each one and
 * encodes the result into bytes according to the annotation's type. The name-to-type-and-bytes map
 * is passed to the message factory, which builds a success response to the original request; the
 * response is sent, and M_STATS_OK is reported. statusMap is a field, so entries from earlier
 * calls remain in it.
 */
package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.lyncnat.STUNMessage;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.net.SendSTUN;
import com.renlenix.lhings.model.stats.Stat;
import com.renlenix.lhings.model.stats.Stats;
import com.renlenix.lhings.utils.ByteMan;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.StatusTypeValue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

public class StateStats extends State {

	STUNMessage statMessage;
	HashMap<String, StatusTypeValue> statusMap = new HashMap<String, StatusTypeValue>();

	public StateStats(OnData onData, Controller controller) {
		super(onData, controller);
	}

	@Override
	public void handle(Object obj) {
		statMessage = (STUNMessage) obj;
		// Check which stats are enabled using the model list
		try {
			Method[] methods = Stats.class.getDeclaredMethods();
			for (Method m : methods) {
				if (m.isAnnotationPresent(Stat.class)) {
					Stat stat = m.getAnnotation(Stat.class);
					if (stat != null) {
						String name = stat.name();
						String type = stat.type();
						if (PersistentLayer.isStatEnabled(name)) {
							m.setAccessible(true);
							// invoke(null) requires each annotated method to be static and to take
							// no arguments.
							Object statValueObj = m.invoke(null);
							// Four zero bytes is the default: a boolean sets only the last byte,
							// and a type not listed below leaves all four bytes zero.
							byte[] statusValByte = new byte[4];
							if (type.equalsIgnoreCase("float")) {
								Float statusValFloat = ((Float) statValueObj)
										.floatValue();
								// The float's IEEE 754 bit pattern is sent as a 32-bit integer;
								// for example, 1.0f gives 0x3F800000.
								statusValByte = ByteMan
										.integer32ToBytes(Float
												.floatToIntBits(statusValFloat));
							} else if (type
									.equalsIgnoreCase("integer")) {
								Integer statusValInt = ((Integer) statValueObj)
										.intValue();
								statusValByte = ByteMan
										.integer32ToBytes(statusValInt);
							} else if (type
									.equalsIgnoreCase("boolean")) {
								Boolean statusValBool = ((Boolean) statValueObj)
										.booleanValue();
								if (statusValBool) {
									statusValByte[3] = 1;
								} else {
									statusValByte[3] = 0;
								}
							} else if (type
									.equalsIgnoreCase("timestamp")) {
								Date statusValTimestamp = (Date) statValueObj;
								// Milliseconds are divided down to whole seconds and then narrowed
								// to int.
								int statusValTimestampInt = (int) (statusValTimestamp
										.getTime() / 1000);
								statusValByte = ByteMan.integer32ToBytes(statusValTimestampInt);
							} else if (type
									.equalsIgnoreCase("string")) {
								String statusValString = statValueObj
										.toString();
								try {
									// Strings are variable length, unlike the four-byte numeric
									// encodings; on an encoding failure the four zero bytes
									// remain.
									statusValByte = statusValString
											.getBytes("utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							// put replaces any earlier value for the same name.
							statusMap.put(name, new StatusTypeValue(type,
									statusValByte));

						}
					}

				}
			}
			// Answer the stats request with the collected values
			STUNMessage responseToServer = STUNMessageFactory.getFactory().getSuccessResponse(statMessage, statusMap);
			new SendSTUN(this,false).execute(responseToServer.getBytes());
			// M_STATS_OK is reported as soon as the send is started; receive is empty, so no
			// server acknowledgement is awaited.
			sendToController.dataReceived(new KeyValueBean(M_STATS_OK, null));
		} catch (IllegalAccessException e) {
			// Any reflection failure skips both the response and the M_STATS_OK report.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void receive(KeyValueBean data) {
	}

}
