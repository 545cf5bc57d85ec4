/*
 * Keeps the SDK's process-wide state in static fields: the context, the application id, and the
 * client that init builds from the server address. Preferences are read through the context on
 * every call. getSharedPreferences, getDeviceID and the setConfiguration methods therefore need
 * init or setmContext to have run first, or they fail on a null context.
 */
package com.melrerel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Core of the SDK: holds the app's context, its application id and the client for the server.
 * The host app calls init once before it starts any module.
 */
public class MelrerelManager {
	public static final String PREFERENCES_NAME = "melrerel_sdk";
	private static final String DEVICE_ID = "device_id";

	private static Context mContext;
	private static long appId;
	private static MelrerelClient client;

	private MelrerelManager() {
	}

	/**
	 * @param context - the app's context.
	 * @param applicationId - the app's id on the server.
	 * @param serverAddress - the server's address, such as http://host:port/.
	 */
	public static void init(Context context, long applicationId, String serverAddress) {
		setmContext(context);
		appId = applicationId;
		client = new MelrerelClient(serverAddress);
	}

	public static Context getContext() {
		return mContext;
	}

	public static Context getmContext() {
		return mContext;
	}

	public static void setmContext(Context context) {
		mContext = context;
	}

	public static SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean setConfiguration(String key, int value) {
		// commit writes synchronously and returns whether the write succeeded.
		return getSharedPreferences().edit().putInt(key, value).commit();
	}

	public static boolean setConfiguration(String key, float value) {
		return getSharedPreferences().edit().putFloat(key, value).commit();
	}

	public static long getAppId_V3() {
		return appId;
	}

	/**
	 * The device key, made on first use and kept in the SDK's preferences.
	 */
	public static String getDeviceID() {
		String deviceId = getSharedPreferences().getString(DEVICE_ID, null);
		// On first use a random UUID is made and committed, so every later call returns that same
		// key.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			getSharedPreferences().edit().putString(DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}

	public static MelrerelClient getClient() {
		return client;
	}
}
