package pt.elvenex.gpx.beans;

/** A point of a GPX route (rtept) */
public class RoutePoint extends GenericPoint {
}
