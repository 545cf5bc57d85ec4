package com.melrerel.geo.model;

import com.melrerel.utils.Utils;
import com.google.android.gms.location.Geofence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * RegionObject - object that defines a single Region with properties.
 * Properties: </p>
 * <b>ID</b> - Region's ID, used as reference.  </p>
 * <b>Latitude</b> - Region's latitude.  </p>
 * <b>Longitude</b> - Region's longitude.  </p>
 * <b>Radius</b> - Region's radius.  </p>
 * 
 *
 */
@DatabaseTable(tableName = "region")
public class Region {
	/**
	 * The id is the table's primary key, so regions with the same id map to one row. It also
	 * becomes the geofence request id.
	 */
	@DatabaseField(columnName = ID_COLUMN, id = true)
	private long id;
	@DatabaseField(columnName = LAT_COLUMN)
	private double lat;
	@DatabaseField(columnName = LON_COLUMN)
	private double lon;
	@DatabaseField(columnName = RADIUS_COLUMN)
	private long radius;
	@DatabaseField(columnName = NAME_COLUMN)
	private String name;
	
	
	public static final String ID_COLUMN = "id";
	public static final String LAT_COLUMN = "lat";
	/**
	 * The "lng" column name matches the JSON key read in FromJSON.
	 */
	public static final String LON_COLUMN = "lng";
	public static final String RADIUS_COLUMN = "radius";
	public static final String NAME_COLUMN = "name";

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null when id, lat, lng or radius is missing or has the wrong type; only "name" is
	 * optional.
	 */
	public static Region FromJSON(JSONObject regionJSON)
	{
		Region target = null;
		try
		{
			long regionId = regionJSON.getLong("id");
			double regionLat = regionJSON.getDouble("lat");
			double regionLon = regionJSON.getDouble("lng");
			long regionRadius = regionJSON.getLong("radius");
			if (regionJSON.has("name")){
				String name = regionJSON.getString("name");
				target = new Region(regionId, regionLat, regionLon, regionRadius, name);
			}else{
				target = new Region(regionId, regionLat, regionLon, regionRadius);
			}
		}
		catch (Exception e)
		{
			Utils.DebugException(e);
		}
		return target;

	}
	/**
	 * The request id is the decimal id, so 42 becomes "42". The radius is widened from long to float.
	 * Both enter and exit fire. The fence never expires, so it stays registered until it is
	 * removed.
	 */
	public Geofence createGeofenceFromRegion(){
		 return new Geofence.Builder()
         // Set the request ID of the geofence. This is a string to identify this
         // geofence.
         .setRequestId(String.valueOf(id))

         // Set the transition types and the circular region of this geofence.
         .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
         .setCircularRegion(lat, lon, radius)

         // Set the expiration duration of the geofence. This geofence gets
         // automatically removed after this period of time.
         .setExpirationDuration(Geofence.NEVER_EXPIRE)

         // Create the geofence.
         .build();
	}
	
	/**
	 * Regular, Default constructor, for both regular & db needs.
	 * Each Region object is constructed of multiple properties. 
	 * @param id - Region ID.
	 * @param lat - Latitude.
	 * @param lon - Longitude.
	 * @param radius - Radius.
	 * Every additional parameter will use default values if none entered.
	 */
	public Region(long id, double lat, double lon, long radius) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.radius = radius;
		// The default name is derived from the id: id 7 gives "RegionID_7".
		this.name = "RegionID_" + this.id;
	}
	public Region(long id, double lat, double lon, long radius, String name) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.radius = radius;
		this.name = name;
	}
	
	/**
	 * Empty constructor, needed for DB usage.
	 */
	public Region() {

	}

	/**
	 * @return Current Region's ID.
	 */
	public long getId() {
		return id;
	}
	/**
	 * Set Current Region's ID. 
	 * @param id - new Region's Id.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * @return Current Region's Latitude.
	 */
	public double getLat() {
		return lat;
	}
	/**
	 * Set Current Region's Latitude.
	 * @param new Region's Latitude.
	 */
	public void setLat(double lat) {
		this.lat = lat;
	}
	/**
	 * @return Current Region's Longitude.
	 */
	public double getLon() {
		return lon;
	}
	/**
	 * Set Current Region's Longitude.
	 * @param new Region's Longitude.
	 */
	public void setLon(double lon) {
		this.lon = lon;
	}
	/**
	 * @return Current Region's Radius.
	 */
	public long getRadius() {
		return radius;
	}
	/**
	 * Set Current Region's Radius.
	 * @param new Region's Radius.
	 */
	public void setRadius(long radius) {
		this.radius = radius;
	}
	
}
