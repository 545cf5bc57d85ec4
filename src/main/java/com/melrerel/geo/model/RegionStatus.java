package com.melrerel.geo.model;

import com.melrerel.utils.Utils;

import org.json.JSONObject;

/**
 *  Region Status - is used to hold the relevant information when entering or exit Region.
 *  We call this class when we detect an On Region change and we initialize it according to the relevant data.
 *  <br><br> event_type - is a status representation of what happened to user at given Region.
 *  It can be either <b>0 (apxRegionStatusEnter) </b>, or <b>1 (apxRegionStatusExit)</b>, and it must be declared/chosen while initialization.  
 *
 */
public class RegionStatus {
	
	// Consts.
	public static final String REGION_STATUS_ALIAS = "alias";
	public static final String REGION_STATUS_REGION_ID = "region_id";
	public static final String REGION_STATUS_TIME_STAMP = "timeStamp";
	public static final String REGION_STATUS_TIME_ZONE = "time_zone";
	public static final String REGION_STATUS_EVENT_TYPE = "event_type";
	// Event types.
	public static final int apxRegionStatusEnter = 0;
	public static final int apxRegionStatusExit = 1;
	
	// Conceptual Fields.
	int eventType ;
	long appId;
	int version;
	String alias;
	String timeStamp;
	String timeZone;
	long regionId;
	
	/**
	 * Full Constructor.
	 * @param eventType
	 * @param appId
	 * @param version
	 * @param alias
	 * @param timeStamp
	 * @param timeZone
	 * @param regionId
	 */
	public RegionStatus(int eventType, long appId,int version,String alias,String timeStamp,String timeZone,long regionId){
		this.eventType = eventType;
		this.appId=appId;
		this.version=version;
		this.alias=alias;
		this.timeStamp=timeStamp;
		this.timeZone=timeZone;
		this.regionId=regionId;
	}
	
	/**
	 * Region Status To JSONObject.
	 * @return the JSON representation, or null on error.
	 */
	public JSONObject RegionStatusToJSONObject(boolean didTriggerRegion){
		JSONObject jsonRegionStatus = null;
		try {
			jsonRegionStatus = new JSONObject();
			jsonRegionStatus.put("application_id", this.appId);
			jsonRegionStatus.put("version", this.version);
			jsonRegionStatus.put(REGION_STATUS_REGION_ID, this.regionId);
			// With org.json a null value removes the key, so a null alias, time stamp or time zone
			// is left out of the JSON.
			jsonRegionStatus.put(REGION_STATUS_ALIAS, this.alias);
			// The eventType field is ignored here: true writes 0 (enter), false writes 1 (exit).
			if (!didTriggerRegion)
				jsonRegionStatus.put(REGION_STATUS_EVENT_TYPE, apxRegionStatusExit);
			else
				jsonRegionStatus.put(REGION_STATUS_EVENT_TYPE, apxRegionStatusEnter);
			jsonRegionStatus.put(REGION_STATUS_TIME_STAMP, this.timeStamp);
			jsonRegionStatus.put( REGION_STATUS_TIME_ZONE, this.timeZone);
		} catch (Exception e) {
			Utils.DebugException(e);
			// Any failure yields null, never a partly filled object.
			jsonRegionStatus = null;
		}
		return jsonRegionStatus;
	}


	/**
	 * Leaves eventType at 0, which equals apxRegionStatusEnter.
	 */
	public RegionStatus() {
		
	}


	/**
	 * 
	 * @return current Event Type.
	 */
	public int getEventType() {
		return eventType;
	}
	
	/**
	 * Set Event Type
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	
	/**
	 * @return current Time Stamp.
	 */
	public String getTimeStamp() {
		return timeStamp;
	}
	/**
	 * Set Time Stamp.
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	/**
	 * @return Current Time Zone.
	 */
	public String getTimeZone() {
		return timeZone;
	}
	/**
	 * Set Time Zone.
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	/**
	 * @return Get current App Id.
	 */
	public long getAppId() {
		return appId;
	}
	/**
	 * Set App Id.
	 */
	public void setAppId(long appId) {
		this.appId = appId;
	}
	/**
	 * @return Current version of used Regions.
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * Set Version of used Regions.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	/**
	 * @return Current Alias Code.
	 */
	public String getAlias() {
		return alias;
	}
	/**
	 * Set Current Alias Code.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	/**
	 * @return Current used Region Id.
	 */
	public long getRegionId() {
		return regionId;
	}
	/**
	 * Set Current used Region Id.
	 */
	public void setRegionId(long regionId) {
		this.regionId = regionId;
	}
	
	
}
