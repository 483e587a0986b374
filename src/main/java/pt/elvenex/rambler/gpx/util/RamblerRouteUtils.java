/*
 * Adds navigation state and turn hints to the base route utilities. Every route point is cast to
 * Waypoint, so the route must hold only Waypoint objects. Hints come from differences between the
 * inherited segment bearings in initialBearingOfRouteSegments, taken at a waypoint, against a
 * current bearing, or from a given location. hintify and forcedHintify write hints onto waypoints,
 * reverse mirrors them, and simplifyRoundabouts merges runs of close hinted points into one hint.
 */
package pt.elvenex.rambler.gpx.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import pt.elvenex.geo.Geo;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.gpx.util.GpxRouteUtils;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.types.Hint;

public class RamblerRouteUtils extends GpxRouteUtils {

	@SuppressWarnings("unused")
	private static final String TAG = "RamblerRouteUtils";

	public RamblerRouteUtils(Route r) {
		super(r);
		// Resets every waypoint's reached flag, so a new helper starts with no progress.
		clearReachedWaypoints();
	}

	public void clearReachedWaypoints()
	{
		for (RoutePoint rtePt : routePoints) {
			((Waypoint)rtePt).wasReached = false;
		}
	}
	
	/**
	 * Scans forward from wptIdx and returns null once every point up to lastPointIdx is reached;
	 * wptIdx must be a valid index. Example: flags [true, true, false] from 0 give 2.
	 */
	public Integer getFirstUnreachedWaypointIndex(int wptIdx)
	{
		while (((Waypoint)routePoints.get(wptIdx)).wasReached) {
			if (++wptIdx > lastPointIdx) {
				return null;
			}
		} 
		return wptIdx;
	}
	
	/**
	 * Returns the first index from wptIdx whose waypoint has a hint or a name. If none does, it
	 * falls back to lastPointIdx, not null. The body runs once before the bound is checked, so
	 * wptIdx must be valid.
	 */
	public Integer getFirstMeaningfulWaypointIndex(int wptIdx)
	{
		do {
			Waypoint wpt = (Waypoint)routePoints.get(wptIdx);
			if (wpt.getHint()!=null || wpt.getName()!=null) {
				return wptIdx;
			}
			wptIdx++;
		} while (wptIdx <= lastPointIdx);
		return lastPointIdx;
	}
	
