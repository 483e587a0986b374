/*
 * Holds the watch's display, vibration, unit and timing settings plus six field layouts, each a
 * separate WatchSet.
 */
package pt.elvenex.rambler.types;

import pt.elvenex.geo.Units;

/** config options of the watch */
public class WatchConfig {

	public int clStatus;

	public boolean trueNorth = false;
	public boolean twelveHours = false;
	public boolean forceDate = false;
	public boolean layoutAnalog = false;
	public boolean vibrateOnHintedWaypoints = true;
	public boolean vibrateOnNamedWaypoints = true;
	public boolean vibrateWhenOffcourseTransitions = false;
	public boolean use3D = false;

	public Units units = Units.METRIC;
	public int proximityThreshold = 50;
	public int speedHistory = 3;
	public int swapRate = 5;
	public int refreshRate = 1;

	/**
	 * Each set is its own instance, so editing one never changes another.
	 */
	public WatchSet set1 = new WatchSet();
	public WatchSet set2 = new WatchSet();
	public WatchSet set3 = new WatchSet();
	public WatchSet setC1 = new WatchSet();
	public WatchSet setC2 = new WatchSet();
	public WatchSet setC3 = new WatchSet();
}
