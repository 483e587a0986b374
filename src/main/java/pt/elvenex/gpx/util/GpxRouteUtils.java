package pt.elvenex.gpx.util;

import java.util.Collections;
import java.util.List;

import pt.elvenex.geo.Geo;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;

/**
 * Works on a route's own point list. Segment i joins point i to point i+1.
 */
public class GpxRouteUtils {

	protected List<RoutePoint> routePoints;
	/** index of the last point: size - 1 */
	public int lastPointIdx;
	/** number of segments: size - 1, 0 for an empty route */
	protected int nSegments;
	/** initial bearing of each segment, degrees clockwise from true north */
	protected double[] initialBearingOfRouteSegments;

	public GpxRouteUtils(Route r) {
		routePoints = r.getRoutePoints();
		updateSegments();
	}

	private void updateSegments() {
		lastPointIdx = routePoints.size() - 1;
		nSegments = Math.max(0, lastPointIdx);
		initialBearingOfRouteSegments = new double[nSegments];
		for (int i = 0; i < nSegments; i++) {
			RoutePoint from = routePoints.get(i), to = routePoints.get(i + 1);
			initialBearingOfRouteSegments[i] = Geo.initialBearing(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
		}
	}

	/** Reverses the route's points in place. */
	public void reverse() {
		Collections.reverse(routePoints);
		updateSegments();
	}

	/** @see GpxUtils#horizontalDistanceToPath(double, double, List) */
	public double[] horizontalDistance(double lat, double lon) {
		return GpxUtils.horizontalDistanceToPath(lat, lon, routePoints);
	}

	/** @return metres along the route from point fromIdx to point toIdx; 0 when fromIdx >= toIdx */
	public double lengthOfSection(int fromIdx, int toIdx) {
		return GpxUtils.lengthOfPath(routePoints, fromIdx, toIdx);
	}
}
