/*
 * Holds a counter with overall and trip figures, times as whole seconds.
 */
package pt.elvenex.rambler.types;

/** holds statistics */
public class Stats {
	
	public int counter;

	public double totalDST;

	public long totalTimeSec;

	public double totalAVS;

	public double tripDST;

	public long tripTimeSec;

	public double tripAVS;
}
