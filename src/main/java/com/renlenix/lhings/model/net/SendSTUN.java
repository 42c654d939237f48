package com.renlenix.lhings.model.net;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.os.AsyncTask;

import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.model.OnProcessComplete;
import com.renlenix.lhings.utils.Constants;
import com.renlenix.lhings.utils.KeyValueBean;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * AsyncTask in charge of sending the UDP requests to the network
 */
public class SendSTUN extends AsyncTask<byte[], Void, KeyValueBean>{
	private static final String STUN_HOST = "www.stun-server.example";
	private static DatagramSocket socket;
	private static InetAddress lhingsAddress;
	// Datagrams longer than 1500 bytes are truncated to fit this buffer.
	private static DatagramPacket response = new DatagramPacket(new byte[Constants.LHINGS_BUFFER_MAX_SIZE], Constants.LHINGS_BUFFER_MAX_SIZE);
	private OnProcessComplete listener;
	private boolean isRequest;
	
	static{
		try {
			// Resolved at class load; if resolution fails, lhingsAddress stays null until a send
			// resolves it.
			lhingsAddress = InetAddress.getByName(STUN_HOST);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public SendSTUN(OnProcessComplete listener, boolean isRequest){
		this.listener = listener;
		this.isRequest = isRequest;
	}

	@Override
	/**
	 * The obj sent should be of type byte[] that represent a STUN message
	 */
	public KeyValueBean doInBackground(byte[]... msg) {
		KeyValueBean bean = null;
		
		try {
			if(lhingsAddress == null && PlugLhings.checkConnection())
				lhingsAddress = InetAddress.getByName(STUN_HOST);
			// Port 3478 is the standard STUN port.
			DatagramPacket messageToSend = new DatagramPacket(msg[0], msg[0].length, lhingsAddress, Constants.LHINGS_PORT_UDP);
			socket = new DatagramSocket();
			
			// Check if the device is connected to the Internet
			if(!PlugLhings.checkConnection()){
				return new KeyValueBean(M_NO_CONNECTION, null);
			}
			
			// A receive timeout throws SocketTimeoutException, an InterruptedIOException, which
			// maps to key 323 after 3 seconds.
			socket.setSoTimeout(3000);
			socket.send(messageToSend);
			// Sends that are not requests do not wait for a reply, and return null to the
			// listener.
			if(isRequest)
				socket.receive(response);
			
			if(!isRequest)
				return bean;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return new KeyValueBean(M_ERROR, null);
		} catch (SocketException e) {
			e.printStackTrace();
			return new KeyValueBean(M_ERROR, null);
		} catch(InterruptedIOException iioe){
			// Timeout waiting for the response
			return new KeyValueBean(M_TIMEOUT, null);
		} catch (IOException e) {
			e.printStackTrace();
			return new KeyValueBean(M_ERROR, null);
		} finally {
			if(socket != null)
				socket.close();
		}
		
		bean = new ProcessorSTUN().process(response, false);
			
		return bean;
	}
	
	@Override
	protected void onPostExecute(KeyValueBean data){
		// Send the result back to whoever send the UDP request
		listener.result(data);
	}

}
