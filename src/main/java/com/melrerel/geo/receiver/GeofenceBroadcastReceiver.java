/*
 * Turns each broadcast's intent into a GeofencingEvent and passes it, with the receiving context,
 * to the geofencing manager's singleton. No filtering or error check happens here.
 */
package com.melrerel.geo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrerel.geo.manager.MelrerelGeofencingManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that Play services sends to the PendingIntent registered by
 * MelrerelGeofencingManager.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MelrerelGeofencingManager.getInstance().handleEnterExit(GeofencingEvent.fromIntent(intent), context);
	}
}
