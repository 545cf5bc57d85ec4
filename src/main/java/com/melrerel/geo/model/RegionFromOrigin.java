/*
 * Pairs a Region with a distance and an index, and sorts such pairs by ascending distance through
 * compareTo or the DISTANCE comparator.
 */
package com.melrerel.geo.model;

import java.util.Comparator;

public class RegionFromOrigin implements Comparable<Object>{
	public double distance;
	public Region region;
	public int originalIndex; 

	@Override
	public int compareTo(Object another) {
		// The argument must be a RegionFromOrigin, or this cast throws ClassCastException.
		RegionFromOrigin anotherObj = (RegionFromOrigin)another;
		// Double.compare puts 2.5 before 10.0 and ranks NaN above every number.
		return Double.compare(distance, anotherObj.distance);
	}
	
	public static class Comparators {
	    public static Comparator<RegionFromOrigin> DISTANCE = new Comparator<RegionFromOrigin>() {
	        @Override
	        public int compare(RegionFromOrigin o1, RegionFromOrigin o2) {
	            return o1.compareTo(o2);
	        }
	    };
	 }
}
