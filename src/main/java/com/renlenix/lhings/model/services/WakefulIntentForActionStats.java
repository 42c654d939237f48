/*
 * Processes a pushed message delivered through a wakeful receiver. The intent's "STUN_MESSAGE"
 * extra is JSON whose own "STUN_MESSAGE" field holds Base64 STUN bytes, which ProcessorSTUN turns
 * into a KeyValueBean for the Controller. The finally block releases the receiver's wake lock
 * after every intent.
 */
package com.renlenix.lhings.model.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.model.net.GcmWakefulReceiver;
import com.renlenix.lhings.model.net.ProcessorSTUN;
import com.renlenix.lhings.utils.KeyValueBean;

import org.json.JSONException;
import org.json.JSONObject;

public class WakefulIntentForActionStats extends IntentService {

    public WakefulIntentForActionStats() {
        super("WakefulIntentForActionStats");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String message = intent.getStringExtra("STUN_MESSAGE");

        JSONObject json = null;
        try {
            json = new JSONObject(message);
            byte[] stunmessagebyte = Base64.decode(json.getString("STUN_MESSAGE"), Base64.DEFAULT);
            ProcessorSTUN processor= new ProcessorSTUN();
            KeyValueBean bean = processor.process(stunmessagebyte,true);

            Controller.getInstance().dataReceived(bean);


        } catch (JSONException e) {
            // Malformed JSON is only logged, and nothing reaches the Controller.
            e.printStackTrace();
        } finally {
            GcmWakefulReceiver.completeWakefulIntent(intent);
        }

    }
}
