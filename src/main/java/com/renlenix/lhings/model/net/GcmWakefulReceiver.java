package com.renlenix.lhings.model.net;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.renlenix.lhings.model.services.WakefulIntentForActionStats;

/**
 * Receives the cloud's requests pushed through GCM and hands them, extras and all, to
 * WakefulIntentForActionStats, holding a wake lock until it completes.
 */
public class GcmWakefulReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), WakefulIntentForActionStats.class.getName());
		startWakefulService(context, intent.setComponent(service));
		setResultCode(Activity.RESULT_OK);
	}
}
