/*
 * Checks the configuration singleton's defaults, that a JSON answer replaces them, and that
 * declareAsUpdated restarts the update interval.
 */
package com.melrerel.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.GeoFencingConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoFencingConfigurationTest {
	@Test
	public void defaultsAreReplacedFromJsonAndTheIntervalRestartsWhenUpdated() throws Exception {
		// Only a context is set and no server is started, so nothing in this test reaches the
		// network.
		MelrerelManager.setmContext(RuntimeEnvironment.getApplication());
		GeoFencingConfiguration conf = GeoFencingConfiguration.getInstance();
		assertEquals(3, conf.getDaysUpdateInterval());
		assertEquals(15000, conf.getMaxDistanceFilter(), 0);
		assertEquals(0.4, conf.getMedianPercentage(), 0);
		assertEquals(180000, conf.getSamplingTime());
		assertEquals(3, conf.getNumOfSamples());
		assertFalse(conf.isUpdateNeededCalculate());

		conf.GeoFencingConfigurationFromJSON(new JSONObject("{\"locationLastUpdateDate\": \"2020-01-01T00:00:00\","
				+ " \"locationDaysUpdateInterval\": 5, \"medianPercentage\": 0.25, \"maxDistanceFilter\": 900}"));
		assertEquals(5, conf.getDaysUpdateInterval());
		assertEquals(0.25, conf.getMedianPercentage(), 0);
		assertEquals(900, conf.getMaxDistanceFilter(), 0);
		// The last update date read from the JSON is older than the new 5-day interval, so an
		// update is reported as needed.
		assertTrue(conf.isUpdateNeededCalculate());

		// declareAsUpdated is expected to set the last update to now, so the interval starts over.
		conf.declareAsUpdated();
		assertFalse(conf.isUpdateNeededCalculate());
	}
}
