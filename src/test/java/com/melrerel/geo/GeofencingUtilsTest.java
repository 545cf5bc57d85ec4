/*
 * Checks the geometry and logging helpers of GeofencingUtils against worked values, and checks the
 * Play services availability test.
 */
package com.melrerel.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.utils.GeofencingUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofencingUtilsTest {
	private final GeofencingUtils utils = GeofencingUtils.getInstance();

	@Test
	public void bearingIsInDegreesFrom0To360() {
		// From the origin, a point one degree east gives 90 and one degree west gives 270 rather
		// than -90, so bearings are normalised to the 0–360 range.
		assertEquals(90, utils.bearingFromCurrentLocationToDestination(0, 0, 0, 1), 1e-9);
		assertEquals(270, utils.bearingFromCurrentLocationToDestination(0, 0, 0, -1), 1e-9);
	}

	@Test
	public void wayPointStepsFromTheStartLatitude() {
		// The walk goes east (π/2 rad) for 100 km from latitude 0, longitude 90. 100 / 6371 rad is
		// 0.899°, so only the longitude moves.
		GeofencingUtils.WayPoint east = utils.wayPointByBearingAndDistance(Math.PI / 2, 100, 0, 90);
		assertEquals(0, east.lat, 1e-9);
		assertEquals(90.899, east.lon, 1e-3);
	}

	@Test
	public void distFromInMetersIsHaversine() {
		// One degree along a meridian is 6371000 m × π/180 ≈ 111195 m.
		assertEquals(111195, GeofencingUtils.distFromInMeters(0, 0, 1, 0), 1);
	}

	@Test
	public void logLinesAreAppendedWithTheDateAndReadBack() throws Exception {
		MelrerelManager.setmContext(RuntimeEnvironment.getApplication());
		GeofencingUtils.writeLogToFile("first");
		GeofencingUtils.writeLogToFile("second");
		// With no context the write is dropped, so only two lines reach the file.
		MelrerelManager.setmContext(null);
		GeofencingUtils.writeLogToFile("without context");
		MelrerelManager.setmContext(RuntimeEnvironment.getApplication());

		String[] lines = GeofencingUtils.readLogFromFile().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d:first"));
		assertTrue(lines[1], lines[1].endsWith(":second"));
	}

	@Test
	public void authorizationIsOkOnlyWhenPlayServicesAnswerSuccess() {
		MelrerelManager.setmContext(RuntimeEnvironment.getApplication());
		assertTrue(GeofencingUtils.isAuthorizationStatusOK());
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		assertFalse(GeofencingUtils.isAuthorizationStatusOK());
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}
}
