/*
 * Turns a GPX stream into a Gpx bean graph and back through the W3C DOM. parse loads the whole
 * document, walks the root's direct children with children() and sends wpt and rte elements to
 * parsePoint and parseRoute, which fill beans made by the factory. write builds a new DOM of the
 * same shape through add and addText and serialises it with a Transformer. The extension parsers
 * are shared by both directions, so they must be added before the parse or write they should take
 * part in. Times are read by parseTime and written by timeFormat, both in UTC.
 */
package pt.elvenex.gpx.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pt.elvenex.gpx.beans.GenericPoint;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.GpxBeanFactory;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;

/**
 * Reads and writes GPX 1.1 waypoints (wpt) and routes (rte) with their points. Beans come from
 * the factory; each point's extensions element is handed to the added extension parsers. Tracks
 * and unknown elements are skipped on reading.
 */
public class GpxParser {

	/**
	 * Only written out as the root's xmlns; reading matches element names as written and never
	 * checks the namespace.
	 */
	private static final String GPX_NS = "http://www.topografix.com/GPX/1/1";

	private final GpxBeanFactory factory;
	/**
	 * Consulted in the order added, on reading and on writing; when two share an extensionId, the
	 * later one's value wins on reading.
	 */
	private final List<AbstractGpxExtensionParser> extensionParsers = new ArrayList<AbstractGpxExtensionParser>();

	public GpxParser(GpxBeanFactory factory) {
		this.factory = factory;
	}

	public void addExtensionParser(AbstractGpxExtensionParser parser) {
		extensionParsers.add(parser);
	}

	/** @return the points and routes of the document, in document order */
	public Gpx parse(InputStream in) throws IOException {
		Element root;
		try {
			// Both checked parser failures are wrapped so callers handle a single IOException.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(e);
		}
		Gpx gpx = new Gpx();
		// Only the root's direct children are looked at, so anything nested elsewhere is never
		// read.
		for (Element e : children(root)) {
			if (e.getNodeName().equals("wpt"))
				gpx.addPoint(parsePoint(e, factory.newPoint()));
			else if (e.getNodeName().equals("rte"))
				gpx.addRoute(parseRoute(e));
		}
		return gpx;
	}

	private Route parseRoute(Element rteEl) {
		Route rte = factory.newRoute();
		// Points are gathered locally and set once, since setRoutePoints copies the list.
		List<RoutePoint> rtePts = new ArrayList<RoutePoint>();
		for (Element e : children(rteEl)) {
			String text = e.getTextContent();
			switch (e.getNodeName()) {
			case "name":	rte.setName(text);	break;
			case "cmt":		rte.setComment(text);	break;
			case "desc":	rte.setDescription(text);	break;
			case "src":		rte.setSrc(text);	break;
			// Text that is no integer throws NumberFormatException out of parse.
			case "number":	rte.setNumber(Integer.valueOf(text.trim()));	break;
			case "type":	rte.setType(text);	break;
			case "rtept":	rtePts.add(parsePoint(e, factory.newRoutePoint()));	break;
			}
		}
		rte.setRoutePoints(rtePts);
		return rte;
	}

	private <T extends GenericPoint> T parsePoint(Element ptEl, T pt) {
		// lat and lon are required: getAttribute gives an empty string for a missing one, and
		// Double.valueOf then throws.
		pt.setLatitude(Double.valueOf(ptEl.getAttribute("lat")));
		pt.setLongitude(Double.valueOf(ptEl.getAttribute("lon")));
		for (Element e : children(ptEl)) {
			// Names and other texts keep their whitespace; only the numeric and time values are
			// trimmed.
			String text = e.getTextContent();
			switch (e.getNodeName()) {
			case "ele":		pt.setElevation(Double.valueOf(text.trim()));	break;
			// An unreadable time gives null, which leaves the point without a time.
			case "time":	pt.setTime(parseTime(text.trim()));	break;
			case "name":	pt.setName(text);	break;
			case "cmt":		pt.setComment(text);	break;
			case "desc":	pt.setDescription(text);	break;
			case "type":	pt.setType(text);	break;
			case "extensions":
				for (AbstractGpxExtensionParser parser : extensionParsers) {
					// Each parser gets the whole extensions element and picks out its own
					// children.
					Object value = parser.parseGenericPointExtension(e);
					if (value != null && parser.extensionId != null)
						pt.setExtensionData(parser.extensionId, value);
				}
				break;
			}
		}
		return pt;
	}

