package pt.elvenex.gpx.beans;

/** A GPX waypoint (wpt), i.e. a point of interest */
public class Point extends GenericPoint {
}
