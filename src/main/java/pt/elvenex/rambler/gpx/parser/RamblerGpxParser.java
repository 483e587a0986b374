/*
 * A GPX parser built with the Rambler bean factory, with the route-point extension parser
 * registered on it.
 */
package pt.elvenex.rambler.gpx.parser;

import pt.elvenex.gpx.parser.GpxParser;
import pt.elvenex.rambler.gpx.beans.RamblerGpxBeanFactory;

public class RamblerGpxParser extends GpxParser {

	public RamblerGpxParser() {
		super(RamblerGpxBeanFactory.INSTANCE);
		super.addExtensionParser(new RamblerGpxExtensionParser());
	}
}
