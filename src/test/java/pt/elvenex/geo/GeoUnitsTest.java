/*
 * Checks the unit codes and their lookup, bearings and distance on a mean sphere, and how
 * distances are formatted for each unit and the arrival threshold widened with speed.
 */
package pt.elvenex.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GeoUnitsTest {

	@Test
	public void unitCodesAndLookup() {
		// the config screens store the index of units_array, the face switches on the code
		assertEquals(0, Units.METRIC.getCode());
		assertEquals(1, Units.IMPERIAL.getCode());
		assertEquals(2, Units.NAUTICAL.getCode());
		for (Units u : Units.values())
			assertEquals(u, Units.get(u.getCode()));
		// An unknown code falls back to METRIC rather than null.
		assertEquals(Units.METRIC, Units.get(7));
	}

	@Test
	public void bearingAndDistance() {
		assertEquals(0., Geo.initialBearing(38., -9., 39., -9.), 1e-9);
		// Due east along the equator is exactly 90°, and due west is 270°.
		assertEquals(90., Geo.initialBearing(0., 0., 0., 1.), 1e-9);
		assertEquals(180., Geo.initialBearing(39., -9., 38., -9.), 1e-9);
		assertEquals(270., Geo.initialBearing(0., 1., 0., 0.), 1e-9);
		// one degree of latitude on the mean sphere
		assertEquals(111195., Geo.distance(38., -9., 39., -9.), 1.);
		assertEquals(0., Geo.distance(38.7, -9.1, 38.7, -9.1), 0.);
	}

	@Test
	public void distanceFormattingAndArrivalRadius() {
		assertArrayEquals(new String[] { "950", "m" }, Units.formatDistance(950, Units.METRIC));
		assertArrayEquals(new String[] { "12.35", "km" }, Units.formatDistance(12345, Units.METRIC));
		// 100 m is 328.08 ft, shown whole; 1609.344 m is exactly one mile, and 3704 m is two
		// nautical miles of 1852 m.
		assertArrayEquals(new String[] { "328", "ft" }, Units.formatDistance(100, Units.IMPERIAL));
		assertArrayEquals(new String[] { "1.00", "mi" }, Units.formatDistance(1609.344, Units.IMPERIAL));
		assertArrayEquals(new String[] { "2.00", "nmi" }, Units.formatDistance(3704, Units.NAUTICAL));
		// A negative distance or a missing unit gives null instead of a label.
		assertNull(Units.formatDistance(-1, Units.METRIC));
		assertNull(Units.formatDistance(10, null));
		// the threshold holds when standing, and grows with speed
		assertEquals(50., Units.speedAdjustedDistance(50, 5., 0.), 0.);
		// At speed 3 the threshold is still 50; at 20 it doubles to 100.
		assertEquals(50., Units.speedAdjustedDistance(50, 5., 3.), 0.);
		assertEquals(100., Units.speedAdjustedDistance(50, 5., 20.), 0.);
	}
}
