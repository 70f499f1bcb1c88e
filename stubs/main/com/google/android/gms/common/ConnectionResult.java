/*
 * Stand-in for Google Play services' ConnectionResult: a sign-in that needs the sign-in screen.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {

	public void startResolutionForResult(Activity activity, int requestCode) {
		// Always starts a fixed intent; Play services' ConnectionResult starts its pending intent,
		// only when it has a resolution.
		activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
	}
}
