package pt.elvenex.gpx.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.elvenex.commons.collections.CollectionUtils;
import pt.elvenex.gpx.beans.GenericPoint;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.gpx.predicate.PointFilter;
import pt.elvenex.gpx.predicate.RouteFilter;

/**
 * JSON of points and filters. A point's keys are lat, lon, ele (numbers), time (epoch
 * milliseconds) and name, cmt, desc, type (strings); null fields are left out. Parsing sets only
 * the keys present. Extension data is not carried.
 */
public class GpxJson {

	protected static void parseRoutePoint(JSONObject rtePtJO, RoutePoint rtePt) throws JSONException {
		parseGenericPoint(rtePtJO, rtePt);
	}

	protected static JSONObject jasonifyRoutePoint(RoutePoint rtePt) throws JSONException {
		JSONObject jo = new JSONObject();
		// put with a null value removes the key
		jo.put("lat", rtePt.getLatitude()).put("lon", rtePt.getLongitude()).put("ele", rtePt.getElevation())
				.put("time", rtePt.getTime() == null ? null : rtePt.getTime().getTime())
				.put("name", rtePt.getName()).put("cmt", rtePt.getComment()).put("desc", rtePt.getDescription()).put("type", rtePt.getType());
		return jo;
	}

	/** @throws IllegalArgumentException for text that is no JSON object */
	public static Point parsePoint(String ptJS) {
		try {
			return parsePoint(new JSONObject(ptJS));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Elements that aren't points are logged and skipped.
	 * @throws IllegalArgumentException for text that is no JSON array
	 */
	public static List<Point> parsePoints(String ptsJS) {
		JSONArray ptsJA;
		try {
			ptsJA = new JSONArray(ptsJS);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		List<Point> pts = new ArrayList<Point>();
		for (int i = 0; i < ptsJA.length(); i++)
			try {
				CollectionUtils.addIgnoreNull(pts, parsePoint(ptsJA.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return pts;
	}

	private static Point parsePoint(JSONObject ptJO) throws JSONException {
		Point pt = new Point();
		parseGenericPoint(ptJO, pt);
		return pt;
	}

	private static void parseGenericPoint(JSONObject jo, GenericPoint pt) throws JSONException {
		if (jo.has("lat")) pt.setLatitude(jo.getDouble("lat"));
		if (jo.has("lon")) pt.setLongitude(jo.getDouble("lon"));
		if (jo.has("ele")) pt.setElevation(jo.getDouble("ele"));
		if (jo.has("time")) pt.setTime(new Date(jo.getLong("time")));
		if (jo.has("name")) pt.setName(jo.getString("name"));
		if (jo.has("cmt")) pt.setComment(jo.getString("cmt"));
		if (jo.has("desc")) pt.setDescription(jo.getString("desc"));
		if (jo.has("type")) pt.setType(jo.getString("type"));
	}

	/** Filters hold no settings yet, so their JSON is an empty object. */
	protected static PointFilter parsePointFilter(JSONObject pfJO) {
		return new PointFilter();
	}

	protected static JSONObject jasonifyPointFilter(PointFilter pf) {
		return new JSONObject();
	}

	protected static RouteFilter parseRouteFilter(JSONObject rfJO) {
		return new RouteFilter();
	}

	protected static JSONObject jasonifyRouteFilter(RouteFilter rf) {
		return new JSONObject();
	}
}
