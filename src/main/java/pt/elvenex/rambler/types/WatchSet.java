/*
 * Holds four int values, one per corner position of a layout.
 */
package pt.elvenex.rambler.types;

public class WatchSet {
	public int topLeft;
	public int topRight;
	public int bottomLeft;
	public int bottomRight;
}
