/*
 * Reads and writes one integer extension on generic points, kept in a child element named by
 * RTEPT_HINT. Parsing scans a node's children, returns the first matching element's integer and
 * records the inherited extensionId. Writing builds that element from the point's extension data
 * stored under the same id.
 */
package pt.elvenex.rambler.gpx.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.elvenex.gpx.beans.GenericPoint;
import pt.elvenex.gpx.parser.AbstractGpxExtensionParser;

public class RamblerGpxExtensionParser extends AbstractGpxExtensionParser {

	@Override
	public Object parseGenericPointExtension(Node node)
	{
		Integer extensionValue = null;
		NodeList childNodes = node.getChildNodes();
		for (int i=0; i<childNodes.getLength(); i++) {
			Node currentNode = childNodes.item(i);
			switch (currentNode.getNodeName()) {
			case RamblerGpxExtension.RTEPT_HINT:
				// extensionId is inherited state that tells which extension the last parse found;
				// it is reset to null when no child matches.
				extensionId = RamblerGpxExtension.RTEPT_HINT;
				extensionValue = getNodeValueAsInteger(currentNode);
				return extensionValue;
			}
		}
		extensionId = null;

		return extensionValue;
	}

	@Override
	public void writeGenericPointExtension(Node node, GenericPoint gpt, Document doc)
	{
		extensionId = RamblerGpxExtension.RTEPT_HINT;
		Node optionNode = doc.createElement(extensionId);
		// The cast expects the extension data stored under this key to be an Integer.
		Integer option = (Integer)gpt.getExtensionData(extensionId);
		optionNode.appendChild(doc.createTextNode(option.toString()));
		node.appendChild(optionNode);
	}

}
