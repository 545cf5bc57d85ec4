/*
 * Sets up each test's world. start builds a server from stubs/regions.json, initialises the SDK
 * against it with application id 42, and connects a Play services client in mock mode so moveTo
 * can place the device. waitFor and the looper idles let work posted to the main looper run while
 * the module's threads finish. stop undoes start and resets the manager's static fields, so the
 * next test begins from the same state.
 */
package com.melrerel.geo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.manager.MelrerelGeofencingManager;
import com.melrerel.stub.GeoServerStub;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, as the tests and the example do it: the server stand-in, the SDK's init and
 * the device, placed with Play services' mock locations.
 */
public class Host {
	public static final long APPLICATION_ID = 42;
	public static GeoServerStub server;
	public static GoogleApiClient device;

	public static Context start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = new GeoServerStub(new File("stubs/regions.json"));
		// server.start() returns the address the SDK posts to.
		MelrerelManager.init(context, APPLICATION_ID, server.start());
		device = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
		device.connect();
		// Mock mode must be on before the setMockLocation calls in moveTo take effect.
		LocationServices.FusedLocationApi.setMockMode(device, true);
		return context;
	}

	/**
	 * Points the SDK at a server that takes requests and answers none: it closes them when the
	 * caller closes it, or after 3 s.
	 */
	public static ServerSocket silentServer() throws IOException {
		// The socket never accepts, so clients queue in its backlog of 10 and wait for an answer
		// that never comes until the socket closes.
		ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		MelrerelManager.init(RuntimeEnvironment.getApplication(), APPLICATION_ID,
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/");
		new Thread(() -> {
			try {
				// The 3 s timer closes the socket even when a test fails before closing it itself.
				Thread.sleep(3000);
				silent.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return silent;
	}

	public static Location location(double lat, double lon) {
		Location location = new Location("mock");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	public static void moveTo(double lat, double lon) {
		LocationServices.FusedLocationApi.setMockLocation(device, location(lat, lon));
	}

	/**
	 * Runs the main looper until the condition holds, while the module's threads work.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// It makes up to 500 tries, 20 ms apart, which is about 10 s plus the idles, before
		// failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Stops the module and the server, and clears the module's static state for the next test.
	 */
	public static void stop() throws InterruptedException {
		if (MelrerelGeofencingManager.isServiceRunning()) {
			MelrerelGeofencingManager.getInstance().stopService();
		}
		// The pause lets threads started by the module finish before the server goes away.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		MelrerelGeofencingManager.REGION_LAST_ENTER = -1;
		MelrerelGeofencingManager.REGION_LAST_EXIT = -1;
		MelrerelGeofencingManager.setIsUpdatingRegions(false);
		MelrerelGeofencingManager.setCurrentLocation(null);
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}
}
