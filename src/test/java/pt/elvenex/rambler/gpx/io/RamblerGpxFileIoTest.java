/*
 * Tests RamblerGpxFileIo's GPX reading and writing. A fixture with two POIs and two routes is
 * read, turned into text by the describe helpers, written to a temporary file and read back, and
 * it must give the same text. Writing with a skip option must leave that kind of data as the file
 * already held it. A missing, truncated or empty file must read as a Gpx with no points and no
 * routes.
 */
package pt.elvenex.rambler.gpx.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.elvenex.gpx.beans.GenericPoint;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.gpx.parser.GpxParserOptions;
import pt.elvenex.rambler.gpx.beans.Waypoint;

public class RamblerGpxFileIoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one line per POI, then for each route a line "rte name type number" followed by one
	 * indented line per route point ending in its hint. Every route point is cast to Waypoint, so
	 * the routes that parseIn returns must hold Waypoints. A null field prints as "null", so the
	 * expected text also checks which values are absent.
	 */
	private static String describe(Gpx gpx) {
		StringBuilder sb = new StringBuilder();
		for (Point pt : gpx.getPoints())
			sb.append(describe(pt)).append('\n');
		for (Route rte : gpx.getRoutes()) {
			sb.append("rte ").append(rte.getName()).append(' ').append(rte.getType()).append(' ').append(rte.getNumber()).append('\n');
			for (RoutePoint rtePt : rte.getRoutePoints())
				sb.append("  ").append(describe(rtePt)).append(' ').append(((Waypoint) rtePt).getHint()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Time is printed in whole seconds (getTime() / 1000), so milliseconds are dropped, as in
	 * 1588327200 for the first POI.
	 */
	private static String describe(GenericPoint pt) {
		return pt.getLatitude() + "," + pt.getLongitude() + " " + pt.getElevation() + " " + pt.getName() + " " + pt.getType()
				+ " " + pt.getDescription() + " " + (pt.getTime() == null ? null : pt.getTime().getTime() / 1000);
	}

	@Test
	public void routesWithNamedHintedWaypointsAndPoisSurviveWriteAndRead() throws Exception {
		File in = new File(getClass().getResource("two-routes.gpx").toURI());
		Gpx gpx = RamblerGpxFileIo.parseIn(in);
		// "rte River flat null" is name River, type flat and no number. The last word of each
		// route-point line is the hint, or null where the point has none.
		String expected = "38.7139,-9.1394 45.5 Castle sight null 1588327200\n"
				+ "38.7075,-9.1365 null Square null big null\n"
				+ "rte Hill walk null 7\n"
				+ "  38.71,-9.14 null Start null null null null\n"
				+ "  38.712,-9.139 null null null null null TURN_LEFT\n"
				+ "  38.714,-9.141 null Top null null null STOP\n"
				+ "rte River flat null\n"
				+ "  38.7,-9.15 null null null null 1609553045 null\n"
				+ "  38.701,-9.151 null Bridge null null null VEER_LEFT\n";
		assertEquals(expected, describe(gpx));

		File out = new File(tmp.getRoot(), "ramblerPro.gpx");
		RamblerGpxFileIo.parseOut(gpx, out);
		assertEquals(expected, describe(RamblerGpxFileIo.parseIn(out)));
		// written over, whatever was there
		RamblerGpxFileIo.parseOut(new Gpx(), out);
		// An empty Gpx replaces the earlier content completely, so describe gives an empty string.
		assertEquals("", describe(RamblerGpxFileIo.parseIn(out)));
	}

	@Test
	public void skippedKindIsKeptAsStored() throws Exception {
		File file = new File(tmp.getRoot(), "ramblerPro.gpx");
		Gpx stored = RamblerGpxFileIo.parseIn(new File(getClass().getResource("two-routes.gpx").toURI()));
		RamblerGpxFileIo.parseOut(stored, file);

		Gpx memory = RamblerGpxFileIo.parseIn(file);
		memory.clearPoints();
		memory.getRoutes().remove(0);
		// With SKIP_POINTS the file's two POIs stay although memory has none, while the routes
		// come from memory, which has one left.
		RamblerGpxFileIo.parseOut(memory, file, GpxParserOptions.SKIP_POINTS);
		Gpx read = RamblerGpxFileIo.parseIn(file);
		assertEquals(2, read.getPoints().size());
		assertEquals(1, read.getRoutes().size());

		memory.clearRoutes();
		// With SKIP_ROUTES the file's single route, River, stays, and the points come from the
		// cleared memory, so there are none.
		RamblerGpxFileIo.parseOut(memory, file, GpxParserOptions.SKIP_ROUTES);
		read = RamblerGpxFileIo.parseIn(file);
		assertEquals(0, read.getPoints().size());
		assertEquals("River", read.getRoutes().get(0).getName());
	}

	@Test
	public void missingOrBrokenFileGivesEmptyGpx() throws Exception {
		File broken = tmp.newFile("broken.gpx");
		// Elements are opened and never closed, so this is a truncated document.
		Files.write(broken.toPath(), "<gpx><rte><rtept lat=\"1\" lon=\"2\">".getBytes("UTF-8"));
		// The cases are a path with no file, the truncated file, and a zero-byte file made by
		// newFile.
		for (File file : new File[] { new File(tmp.getRoot(), "missing.gpx"), broken, tmp.newFile("empty.gpx") }) {
			Gpx gpx = RamblerGpxFileIo.parseIn(file);
			assertTrue(gpx.getPoints().isEmpty() && gpx.getRoutes().isEmpty());
		}
	}
}
