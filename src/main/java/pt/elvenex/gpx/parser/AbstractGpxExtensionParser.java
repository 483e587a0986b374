package pt.elvenex.gpx.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pt.elvenex.gpx.beans.GenericPoint;

/**
 * Reads and writes one kind of data in a point's extensions element. After a read, a non-null
 * result is stored in the point's extension data under extensionId, unless extensionId is null.
 */
public abstract class AbstractGpxExtensionParser {

	/** key of the point's extension data that this parser handles */
	protected String extensionId;

	/** @return the value found in the given extensions element, or null */
	public abstract Object parseGenericPointExtension(Node extensionsNode);

	/** Appends the point's extension data as children of the given extensions element. */
	public abstract void writeGenericPointExtension(Node extensionsNode, GenericPoint gpt, Document doc);

	/** @return the integer in the element's text, or null when there is none */
	protected Integer getNodeValueAsInteger(Node node) {
		try {
			return Integer.valueOf(node.getTextContent().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