	public boolean hasReachedWaypoints()
	{
		for (RoutePoint rtePt : routePoints) {
			if (((Waypoint)rtePt).wasReached) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasHintedWaypoints()
	{
		for (RoutePoint rtePt : routePoints) {
			if (((Waypoint)rtePt).getHint()!=null) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasNamedWaypoints()
	{
		for (RoutePoint rtePt : routePoints) {
			if (rtePt.getName()!=null) {
				return true;
			}
		}
		return false;
	}
	
	public int nReachedWaypoints()
	{
		int nReachedWaypoints = 0;
		for (RoutePoint rtePt : routePoints) {
			if (((Waypoint)rtePt).wasReached) {
				nReachedWaypoints++;
			}
		}
		return nReachedWaypoints;
	}
	
	public int nHintedWaypoints()
	{
		int nHintedWaypoints = 0;
		for (RoutePoint rtePt : routePoints) {
			if (((Waypoint)rtePt).getHint()!=null) {
				nHintedWaypoints++;
			}
		}
		return nHintedWaypoints;
	}
	
	public int nNamedWaypoints()
	{
		int nNamedWaypoints = 0;
		for (RoutePoint rtePt : routePoints) {
			if (rtePt.getName()!=null) {
				nNamedWaypoints++;
			}
		}
		return nNamedWaypoints;
	}
	
	/**
	 * Outgoing segment bearing minus incoming segment bearing, with no wrapping, so 10 - 350 gives
	 * -340. Segment i starts at point i, so waypointIdx must be at least 1.
	 */
	public double angleAtWaypoint(int waypointIdx)
	{
		return initialBearingOfRouteSegments[waypointIdx] - initialBearingOfRouteSegments[waypointIdx-1];
	}

	public double angleWithSegment(double currentBearingDeg, int segmentIdx)
	{
		return initialBearingOfRouteSegments[segmentIdx] - currentBearingDeg;
	}

	/**
	 * Uses the bearing from the location to the target waypoint as the current heading and
	 * compares it with the segment that leaves that waypoint.
	 */
	public double angleFromLocation(double fromLat, double fromLon, int toWaypointIdx)
	{
		RoutePoint toPoint = routePoints.get(toWaypointIdx);
		return angleWithSegment(Geo.initialBearing(fromLat, fromLon, toPoint.getLatitude(), toPoint.getLongitude()), toWaypointIdx);
	}
	
	/**
	 * Valid segments are 0..nSegments-1; any other index gives null. The count passed to
	 * Hint.fromAngle is always 8.
	 */
	public Hint hintDynamic(double currentBearingDeg, int segmentIdx)
	{
		return (segmentIdx < 0 || segmentIdx >= nSegments) ? null :
			Hint.fromAngle(angleWithSegment(currentBearingDeg, segmentIdx), 8);
	}

	/**
	 * Only interior waypoints have both an incoming and an outgoing segment, so the first and last
	 * waypoints give null.
	 */
	public Hint hintStatic(int waypointIdx, int nHints)
	{
		return (waypointIdx <= 0 || waypointIdx >= lastPointIdx) ? null :
			Hint.fromAngle(angleAtWaypoint(waypointIdx), nHints);
	}

	/**
	 * The last point has no outgoing segment, so it gives null, as do negative indices.
	 */
	public Hint hintFromLocation(double fromLat, double fromLon, int toWaypointIdx)
	{
		return (toWaypointIdx < 0 || toWaypointIdx >= lastPointIdx) ? null :
			Hint.fromAngle(angleFromLocation(fromLat, fromLon, toWaypointIdx), 8);
	}

	public void hintify()
	{
		for (int pointIdx=1; pointIdx < lastPointIdx; pointIdx++) {
			Waypoint waypoint = (Waypoint)routePoints.get(pointIdx);
			// Only interior waypoints without a hint are filled. They get AUTO when hintStatic
			// with count 1 is non-null, and existing hints are kept.
			if (waypoint.getHint()==null && hintStatic(pointIdx, 1) != null) {
				waypoint.setHint(Hint.AUTO);
			}
		}
	}
		
	public void forcedHintify()
	{
		// Overwrites hints after the first point using count 0. At the last point hintStatic is
		// null, so that point only gets STOP.
		for (int pointIdx=1; pointIdx<=lastPointIdx; pointIdx++) {
			Waypoint waypoint = (Waypoint)routePoints.get(pointIdx);
			if (hintStatic(pointIdx, 1) != null) {
				waypoint.setHint(hintStatic(pointIdx, 0));
			}
			if (pointIdx==lastPointIdx) {
				waypoint.setHint(Hint.STOP);
			}
		}
	}
	
	@Override
	public void reverse()
	{
		// The superclass reverses the point order first. Each hint is then mirrored left to right,
		// roundabout exits are cleared, and other hints are kept.
		super.reverse();
		for (RoutePoint rtePt : routePoints) {
			Waypoint waypoint = (Waypoint)rtePt;
			Hint hint = waypoint.getHint();
			if (hint != null) {
				final Hint reversedHint;
				switch (hint) {
				case TURN_LEFT:		reversedHint = Hint.TURN_RIGHT;		break;
				case TURN_RIGHT:	reversedHint = Hint.TURN_LEFT; 		break;
				case VEER_LEFT:		reversedHint = Hint.VEER_RIGHT;		break;
				case VEER_RIGHT:	reversedHint = Hint.VEER_LEFT;		break;
				case SHARP_LEFT: 	reversedHint = Hint.SHARP_RIGHT;	break;
				case SHARP_RIGHT:	reversedHint = Hint.SHARP_LEFT;		break;
				case ROUNDABOUT_EXIT1:
				case ROUNDABOUT_EXIT2:
				case ROUNDABOUT_EXIT3:
				case ROUNDABOUT_EXIT4:
				case ROUNDABOUT_EXIT5:
				case ROUNDABOUT_EXIT6:
					reversedHint = null;	break;
				default:
					reversedHint = hint;	break;
				}
				waypoint.setHint(reversedHint);
			}
		}
	}
	
	/**
	 * From each hinted point, extends a run while each point is under 30 metres from the next. If
	 * the run has at least two hinted points, it clears the hints from the start through the last
	 * hinted point. It then gives the first point a dynamic hint, taken from the approach bearing
	 * against the segment leaving the last hinted point. The scan stops before the final five
	 * points.
	 */
	public void simplifyRoundabouts() {
		float threshold = 30.F;

		// A run needs the point before it for its approach bearing, so the scan starts at point 1.
		for (int routeWptIdx = 1; routeWptIdx < routePoints.size() - 5 ; routeWptIdx++) {
			Waypoint wayPoint = (Waypoint) this.routePoints.get(routeWptIdx);

			if (wayPoint.getHint() != null) {
				int maneuverWptIdx = routeWptIdx;

				// The start point is counted here and again inside the loop, so one hint gives 2.
				// Example: hints at 5 and 7 in run 5..8 give 3 > 2, so the run collapses.
				int numberOfHints = 1;
				Integer lastHintIdx = routeWptIdx; 

				boolean keepSearching = true;

				List<Waypoint> maneuverPoints = new ArrayList<Waypoint>();

				while(keepSearching) {
					Waypoint thisPoint = (Waypoint) this.routePoints
							.get(maneuverWptIdx);
					// At lastPointIdx there is no successor, so the run ends there.
					Waypoint nextPoint = maneuverWptIdx < lastPointIdx ? (Waypoint) this.routePoints
							.get(maneuverWptIdx + 1) : null;

					// The run ends at the first point 30 m or more from its successor, or at the
					// last point, and that point is still examined.
					keepSearching = nextPoint != null && isInThreshold(thisPoint, nextPoint,
							threshold);

					if (thisPoint.getHint() != null) {
						lastHintIdx = maneuverWptIdx;
						numberOfHints += 1;
					}

					maneuverWptIdx++;
				} 

				if (numberOfHints > 2) {

					for (int i = routeWptIdx ; i < lastHintIdx + 1; i++) {
						Waypoint wpt = (Waypoint)this.routePoints.get(i);
						maneuverPoints.add(wpt);
						wpt.setHint(null);
					}
					
					Waypoint first = maneuverPoints.get(0);
					Waypoint last = maneuverPoints.get(maneuverPoints.size() - 1);
					
					Location previous = new Location("dummy");
					
					// first is the point at routeWptIdx, which is at least 1, so a previous point
					// exists and gives the approach direction.
					Waypoint prev = (Waypoint)routePoints.get(routePoints.indexOf(first) - 1);
					previous.setLatitude(prev.getLatitude());
					previous.setLongitude(prev.getLongitude());
					
					Location current = new Location("dummy");
					current.setLatitude(first.getLatitude());
					current.setLongitude(first.getLongitude());
					
					// Location.bearingTo gives degrees east of true north.
					double bearing = previous.bearingTo(current);
					
					// Compares against the segment that starts at the last hinted point; if that
					// point is the final one, hintDynamic returns null.
					Hint hint = this.hintDynamic(bearing, routePoints.indexOf(last));
					first.setHint(hint);
				}
				// The loop's increment then moves to the point after the run's last examined one.
				routeWptIdx = maneuverWptIdx - 1;
			}
		}
	}

	/**
	 * Straight-line distance in metres from Location.distanceTo, which must be strictly below the
	 * threshold.
	 */
	private static boolean isInThreshold(Waypoint wpt1, Waypoint wpt2, float Threshold) {
		Location wpt1Loc = new Location("dummy"); 
		wpt1Loc.setLatitude(wpt1.getLatitude());
		wpt1Loc.setLongitude(wpt1.getLongitude());

		Location wpt2Loc = new Location("dummy"); 
		wpt2Loc.setLatitude(wpt2.getLatitude());
		wpt2Loc.setLongitude(wpt2.getLongitude());

		return wpt1Loc.distanceTo(wpt2Loc) < Threshold;
	}
}
