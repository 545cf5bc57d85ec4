/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
