/*
 * Drives geofence crossings end to end. Host.start and startInTown bring up the module with
 * regions monitored, then mock positions make Play services broadcast enter, dwell and exit
 * transitions to the module's receiver. The server's region_status reports are compared as
 * region:event pairs. Direct onLocationChanged calls test the module's own in-region check, and a
 * server that never answers shows that handling a position does not block on network calls. Tests
 * wait with waitFor or settle because reports come from other threads.
 */
package com.melrerel.geo;

import static com.melrerel.geo.Host.moveTo;
import static com.melrerel.geo.Host.server;
import static com.melrerel.geo.Host.waitFor;
import static com.melrerel.geo.MelrerelGeofencingManagerTest.monitored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.manager.MelrerelGeofencingManager;
import com.melrerel.geo.model.GeoFencingConfiguration;
import com.melrerel.geo.persistance.MelrerelGeofencingDB;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Geofence transitions reach the module as Play services sends them, through its manifest's
 * receiver; location fixes reach its location listener.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceCrossingTest {
	private static final double OLD_TOWN_LAT = 47.3717;
	private static final double OLD_TOWN_LON = 8.5423;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = Host.start();
		MelrerelGeofencingManagerTest.startInTown();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * @return "region_id:event_type" of each report the server received.
	 */
	private static List<String> reports() {
		List<String> reports = new ArrayList<String>();
		for (JSONObject report : server.received("region_status")) {
			// optLong and optInt give 0 for a missing field, so a malformed report reads as 0:0
			// instead of failing here.
			reports.add(report.optLong("region_id") + ":" + report.optInt("event_type"));
		}
		return reports;
	}

	/**
	 * Delivers what is pending and lets the report threads it starts finish.
	 */
	private static void settle() throws InterruptedException {
		// The first idle delivers pending broadcasts, the sleep lets the threads they start send
		// their reports, and the second idle runs whatever those threads queued on the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void enterDwellExitAndReEnterAreEachReportedOnce() throws Exception {
		MelrerelGeofencingManager.getInstance().onConnected(null); // Play services reconnects the client
		moveTo(OLD_TOWN_LAT, OLD_TOWN_LON);
		waitFor(() -> reports().size() == 1);
		// The looper clock moves on one second before the dwell position. The receiver's log then
		// shows mode 4 between enter (1) and exit (2), yet no report is sent for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		moveTo(OLD_TOWN_LAT, OLD_TOWN_LON + 0.0001); // dwell
		moveTo(MelrerelGeofencingManagerTest.TOWN_LAT, MelrerelGeofencingManagerTest.TOWN_LON);
		waitFor(() -> reports().size() == 2);
		List<Intent> sent = shadowOf((android.app.Application) context).getBroadcastIntents();
		// Rebroadcasting the last exit intent repeats an exit the module has already handled. The
		// log gains a second 2, but the reports stay at two.
		context.sendBroadcast(sent.get(sent.size() - 1)); // the exit again
		settle();
		moveTo(OLD_TOWN_LAT, OLD_TOWN_LON);
		waitFor(() -> reports().size() == 3);
		moveTo(MelrerelGeofencingManagerTest.TOWN_LAT, MelrerelGeofencingManagerTest.TOWN_LON);
		waitFor(() -> reports().size() == 4);
		settle();

		assertEquals(Arrays.asList("102:0", "102:1", "102:0", "102:1"), reports());
		List<String> transitions = new ArrayList<String>();
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("GeofenceBroadcastReceiver")) {
			transitions.add(log.msg.replace("handleEnterExit Called , Mode : ", ""));
		}
		// There is one log entry per receiver call: enter, dwell, exit, the repeated exit, then
		// the re-entry and the re-exit.
		assertEquals(Arrays.asList("1", "4", "2", "2", "1", "2"), transitions);

		JSONObject request = server.getRequests().get(server.getRequests().size() - 1);
		assertEquals(MelrerelManager.getDeviceID(), request.getString("key"));
		JSONObject report = request.getJSONObject("actions").getJSONObject("region_status");
		assertEquals(42, report.getLong("application_id"));
		assertEquals(1, report.getInt("version"));
		// The timestamp is a local date-time to the second with no zone; the zone goes separately
		// in time_zone.
		assertTrue(report.getString("timeStamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(TimeZone.getDefault().getID(), report.getString("time_zone"));
	}

	@Test
	public void newerRegionsInTheAnswerReplaceTheStoredOnesAndAreMonitored() throws Exception {
		// The server's next answer carries version 2 with regions 102 and 201, which replace the
		// six stored regions after the enter report.
		server.setRegions(new JSONArray("[{\"id\": 102, \"lat\": 47.3717, \"lng\": 8.5423, \"radius\": 150, \"name\": \"Old Town\"},"
				+ " {\"id\": 201, \"lat\": 47.3700, \"lng\": 8.5500, \"radius\": 100, \"name\": \"Bridge\"}]"));
		moveTo(OLD_TOWN_LAT, OLD_TOWN_LON);
		waitFor(() -> monitored().contains("apx_geofence_201"));

		assertEquals(Arrays.asList("apx_geofence_102", "apx_geofence_201"), monitored());
		assertEquals(2, new MelrerelGeofencingDB(context).selectRecords().getCount());
		assertEquals(2, MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
	}

	@Test
	public void aFixInsideAnotherRegionReportsExitOfTheLastEnteredAndEnterOfTheNew() throws Exception {
		moveTo(OLD_TOWN_LAT, OLD_TOWN_LON);
		waitFor(() -> reports().size() == 1);
		// A fix inside the Main Station, as Play services hands it to the listener.
		MelrerelGeofencingManager.getInstance().onLocationChanged(Host.location(47.3769, 8.5417));
		// The Main Station lies in region 101, so this single update should report an exit from
		// the last entered region 102 and an entry into 101, before Play services reports
		// anything.
		waitFor(() -> reports().size() == 3);
		assertEquals(Arrays.asList("102:0", "102:1", "101:0"), reports());
		assertEquals(101, MelrerelGeofencingManager.REGION_LAST_ENTER);
		// Play services' own exit and enter for the same move are not reported again.
		moveTo(47.3769, 8.5417);
		settle();
		assertEquals(3, reports().size());
	}

	@Test
	public void aFixWaitsForNoServerCall() throws Exception {
		moveTo(OLD_TOWN_LAT, OLD_TOWN_LON);
		waitFor(() -> reports().size() == 1);
		ServerSocket silent = Host.silentServer();
		// Setting the last update far in the past makes the configuration due, so this update also
		// triggers a configuration request.
		GeoFencingConfiguration.getInstance().setLastUpdateDate(new Date(0));
		long start = System.currentTimeMillis();
		// Inside the Main Station: reports exit and enter, and reads the configuration again.
		MelrerelGeofencingManager.getInstance().onLocationChanged(Host.location(47.3769, 8.5417));
		long took = System.currentTimeMillis() - start;
		silent.close();
		settle();
		// The silent server holds each call for up to 3 s, so finishing under 2 s shows the update
		// did not wait on the report or configuration calls.
		assertTrue(took + " ms", took < 2000);
	}
}
