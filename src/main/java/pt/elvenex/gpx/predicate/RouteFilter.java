package pt.elvenex.gpx.predicate;

/** Filter of routes; a default filter accepts every route */
public class RouteFilter {
}
