/*
 * Reads the device alias that the SDK keeps under DEVICE_ALIAS in its shared preferences.
 */
package com.melrerel;

/**
 * The SDK's device-level values.
 */
public class Melrerel {
	public static final String DEVICE_ALIAS = "device_alias";

	private Melrerel() {
	}

	/**
	 * @return the alias kept in the SDK's preferences, null when none.
	 */
	public static String getDeviceAlias() {
		return MelrerelManager.getSharedPreferences().getString(DEVICE_ALIAS, null);
	}
}
