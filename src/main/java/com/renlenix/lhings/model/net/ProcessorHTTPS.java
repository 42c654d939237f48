package com.renlenix.lhings.model.net;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.utils.KeyValueBean;
import com.renlenix.lhings.utils.LhingsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Processor needed whenever an HTTPS request is made. It does the JSON
 * parsing of the response and handles all the possible responses
 */
public class ProcessorHTTPS implements Processor {
	
	/**
	 * Response object containing all the information of the HTTPS request
	 */
	private HttpResponse response;
	
	/* (non-Javadoc)
	 * @see com.renlenix.lhings.model.net.Processor#process(java.lang.Object, boolean)
	 */
	@Override
	public KeyValueBean process(Object obj, boolean isFromGcm) throws LhingsException{
		KeyValueBean data = new KeyValueBean();
		// obj must be an HttpResponse, otherwise a ClassCastException is thrown.
		response = (HttpResponse)obj;
		StatusLine status = response.getStatusLine();
		
		switch(status.getStatusCode()){
		case HttpURLConnection.HTTP_OK:
			// Empty when the body cannot be read or parsed as a JSON object.
			JSONObject json_response = getJSONFromResponse(response);
			
			try {
				// A 200 reply matching neither branch returns data as constructed, with no key set
				// here.
				if(json_response.has("name") && json_response.getString("name").equalsIgnoreCase("apikey")){
					// API key received
					data.setKey(M_RESPONSE_LOGGED);
					data.setValue(json_response.get("value"));
				}
				else if(json_response.has("message") && json_response.getString("message").equalsIgnoreCase("ok")){
					// Existing API key confirmed
					data.setKey(M_RESPONSE_DEVICE_BIND);
					data.setValue(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case HttpURLConnection.HTTP_CREATED:
			// Device added; the body is read so that the shared client can send again
			EntityUtils.consumeQuietly(response.getEntity());
			data.setKey(M_RESPONSE_CREATED);
			data.setValue(status);
			break;
		case HttpURLConnection.HTTP_MOVED_TEMP:
		case HttpURLConnection.HTTP_MOVED_PERM:
			// Redirection link
			data.setKey(M_ERROR_MOVED);
			// Expects at least one Location header; only the first is used.
			data.setValue(response.getHeaders("Location")[0].getValue());
			break;
		// Status 457 carries a JSON body with "responseStatus" and "message", which handleError
		// maps to result keys.
		case Constants.SC_LHINGS_ERROR:
			JSONObject json_error_response = getJSONFromResponse(response);
			try {
				// On JSONException, data keeps the empty bean created above.
				data = handleError(json_error_response);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		default:
			try {
				InputStream body = response.getEntity().getContent();
				
				// read stream into string
				String bodyContent = convertStreamToString(body); 
				// Any other status throws LhingsException with status, reason and body; if reading
				// the body fails, the error is printed and the empty bean is returned.
				throw new LhingsException("HTTP error " + status.getStatusCode()  + ": " + status.getReasonPhrase() + "\n\r" + bodyContent);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	private KeyValueBean handleError(JSONObject json_response_error) throws JSONException{
		KeyValueBean data = new KeyValueBean();
		
		// responseStatus is an integer held as a string: "404" gives key 306; a non-numeric value
		// throws JSONException.
		int error_code = json_response_error.getInt("responseStatus");
		String message = json_response_error.getString("message");
		
		switch(error_code){
		case HttpURLConnection.HTTP_BAD_REQUEST:
			data.setKey(M_BADREQUEST);
			data.setValue(message);
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			data.setKey(M_ERROR_UNAUTHORIZED);
			data.setValue(message);
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			data.setKey(M_ERROR_UUID);
			data.setValue(json_response_error.getString("message"));
			break;
		// Unknown codes return a bean with no key set here.
		default:
			// Unknown error
		}
		
		return data;
	}
	
	/**
	 * Takes the HTTP response and convert it to JSON
	 * @param response
	 * HTTPS response
	 * @return
	 * JSONObject containing the information of the response, empty if there is none
	 */
	private JSONObject getJSONFromResponse(HttpResponse response){
		JSONObject json_response = new JSONObject();
		
		// Extract the data
		try {
			StringBuilder json = new StringBuilder();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String tmp;
            // readLine drops line breaks; joining the lines still gives valid JSON, since JSON
            // only allows newlines as whitespace.
            while ((tmp = reader.readLine()) != null) {
            	json.append(tmp);
            }
			
			// Get JSON from the string
			JSONTokener tokener = new JSONTokener(json.toString()); 
			json_response = new JSONObject(tokener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json_response;
	}
	
	/**
	 * Convert an InputStream to a String
	 * @param is
	 * Stream to be converted
	 * @return
	 * String with the information retrieved
	 */
	static String convertStreamToString(InputStream is) {
		Scanner s = new Scanner(is);
		// "\\A" matches only at the start of input, so next() returns the whole stream; an empty
		// stream gives "".
		s.useDelimiter("\\A");
		String s1 = s.hasNext() ? s.next() : "";
		s.close();

		return s1;
	}

}
