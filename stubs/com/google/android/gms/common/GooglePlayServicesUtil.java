/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	private static int availability = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		// Ignores the context and returns what setAvailability last set, SUCCESS at first, where
		// Google Play services checks the device.
		return availability;
	}

	/**
	 * Sets the device's state that isGooglePlayServicesAvailable answers.
	 */
	public static void setAvailability(int connectionResult) {
		availability = connectionResult;
	}
}
