/*
 * Stand-in for Google Play services (the device's location service), which Robolectric does not
 * have. Only the members the module calls; see README.md.
 */
package com.google.android.gms.common.api;

/**
 * A result that is already known; a callback gets it when it is set.
 */
public class PendingResult<R> {
	private final R result;

	/**
	 * Any type can be the result here, whereas in Google Play services R must implement Result.
	 */
	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
