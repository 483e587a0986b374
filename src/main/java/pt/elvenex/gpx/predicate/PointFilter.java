package pt.elvenex.gpx.predicate;

/** Filter of points (POIs); a default filter accepts every point */
public class PointFilter {
}
