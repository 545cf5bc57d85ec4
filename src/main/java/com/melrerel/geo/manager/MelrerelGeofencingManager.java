/*
 * Keeps the device's registered geofences in step with region data held in a local database and on
 * a server, as a single instance that static methods reach through sThis. On start it either
 * fetches configuration and every region from the server and stores them, or goes straight to a
 * refresh from the database. A refresh runs in two phases: the first call of
 * updateMonitoredRegions connects a GoogleApiClient, onConnected asks for fused location updates,
 * and the first fix calls updateMonitoredRegions again. That second call removes the old fences,
 * loads regions near the location and registers them with one broadcast PendingIntent. Transitions
 * passed to handleEnterExit, and fixes tested against region circles, report enter or exit to the
 * server on background threads, and a report that stores new regions starts another refresh.
 * Flags, the location, the region lists and the last entered and exited ids are static fields that
 * all these paths share.
 */
package com.melrerel.geo.manager;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.geo.api.GeoFencingAPI;
import com.melrerel.geo.model.GeoFencingConfiguration;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionData;
import com.melrerel.geo.model.RegionStatus;
import com.melrerel.geo.persistance.MelrerelGeofencingDB;
import com.melrerel.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The single instance serves as the connection callbacks, the failure listener, the fused
 * LocationListener and the ResultCallback for geofence add and remove, so it is passed as `this`
 * or sThis in each Play services call.
 */
public class MelrerelGeofencingManager implements GoogleApiClient.ConnectionCallbacks,        GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {
    public final static String TAG = MelrerelGeofencingManager.class.getSimpleName();
    /**
     * Each request id is this prefix followed by the numeric region id, so a region with id 42
     * gets the id apx_geofence_42; removing the prefix and calling parseLong recovers 42.
     */
    public static final String GEOFENCE_TAG = "apx_geofence_";
    /**
     * Created eagerly when the class loads; the constructor sets sThis, so sThis and INSTANCE
     * refer to the same object from then on.
     */
    private static final MelrerelGeofencingManager INSTANCE = new MelrerelGeofencingManager();
    /**
     * Milliseconds in one second, used by the two-second sleep and by the location request
     * intervals.
     */
    public static final long SECONDS_IN_MILLI = 1000;
    public static final long MINUTE_IN_SECONDS = 60;
    public static final long HOUR_IN_MINUTES = 60;
    
    /**
     * Static methods use this reference to reach mGoogleApiClient and to hand the instance to Play
     * services as listener or callback.
     */
    static MelrerelGeofencingManager sThis;
    
    // Status Flags
    private static boolean isServiceRunning = false;
    /**
     * Phase flag for updateMonitoredRegions. While it is false, the next call only starts location
     * updates and sets it to true. While it is true, the next call rebuilds the geofences and sets
     * it back to false.
     */
    private static boolean isUpdatingRegions = false;
    /**
     * True from startUpdatingLocations until the first fix in onLocationChanged, which clears it.
     * That first fix takes the full-refresh branch, and while the flag is true,
     * startUpdatingLocations builds no new client.
     */
    private static boolean isUpdatingLocations = false;
    /**
     * Set when removal was asked for while the client was not connected. onConnected then removes
     * the geofences instead of starting location updates, and clears the flag.
     */
    private static boolean isRemovingRegions = false;
    
    // Location Services Configurations and saved state
    private static Location currentLocation = null;
    /**
     * In meters, as returned by Location.distanceTo. onLocationChanged divides it by 1000 to
     * compare in kilometers, so while it is still 0.0 any movement above zero starts a refresh.
     */
    private static double significantDistanceFilter = 0.0;
    
    // Location Services API
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built once on the first onConnected and reused on later connections.
     */
    private static LocationRequest mLocationRequest;
  
    // Geofence Configuration
    private static List<Geofence> mGeofenceList;
    /**
     * Assigned by addRegionsToMonitor and onConnected. It is also passed to removeLocationUpdates
     * in stopUpdatingLocation.
     */
    private static PendingIntent mGeofencePendingIntent;
    
    // Regions Data From DB according to Radius and Location
    private static RegionData mRegionData;
    /**
     * Set by addRegionsToMonitor to the list whose geofences were just built; getInnerRegions
     * returns it.
     */
    private static ArrayList<Region> mRegions;
    
    /**
     * Only the starting value of a local in onEnteredGeofences. That local is overwritten by the
     * parsed id before it is used.
     */
    public static long REGION_TO_CHECK = -1;
    /**
     * Region ids of the last reported enter and exit, with -1 meaning none. The enter and exit
     * handlers and the location check compare against them so the same crossing is not reported
     * twice.
     */
    public static long REGION_LAST_ENTER = -1;
    public static long REGION_LAST_EXIT = -1;
    
    
    
    /**
     * Private, so INSTANCE is the only object and sThis is set exactly once.
     */
    private MelrerelGeofencingManager() {
        sThis = this;
    }
    
    public static MelrerelGeofencingManager getInstance() {
        Log.i(TAG , "getInstance Called");
        return INSTANCE;
    }
    
    /**
     * The flag is set before any work starts. A second call only logs, and the flag stays true
     * even if the fetch finds nothing, until stopService clears it.
     */
    public void startService(){
        if(!isServiceRunning){
            Log.i(TAG , "Geofencing Service Strating" );
            isServiceRunning = true;
            //get shared prefs for current version
            //If version 0 => call loadLocationServicesConfigurationAndFetchRegionsData()
            //Or else call updateMonitoredRegions()
            
            int geofenceVersion = MelrerelManager.getSharedPreferences().getInt("geoVersion", 0);
            // Zero is also the default when the key is missing, so a device that never stored
            // region data takes the full fetch. The fetch runs on its own thread, and this method
            // returns at once.
            if (geofenceVersion == 0){
                //No Regions to Monitor, MUST Fetch from REST API
                loadLocationServicesConfigurationAndFetchRegionsData(); //this will go fetch all the regions from API
            } else {
                Log.i(TAG, "startService Calling updateMonitoredRegions()");
              //Just Update Regions
                updateMonitoredRegions();
            }
        } else {
            Log.i(TAG , "Geofencing Service Already Running" );
        }
    }
    
