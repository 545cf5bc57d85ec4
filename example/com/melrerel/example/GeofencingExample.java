/*
 * Walks the geofencing module through one session: Host.start initialises the SDK and places the
 * device in town, startService fetches and monitors regions, and the run waits until Play services
 * lists monitored geofences before it prints the stored regions, the saved region version and the
 * monitored ids. It then moves the device into a region and back out, waiting each time for one
 * more region_status report at the server, and prints those reports. Last, it stops the module and
 * calls Host.stop, which shuts the server down and resets static state.
 */
package com.melrerel.example;

import static com.melrerel.geo.Host.moveTo;
import static com.melrerel.geo.Host.server;
import static com.melrerel.geo.Host.waitFor;

import android.content.Context;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.Host;
import com.melrerel.geo.manager.MelrerelGeofencingManager;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.persistance.MelrerelGeofencingDB;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app starts the geofencing module, under Robolectric, against the
 * stand-ins in stubs/ for the server and Play services. Run: mvn -q test -Dtest=GeofencingExample
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingExample {
	@Test
	public void run() throws Exception {
		Context context = Host.start();
		moveTo(47.3745, 8.5390); // in town, between the station and the old town
		MelrerelGeofencingManager.getInstance().startService();
		waitFor(() -> !LocationServices.GeofencingApi.getMonitoredRequestIds().isEmpty());

		System.out.println("Regions stored, nearest first:");
		// The query takes longitude first and latitude second, the reverse of moveTo's (lat, lon)
		// order.
		for (Region region : new MelrerelGeofencingDB(context).getRegionsByProximityToLatitude(8.5390, 47.3745).getRegions()) {
			System.out.println("  " + region.getId() + " " + region.getName());
		}
		System.out.println("geoVersion: " + MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
		System.out.println("Geofences monitored: " + LocationServices.GeofencingApi.getMonitoredRequestIds());

		moveTo(47.3717, 8.5423); // into the old town
		// Reports are sent from other threads, so the loop polls the server's count instead of
		// reading it right after moveTo.
		waitFor(() -> server.received("region_status").size() == 1);
		moveTo(47.3745, 8.5390); // and out again
		waitFor(() -> server.received("region_status").size() == 2);
		System.out.println("Reports the server received:");
		for (JSONObject report : server.received("region_status")) {
			System.out.println("  " + report);
		}

		MelrerelGeofencingManager.getInstance().stopService();
		System.out.println("Geofences monitored after stopService(): " + LocationServices.GeofencingApi.getMonitoredRequestIds());
		Host.stop();
	}
}
