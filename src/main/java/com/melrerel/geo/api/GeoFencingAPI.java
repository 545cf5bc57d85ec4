package com.melrerel.geo.api;

import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to communicate with the server and grab the relevant information.
 *  <p>
 *  	It is a regular SingleTon object.
 *  </p> 
 *
 */
public class GeoFencingAPI {
	/**
	 * Log tag shared by every message in this class.
	 */
	public static final String GeoFencingAPI_TAG = GeoFencingAPI.class.getSimpleName();

	private static final GeoFencingAPI INSTANCE = new GeoFencingAPI();
	public static GeoFencingAPI getInstance() { return INSTANCE; }

	
	public static final String GEO_CONF = "geo_conf";
	public static final String GEO_GET_REGIONS = "get_regions";
	

	private GeoFencingAPI() {

	}
	 /**
	  * This method collects, and return all the available Regions from the server.
	  * @return The actual Regions in requested format.  
	  */
	 public static ArrayList<Region> GetAllRegions(){
		 JSONObject regionsObject = null;
		 ArrayList<Region> arrayOfRegions = null;
		 try {
			JSONObject actionRequest = buildActionRequest(GEO_GET_REGIONS);
			
			Log.d(GeoFencingAPI_TAG, "GetAllRegions() Called : " + actionRequest.toString());

			 JSONObject responseFromServer = MelrerelManager.getClient().call_V3(actionRequest);
			 Log.d(GeoFencingAPI_TAG, "GetAllRegions() responseFromServer : " + responseFromServer);
			// Only a response whose metadata "error" is false gets parsed; anything else leaves
			// the result null.
			if (checkResponseFromServer(responseFromServer))
				regionsObject = responseFromServer;
			if (regionsObject != null){
				arrayOfRegions = getRegionsFromJSON(regionsObject); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return arrayOfRegions;
	 }

	
	 /**
	  * This method is used to report Region Crossing (either Enter or Exit) to the server.
	  * @param regionStatus - Region Status to be reported to the server.
	  * @return - is a valid JSONObject if server returned OK, null otherwise.
	  */
	 public static JSONObject ReportRegionCrossing(RegionStatus regionStatus, boolean didEnter){
		JSONObject responseFromServer  = null;
		
		JSONObject innerRegionStatusJSONObject = regionStatus.RegionStatusToJSONObject(didEnter);
		JSONObject regionStatusJSONObject = new JSONObject();
		try {
			
			JSONObject regionStatusWrapperJSONObject = new JSONObject();			
			
			regionStatusJSONObject.put("region_status", innerRegionStatusJSONObject);
			regionStatusWrapperJSONObject.put("actions", regionStatusJSONObject);
			regionStatusWrapperJSONObject.put("key", MelrerelManager.getDeviceID());
			
			
			Log.d(GeoFencingAPI_TAG, "Report to Server : " + regionStatusWrapperJSONObject.toString());
			// A null response returns early, before the log line below would call toString on it.
			responseFromServer = MelrerelManager.getClient().call_V3(regionStatusWrapperJSONObject);
			if (responseFromServer == null){
				return null;
			}
			
			Log.d(GeoFencingAPI_TAG, "Response From Server : " + responseFromServer.toString());
			if (!checkResponseFromServer(responseFromServer)){
				return null;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		// If building the request throws, no call was made and this is still null.
		return responseFromServer;
	 }
	 
	/**
	 * Asks the server for the location services configuration.
	 * @return the answer when its metadata reports no error, null otherwise.
	 */	 
	 public static JSONObject GetLocationServicesConfiguration(){
		JSONObject responseFromServer = null;
		try {
			JSONObject actionRequest = buildActionRequest(GEO_CONF);
			Log.d(GeoFencingAPI_TAG, "GetLocationServicesConfiguration() Called : " + actionRequest.toString());
			responseFromServer = MelrerelManager.getClient().call_V3(actionRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (checkResponseFromServer(responseFromServer)){
			return responseFromServer;
		}
		return null;
	 }
	 
	 
	 /**
	  * Sends an empty request object and returns the response only when its metadata reports no
	  * error.
	  */
	 public static JSONObject CheckIfConfigurationNeedsUpdate(){
		 JSONObject request = new JSONObject();
		 JSONObject responseFromServer = MelrerelManager.getClient().call_V3(request);
		 if (checkResponseFromServer(responseFromServer)){
			 return responseFromServer;
		 }
		 
		 return null;
	 }
	 
	
	private static final String GEO_CONF_VERSION = "version";
	private static final String GEO_CONF_APP_ID = "application_id";

	/**
	 * Request shape: {"actions": {action: {"application_id", "version"}}, "key": device id}. The
	 * cached "geoVersion" lets the server compare versions; it is 0 before any regions were stored.
	 */
	private static JSONObject buildActionRequest(String action) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject actionRequest = new JSONObject();
		JSONObject payload = new JSONObject();
		payload.put(GEO_CONF_APP_ID, MelrerelManager.getAppId_V3());
		payload.put(GEO_CONF_VERSION, MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
		request.put(action, payload);
		actionRequest.put("actions", request);
		actionRequest.put("key", MelrerelManager.getDeviceID());
		return actionRequest;
	}

	
	
	/**
	 * Expects {"payload": {"get_regions": {"version": n, "regions": [...]}}}; any missing level,
	 * or a version not above the cached one, gives null.
	 */
	public static ArrayList<Region> getRegionsFromJSON(JSONObject regionsObject){
		ArrayList<Region> arrayOfRegions = null;
		if (regionsObject != null){
			if (regionsObject.has("payload")){
				Log.d(GeoFencingAPI_TAG, "payload exists");
				try {
					JSONObject payload = regionsObject.getJSONObject("payload");

					if (payload.has(GEO_GET_REGIONS)){
						Log.d(GeoFencingAPI_TAG, "regions exists");
						JSONObject regionPayload = payload.getJSONObject(GEO_GET_REGIONS);

						// Order matters: the regions are parsed before checkVersionUpdate saves the
						// new version, so a version whose regions can't be read is fetched again.
						if (regionPayload.has(GEO_CONF_VERSION)) {
							ArrayList<Region> parsedRegions = getRegionsArrayFromJSON(regionPayload);
							if ((parsedRegions != null) && checkVersionUpdate(regionPayload))
								arrayOfRegions = parsedRegions;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
		}
		return arrayOfRegions;
	}
	/**
	 * True only when "metadata" exists and its "error" is false; a missing key counts as failure.
	 */
	private static boolean checkResponseFromServer(JSONObject callResult){
		boolean result = false;
		 JSONObject metadata;
		if (callResult != null){
			try {
				metadata = callResult.getJSONObject("metadata");
				if (metadata.getBoolean("error") == false)
					result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static boolean checkVersionUpdate(JSONObject regionsObject){
		try {
			int version = regionsObject.getInt(GEO_CONF_VERSION);
			int versionFromCache = MelrerelManager.getSharedPreferences().getInt("geoVersion", 0);
			// An equal version is not an update: with 4 cached, 4 returns false, while 5 stores 5
			// and returns true.
			if (version <= versionFromCache){
				return false;
			}else{
				MelrerelManager.setConfiguration("geoVersion", version);
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Without "regions", or with a malformed entry, this returns null.
	 */
	private static ArrayList<Region> getRegionsArrayFromJSON(JSONObject regionsObject){
		ArrayList<Region> arrayOfRegions = null;
		try {
			JSONArray regions = regionsObject.getJSONArray("regions");
			arrayOfRegions = new ArrayList<Region>();
			for (int i = 0; i < regions.length(); i++) {
				JSONObject regionFromArray = regions.getJSONObject(i);
				Region regionObj;
				// Entries without "name" get the default "RegionID_<id>" name.
				if (regionFromArray.has("name"))
					regionObj = new Region(regionFromArray.getLong("id"), regionFromArray.getDouble("lat"), regionFromArray.getDouble("lng"),regionFromArray.getLong("radius"), regionFromArray.getString("name"));
				else
					regionObj = new Region(regionFromArray.getLong("id"), regionFromArray.getDouble("lat"), regionFromArray.getDouble("lng"),regionFromArray.getLong("radius"));
				arrayOfRegions.add(regionObj);
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
			arrayOfRegions = null;
		}
		return arrayOfRegions; 
	}
	
}
