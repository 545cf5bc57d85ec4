package com.melrerel.geo.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class GeofencingUtils {
	/**
	 * In meters and used only by distFromInMeters. earthRadiusKM serves the waypoint and distance
	 * math.
	 */
	final static double earthRadius = 6371000; //earth's radius in meters
	public static final double earthRadiusKM = 6371;
	private static final String FILENAME = "log_geo.txt";
	private static final GeofencingUtils INSTANCE = new GeofencingUtils();
	
	private GeofencingUtils(){
	}

	public static GeofencingUtils getInstance(){
		return INSTANCE;
	}
	 
	/**
	 * This is an inner (non-static) class, so each instance needs an enclosing GeofencingUtils,
	 * which wayPointByBearingAndDistance provides.
	 */
	public class WayPoint {
		public double lat;
		public double lon;
	}
	
	/**
     * This method is responsible for calculation the waypoint by a given bearing and distance parameters
     * @param brng - bearing in radians
     * @param d - distance
     * @return waypoint which is the WayPoint object calculated as described above
     */
    public WayPoint wayPointByBearingAndDistance(double brng, double d,double latPara,double lngPara) {
        // d must be in km. d / earthRadiusKM is the angular distance in radians, e.g. 6.371 km
        // gives 0.001. The returned point is in degrees.
        double lat1 = Math.toRadians(latPara);
        double lon1 = Math.toRadians(lngPara);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / earthRadiusKM) +
                Math.cos(lat1) * Math.sin(d / earthRadiusKM) * Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d / earthRadiusKM) * Math.cos(lat1),
                Math.cos(d / earthRadiusKM) - Math.sin(lat1) * Math.sin(lat2));

        WayPoint waypoint = new WayPoint();
        waypoint.lat = Math.toDegrees(lat2);
        waypoint.lon = Math.toDegrees(lon2);
        return waypoint;
    }
    
    /***
     * This method is responsible for calculation the bearing from the current location to the destination
     * @param fromLat 
     * @param fromLon
     * @param toLat
     * @param toLon
     * @return the bearing in degrees, between 0 and 360
     */
    public double bearingFromCurrentLocationToDestination(double fromLat, double fromLon, double toLat, double toLon) {

        fromLat = Math.toRadians(fromLat);
        fromLon = Math.toRadians(fromLon);
        toLat = Math.toRadians(toLat);
        toLon = Math.toRadians(toLon);

        double dLon = toLon - fromLon;

        double y = Math.sin(dLon) * Math.cos(toLat);
        double x = Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLon);

        // atan2 returns -π to π, so the bearing starts in -180 to 180 degrees. A destination due
        // east gives 90.
        double radiansBearing = Math.atan2(y, x);
        double degreeBearing = Math.toDegrees(radiansBearing);

        if (degreeBearing < 0) { // it means that we got a bearing that is between -180 to 0
            degreeBearing = 360 + degreeBearing; // lets shift it values between 0 -360
        }
        return degreeBearing;
    }
    
    /***
     * This method is used for calculate the distance between two locations latitudes and longtitudes
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     * @return the distance in meters
     */
    public static float distFromInMeters(float lat1, float lng1, float lat2, float lng2) {
		// Haversine formula. One degree of latitude is about 6371000 × π/180 ≈ 111195 m. Float
		// inputs keep about 7 significant digits, so coordinates near 180 lose precision at the
		// meter level.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (float) (earthRadius * c);
    }
    
	/**
	 * This function is responsible for writing geo log messages into the log_geo.txt file in the app's external files directory
	 * @param log the message to write
	 * @throws Exception
	 */
	@SuppressLint("SimpleDateFormat")
	public static void writeLogToFile(String log) throws Exception {
		
		Log.i("GeofencingUtils","writeLogToFile("+log+") Called");

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
		Date date = new Date();

		String sCurrentLine = dateFormat.format(date) + ":" + log;

		// Without an application context there is no files directory, so the message is only
		// logged and dropped.
		if (MelrerelManager.getmContext() == null){
			Log.w("GeofencingUtils","writeLogToFile("+log+") Cant Execure Write");
			return;
		}
		File traceFile = new File(
				MelrerelManager.getmContext().getExternalFilesDir(null), FILENAME);

		if (!traceFile.exists()) {
			traceFile.createNewFile();
		}

		// true opens the file in append mode, so each call adds one dated line.
		BufferedWriter traceWriter = new BufferedWriter(new FileWriter(
				traceFile, true));
		traceWriter.write(sCurrentLine);
		traceWriter.newLine();
		traceWriter.close();

	}
	
	/**
	 * Reads the current content of the log_geo.txt file
	 * @return - String object with all data
	 * @throws Exception
	 */
	public static String readLogFromFile() throws Exception {

		File traceFile = new File(
				MelrerelManager.getmContext().getExternalFilesDir(null), FILENAME);
		
		// A null encoding makes commons-io use the platform default charset. This throws if the
		// file has not been written yet.
		return FileUtils.readFileToString(traceFile, null);
	}
	
	/***
	 * This method returns whether Google Play services are available on the device
	 * @return true if Google Play services are available
	 */
	public static boolean isAuthorizationStatusOK() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MelrerelManager.getContext());
		// Any status other than SUCCESS returns false, including ones the user could resolve.
		if (result == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}
	    	
}
