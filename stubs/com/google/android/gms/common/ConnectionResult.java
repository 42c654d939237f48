// Stand-in for Google Play services' ConnectionResult: an error code with no resolution, since
// nothing here can be fixed by starting another activity.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return always false: this stand-in offers no way to resolve an error
	 */
	public boolean hasResolution() {
		return false;
	}

	/**
	 * Does nothing, as there is never a resolution to start.
	 */
	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
	}
}
