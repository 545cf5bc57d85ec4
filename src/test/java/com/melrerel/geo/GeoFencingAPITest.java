/*
 * Tests the geofencing API's server calls against the server started by Host.start, checking both
 * the parsed answers and the JSON each call sent. Every request is expected to carry the device
 * key and an actions object holding one named action, which sent unpacks. The last test points the
 * SDK at a local server that answers only an error flag, and expects every call to give null.
 */
package com.melrerel.geo;

import static com.melrerel.geo.Host.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.api.GeoFencingAPI;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoFencingAPITest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * index counts requests in the order the server received them during this test; Host.start
	 * makes a fresh server for each test.
	 */
	private static JSONObject sent(int index, String action) throws Exception {
		JSONObject request = server.getRequests().get(index);
		assertEquals(MelrerelManager.getDeviceID(), request.getString("key"));
		return request.getJSONObject("actions").getJSONObject(action);
	}

	@Test
	public void getAllRegionsSendsAppAndVersionAndGivesNullWhenTheVersionIsNotNewer() throws Exception {
		ArrayList<Region> regions = GeoFencingAPI.GetAllRegions();
		assertEquals(6, regions.size());
		assertEquals("Main Station", regions.get(0).getName());
		assertEquals(42, sent(0, "get_regions").getLong("application_id"));
		assertEquals(0, sent(0, "get_regions").getInt("version"));

		// The first call stored version 1, so the second call sends version 1. With nothing newer
		// on the server, it gets null back.
		assertNull(GeoFencingAPI.GetAllRegions());
		assertEquals(1, sent(1, "get_regions").getInt("version"));
	}

	@Test
	public void reportRegionCrossingSendsTheRegionStatus() throws Exception {
		RegionStatus status = new RegionStatus();
		status.setRegionId(101);
		status.setVersion(1);
		JSONObject answer = GeoFencingAPI.ReportRegionCrossing(status, false);
		assertEquals(1, answer.getInt("version"));
		assertFalse(answer.has("regions"));
		// The false flag is expected to go out as event_type 1, the value the crossing test sees
		// for exits.
		assertEquals(101, sent(0, "region_status").getLong("region_id"));
		assertEquals(1, sent(0, "region_status").getInt("event_type"));
	}

	@Test
	public void configurationRequests() throws Exception {
		assertEquals(0.5, GeoFencingAPI.GetLocationServicesConfiguration().getDouble("medianPercentage"), 0);
		assertEquals(42, sent(0, "geo_conf").getLong("application_id"));
		assertEquals(0, sent(0, "geo_conf").getInt("version"));

		assertEquals(3, GeoFencingAPI.CheckIfConfigurationNeedsUpdate().getInt("locationDaysUpdateInterval"));
		// The configuration check is expected to send an empty JSON object. This is what
		// configurationChecks in the manager test counts.
		assertEquals(0, server.getRequests().get(1).length());
	}

	@Test
	public void anErrorAnswerOrAMissingLevelGivesNull() throws Exception {
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			// The answer is valid JSON with metadata.error set, so the nulls below come from the
			// error flag, not from a parse failure.
			byte[] answer = "{\"metadata\": {\"error\": true}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		failing.start();
		MelrerelManager.init(RuntimeEnvironment.getApplication(), 42,
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + failing.getAddress().getPort() + "/");
		assertNull(GeoFencingAPI.GetAllRegions());
		assertNull(GeoFencingAPI.ReportRegionCrossing(new RegionStatus(), true));
		assertNull(GeoFencingAPI.GetLocationServicesConfiguration());
		assertNull(GeoFencingAPI.CheckIfConfigurationNeedsUpdate());
		failing.stop(0);

		// A payload with nothing under it is expected to give null, not an empty list.
		assertNull(GeoFencingAPI.getRegionsFromJSON(new JSONObject("{\"payload\": {}}")));
	}
}
