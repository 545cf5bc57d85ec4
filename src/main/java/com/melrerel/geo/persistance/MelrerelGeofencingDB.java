/*
 * Keeps downloaded geofence regions in SQLite and hands back up to 100 of them ordered for a
 * position. insertRegionData replaces the table wholesale, inserts the regions in one transaction
 * and records the data version under the geoVersion key only when that transaction succeeds.
 * getRegionsByProximityToLatitude loads every row through selectRecords, scores each with
 * calculateDistance, then sorts and truncates the list.
 */
package com.melrerel.geo.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.geo.model.Region;
import com.melrerel.geo.model.RegionData;
import com.melrerel.geo.model.RegionFromOrigin;
import com.melrerel.geo.utils.GeofencingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns one writable SQLiteDatabase for the Region table. The handle is closed after every bulk
 * insert and is reopened by insertRegionData and selectRecords.
 */
public class MelrerelGeofencingDB {
	private GeofencingSQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Counts failed row inserts and is never reset, so it accumulates across calls on this
	 * instance.
	 */
	private int numOfErrorRegions = 0;

	public static final String REGION_TABLE = "Region";
    public static final String ID_COLUMN = "id";
    public static final String LAT_COLUMN = "lat";
    public static final String LON_COLUMN = "lon";
    public static final String RADIUS_COLUMN = "radius";
    public static final String NAME_COLUMN = "name";
	
	public MelrerelGeofencingDB(Context context){
		dbHelper = new GeofencingSQLiteOpenHelper(context);
		database = dbHelper.getWritableDatabase();   
	}
	
	/**
	 * Values go in as strings; the declared column types give SQLite integer and real affinity, so
	 * numeric text is stored as numbers. Returns -1 on failure, for example when a second region
	 * reuses an id and breaks the primary key.
	 */
	public long createRecords(String id, String lat, String lon, String radius ,String name) {
	  ContentValues values = new ContentValues();
	  values.put(ID_COLUMN, id);
	  values.put(LAT_COLUMN, lat);
	  values.put(LON_COLUMN, lon);
	  values.put(RADIUS_COLUMN, radius);
	  values.put(NAME_COLUMN, name);
	  return database.insert(REGION_TABLE, null, values);
	} 
	
	/**
	 * Distinct query over the five columns with no filter or order; identical rows collapse to
	 * one, the cursor starts on its first row and the caller must close it.
	 */
	public Cursor selectRecords() {
		if(!database.isOpen()){
			Log.e("MelrerelGeofencingDB" , ": DB is Closed , Try to Open");
			database = dbHelper.getWritableDatabase();
		}
		
		String[] cols = new String[] {ID_COLUMN,LAT_COLUMN,LON_COLUMN,RADIUS_COLUMN,NAME_COLUMN};
		Cursor mCursor = database.query(true, REGION_TABLE,cols,null
						, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst(); 
		}
		return mCursor;        
	}
	
	
	public void dropRegionTable(){
		database.execSQL("DROP TABLE IF EXISTS "+ REGION_TABLE);
	}
	
	public boolean insertRegionData(RegionData regionData){
		if(!database.isOpen()){
			database = dbHelper.getWritableDatabase();
		}
		// This runs before the transaction begins, so the old rows are gone even if the later
		// inserts roll back.
		dropRegionTable();
		database.execSQL(GeofencingSQLiteOpenHelper.DATABASE_CREATE);
		boolean success = prepareBulksAndInsert(regionData.getRegions());
		
		if(success){
			MelrerelManager.setConfiguration("geoVersion", regionData.getVersion() );
			return true;
		}
		else{
			Log.e("MelrerelGeofencingDB" , ": Failed to Insert into Table");
			return false;
		}	
	}

	
	private boolean prepareBulksAndInsert(ArrayList<Region> regions) {
		boolean sqlResult = false;
		// One transaction for the whole batch, so a failure rolls back every insert made by this
		// call.
		database.beginTransaction();
		
		boolean error = insertRegions(regions);
		
		if (error){
			Log.w("MelrerelGeofencingDB", "insertRegions() Failed, Will Return False");
		}
		else{
			Log.i("MelrerelGeofencingDB", "insertRegions() Success, Will Return True");
			sqlResult = true;
			database.setTransactionSuccessful();
		}
	  
		// endTransaction commits only if setTransactionSuccessful ran; closing the handle here is
		// why insertRegionData and selectRecords check isOpen first.
		database.endTransaction();
		database.close();
	  
	    return sqlResult;
	}
	
	private boolean insertRegions(ArrayList<Region> array) {
		// Returns true for failure, decided only by a null list; per-row failures, flagged true by
		// insertRegion, go into numOfErrorRegions while count tallies successes.
		boolean error = false;
	
		if(array!=null){
			int count=0;
			long startTime = System.currentTimeMillis();
			for (Region regionToInsert : array) {
				boolean result = insertRegion(regionToInsert);
				
				if(result){
					numOfErrorRegions++;
				}
				else{
					count++;
				}			
			}
			
			long endTime = System.currentTimeMillis();
			Log.d("MelrerelGeofencingDB", "Time of Insertion SQLite is " + (endTime-startTime)+ ", Count is " + count);
			Log.d("MelrerelGeofencingDB", "Total of Failed Regions into DB : "+GeofencingSQLiteOpenHelper.DATABASE_NAME +
					" is " + numOfErrorRegions + ", Total time is " + (endTime-startTime));
			
			error = false;
		}
		else{
			Log.w("MelrerelGeofencingDB", "No Regions to Insert into DB : "+GeofencingSQLiteOpenHelper.DATABASE_NAME);
			error = true;
		}
		
		return error;
	}
	
