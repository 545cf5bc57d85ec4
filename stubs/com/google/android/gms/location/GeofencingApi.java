/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the geofences with the PendingIntent they were added with, and sends that PendingIntent
 * when the device enters or leaves one of them.
 */
public class GeofencingApi {
	private static final String TAG = "GeofencingApi";

	private static class Kept {
		final Geofence geofence;
		final PendingIntent pendingIntent;
		final Context context;
		boolean inside;
		long enteredAt = SystemClock.elapsedRealtime();
		boolean dwelt;

		Kept(Geofence geofence, PendingIntent pendingIntent, Context context, boolean inside) {
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
			this.context = context;
			this.inside = inside;
		}
	}

	private final List<Kept> kept = new ArrayList<Kept>();

	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		Location device = LocationServices.FusedLocationApi.getLastLocation(client);
		// Only the enter initial trigger is checked, so no exit or dwell fires when geofences are
		// added. Google Play services sends those for a device already outside, or one already
		// inside past the loitering delay.
		boolean enterAtOnce = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
		List<Kept> entered = new ArrayList<Kept>();
		for (final Geofence geofence : request.getGeofences()) {
			kept.removeIf(k -> k.geofence.getRequestId().equals(geofence.getRequestId()));
			Kept added = new Kept(geofence, pendingIntent, client.getContext(), device != null && geofence.contains(device));
			// Nothing limits how many geofences are kept, whereas Google Play services fails an
			// add beyond 100 per app.
			kept.add(added);
			if (added.inside && enterAtOnce && geofence.reports(Geofence.GEOFENCE_TRANSITION_ENTER)) {
				entered.add(added);
			}
		}
		fire(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
		return new PendingResult<Status>(new Status(GeofenceStatusCodes.SUCCESS));
	}

	public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		kept.removeIf(k -> k.pendingIntent.equals(pendingIntent));
		return new PendingResult<Status>(new Status(GeofenceStatusCodes.SUCCESS));
	}

	/**
	 * @return the request ids of the geofences kept, in the order they were added.
	 */
	public synchronized List<String> getMonitoredRequestIds() {
		// Google Play services has no such query; it lets a test see what the module registered.
		List<String> requestIds = new ArrayList<String>();
		for (Kept k : kept) {
			requestIds.add(k.geofence.getRequestId());
		}
		return requestIds;
	}

	/**
	 * A geofence fires EXIT or ENTER when the device leaves or enters it, and DWELL once when a
	 * location inside it comes after its loitering delay.
	 */
	synchronized void moveDevice(Location location) {
		List<Kept> entered = new ArrayList<Kept>();
		List<Kept> exited = new ArrayList<Kept>();
		List<Kept> dwelling = new ArrayList<Kept>();
		for (Kept k : kept) {
			boolean inside = k.geofence.contains(location);
			int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			if (inside != k.inside) {
				k.enteredAt = SystemClock.elapsedRealtime();
				k.dwelt = false;
				if (k.geofence.reports(transition)) {
					(inside ? entered : exited).add(k);
				}
			} else if (inside && !k.dwelt && k.geofence.reports(Geofence.GEOFENCE_TRANSITION_DWELL)
					&& SystemClock.elapsedRealtime() - k.enteredAt >= k.geofence.getLoiteringDelay()) {
				k.dwelt = true;
				dwelling.add(k);
			}
			k.inside = inside;
		}
		fire(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
		fire(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
		fire(Geofence.GEOFENCE_TRANSITION_DWELL, dwelling);
	}

	/**
	 * Sends each PendingIntent once, with the transition and the request ids of its geofences.
	 */
	private void fire(int transition, List<Kept> crossed) {
		Map<PendingIntent, ArrayList<String>> requestIds = new LinkedHashMap<PendingIntent, ArrayList<String>>();
		Map<PendingIntent, Context> contexts = new LinkedHashMap<PendingIntent, Context>();
		for (Kept k : crossed) {
			if (!requestIds.containsKey(k.pendingIntent)) {
				requestIds.put(k.pendingIntent, new ArrayList<String>());
				contexts.put(k.pendingIntent, k.context);
			}
			requestIds.get(k.pendingIntent).add(k.geofence.getRequestId());
		}
		for (Map.Entry<PendingIntent, ArrayList<String>> event : requestIds.entrySet()) {
			Intent fillIn = new Intent();
			// Only the transition and the request ids are filled in; the Intent from Google Play
			// services also carries the triggering location.
			fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
			fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, event.getValue());
			try {
				event.getKey().send(contexts.get(event.getKey()), 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "PendingIntent cancelled, geofence event dropped", e);
			}
		}
	}
}
