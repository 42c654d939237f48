/*
 * Logs the user in by requesting an API key. handle takes a two-element array of username and
 * password, keeps both in fields, and sends an HTTPS GET with them encoded into the path and
 * query. On M_RESPONSE_LOGGED, receive stores the returned key and the username in PersistentLayer
 * before forwarding. Error and no-connection results are forwarded unchanged.
 */
package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.model.net.SendHTTPS;
import com.renlenix.lhings.utils.KeyValueBean;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class StateStartUserSession extends State {
	
	private String username;
	private String password;
	
	public StateStartUserSession(OnData onData, Controller controller) {
		super(onData, controller);
	}

	@Override
	public void handle(Object obj) {
		// Index 0 must hold the username and index 1 the password; a shorter array throws before
		// any request is made.
		String[] loginData = (String[])obj;
		username = loginData[0];
		password = loginData[1];
		URI uri;
		try {
			// URLEncoder uses form encoding, which turns spaces into plus signs. In the path
			// segment these become %20, so "my user" becomes "my%20user", while the password in
			// the query keeps the plus form.
			uri = new URI("https://api.plugcloud.example/laas/api/v1/account/"
					+ URLEncoder.encode(username, "UTF-8").replace("+", "%20") + "/apikey?password="
					+ URLEncoder.encode(password, "UTF-8"));
			HttpGet loginRequest = new HttpGet(uri);
			new SendHTTPS(this).execute(loginRequest);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receive(KeyValueBean kv) {
		switch (kv.getKey()) {
		case M_RESPONSE_LOGGED:
			PersistentLayer.setApikey((String) kv.getValue());
			// The username kept from handle is saved only after login succeeds.
			PersistentLayer.setUsername(username);
			sendToController.dataReceived(kv);
			break;
		case M_ERROR:
			sendToController.dataReceived(kv);
			break;
		case M_ERROR_UNAUTHORIZED:
			sendToController.dataReceived(kv);
			break;
		case M_NO_CONNECTION:
			sendToController.dataReceived(kv);
			break;
		default:
			break;
		}
	}
	
}
