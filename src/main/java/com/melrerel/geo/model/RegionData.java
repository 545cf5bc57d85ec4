package com.melrerel.geo.model;

import java.util.ArrayList;

/**
 * This object supposed to hold all Relevant Data of {@link Region} that we fetch from server, 
 * holds inner properties: <p>
 * <b>1. Version</b> - int, used both for knowing when to update information and when to report to server. <p>
 * <b>2. Region</b> - {@link ArrayList} of all available Regions currently in use by Server.
 * 
 * 
 *
 */
public class RegionData {
	
	private int version;
	// Regions
	private ArrayList<Region> regions;
	/**
	 * Full Constructor
	 * @param version
	 * @param regions
	 */
	public RegionData(int version, ArrayList<Region> regions){
		// The given list is kept as is; passing null leaves regions null, and setRegions then
		// cannot add to it.
		this.version = version;
		this.regions = regions;
	}
	public RegionData(){
		regions = new ArrayList<Region>();
	}
	
	
	/**
	 * @return get Region Version - used to internally update Region Information by Updates from Server.
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * Set Region Version Information.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	/**
	 * 
	 * @return Current Regions used.
	 */
	public ArrayList<Region> getRegions() {
		return regions;
	}
	/**
	 * Set Current Regions used.
	 */
	public void setRegions(ArrayList<Region> regions) {
		// Appends to the current list instead of replacing it. Duplicates are not filtered, and a
		// null argument is ignored.
		if (regions != null)
			for (Region regionToAdd : regions) {
				this.regions.add(regionToAdd);
			}
	}
	
}
