/*
 * Declares the XML element name under which a point's integer extension is read and written.
 */
package pt.elvenex.rambler.gpx.parser;

public interface RamblerGpxExtension {
	public static final String RTEPT_HINT = "option";
}
