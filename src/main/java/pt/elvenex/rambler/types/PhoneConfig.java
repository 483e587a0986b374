/*
 * Groups the phone's point and route filters with route viewing and simplifying options.
 */
package pt.elvenex.rambler.types;

import pt.elvenex.gpx.predicate.PointFilter;
import pt.elvenex.gpx.predicate.RouteFilter;

/** config options of the phone */
public class PhoneConfig {

	public PointFilter poiFilter = new PointFilter();

	public RouteFilter routeFilter = new RouteFilter();

	/**
	 * These start as the shared DEFAULT objects, not copies.
	 */
	public PathViewingOptions routeViewingOpt = PathViewingOptions.DEFAULT;

	public PathSimplifyingOptions routeSimplifyOpt = PathSimplifyingOptions.DEFAULT;
}
