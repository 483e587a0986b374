/*
 * Tests Hint.fromAngle and Hint.get. With 9 as the second argument, angles map to bands of named
 * turns, wrapped into [-180,180]. With 1, the result is AUTO or null: 46 and -90 give AUTO, while
 * 45 and -10 give null. Every hint's code looks up that same hint again.
 */
package pt.elvenex.rambler.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HintTest {

	@Test
	public void anglesMapToRanges() {
		assertEquals(Hint.GO_STRAIGHT, Hint.fromAngle(0, 9));
		assertEquals(Hint.VEER_LEFT, Hint.fromAngle(-15, 9));
		assertEquals(Hint.VEER_RIGHT, Hint.fromAngle(15, 9));
		assertEquals(Hint.TURN_LEFT, Hint.fromAngle(-60, 9));
		assertEquals(Hint.TURN_RIGHT, Hint.fromAngle(120, 9));
		assertEquals(Hint.SHARP_LEFT, Hint.fromAngle(-165, 9));
		assertEquals(Hint.SHARP_RIGHT, Hint.fromAngle(150, 9));
		assertEquals(Hint.TURN_BACK, Hint.fromAngle(170, 9));
		// wrapped into [-180,180]
		assertEquals(Hint.SHARP_LEFT, Hint.fromAngle(200, 9));
		assertEquals(Hint.TURN_BACK, Hint.fromAngle(-190, 9));
	}

	@Test
	public void singleHintIsAutoOrNothing() {
		assertEquals(Hint.AUTO, Hint.fromAngle(46, 1));
		assertEquals(Hint.AUTO, Hint.fromAngle(-90, 1));
		assertNull(Hint.fromAngle(45, 1));
		assertNull(Hint.fromAngle(-10, 1));
	}

	@Test
	public void codesLookUp() {
		for (Hint h : Hint.values())
			assertEquals(h, Hint.get(h.getCode()));
		// Code 0 belongs to no hint.
		assertNull(Hint.get(0));
	}
}
