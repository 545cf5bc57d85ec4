/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.location;

public class GeofenceStatusCodes {
	public static final int SUCCESS = 0;

	public static String getStatusCodeString(int statusCode) {
		// Only SUCCESS has a name here; Google Play services also names its geofence error codes.
		return statusCode == SUCCESS ? "SUCCESS" : "unknown status code: " + statusCode;
	}
}