	/** Writes the points, then the routes, as a UTF-8 GPX 1.1 document. Null fields are left out. */
	public void write(Gpx gpx, OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// appendChild returns the node it appended, which becomes the root element.
			Element root = (Element) doc.appendChild(doc.createElement("gpx"));
			root.setAttribute("version", "1.1");
			root.setAttribute("creator", "Rambler");
			root.setAttribute("xmlns", GPX_NS);
			// Points go before routes, the order of wpt and rte in GPX 1.1.
			for (Point pt : gpx.getPoints())
				writePoint(doc, add(doc, root, "wpt"), pt);
			for (Route rte : gpx.getRoutes()) {
				Element rteEl = add(doc, root, "rte");
				addText(doc, rteEl, "name", rte.getName());
				addText(doc, rteEl, "cmt", rte.getComment());
				addText(doc, rteEl, "desc", rte.getDescription());
				addText(doc, rteEl, "src", rte.getSrc());
				addText(doc, rteEl, "number", rte.getNumber());
				addText(doc, rteEl, "type", rte.getType());
				for (RoutePoint rtePt : rte.getRoutePoints())
					writePoint(doc, add(doc, rteEl, "rtept"), rtePt);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e);
		}
	}

	private void writePoint(Document doc, Element ptEl, GenericPoint pt) {
		// plain decimals at full precision: Double.toString would give exponents for small values
		ptEl.setAttribute("lat", BigDecimal.valueOf(pt.getLatitude()).toPlainString());
		ptEl.setAttribute("lon", BigDecimal.valueOf(pt.getLongitude()).toPlainString());
		addText(doc, ptEl, "ele", pt.getElevation() == null ? null : BigDecimal.valueOf(pt.getElevation()).toPlainString());
		// Seconds only, in UTC with a literal Z, so any milliseconds of the time are dropped.
		addText(doc, ptEl, "time", pt.getTime() == null ? null : timeFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(pt.getTime()));
		addText(doc, ptEl, "name", pt.getName());
		addText(doc, ptEl, "cmt", pt.getComment());
		addText(doc, ptEl, "desc", pt.getDescription());
		addText(doc, ptEl, "type", pt.getType());
		// the extension parsers expect data to write, so points without any get no element
		if (pt.hasExtensionData()) {
			Element extEl = add(doc, ptEl, "extensions");
			for (AbstractGpxExtensionParser parser : extensionParsers)
				parser.writeGenericPointExtension(extEl, pt, doc);
		}
	}

	private static Element add(Document doc, Element parent, String name) {
		return (Element) parent.appendChild(doc.createElement(name));
	}

	/** Appends an element holding the value as text; a null value adds nothing. */
	private static void addText(Document doc, Element parent, String name, Object value) {
		if (value != null)
			add(doc, parent, name).appendChild(doc.createTextNode(value.toString()));
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		// Only element nodes are kept, so whitespace text and comments between elements are
		// skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) n);
		return elements;
	}

	/** ISO 8601, with or without fractional seconds and zone (UTC when none); null when unreadable */
	private static Date parseTime(String text) {
		// Normalises to one pattern: fractional seconds are dropped, a trailing Z becomes +0000,
		// and a colon zone such as +02:00 becomes +0200; e.g. "12:30:45.250+02:00" ends as
		// "12:30:45+0200".
		String t = text.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// A time with no zone at all is read as UTC.
		if (!t.matches(".*[+-]\\d{4}$"))
			t += "+0000";
		try {
			return timeFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(t);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A new formatter per call, so no formatter state is shared between calls or threads.
	 */
	private static SimpleDateFormat timeFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
