package com.melrerel.geo.model;

import android.annotation.SuppressLint;

import com.melrerel.MelrerelManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
  * This is the class that supposed to keep all the relevant Location Configuration while working with the server.
  * This class is used as SingleTon, to be accessible from every class in similar way.  
  * 
  */
public class GeoFencingConfiguration {
	/**
	 * Created when the class loads, so setDefaultValues reads shared preferences at that moment;
	 * MelrerelManager must be ready by then.
	 */
	private static final GeoFencingConfiguration INSTANCE = new GeoFencingConfiguration();
	public static GeoFencingConfiguration getInstance() { return INSTANCE; }
	// Dates
	private Date lastUpdateDate = null;
	private int daysUpdateInterval = -1;

	private double medianPercentage = -1.0;
	private double maxDistanceFilter = -1.0;
	
	// Configuration keys
	public static final String UPDATE_DATE = "locationLastUpdateDate";
	public static final String DAYS_UPDATE_INTERVAL = "locationDaysUpdateInterval";
	public static final String MEDIAN_PERCENTAGE = "medianPercentage";
	public static final String MAX_DISTANCE_FILTER = "maxDistanceFilter";
	public static final String NUM_OF_SAMPLES = "numOfSamples";
	public static final String SAMPLING_TIME = "samplingTime";
	public static final String GEO_CONF_VERSION = "version";
	public static final String GEO_CONF_APP_ID = "application_id";
	private boolean isUpdateNeeded;
	
	private int numOfSamples = -1;
	private int samplingTime = -1;
	private int versionOfGeoConf = 0;
	
	
	private GeoFencingConfiguration(){
		setDefaultValues();
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public void GeoFencingConfigurationFromJSON(JSONObject jsonConfiguration){
		if (jsonConfiguration != null){
			// The pattern has no zone field, so dates are read in the device's default time zone.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				// Absent keys keep their current values.
				if (jsonConfiguration.has(UPDATE_DATE))
					lastUpdateDate = formatter.parse(jsonConfiguration.getString(UPDATE_DATE));
				if (jsonConfiguration.has(DAYS_UPDATE_INTERVAL))
					daysUpdateInterval = jsonConfiguration.getInt(DAYS_UPDATE_INTERVAL);
				if (jsonConfiguration.has(MEDIAN_PERCENTAGE))
					medianPercentage = jsonConfiguration.getDouble(MEDIAN_PERCENTAGE);
				if (jsonConfiguration.has(MAX_DISTANCE_FILTER))
					maxDistanceFilter = jsonConfiguration.getDouble(MAX_DISTANCE_FILTER);
				if (jsonConfiguration.has(NUM_OF_SAMPLES))
					numOfSamples = jsonConfiguration.getInt(NUM_OF_SAMPLES);
				if (jsonConfiguration.has(SAMPLING_TIME))
					samplingTime = jsonConfiguration.getInt(SAMPLING_TIME);
				if (jsonConfiguration.has(GEO_CONF_VERSION)){
					setVersionOfGeoConf(jsonConfiguration.getInt(GEO_CONF_VERSION));
				}
					
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True once at least daysUpdateInterval days have passed since lastUpdateDate. With 3 days the
	 * threshold is 259,200,000 ms. The 24L keeps the product in long arithmetic. A zero or
	 * negative interval always gives true. lastUpdateDate must be non-null here.
	 */
	public boolean isUpdateNeededCalculate(){
		Date current = new Date();
		long diff = current.getTime() - this.lastUpdateDate.getTime();
		// The interval is in days, the difference in milliseconds.
		if (diff >= this.daysUpdateInterval * 24L * 60 * 60 * 1000)
			return true;
		
		return false;
	}
	
	/**
	 * Restarts the interval counted by isUpdateNeededCalculate.
	 */
	public void declareAsUpdated(){
		this.lastUpdateDate = new Date();
	}
	
	
	/**
	 * lastUpdateDate starts at now, so isUpdateNeededCalculate stays false until the first
	 * interval (3 days by default) has passed.
	 */
	private void setDefaultValues(){
		this.setDaysUpdateInterval(3);
		this.setMaxDistanceFilter(15000.0);
		this.setMedianPercentage(0.4);
		this.setLastUpdateDate(new Date());
		this.setSamplingTime(180000);
		this.setNumOfSamples(3);
		this.setVersionOfGeoConf(MelrerelManager.getSharedPreferences().getInt("geoVersion", 0));
	}
	
	
	/**
	 * @return  Last Definition / Update of Regions.
	 */
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	/**
	 * Set last Definition / Update of Regions.
	 */
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	/**
	 * @return Interval in days to update Region Definitions by Server.
	 */
	public int getDaysUpdateInterval() {
		return daysUpdateInterval;
	}
	/**
	 * Set Interval in days to update Region Definitions by Server.
	 */
	public void setDaysUpdateInterval(int daysUpdateInterval) {
		this.daysUpdateInterval = daysUpdateInterval;
	}
	
	/**
	 * @return Median Percentage to be used to determine "Rounding" process.
	 */
	public double getMedianPercentage() {
		return medianPercentage;
	}
	/**
	 * Set Median Percentage to be used to determine "Rounding" process.
	 */
	public void setMedianPercentage(double medianPercentage) {
		this.medianPercentage = medianPercentage;
	}
	/**
	 * @return Maximum Distance Filter to determine whether to use "Point" or not.
	 */
	public double getMaxDistanceFilter() {
		return maxDistanceFilter;
	}
	/**
	 * Set Maximum Distance Filter to determine whether to use "Point" or not.
	 */
	public void setMaxDistanceFilter(double maxDistanceFilter) {
		this.maxDistanceFilter = maxDistanceFilter;
	}


	public boolean isUpdateNeeded() {
		return isUpdateNeeded;
	}


	/**
	 * Set only through this setter; isUpdateNeededCalculate does not change it.
	 */
	public void setUpdateNeeded(boolean isUpdateNeeded) {
		this.isUpdateNeeded = isUpdateNeeded;
	}


	public int getNumOfSamples() {
		return numOfSamples;
	}


	public void setNumOfSamples(int numOfSamples) {
		this.numOfSamples = numOfSamples;
	}


	public int getSamplingTime() {
		return samplingTime;
	}


	public void setSamplingTime(int samplingTime) {
		this.samplingTime = samplingTime;
	}
	

	private int getVersionOfGeoConf() {
		return versionOfGeoConf;
	}


	private void setVersionOfGeoConf(int versionOfGeoConf) {
		this.versionOfGeoConf = versionOfGeoConf;
	}
	
	
}
