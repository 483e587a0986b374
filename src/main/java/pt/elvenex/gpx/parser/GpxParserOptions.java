package pt.elvenex.gpx.parser;

/** Options for writing a GPX file */
public enum GpxParserOptions {
	/** leave the points as they are stored */
	SKIP_POINTS,
	/** leave the routes as they are stored */
	SKIP_ROUTES
}