    /**
     * Called with a Play services event from a broadcast. The context is set first because the
     * report and database calls later read it through MelrerelManager. Any transition value other
     * than the three tested here is ignored.
     */
    public void handleEnterExit(GeofencingEvent event  , Context ctx){
        
        int transition = event.getGeofenceTransition();
        MelrerelManager.setmContext(ctx);
        Log.d("GeofenceBroadcastReceiver" , "handleEnterExit Called , Mode : " + transition);
        if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER) || (transition == Geofence.GEOFENCE_TRANSITION_DWELL)   || (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> arrayGeo = event.getTriggeringGeofences();
            // A missing list returns early, before any id is read.
            if(arrayGeo == null){
                Log.e(TAG , "getTriggeringGeofences() List is Null");
                return;
            }
            // Every triggering id is collected, but the enter and exit handlers read only element
            // 0.
            String[] arrayIDs = new String[event.getTriggeringGeofences().size()];
            
            for(int i=0 ; i< event.getTriggeringGeofences().size() ;i++){
                arrayIDs[i] = event.getTriggeringGeofences().get(i).getRequestId();
            }
            //Handle Transition Mode
            if((transition == Geofence.GEOFENCE_TRANSITION_ENTER) || ( transition == Geofence.GEOFENCE_TRANSITION_DWELL)){
                
                try {
                    
                    // ENTER and DWELL both go to the same handler, and its REGION_LAST_ENTER check
                    // makes a DWELL that follows an ENTER for the same region send nothing more.
                    // Both calls sit in one try block, so any exception is printed and dropped.
                    if(transition == Geofence.GEOFENCE_TRANSITION_ENTER){
                        onEnteredGeofences(arrayIDs);
                    }
                    
                    //a dwell is treated as an enter => calling the enter api
                    if(transition == Geofence.GEOFENCE_TRANSITION_DWELL){
                        onEnteredGeofences(arrayIDs);
                    }
                    
                    
                    } catch (Exception e) {
                    e.printStackTrace();
                }
           
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                try {
                    // Exceptions from parsing or thread start are caught here and in the handler,
                    // so a bad id never reaches the broadcast caller.
                    onExitedGeofences(arrayIDs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
            }    
        }
    }
    
    
    

   /**
    * Only the first triggering id is used. Example: enter 7 leaves LAST_ENTER=7 and LAST_EXIT=-1.
    * Exit 7 then reports, giving LAST_EXIT=7 and LAST_ENTER=-1, so a later entry into 7 reports
    * again. A second exit from 7 only logs.
    */
   private void onExitedGeofences(String arrayIDs[]){
       //report exit region to server in new thread, call update
       
       try{
           // An id without the prefix or with a non-numeric rest throws NumberFormatException,
           // which the catch below prints.
           String regionString = arrayIDs[0].replace(GEOFENCE_TAG, "");
           final long regionToReport = Long.parseLong(regionString);
           if(REGION_LAST_EXIT != regionToReport) {
        	   Log.d(TAG, "onExitedGeofences() Calling reportStatusToServerForRegion(" + arrayIDs[0] + ")");
        	   REGION_LAST_EXIT = regionToReport;
        	   if (REGION_LAST_ENTER == regionToReport) REGION_LAST_ENTER = -1;
        	   
        	   //Report the exit event to the server
               Thread t = new Thread() {
                   public void run() {
                       // The network call runs off the caller's thread. Only a successful report,
                       // one that stored new regions, leads to a refresh of the monitored
                       // geofences.
                       boolean reportFlag = reportStatusToServerForRegionID(regionToReport,false);
                       if (reportFlag){
                           updateMonitoredRegions();
                       }
                   };
               };
               t.start();
           } else {
               Log.d(TAG, "onExitedGeofences() : Already Out of GeoFence(" + arrayIDs[0] + ")");
           }
           
           
       } catch (Exception e){
           e.printStackTrace();
       }
   }
   
   
 
   
   /**
    * The same pattern as the exit path. The static ids are updated before the report thread
    * starts, so a repeat event arriving while the report is still in flight is already treated as
    * a duplicate.
    */
   private void onEnteredGeofences(String arrayIDs[]){
       long regionToReport = REGION_TO_CHECK;
       try {
           String regionString = arrayIDs[0].replace(GEOFENCE_TAG, "");
           
           regionToReport = Long.parseLong(regionString);
           
           // Example: ENTER for region 12 while LAST_ENTER is already 12 only logs.
           if(REGION_LAST_ENTER == regionToReport) {
        	   Log.d(TAG, "onEnteredGeofences() : Still in GeoFence(" + arrayIDs[0] + "),Already Entered it");
           } else {
        	   Log.d(TAG, "onEnteredGeofences() : Calling reportStatusToServerForRegion(" + arrayIDs[0] + ")");
        	   //Save Last Entered Geofence
        	   REGION_LAST_ENTER = regionToReport;
        	   // Clearing the last exit lets a later exit from any region, including this one, be
        	   // reported.
        	   REGION_LAST_EXIT = -1;
        	   
        	   //Report the enter event to the server
               final long theRegionToReportFinalAsLong = regionToReport;
               Thread t = new Thread() {
                   public void run() {
                       boolean reportFlag = reportStatusToServerForRegionID(theRegionToReportFinalAsLong,true);
                       if (reportFlag){
                           updateMonitoredRegions();
                       }
                   };
               };
               t.start();
           }
       } catch (Exception e){
           e.printStackTrace();
       }
   }
   
   
   
   /**
    * Builds a RegionStatus from the app id, region id, event type, local time, default time zone
    * id, device alias and stored geoVersion, then sends it. It returns true only when the response
    * has "regions", those parse to a non-null list, and the database insert succeeds. A response
    * with only "version", or a null response, returns false, so the callers start no refresh.
    */
   @SuppressLint("SimpleDateFormat")
public static boolean reportStatusToServerForRegionID(long regionID , boolean didEnter ){
       boolean reportSuccess = false;
       
       RegionStatus regionStatus = new RegionStatus();
       regionStatus.setAppId(MelrerelManager.getAppId_V3());
       
       
       if (didEnter){
           regionStatus.setRegionId(regionID);
           regionStatus.setEventType(RegionStatus.apxRegionStatusEnter);
       } else {
           regionStatus.setRegionId(regionID);
           regionStatus.setEventType(RegionStatus.apxRegionStatusExit);
       }
       // The pattern has no offset, so the string is the device's local wall-clock time, and the
       // zone travels separately in the time zone field.
       String pattern = "yyyy-MM-dd'T'HH:mm:ss";
       // A new formatter for each call means concurrent report threads never share one
       // SimpleDateFormat instance.
       SimpleDateFormat format = new SimpleDateFormat(pattern);
       regionStatus.setTimeStamp(format.format(new Date()));
       regionStatus.setTimeZone(TimeZone.getDefault().getID());
       regionStatus.setAlias(Melrerel.getDeviceAlias());
       regionStatus.setVersion( MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
       
       int versionFromServer;
       JSONObject reportJSON = GeoFencingAPI.ReportRegionCrossing(regionStatus ,didEnter);
       
       // The stored version is the fallback. It is replaced only when the response carries a
       // readable "version".
       versionFromServer = MelrerelManager.getSharedPreferences().getInt("geoVersion", 0);
       if (reportJSON != null){
           //get version
           if (reportJSON.has("version")) {
       	   
       		   try{
       			   // If the value cannot be read as an int, the exception is logged and
       			   // versionFromServer keeps the stored version.
       			   versionFromServer = reportJSON.getInt("version");
       			   
       		   } catch (Exception e){
       			   Utils.DebugException(e);
       			   reportSuccess = false; 
       		   }
        
           }
           // get list of regions ( add to db )
           if (reportJSON.has("regions")) {
       	   RegionData regionDataToInsert = new RegionData();
           // The new regions are stored under the version from the response, or the stored one
           // when the response had none.
           regionDataToInsert.setVersion(versionFromServer);
           ArrayList<Region> regionsFromServer = GeoFencingAPI.getRegionsFromJSON(reportJSON);
           regionDataToInsert.setRegions(regionsFromServer);
           // Regions that can't be read, or whose version is not newer, replace nothing.
           if (regionsFromServer != null) {
               // The database helper is built on the context set by MelrerelManager, which
               // handleEnterExit refreshes before reports.
               MelrerelGeofencingDB db = new MelrerelGeofencingDB(MelrerelManager.getmContext());
               reportSuccess = db.insertRegionData(regionDataToInsert);
           }
           }
       } else{
    	   // A null response counts as a failed report.
    	   reportSuccess = false; 
       }
       
       return reportSuccess;
   }
    
  
    public static RegionData getmRegionData() {
		return mRegionData;
	}

	/**
	 * Replaces the shared object that updateMonitoredRegions fills and that
	 * checkIfDeviceIsInsideRegionByLocation reads.
	 */
	public static void setmRegionData(RegionData inputRegionData) {
		mRegionData = inputRegionData;
	}

	/* Core Functionality */

	private static void loadLocationServicesConfigurationAndFetchRegionsData() {
		// Both network calls run in order on one new thread, so the configuration, which later
		// supplies the median percentage and the maximum distance filter, is applied before the
		// regions are fetched.
		Log.i(TAG , "loadLocationServicesConfigurationAndFetchRegionsData Called");
   
		Runnable getRegionsRunnable = new Runnable() {
			public void run() {
				GeoFencingConfiguration conf = GeoFencingConfiguration.getInstance();
				JSONObject source = GeoFencingAPI.GetLocationServicesConfiguration();
				conf.GeoFencingConfigurationFromJSON(source);
				fetchRegionsData();
			}
		  };
		  new Thread( getRegionsRunnable ).start();
     }
    
    /**
     * Runs on the thread started above. A null or empty list stores nothing and starts no refresh.
     * A failed insert is only logged, in which case no geofences are registered, although the
     * service flag stays true.
     */
    private static void fetchRegionsData(){
    	Log.i(TAG , "fetchRegionsData Called");
    	ArrayList<Region> listFromAPI =  GeoFencingAPI.GetAllRegions();
    	RegionData regionData = new RegionData();
    	regionData.setRegions(listFromAPI);
    	// GetAllRegions stored the fetched version; insertRegionData saves the version it is given.
    	regionData.setVersion(MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
    	
    	listFromAPI = regionData.getRegions();
    	if ((listFromAPI != null) && (listFromAPI.size() > 0)){
    		Log.i(TAG , "fetchRegionsData regionData.getRegions() OK and has Size of :" + listFromAPI.size());
    		
    		MelrerelGeofencingDB db = new MelrerelGeofencingDB(MelrerelManager.getmContext());
    	
    		// After a successful insert, updateMonitoredRegions starts its first phase, which
    		// connects and waits for a location fix.
    		if (db.insertRegionData(regionData)){
    			Log.i(TAG , "REAL fetchRegionsData regionData.insertRegionData() OK, Updating Monitored Regions");
    			updateMonitoredRegions();
    		} else{
        		Log.e(TAG , "REAL fetchRegionsData regionData.insertRegionData() ERROR");
        	}
    	} 
    }
    
    /*
	 * On the first call starts location updates. Otherwise removes the
	 * currently monitored regions ( geo-fences ), loads the regions closest
	 * to the current (or cached) location from the DB and adds a geofence
	 * for each of them.
     */
    
    public static synchronized void updateMonitoredRegions(){
        Log.i(TAG , "updateMonitoredRegions called");
    	// The method is synchronized on the class, so calls from report threads, the fetch thread
    	// and the location callback run one at a time. The first call only starts location
    	// updates, and the fix that arrives then calls back into the else branch.
    	if (!isUpdatingRegions()) {
    		Log.i(TAG, "isUpdatingRegions = false , Calling startUpdatingLocations()");
    		setIsUpdatingRegions( true);
    		startUpdatingLocations();
    	} else {
    		double longToCheck;
    		double latToCheck;
    		
    		// Cached coordinates are stored as floats and default to 0 when nothing was cached
    		// yet.
    		if(currentLocation == null){
    			Log.i(TAG, "Calling startUpdatingLocations(), Cached Last Location");
    			//If no location was provided yet, get it from the device cache
    			longToCheck = MelrerelManager.getSharedPreferences().getFloat("last_known_longitude", 0);
    			latToCheck = MelrerelManager.getSharedPreferences().getFloat("last_known_lantitude", 0);
    		} else{
    			Log.i(TAG, "Calling startUpdatingLocations(), Current Location");
    			//If location is provided at that point
    	        longToCheck = currentLocation.getLongitude();
    	        latToCheck = currentLocation.getLatitude();
    		}
	        
    		Log.i(TAG, "updateMonitoredRegions: isUpdatingRegions = true");
	        Log.i(TAG, "updateMonitoredRegions : currentLocation-> getLongitude = " + longToCheck + ", getLatitude = " + latToCheck);
    		
    		Log.i(TAG, "updateMonitoredRegions : Calling removeMonitoredRegions");
    		// Old fences are removed, and the shared geofence and region lists are emptied, before
    		// the new ones are loaded.
    		removeMonitoredRegions();
		
			if (mRegionData == null){ 
				mRegionData = new RegionData(); 
			} 
			
			//fetch loaded region data from DB not from server
	        MelrerelGeofencingDB db = new MelrerelGeofencingDB(MelrerelManager.getmContext());
	        // The database chooses regions by proximity to the coordinates. Their list replaces
	        // the regions held in the shared mRegionData.
	        RegionData dataAfterCalc = db.getRegionsByProximityToLatitude(longToCheck, latToCheck);
	        Log.i(TAG, "updateMonitoredRegions : Called getRegionsByProximityToLatitude");
	        mRegionData.setRegions(dataAfterCalc.getRegions());
	        
	        if((mRegionData != null) && (mRegionData.getRegions() !=null) && (mRegionData.getRegions().size() > 0)) {
	        	Log.i(TAG, "updateMonitoredRegions : RegionData Content Exists");
	        	ArrayList<Region> list = mRegionData.getRegions();
	        	
	        	if ((list != null) && (list.size() > 0)){
	        		Log.i(TAG, "updateMonitoredRegions : RegionData Content Size : " + list.size() );
	        		Log.i(TAG, "updateMonitoredRegions : Calling addRegionsToMonitor");
	        		// Only a non-empty list is registered. An empty one leaves nothing monitored
	        		// until the next refresh.
	        		addRegionsToMonitor(list);
	        	} else {
	        		Log.w(TAG, "updateMonitoredRegions : RegionData.getRegions Content Does Not Exists");
	        	}
			} else {
				Log.w(TAG, "updateMonitoredRegions : No RegionData Content");
			}
			
			// Resetting the flag sends the next call back to phase one. onLocationChanged sets it
			// to true first when a refresh should rebuild straight away.
			setIsUpdatingRegions( false);
		}
    }
    
  
    // add new regions by configuration values array
    private static void addRegionsToMonitor(ArrayList<Region> regions){
    	// Registers one geofence for each region through the shared list, then recomputes the
    	// significant distance filter from the same regions. Nothing is registered when the client
    	// is null or not yet connected.
    	Log.i(TAG, "addRegionsToMonitor called");
    	
    	//Should never Happen
    	if (regions == null){
    		Log.e(TAG, "addRegionsToMonitor No Geofences Array to Insert,GeoLoction Disabled");
    		return;
    	}
    	
    	// removeMonitoredRegions sets the list to null, so after a refresh a new list is usually
    	// created here. Otherwise the old one is cleared and reused.
    	if(getGeofenceList() == null) {
    		setGeofenceList( new ArrayList<Geofence>());
    		Log.i(TAG, "addRegionsToMonitor init Geofences Array");
    	} else {
    		getGeofenceList().clear();
    		Log.i(TAG, "addRegionsToMonitor Clearing existing Geofences Array");
    		
    	}
    	
    	// Save the regions to Save Region Data (for NOT having to hit DB again)
    	setInnerRegions(regions);
    	
    	for ( Region dataPoint : regions){
    		Log.i(TAG,  "Adding DataPoint :ID=" + dataPoint.getId() 
					    + ",LAT=" + dataPoint.getLat() 
						+ ",:LON=" + dataPoint.getLon()
						+ ",RADIUS=" + dataPoint.getRadius() );
    		
    		// The prefix plus the numeric id, which the transition handlers parse back.
    		String requestId = GEOFENCE_TAG + dataPoint.getId();
    		
    		// A circle around the region's center with the region's radius in meters. It never
    		// expires and reports all three transitions. The loitering delay is in milliseconds, 5
    		// * 100 = 500, so a DWELL can follow an ENTER about half a second later.
    		Geofence locationToAdd = new Geofence.Builder()
            .setRequestId(requestId)
            .setCircularRegion(
            		dataPoint.getLat(),
            		dataPoint.getLon(),
            		dataPoint.getRadius())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_DWELL | 
                Geofence.GEOFENCE_TRANSITION_ENTER | 
                Geofence.GEOFENCE_TRANSITION_EXIT)
            .setLoiteringDelay(5 * 100)
            .build();
    		getGeofenceList().add(locationToAdd);
    	}
    	
    	int listSize = 0;
    	
    	if (getGeofenceList() != null){
    		listSize = getGeofenceList().size();
    	}
    	
    	Log.i(TAG, "addRegionsToMonitor Geofences Array Size:" + listSize);
    	
    	// listSize equals the region count, so this only skips registration when regions was
    	// empty.
    	if ((getGeofenceList() != null) && (listSize > 0)){
    		Log.i(TAG, "addRegionsToMonitor::LocationServices.GeofencingApi.addGeofences called");
    		   
    	   	if (sThis.mGoogleApiClient != null){
    			// connect() returns before the connection is made, so right after it the check
    			// below normally still sees the client as not connected, and this call then adds
    			// nothing and leaves the filter unchanged.
    			if (sThis.mGoogleApiClient.isConnected() == false){
    				//should not get here - since we connect in the very beginning since we remove the fences and then calling this function
    				sThis.mGoogleApiClient.connect();
    			}
    			
    			if (sThis.mGoogleApiClient.isConnected()) {
        			mGeofencePendingIntent = getGeofencePendingIntent();
        			if (mGeofencePendingIntent!=null){
        				GeofencingRequest geoFencingRequest = getGeofencingRequest(getGeofenceList());
        				// The add result reaches onResult, which only logs it.
        				LocationServices.GeofencingApi.addGeofences( sThis.mGoogleApiClient,  geoFencingRequest, mGeofencePendingIntent ).setResultCallback(sThis);
        				Log.i(TAG, "addRegionsToMonitor::LocationServices.GeofencingApi.addGeofences Called in Success");
        			}
        			// Runs only after a connected registration attempt, because it may ask the
        			// same client for the last location.
        			updateSignificantDistanceFilterByRegions(regions);
    			}
    	   	} else {
    	   		Log.w(TAG, "addRegionsToMonitor - No mGoogleApiClient for Adding Geofences");
    	   	}
    	} else {
    		Log.w(TAG, "addRegionsToMonitor - No Geofences to Add for monitoring");
    	}

    }
    
    
    private static PendingIntent getGeofencePendingIntent() {
    	Intent intent = new Intent("com.melrerel.geo.intents.ACTION_RECEIVE_GEOFENCE");
    	// Request code 0 and this action identify the single broadcast PendingIntent.
    	// FLAG_UPDATE_CURRENT keeps the existing one, which the added geofences were registered with.
    	return PendingIntent.getBroadcast(MelrerelManager.getmContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );    
    }
    
    /**
     * Adds every geofence in the list to one request. With all three initial triggers set, a fence
     * the device is already inside when it is added can fire ENTER and DWELL at once, and one it
     * is outside of can fire EXIT.
     */
    private static GeofencingRequest getGeofencingRequest(List<Geofence> list) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(list);

        builder.setInitialTrigger(
        		  GeofencingRequest.INITIAL_TRIGGER_ENTER
        		| GeofencingRequest.INITIAL_TRIGGER_DWELL
        		| GeofencingRequest.INITIAL_TRIGGER_EXIT);
        Log.d(TAG , "getGeofencingRequest , GeoFences size :" + list.size());
        return builder.build();
    }
    
  
    /**
     * Sets the filter to the distance from the current location to one chosen region, with a floor
     * of 1 m and a cap at the configured maximum. Example: 10 regions with a median percentage of
     * 0.5 give index 5, the sixth region. If it lies 3200 m away and the maximum is 2000, the
     * filter becomes 2000 m.
     */
    private static void updateSignificantDistanceFilterByRegions(ArrayList<Region> regions){
    	GeoFencingConfiguration conf = GeoFencingConfiguration.getInstance();
    	// index of the region picked as the median point = size of the regions * median_percentage
    	int indexAsPercentageOfMedian = (int) (regions.size()  * conf.getMedianPercentage());
    	Log.i(TAG, "updateSignificantDistanceFilterByRegions indexAsPercentageOfMedian : " + indexAsPercentageOfMedian);
    	
    	// An index of 0 or below, for example 1 region at 0.5 giving (int)0.5 = 0, leaves the
    	// previous filter unchanged.
    	if (indexAsPercentageOfMedian <= 0){
    		Log.e(TAG, "indexAsPercentageOfMedian Error");
    		return;
    	}
    	
    	Region r = regions.get(indexAsPercentageOfMedian);
    	
    	Location medianLocation = new Location(GEOFENCE_TAG + r.getId());
  	   	medianLocation.setLongitude(r.getLon());
  	   	medianLocation.setLatitude(r.getLat());
    	
    	if(currentLocation == null){
    		// Falls back to the fused provider's last location when no fix has been stored. That
    		// value may itself be null, which the next check handles.
    		currentLocation = LocationServices.FusedLocationApi.getLastLocation(sThis.mGoogleApiClient);
    	}
    	if (currentLocation == null){
    		Log.e(TAG, "updateSignificantDistanceFilterByRegions No Location Yet");
    		return;
    	}
       
    	//least filter distance
    	float distanceFilter = medianLocation.distanceTo(currentLocation);
    	// Example: a distance of 0.4 m is raised to 1 m.
    	if (distanceFilter < 1){
    		distanceFilter = 1.0f; 
    	}
    	
    	//max distance filter
    	double maxDistanceFilter = conf.getMaxDistanceFilter();
    	
    	setSignificantDistanceFilter( (distanceFilter < maxDistanceFilter) ? distanceFilter : maxDistanceFilter);
    	
    }
    
    /**
     * Works only when Play services reports success. currentLocation is cleared so that the coming
     * fix becomes the new position. Until then, updateMonitoredRegions falls back to the cached
     * coordinates.
     */
    private static void startUpdatingLocations( ) {
    	Log.i(TAG, "startUpdatingLocations called");
    	if (isAuthorizationStatusOK()){
    		if ( isUpdatingLocations() == false ){
    			setUpdatingLocations( true) ;
    			setCurrentLocation( null);
    			startUpdatingLocation();
    		}  
    	} else {
    		Log.e(TAG , "Error , no Access to GeoFencing in AndroidManifest.xml"); 
    	}
    }
    
    
    /**
     * Building the client disconnects any previous one. The rest of the work happens in
     * onConnected once the asynchronous connection succeeds.
     */
    private static void startUpdatingLocation(){
    	Log.i(TAG, "startUpdatingLocation calling buildGoogleApiClient()");
    	sThis.buildGoogleApiClient();
    	//continues in onConnected()
    }
    

    
    /**
     * Returns true only when isGooglePlayServicesAvailable returns SUCCESS. Any other code stops
     * location updates from starting.
     */
    private static boolean isAuthorizationStatusOK(){
    	
    	 int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable( MelrerelManager.getContext());
    	    if(resp == ConnectionResult.SUCCESS){
    	        return true;
    	    }else{
    	        return false;
    	    }
        
    }

    /**
     * Runs on its own thread, started from onLocationChanged. A non-null response is applied as
     * the new configuration, and a null one calls declareAsUpdated instead.
     */
    private static void checkIfConfigurationUpdateRequired(){
    	
    	GeoFencingConfiguration conf = GeoFencingConfiguration.getInstance();
    	JSONObject source = GeoFencingAPI.CheckIfConfigurationNeedsUpdate();
    	if(source != null){
    		conf.GeoFencingConfigurationFromJSON(source);
    	} else{
    		conf.declareAsUpdated();
    	}
    	
    }
    
    public void stopService(){
        // Clearing the flag first lets a later startService run again. The last entered and exited
        // ids and the cached location are not reset here.
        if (isServiceRunning == false){
              Log.i(TAG , "Geofencing Service Already Stopped" );
            return ;
        } else {
        	Log.i(TAG , "Geofencing Service Stopping..." );
        }
        // Order: geofences are removed while the client may still be connected, then location
        // updates are removed and the client disconnected, then the broadcast PendingIntent is
        // cancelled, and the ORMLite helper is released last.
        isServiceRunning =  false;
        removeMonitoredRegions();
        stopUpdatingLocation();
        stopUpdatingSignificantLocation();
        OpenHelperManager.releaseHelper();
    }
    
    public static boolean isServiceRunning(){
    	return isServiceRunning;
    }
    
    /**
     * Cancelling works because getGeofencePendingIntent returns the same request code and action.
     * Any exception is reported through Utils.Error and not rethrown.
     */
    private static void stopUpdatingSignificantLocation(){
        try {
        	
        	Log.i(TAG , "stopUpdatingSignificantLocation called" );
            // The PendingIntent that was registered for the geofences, so cancelling it stops
            // their broadcasts.
            PendingIntent pIntent = getGeofencePendingIntent();
            if (pIntent != null){
            	pIntent.cancel();
            	Log.i(TAG , "stopUpdatingSignificantLocation Stopped PendingIntent" );
            } else {
            	Log.w(TAG , "stopUpdatingSignificantLocation No PendingIntent to Cancel" );
            }
        } catch (Exception e) {
            Utils.Error("Error Stopping SignificantLocation, Error will be printed as a stack");
        }
    }
    
    /**
     * Builds a Location from the cached float coordinates, with -1 for each one that was never
     * stored.
     */
    public Location getLastKnowLocationFromCache(){
    	Location lastKnownLocationFromCache = new Location(GEOFENCE_TAG + "_last_know_Location");
    	
    	lastKnownLocationFromCache.setLongitude(MelrerelManager.getSharedPreferences().getFloat("last_known_longitude", -1));
    	lastKnownLocationFromCache.setLatitude(MelrerelManager.getSharedPreferences().getFloat("last_known_lantitude", -1));
    	
    	return lastKnownLocationFromCache;
    }
    
    /**
     * Clears isUpdatingLocations so a later startUpdatingLocations can reconnect. Updates are
     * removed for both the PendingIntent and this listener, and the client is then disconnected.
     * If the client is not connected, nothing is removed.
     */
    private static void stopUpdatingLocation() {
        Log.i(TAG , "stopUpdatingLocation called" );
        setUpdatingLocations( false);

        if (sThis.mGoogleApiClient != null){
        	if (sThis.mGoogleApiClient.isConnected()) {
        		LocationServices.FusedLocationApi.removeLocationUpdates(sThis.mGoogleApiClient, mGeofencePendingIntent);
        		LocationServices.FusedLocationApi.removeLocationUpdates(sThis.mGoogleApiClient, sThis);
        		sThis.mGoogleApiClient.disconnect();
        		Log.i(TAG , "stopUpdatingLocation LocationsServices.API Stopped" );
        	} else {
        		Log.w(TAG , "stopUpdatingLocation LocationsServices.API No Connected" );
        	}
        } else {
        	Log.w(TAG , "stopUpdatingLocation LocationsServices.API Not Available/Null" );
        }
    }
    
    /**
     * Synchronized on the class. When connected, it removes every geofence registered with the
     * shared PendingIntent. Otherwise it builds a new client and leaves the removal to onConnected
     * through isRemovingRegions. In both cases the local lists are emptied at once.
     */
    private static synchronized void removeMonitoredRegions(){
        Log.d(TAG , "removeMonitoredRegions called" );
        
        if (sThis.mGoogleApiClient != null){
        	isRemovingRegions = true;
        	if (sThis.mGoogleApiClient.isConnected() == false){
        		Log.w(TAG , "removeMonitoredRegions::mGoogleApiClient.isConnected() = False, Build Again" );
        		// removal continues in onConnected() while isRemovingRegions is set
        		sThis.buildGoogleApiClient();
        		
        		 // The sleep is 2 * 1000 = 2000 ms. It runs while the class lock is held, so other
        		 // synchronized static methods wait for it, including an updateMonitoredRegions
        		 // call that invoked this method.
        		 if (sThis.mGoogleApiClient.isConnecting()){
        			 try {
                     	Log.i(TAG , "removeMonitoredRegions sleep for 2 Sec to Connect to GoogleAPIClient" );
     					Thread.sleep(2* SECONDS_IN_MILLI);
     				} catch (InterruptedException e) {
     					e.printStackTrace();
     				}
             	}
        		
        	} else {
        		Log.d(TAG , "removeMonitoredRegions::mGoogleApiClient.isConnected() = True , Removing" );
        		// Removal is asynchronous, and its status reaches onResult. The flag is cleared
        		// because this removal needs no follow-up in onConnected.
        		LocationServices.GeofencingApi.removeGeofences(
                    	sThis.mGoogleApiClient,getGeofencePendingIntent()).setResultCallback(sThis);
        		isRemovingRegions = false;
        	}
        } else {
        	Log.w(TAG , "removeMonitoredRegions::mGoogleApiClient = null" );
        }
        
        // Nulling the list makes addRegionsToMonitor create a new one on the next refresh.
        if (getGeofenceList() != null){
        	Log.i(TAG , "Clearing Geofence List" );
        	getGeofenceList().clear();
        	setGeofenceList( null);
        }
        
        // The list is emptied in place, so the location check finds no regions until
        // updateMonitoredRegions fills mRegionData again.
        if ((mRegionData != null) && (mRegionData.getRegions() != null) ){
        	Log.i(TAG , "Clearing Region Data List" );
        	mRegionData.getRegions().clear();

        }
    }
    


	/* Location Services API Callbacks */
    protected synchronized void buildGoogleApiClient() {
        // Any previous client is disconnected before it is replaced, so only the newest one stays
        // in use. The connection completes asynchronously, and the callbacks arrive on this
        // instance.
        Log.i(TAG , "buildGoogleApiClient called" );
        if (mGoogleApiClient != null){
        	mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(MelrerelManager.getContext())
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
        
        mGoogleApiClient.connect();
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logs the result.
		Log.i(TAG , "onConnectionFailed : " + result.toString() );
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        // Handles two cases. With isRemovingRegions set, it finishes a pending geofence removal.
        // Otherwise it reads the last location, starts high-accuracy updates with this instance as
        // listener, caches the location and refreshes the PendingIntent field.
        Log.i(TAG , "Android LocationServices Connected Successfully" );
        
        if (isRemovingRegions) {
        	Log.i(TAG , "onConnected::isRemovingRegions = true"  );
        	
	    	// Inside this callback the client is normally connected. The else branch asks it to
	    	// connect again.
	    	if (mGoogleApiClient.isConnected()){
	    		Log.i(TAG , "onConnected::isRemovingRegions.isConnected = true"  );
	    		LocationServices.GeofencingApi.removeGeofences(
	            	    	sThis.mGoogleApiClient,getGeofencePendingIntent()).setResultCallback(sThis);
	    		isRemovingRegions = false;
	    	} else {
	    		Log.i(TAG , "onConnected::isRemovingRegions.isConnected = false"  );
	    		sThis.mGoogleApiClient.connect();
	    	}
    	} else {
    		Log.i(TAG , "onConnected::isRemovingRegions = false"  );
    		// The last location may be null, in which case the cache call below only logs.
    		currentLocation = LocationServices.FusedLocationApi.getLastLocation(sThis.mGoogleApiClient);
	    	if (mLocationRequest == null) {
	    		Log.d(TAG , "onConnected::LocationRequest.create()" );
	    		mLocationRequest = LocationRequest.create()
	    			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY ) //best accuracy
			    	.setInterval(10 * SECONDS_IN_MILLI) 			 // Update location every 10 seconds
			    	.setFastestInterval(5 * SECONDS_IN_MILLI);       // Update location max. every 5 seconds
	    	}
	    	
	    	Log.i(TAG , "onConnected::FusedLocationApi.requestLocationUpdates()" );
	    	LocationServices.FusedLocationApi.requestLocationUpdates(sThis.mGoogleApiClient, mLocationRequest, sThis);
	    	
	    	// Save location to cache
            sThis.CacheLastKnowLocation();
	        
	    	
		    mGeofencePendingIntent = getGeofencePendingIntent();
    	}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only logs; location updates resume if the client reconnects.
		Log.i(TAG , "onConnectionSuspended : " + cause   );
		
	}
	
	
	/* Location Services LocationListener Methods */
		
	@Override
	public void onLocationChanged(Location location) {
		// The first fix after startUpdatingLocations takes this branch: it clears the flag, stores
		// and caches the fix, and refreshes. isUpdatingRegions is still true from phase one, so
		// the refresh rebuilds the geofences at once.
		if ( (isUpdatingLocations()) && (location != null) ){
			Log.i( TAG ,  "isUpdatingLocations == True , location != null");
			setUpdatingLocations( false);
			currentLocation = location;
			
	        // Save location to cache
	        CacheLastKnowLocation();
	        
			Log.i( TAG ,  "onLocationChanged Calling updateMonitoredRegions()");
			updateMonitoredRegions();
		}else {
	        //check if should update
			if (location != null){
				float distanceFromCurrentToNewLocation = 0;
				// With no earlier position, the distance stays 0 and only a negative filter could
				// start a refresh.
				if(currentLocation == null){
					Log.d( TAG, "currentLocation == null" );
				} else {
					Log.d( TAG, "currentLocation Cached = (lon:" + currentLocation.getLongitude() + ",lat:" + currentLocation.getLatitude() + ")" );
					Log.d( TAG, "currentLocation From GPS = (lon:" + location.getLongitude() + ",lat:" + location.getLatitude() + ")" );
					// distanceTo is in meters, so dividing by 1000 gives kilometers. Example: 2100
					// m gives 2.1 km.
					distanceFromCurrentToNewLocation = currentLocation.distanceTo(location)/1000;
				}
				
				//report crossings of the currently monitored regions by the new location
				checkIfDeviceIsInsideRegionByLocation(location);
				
				Log.d( TAG, "distanceFromCurrentToNewLocation (KM) = " + distanceFromCurrentToNewLocation + ", getSignificantDistanceFilter (KM)= " + (getSignificantDistanceFilter() / 1000) + "," +
						    "Speed of Location (Meters/Second) : " + location.getSpeed() + ", Bearing of Location : " + location.getBearing() );
				// The position is replaced on every fix, so the next distance is measured from
				// this fix, not from where the fences were built. Example: with a 1000 m filter,
				// fixes 300 m apart never start a refresh.
				currentLocation = location;
				// check according to set filter distance, both in KM
	        	if (distanceFromCurrentToNewLocation > (getSignificantDistanceFilter() / 1000)) {
	        		Log.i( TAG, "Should update Monitored Regions" );
	        		// Setting the flag to true first makes updateMonitoredRegions rebuild the
	        		// fences straight away instead of reconnecting. Example: a 1500 m filter is
	        		// 1.5 km, and a move of 2.1 km passes this test.
	        		setIsUpdatingRegions( true);
	        		updateMonitoredRegions();
	        	} else {
	        		// not updating monitored regions
	        		Log.i( TAG, "Should not update Monitored Regions" );
	        		setIsUpdatingRegions( false);
	        	}
				
	        	//check if configuration update needed
	        	GeoFencingConfiguration conf = GeoFencingConfiguration.getInstance();
	        	// The configuration check makes a network call, so it runs on a new thread and the
	        	// location callback is not blocked.
	        	if (conf.isUpdateNeededCalculate() == true){
		        	Log.i( TAG, "Checking for Geo Conf Update" );
	        		new Thread() {
	        			public void run() {
	        				checkIfConfigurationUpdateRequired();
	        			};
	        		}.start();
	        	} else {
					Log.i( TAG, "No Need for Checking  Geo Conf Update" );

	        	}
			}else {
				Log.e( TAG, "No Location to check" );
			}
		}
	}
	
	/**
	 * Stores the position under the two shared-preference keys that updateMonitoredRegions and
	 * getLastKnowLocationFromCache read. The values are cast to float, so precision beyond what a
	 * float holds is lost. The success log appears only when both writes succeed.
	 */
	private void CacheLastKnowLocation(){
		if(currentLocation == null){
			Log.i( TAG, "Cannot cache current location, was not provided yet" );
		} else {
			final double lastLon =  currentLocation.getLongitude();
            boolean didCacheLastLocationLon = MelrerelManager.setConfiguration("last_known_longitude", (float)lastLon);
            final double lastLat =  currentLocation.getLatitude();
            boolean didCacheLastLocationLat = MelrerelManager.setConfiguration("last_known_lantitude", (float)lastLat);
            
            if(didCacheLastLocationLon && didCacheLastLocationLat){
            	Log.i( TAG, "Cached currentLocation in SDK , (Lon:" + lastLon + ",Lat:" + lastLat +")" );
            }
		}
	}
	
	
	
	/**
	 * 
	 * @param region
	 * @param didEnter
	 * @return true if report success and false if failure, either report to
	 *         the server failed or log issue
	 */
	public static boolean reportStatusToServerForRegion(Geofence region, boolean didEnter ){
	       // A null geofence returns false without any server call. A request id whose rest is not
	       // numeric throws NumberFormatException to the caller.
	       boolean reportSuccess = false;
	       if (region == null){
	    	   Utils.Error("no region to report status on");
	    	   return reportSuccess;
	       }
	       
	       long regionID = Long.parseLong(region.getRequestId().replace(GEOFENCE_TAG, ""));
	       return reportStatusToServerForRegionID(regionID, didEnter);
	   }
	
	
	/**
	 * Only the first region in list order that contains the location is handled; the loop stops
	 * there. Reports run on a thread of their own.
	 */
	private static synchronized void checkIfDeviceIsInsideRegionByLocation(Location updatedLocation){
		
		// Distances are in meters. Example: a center 120 m away with radius 100 gives 20, which is
		// outside, while 80 m away gives -20, which is inside. The map from bare ids to registered
		// geofences is rebuilt for each region checked.
		if ((mRegionData != null) && (mRegionData.getRegions() != null)){
			ArrayList<Region> regionsToFilterFrom = mRegionData.getRegions();
			for (Region regionCenterToCheck : regionsToFilterFrom){
					Location centerOfRegion = new Location(GEOFENCE_TAG + regionCenterToCheck.getId());
					centerOfRegion.setLatitude(regionCenterToCheck.getLat());
					centerOfRegion.setLongitude(regionCenterToCheck.getLon());
					float distance = centerOfRegion.distanceTo(updatedLocation);
					
					 // subtract the radius of the region, a result <= 0 means the location is inside it
					distance = distance - regionCenterToCheck.getRadius();
					Map<String, Geofence> mapOfGeofences = new HashMap< String, Geofence>();
					Geofence findRegion = null;
					for(Geofence regionToEnter : getGeofenceList()){
						mapOfGeofences.put(regionToEnter.getRequestId().replace(GEOFENCE_TAG , ""), regionToEnter);
					}
					
					// Regions the location lies outside of are skipped, and the loop moves on to
					// the next region.
					if (distance <= 0 ){
						
						for(Geofence g : getGeofenceList()){
							//Want to:
							//1.Report the device is in the closest region to its center
							//2.Check if it equals what we have last saved as the report region
							// if last saved does not equal current closest region, report "Exit" for last saved and "Enter" on the current
							// update the latest save with the correct report values

							//need region id to compare
	   
							String extractedRequestID = g.getRequestId().replace(GEOFENCE_TAG, "");
							
							
							String extractedRegionID = String.valueOf(regionCenterToCheck.getId());
							// Ids are compared as decimal strings, so ignoring case changes
							// nothing for them.
							if(extractedRequestID.equalsIgnoreCase(extractedRegionID)==true){
								
								Log.i(TAG , "checkIfDeviceIsInsideRegionByLocation - report : RegionID:" + regionCenterToCheck.getId() + ",ReqID:" + extractedRequestID +",lat:" + regionCenterToCheck.getLat() + ",lon:" + regionCenterToCheck.getLon());
								
								String lastEnteredRegionID = String.valueOf(REGION_LAST_ENTER);
								// Reports happen only once REGION_LAST_ENTER holds a region, -1
								// meaning none. On a change, the exit for the old region is sent
								// before the enter for the new one.
								if(!lastEnteredRegionID.equalsIgnoreCase("-1")){
									
									//in case it is different, need to report exit on old one and enter on the new one
									
									if(lastEnteredRegionID.equalsIgnoreCase(extractedRegionID)==false){
										Log.i(TAG,"Report Exit on RegionID " + lastEnteredRegionID);
										//find region ID in map and report it
										 findRegion = mapOfGeofences.get(lastEnteredRegionID);
										final Geofence exitRegion = findRegion;
										// The ids are updated on this thread at once, before
										// either report completes, so the next fix inside the same
										// region sees a match and sends nothing.
										REGION_LAST_EXIT = REGION_LAST_ENTER;
										
										
										Log.i(TAG,"Report Enter on RegionID " + extractedRegionID);
										//parse current Region ID and report it
										findRegion = mapOfGeofences.get(extractedRegionID);
										final Geofence enterRegion = findRegion;
										// Both reports go to the server in this order, off the location callback's thread.
										new Thread() {
											public void run() {
												reportStatusToServerForRegion(exitRegion, false);
												reportStatusToServerForRegion(enterRegion, true);
											};
										}.start();
										
										//save current region ID as the region to report
										REGION_LAST_ENTER = regionCenterToCheck.getId();
									}
									else{
										Log.i(TAG,"No Report Exit on RegionID " + extractedRegionID);
									}
								}
								
							}

						}
					//In case we find the closest region, stop checking
						break;
					}
					
			}
		} else {
			Log.e(TAG, "No Region Data, Check if DB has data points to load");
		}
	}
	

	/**
	 * Receives the status of each geofence add and remove. It only logs it, and a failure is not
	 * retried.
	 */
	@Override
	public void onResult(Status result) {
		
		Log.d(TAG, "onResult() GeofenceStatusCodes : " + GeofenceStatusCodes.getStatusCodeString( result.getStatusCode()  ));
		
		if( result.isSuccess() == false)  {
			Log.w(TAG, "onResult() false : " + result.getStatusCode());
			
		} else {
			Log.i(TAG, "onResult() true : " + result.getStatusCode());
		}
	
	}
	

	   /**
	    * Shared with updateMonitoredRegions, onLocationChanged and the distance filter
	    * computation. startUpdatingLocations sets it to null.
	    */
	   public static Location getCurrentLocation() {
			return currentLocation;
		}

	   public static void setCurrentLocation(Location currentLocation) {
			MelrerelGeofencingManager.currentLocation = currentLocation;
		}
		/**
		 * The value in meters that onLocationChanged compares, as kilometers, against the distance
		 * between successive fixes.
		 */
		public static double getSignificantDistanceFilter() {
			return significantDistanceFilter;
		}

		public static void setSignificantDistanceFilter(
				double significantDistanceFilter) {
			MelrerelGeofencingManager.significantDistanceFilter = significantDistanceFilter;
		}

		/**
		 * May be null between a removal and the next registration.
		 * checkIfDeviceIsInsideRegionByLocation iterates it directly.
		 */
		public static List<Geofence> getGeofenceList() {
			return mGeofenceList;
		}

		public static void setGeofenceList(List<Geofence> mGeofenceList) {
			MelrerelGeofencingManager.mGeofenceList = mGeofenceList;
		}


		public static ArrayList<Region> getInnerRegions() {
			return mRegions;
		}

		public static void setInnerRegions(ArrayList<Region> mRegions) {
			MelrerelGeofencingManager.mRegions = mRegions;
		}

		/**
		 * This flag is read by updateMonitoredRegions to choose between starting location updates
		 * and rebuilding the fences.
		 */
		public static boolean isUpdatingRegions() {
			return isUpdatingRegions;
		}

		public static void setIsUpdatingRegions(boolean isUpdatingRegions) {
			MelrerelGeofencingManager.isUpdatingRegions = isUpdatingRegions;
		}

		/**
		 * This flag is read by startUpdatingLocations and onLocationChanged to tell the first fix
		 * apart from later ones.
		 */
		public static boolean isUpdatingLocations() {
			return isUpdatingLocations;
		}

		public static void setUpdatingLocations(boolean isUpdatingLocations) {
			MelrerelGeofencingManager.isUpdatingLocations = isUpdatingLocations;
		}

}
