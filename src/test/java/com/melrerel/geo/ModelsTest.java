/*
 * Checks the region models under Robolectric. It parses a region from JSON and builds its
 * geofence, writes a region status as JSON for both flag values, adds to a region list over
 * repeated calls, and sorts regions by distance from the origin.
 */
package com.melrerel.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionData;
import com.melrerel.geo.model.RegionFromOrigin;
import com.melrerel.geo.model.RegionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
	@Test
	public void regionFromJsonAndItsGeofence() throws Exception {
		Region region = Region.FromJSON(new JSONObject("{\"id\": 7, \"lat\": 1.5, \"lng\": 2.5, \"radius\": 100}"));
		assertEquals(2.5, region.getLon(), 0);
		assertEquals("RegionID_7", region.getName());
		assertEquals("7", region.createGeofenceFromRegion().getRequestId());
		// When a JSON object has no lng, FromJSON returns null rather than throwing, so callers
		// must check for null.
		assertNull(Region.FromJSON(new JSONObject("{\"id\": 7, \"lat\": 1.5, \"radius\": 100}")));
	}

	@Test
	public void regionStatusWritesTheEventTypeFromTheFlagAndLeavesOutANullAlias() throws Exception {
		// These arguments pin the constructor's order: 42 comes back as application_id, 3 as
		// version, 7 as region_id, and the null as the left-out alias.
		RegionStatus status = new RegionStatus(1, 42, 3, null, "2026-01-01T10:00:00", "UTC", 7);
		// The flag picks event_type: true gives 0 and false gives 1.
		JSONObject enter = status.RegionStatusToJSONObject(true);
		assertEquals(0, enter.getInt("event_type"));
		assertEquals(42, enter.getLong("application_id"));
		assertEquals(3, enter.getInt("version"));
		assertEquals(7, enter.getLong("region_id"));
		assertEquals("2026-01-01T10:00:00", enter.getString("timeStamp"));
		assertEquals("UTC", enter.getString("time_zone"));
		assertFalse(enter.has("alias"));
		assertEquals(1, status.RegionStatusToJSONObject(false).getInt("event_type"));
	}

	@Test
	public void regionDataAppendsAndRegionFromOriginOrdersByDistance() {
		RegionData data = new RegionData();
		// setRegions adds to the list rather than replacing it, and a null list adds nothing, so
		// one region, then another, then null leaves two.
		data.setRegions(new ArrayList<Region>(Arrays.asList(new Region(1, 0, 0, 0))));
		data.setRegions(new ArrayList<Region>(Arrays.asList(new Region(2, 0, 0, 0))));
		data.setRegions(null);
		assertEquals(2, data.getRegions().size());

		RegionFromOrigin far = new RegionFromOrigin();
		far.distance = 9;
		RegionFromOrigin near = new RegionFromOrigin();
		near.distance = 1;
		List<RegionFromOrigin> sorted = new ArrayList<RegionFromOrigin>(Arrays.asList(far, near));
		// DISTANCE sorts by ascending distance, so near (1) comes before far (9) even though it
		// was added second.
		Collections.sort(sorted, RegionFromOrigin.Comparators.DISTANCE);
		assertEquals(Arrays.asList(near, far), sorted);
	}
}
