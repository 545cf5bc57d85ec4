/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's position is the last mock location set. Fixes reach the listeners on the main
 * looper: a new listener gets the current position, and every listener gets each new one.
 */
public class FusedLocationProviderApi {
	private volatile Location lastLocation;
	private final CopyOnWriteArrayList<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();

	public Location getLastLocation(GoogleApiClient client) {
		return lastLocation;
	}

	/**
	 * The request is ignored, so every listener gets every fix at once and is not paced by its
	 * interval as in Google Play services.
	 */
	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		listeners.addIfAbsent(listener);
		if (lastLocation != null) {
			deliver(listener, lastLocation);
		}
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		listeners.remove(listener);
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	/**
	 * No updates are requested with a PendingIntent here, so there are none to remove.
	 */
	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	/**
	 * Mock mode is not kept, so setMockLocation works without it, whereas Google Play services
	 * requires mock mode to be on.
	 */
	public PendingResult<Status> setMockMode(GoogleApiClient client, boolean isMockMode) {
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	/**
	 * Moves the device: the location goes to every listener, then every kept geofence it enters or
	 * leaves fires.
	 */
	public PendingResult<Status> setMockLocation(GoogleApiClient client, Location mockLocation) {
		lastLocation = mockLocation;
		for (LocationListener listener : listeners) {
			deliver(listener, mockLocation);
		}
		LocationServices.GeofencingApi.moveDevice(mockLocation);
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	private void deliver(final LocationListener listener, final Location location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listeners.contains(listener)) {
					listener.onLocationChanged(location);
				}
			}
		});
	}
}
