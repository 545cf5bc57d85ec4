/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.location;

import android.location.Location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;
	public static final long NEVER_EXPIRE = -1L;

	private final String requestId;
	private final double latitude;
	private final double longitude;
	private final float radius;
	/**
	 * Stored but never read, so a geofence here never expires, unlike in Google Play services.
	 */
	private final long expirationDuration;
	private final int transitionTypes;
	private final int loiteringDelay;

	private Geofence(Builder builder) {
		requestId = builder.requestId;
		latitude = builder.latitude;
		longitude = builder.longitude;
		radius = builder.radius;
		expirationDuration = builder.expirationDuration;
		transitionTypes = builder.transitionTypes;
		loiteringDelay = builder.loiteringDelay;
	}

	public String getRequestId() {
		return requestId;
	}

	int getLoiteringDelay() {
		return loiteringDelay;
	}

	boolean contains(Location location) {
		float[] distance = new float[1];
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
		return distance[0] <= radius;
	}

	boolean reports(int transition) {
		return (transitionTypes & transition) != 0;
	}

	public static final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration;
		private int transitionTypes;
		private int loiteringDelay;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setLoiteringDelay(int loiteringDelayMs) {
			this.loiteringDelay = loiteringDelayMs;
			return this;
		}

		/**
		 * Builds with any field unset, whereas Google Play services throws when the request id,
		 * region, expiration or transition types are missing.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