	/**
	 * Returns true on failure: a null region or -1 from createRecords.
	 */
	private boolean insertRegion(Region region){
		boolean error = false;
		if(region!=null){
			long res = createRecords(String.valueOf(region.getId())
					, String.valueOf(region.getLat()) , String.valueOf(region.getLon())
					, String.valueOf(region.getRadius()), region.getName());

			if(res!=-1){
				error = false;
			}
			else{
				error = true;
			}
		}
		else{
			Log.w("MelrerelGeofencingDB", "No Region to Insert into DB");
			error = true;
		}
		
		return error;
	}
	
	/**
	 * Returns in kilometres the great-circle distance from (lat2, lon2) to the edge of a circle of
	 * radius metres around (lat1, lon1), reached by stepping radius/1000 km from the centre along
	 * the bearing to the target. Example: radius 1000 and a target 5 km due north give a waypoint
	 * 1 km north and a result of about 4 km.
	 */
	public static double calculateDistance(double lat1, double lon1, double lat2,double lon2, double radius)
	  {
		double bearing = GeofencingUtils.getInstance().bearingFromCurrentLocationToDestination(lat1, lon1, lat2, lon2);
		GeofencingUtils.WayPoint wayPoint = GeofencingUtils.getInstance().wayPointByBearingAndDistance(Math.toRadians(bearing), (radius/1000), lat1, lon1);
		
	    // Spherical law of cosines: a is the cosine of the central angle, so acos of it times the
	    // earth radius in km is the arc length.
	    double a =  Math.sin(Math.toRadians(wayPoint.lat)) * Math.sin(Math.toRadians(lat2)) +
	                Math.cos(Math.toRadians(wayPoint.lat)) * Math.cos(Math.toRadians(lat2)) *
	                Math.cos(Math.toRadians(lon2) - Math.toRadians(wayPoint.lon));
	    double  c = Math.acos(a);
		return c * GeofencingUtils.earthRadiusKM;
	  }
	
	/**
	 * Longitude comes first here; the pair is passed to calculateDistance as lat2 and lon2.
	 */
	public RegionData getRegionsByProximityToLatitude(double lon, double lat){	
			
		Log.i("MelrerelGeofencingDB","getRegionsByProximityToLatitude Called");
		long startTime = System.currentTimeMillis();
		RegionData regionData = new RegionData();
		RegionData regionDataSorted = new RegionData();
		
		ArrayList<Region> listOfRegions = new ArrayList<Region>();
		Cursor cursor = selectRecords();
		if(cursor!=null){	
			cursor.moveToFirst();	     
			while (!cursor.isAfterLast())
			{
				 Region newRegionToAdd = new Region();
				 // Indexes 0 to 4 follow the column order requested in selectRecords.
				 newRegionToAdd.setId(cursor.getLong(0));
				 newRegionToAdd.setLat(cursor.getDouble(1));
				 newRegionToAdd.setLon(cursor.getDouble(2));
				 newRegionToAdd.setRadius(cursor.getLong(3));
				 newRegionToAdd.setName(cursor.getString(4));
			     listOfRegions.add(newRegionToAdd);
			     cursor.moveToNext();
			 }
			cursor.close();
			
			regionData.setRegions(listOfRegions);
		}
		else{
			Log.e("MelrerelGeofencingDB","getRegionsByProximityToLatitude Error");
			return regionDataSorted;
		}
		
		// Defaults to 0 when geoVersion was never stored.
		regionDataSorted.setVersion(MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
		ArrayList<Region> regionsArray = regionData.getRegions();
		List<RegionFromOrigin> regionsFromOriginArray = new ArrayList<RegionFromOrigin>();
		
		for(int i=0;i<regionsArray.size();i++){
			Region regionToInsert = regionsArray.get(i);
			
			RegionFromOrigin data = new RegionFromOrigin();
			data.distance = calculateDistance(regionToInsert.getLat() , regionToInsert.getLon() , lat , lon,regionToInsert.getRadius());
			data.originalIndex = i;
			data.region = regionToInsert;
			
			regionsFromOriginArray.add(data);		
		}
		
		Collections.sort(regionsFromOriginArray);
	
		if(regionsFromOriginArray.size()!=0){
			int size;
			// Keeps at most the first 100 entries after sorting: with 250 rows entries 0 to 99 are
			// copied, with 40 rows all 40.
			if(regionsFromOriginArray.size()>100){
				size = 100;
			}
			else{
				size = regionsFromOriginArray.size();
			}
			
			for (int j = 0; j < size; j++) {
				Log.d("MelrerelGeofencingDB" , "About to Enter : Name = "+regionsFromOriginArray.get(j).region.getName() + "," 
				+ regionsFromOriginArray.get(j).region.getId()+", with DistanceCalc = "+regionsFromOriginArray.get(j).distance);
				regionDataSorted.getRegions().add(regionsFromOriginArray.get(j).region);
			}
		}
		else{
			Log.i("MelrerelGeofencingDB", "getRegionsByProximityToLatitude:" + "No Regions Sorted because No Data was available");
		}
		
		long endTime = System.currentTimeMillis();
		Log.d("MelrerelGeofencingDB", "Time of Read & Sort SQLite is " + (endTime-startTime));
		return regionDataSorted;
	}
}
