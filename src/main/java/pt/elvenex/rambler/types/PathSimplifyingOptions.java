/*
 * Bundles a point limit and an error tolerance for path simplification; the no-argument
 * constructor delegates to the full one.
 */
package pt.elvenex.rambler.types;

public class PathSimplifyingOptions {

	/** default: max 200 pt, max 50mtr err */
	public static final PathSimplifyingOptions DEFAULT = new PathSimplifyingOptions();

	public PathSimplifyingOptions(int maxPoints, double maxErrorMtr) {
		this.maxPoints = maxPoints;
		this.maxErrorMtr = maxErrorMtr;
	}

	public PathSimplifyingOptions() {
		this(200, 50.0);
	}

	public int maxPoints;

	public double maxErrorMtr;
}
