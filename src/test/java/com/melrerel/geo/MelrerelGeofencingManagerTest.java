/*
 * Covers the manager's life cycle through Host. A first start fetches configuration and regions,
 * stores them and monitors them; a later start uses the stored regions without the server.
 * Positions farther than the significant distance filter refresh the monitored set, and the
 * configuration is read again once its interval has passed. Other tests cover a refresh with no
 * position, a start against a server that never answers, stopping and restarting, the cached last
 * location, and a device without Play services.
 */
package com.melrerel.geo;

import static com.melrerel.geo.Host.location;
import static com.melrerel.geo.Host.moveTo;
import static com.melrerel.geo.Host.server;
import static com.melrerel.geo.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.manager.MelrerelGeofencingManager;
import com.melrerel.geo.model.GeoFencingConfiguration;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionData;
import com.melrerel.geo.persistance.MelrerelGeofencingDB;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationServices;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MelrerelGeofencingManagerTest {
	// In town, outside every region of stubs/regions.json.
	static final double TOWN_LAT = 47.3745;
	static final double TOWN_LON = 8.5390;

	private final MelrerelGeofencingManager manager = MelrerelGeofencingManager.getInstance();
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = Host.start();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * Returns the request ids Play services currently monitors, each apx_geofence_ followed by a
	 * region id.
	 */
	static List<String> monitored() {
		return LocationServices.GeofencingApi.getMonitoredRequestIds();
	}

	/**
	 * Places the device before starting, so the first position is inside no region, and returns
	 * once at least one geofence is monitored.
	 */
	static void startInTown() throws Exception {
		moveTo(TOWN_LAT, TOWN_LON);
		MelrerelGeofencingManager.getInstance().startService();
		waitFor(() -> !monitored().isEmpty());
	}

	private void storeRegions(int version, Region... regions) {
		new MelrerelGeofencingDB(context).insertRegionData(new RegionData(version, new ArrayList<Region>(Arrays.asList(regions))));
	}

	@Test
	public void firstStartFetchesStoresAndMonitorsTheNearestRegions() throws Exception {
		startInTown();
		assertEquals(1, server.received("geo_conf").size());
		JSONObject fetch = server.received("get_regions").get(0);
		assertEquals(42, fetch.getLong("application_id"));
		assertEquals(0, fetch.getInt("version"));
		assertEquals(6, new MelrerelGeofencingDB(context).selectRecords().getCount());
		assertEquals(1, MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
		assertEquals(Arrays.asList("apx_geofence_101", "apx_geofence_102", "apx_geofence_104", "apx_geofence_103",
				"apx_geofence_105", "apx_geofence_106"), monitored());
		// The server's median percentage 0.5 picks the 4th nearest of 6 regions, the Lake Front.
		assertEquals(0.5, GeoFencingConfiguration.getInstance().getMedianPercentage(), 0);
		assertEquals(location(TOWN_LAT, TOWN_LON).distanceTo(location(47.3667, 8.5450)),
				MelrerelGeofencingManager.getSignificantDistanceFilter(), 0.01);
	}

	@Test
	public void laterStartMonitorsTheStoredRegionsWithoutFetching() throws Exception {
		// Storing version 3 and its regions before the start makes the manager send no request to
		// the server at all.
		storeRegions(3, new Region(8, 47.40, 8.50, 100), new Region(7, 47.376, 8.539, 100));
		startInTown();
		assertEquals(Arrays.asList("apx_geofence_7", "apx_geofence_8"), monitored());
		assertTrue(server.getRequests().isEmpty());
	}

	@Test
	public void fixesRefreshBeyondTheDistanceFilterAndReadTheConfigurationAfterItsInterval() throws Exception {
		startInTown();
		// This jump exceeds the filter, so the monitored set is rebuilt around the new position
		// with the Zoo's region 106 first.
		moveTo(47.3650, 8.5900); // near the Zoo, farther than the filter
		waitFor(() -> monitored().get(0).equals("apx_geofence_106"));
		assertEquals(0, configurationChecks());

		// Four days back passes the 3-day interval the server sent, so the next position triggers
		// one configuration check.
		GeoFencingConfiguration.getInstance().setLastUpdateDate(new Date(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
		moveTo(47.3651, 8.5900);
		waitFor(() -> configurationChecks() == 1 && !GeoFencingConfiguration.getInstance().isUpdateNeededCalculate());
		// Once the check has marked the configuration updated, a further position sends no second
		// check.
		moveTo(47.3652, 8.5900);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, configurationChecks());
	}

	private static int configurationChecks() {
		int checks = 0;
		for (JSONObject request : server.getRequests()) {
			// Configuration checks are the only requests sent as an empty JSON object, so each one
			// counts here.
			checks += request.length() == 0 ? 1 : 0;
		}
		return checks;
	}

	@Test
	public void aRefreshBeforeAnyFixStillMonitors() throws Exception {
		storeRegions(3, new Region(7, 47.376, 8.539, 100), new Region(8, 47.40, 8.50, 100), new Region(9, 47.38, 8.52, 100));
		// A null mock location leaves the device with no position, so the refresh has no current
		// location to sort by.
		LocationServices.FusedLocationApi.setMockLocation(Host.device, null); // the device has no fix
		manager.startService();
		MelrerelGeofencingManager.updateMonitoredRegions(); // as a report thread does
		assertEquals(3, monitored().size());
	}

	@Test
	public void aFirstStartWaitsForNoServerCall() throws Exception {
		ServerSocket silent = Host.silentServer();
		long start = System.currentTimeMillis();
		manager.startService();
		long took = System.currentTimeMillis() - start;
		silent.close();
		Thread.sleep(300);
		assertTrue(took + " ms", took < 2000);
	}

	@Test
	public void stopRemovesGeofencesAndUpdatesAndALaterStartWorks() throws Exception {
		startInTown();
		manager.stopService();
		assertTrue(monitored().isEmpty());
		// FLAG_NO_CREATE returns null only when no matching PendingIntent exists, so stop must
		// have cancelled the receiver's intent.
		assertNull(PendingIntent.getBroadcast(context, 0, new Intent("com.melrerel.geo.intents.ACTION_RECEIVE_GEOFENCE"), PendingIntent.FLAG_NO_CREATE));
		moveTo(47.3650, 8.5900);
		shadowOf(Looper.getMainLooper()).idle();
		// After stop, the move near the Zoo is ignored, so the current location still holds the
		// town position.
		assertEquals(TOWN_LAT, MelrerelGeofencingManager.getCurrentLocation().getLatitude(), 0);

		manager.stopService();
		assertTrue(ShadowLog.getLogsForTag(MelrerelGeofencingManager.TAG).stream().anyMatch(log -> log.msg.equals("Geofencing Service Already Stopped")));

		manager.startService();
		// The restart uses the device's last position near the Zoo, so region 106 is monitored
		// first.
		waitFor(() -> !monitored().isEmpty() && monitored().get(0).equals("apx_geofence_106"));
	}

	@Test
	public void lastKnownLocationIsCachedFromTheFix() throws Exception {
		// Before any position arrives, the cache gives a location with latitude -1.
		assertEquals(-1, manager.getLastKnowLocationFromCache().getLatitude(), 0);
		startInTown();
		Location cached = manager.getLastKnowLocationFromCache();
		assertEquals(TOWN_LAT, cached.getLatitude(), 1e-4);
		assertEquals(TOWN_LON, cached.getLongitude(), 1e-4);
	}

	@Test
	public void withoutPlayServicesNoLocationUpdatesStart() throws Exception {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		storeRegions(3, new Region(7, 47.376, 8.539, 100));
		moveTo(TOWN_LAT, TOWN_LON);
		manager.startService();
		shadowOf(Looper.getMainLooper()).idle();
		// Without Play services, the start neither monitors geofences nor records a location, even
		// with regions stored.
		assertTrue(monitored().isEmpty());
		assertNull(MelrerelGeofencingManager.getCurrentLocation());
	}
}
