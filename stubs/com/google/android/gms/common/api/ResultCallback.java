/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.common.api;

/**
 * R has no bound here, unlike Google Play services, where it must extend Result.
 */
public interface ResultCallback<R> {
	void onResult(R result);
}
