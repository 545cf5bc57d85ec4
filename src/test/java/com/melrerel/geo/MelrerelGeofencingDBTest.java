/*
 * Tests region storage. Inserting region data replaces what was stored and saves its version as
 * geoVersion. The proximity query returns at most 100 regions, ordered by distance from each
 * region's edge.
 */
package com.melrerel.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionData;
import com.melrerel.geo.persistance.MelrerelGeofencingDB;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelrerelGeofencingDBTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		MelrerelManager.setmContext(context);
	}

	@Test
	public void insertRegionDataReplacesTheRegionsAndSavesTheVersion() {
		MelrerelGeofencingDB db = new MelrerelGeofencingDB(context);
		assertTrue(db.insertRegionData(new RegionData(1, new ArrayList<Region>(Arrays.asList(new Region(1, 60, 0, 0), new Region(2, 61, 0, 0))))));
		assertTrue(db.insertRegionData(new RegionData(2, new ArrayList<Region>(Arrays.asList(new Region(3, 62, 0, 0, "Three"))))));

		ArrayList<Region> stored = new MelrerelGeofencingDB(context).getRegionsByProximityToLatitude(0, 60).getRegions();
		assertEquals(1, stored.size());
		assertEquals("Three", stored.get(0).getName());
		assertEquals(2, MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
	}

	@Test
	public void nearestHundredAreOrderedByDistanceFromTheRegionEdge() {
		ArrayList<Region> regions = new ArrayList<Region>();
		for (int i = 0; i < 120; i++) {
			// These 120 regions near latitude 10 lie far from the device at (60, 0). They fill the
			// list past 100 so the cut shows.
			regions.add(new Region(1000 + i, 10, 10 + i * 0.01, 0));
		}
		regions.add(new Region(2, 60.6, 0, 0)); // 66.7 km from the device
		regions.add(new Region(1, 60, 1, 0)); // 55.6 km
		// A radius of 40000 m takes 40 km off the 83.4 km to the centre, leaving 43.4 km. That
		// puts region 3 first even though its centre is farthest.
		regions.add(new Region(3, 60, 1.5, 40000)); // 83.4 km, its edge 43.4 km
		new MelrerelGeofencingDB(context).insertRegionData(new RegionData(1, regions));

		ArrayList<Region> nearest = new MelrerelGeofencingDB(context).getRegionsByProximityToLatitude(0, 60).getRegions();
		assertEquals(100, nearest.size());
		assertEquals(3, nearest.get(0).getId());
		assertEquals(1, nearest.get(1).getId());
		assertEquals(2, nearest.get(2).getId());
	}

	@Test
	public void calculateDistanceIsInKmFromTheRadiusEdge() {
		// From (0, 0) to (0, 0.05) is 0.05 × 111.19 km ≈ 5.56 km; less the 1000 m radius, that
		// gives 4.56 km.
		assertEquals(4.56, MelrerelGeofencingDB.calculateDistance(0, 0, 0, 0.05, 1000), 0.01);
	}
}
