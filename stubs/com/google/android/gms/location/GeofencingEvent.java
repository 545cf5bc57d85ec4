/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back the extras that GeofencingApi puts on the Intent it sends.
 */
public class GeofencingEvent {
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.extra.TRANSITION";
	static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.extra.REQUEST_IDS";

	private final int transition;
	private final List<Geofence> triggeringGeofences;

	private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
		this.transition = transition;
		this.triggeringGeofences = triggeringGeofences;
	}

	/**
	 * A null intent throws here, whereas Google Play services returns null.
	 */
	public static GeofencingEvent fromIntent(Intent intent) {
		ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
		List<Geofence> geofences = null;
		if (requestIds != null) {
			geofences = new ArrayList<Geofence>();
			for (String requestId : requestIds) {
				geofences.add(new Geofence.Builder().setRequestId(requestId).build());
			}
		}
		return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}
}
