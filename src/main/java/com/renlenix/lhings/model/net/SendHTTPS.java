package com.renlenix.lhings.model.net;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.os.AsyncTask;

import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.OnProcessComplete;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.LhingsException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AsyncTask in charge of sending the HTTP requests to the network
 */
public class SendHTTPS extends AsyncTask<Object, Void, KeyValueBean> {
	
	/**
	 * One client is shared by every SendHTTPS task.
	 */
	private static HttpClient httpclient = new DefaultHttpClient();
	private static HttpResponse response = null;
	
	private OnProcessComplete listener;
	
	public SendHTTPS(OnProcessComplete listener){
		this.listener = listener;
	}
	
	@Override
	/**
	 * The obj sent should be of class HttpRequestBase
	 */
	public KeyValueBean doInBackground(Object... obj) {
		// obj[0] must be an HttpRequestBase; any further arguments are ignored.
		HttpRequestBase request = (HttpRequestBase)obj[0];
		try {
			// Check if the device is connected to the Internet
			if(!PlugLhings.checkConnection()){
				// Key 325 means no connectivity; it is checked before anything is sent.
				return new KeyValueBean(M_NO_CONNECTION, null);
			}
			response = httpclient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in execute maps to key 304; a LhingsException from the processor also
			// maps to 304, with its message.
			return new KeyValueBean(M_ERROR, "Ops, it seems there is some network error");
		}
		
		KeyValueBean bean;
		try {
			bean = new ProcessorHTTPS().process(response, false);
		} catch (LhingsException e) {
			bean = new KeyValueBean(M_ERROR, "Ops, " + e.getMessage());
		}
		
		return bean;
	}
	
	@Override
	protected void onPostExecute(KeyValueBean data){
		// Send the result back to whoever send the HTTP request
		listener.result(data);
	}
}
