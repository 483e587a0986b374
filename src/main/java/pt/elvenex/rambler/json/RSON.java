/*
 * Converts the app's waypoints, routes, settings and statistics to and from org.json objects and
 * strings, building on GpxJson's route point handling. Each type has the same family:
 * parseX(JSONObject) applies only the keys present, so absent keys keep the new object's defaults;
 * parseX(String) parses text and delegates; jasonifyX builds a JSONObject; stringifyX returns its
 * text. Types nest, so a Route carries a Waypoint array, a PhoneConfig carries filters plus
 * viewing and simplifying options, and a WatchConfig carries six WatchSets. Most JSON errors are
 * printed and swallowed so the other keys still apply; only the PathSimplifyingOptions methods
 * declare JSONException. The clone methods copy by writing to text and reading it back.
 */
package pt.elvenex.rambler.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.elvenex.commons.collections.CollectionUtils;
import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.gpx.json.GpxJson;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.types.Hint;
import pt.elvenex.rambler.types.PathSimplifyingOptions;
import pt.elvenex.rambler.types.PathViewingOptions;
import pt.elvenex.rambler.types.PhoneConfig;
import pt.elvenex.rambler.types.Stats;
import pt.elvenex.rambler.types.WatchConfig;
import pt.elvenex.rambler.types.WatchSet;

/**
 * Has no fields and every method is static, so calls need no instance and no order.
 * parsePointFilter, parseRouteFilter and their jasonify counterparts are called unqualified and
 * come from GpxJson.
 */
public class RSON extends GpxJson {

    /**
     * Fills a Waypoint supplied by the caller in two steps: GpxJson.parseRoutePoint sets the
     * common route point fields, then an "opt" key, when present, becomes the hint. A failure in
     * the first step is only printed, so the hint is still read. Taking the target as a parameter
     * lets parseWaypoint(JSONObject) share this routine.
     */
    protected static void parseWaypoint(JSONObject wptJO, Waypoint wpt) {
        try {
            GpxJson.parseRoutePoint(wptJO, wpt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Ramb extensions
        if (wptJO.has("opt")) {
            try {
                // "opt" holds the integer that jasonifyWaypoint writes from Hint.getCode, so
                // Hint.get restores the same hint on a round trip.
                wpt.setHint(Hint.get(wptJO.getInt("opt")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static Waypoint parseWaypoint(JSONObject wptJO) {
        Waypoint wpt = new Waypoint();
        parseWaypoint(wptJO, wpt);
        return wpt;
    }

    /**
     * Text form of parseWaypoint(JSONObject); cloneWaypoint uses it to read back what
     * stringifyWaypoint wrote.
     */
    public static Waypoint parseWaypoint(String wptJS) {
        JSONObject wptJO = null;
        try {
            wptJO = new JSONObject(wptJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (parseWaypoint(wptJO));
    }

    /**
     * Copies by writing the waypoint to a JSON string and parsing it again, so the clone carries
     * only what the JSON form holds: the fields written by jasonifyRoutePoint plus the hint.
     * resetIsChanged runs after parsing so the clone starts out unchanged, whatever the setters
     * did during the parse.
     */
    public static Waypoint cloneWaypoint(Waypoint wpt) {
        Waypoint clone = parseWaypoint(stringifyWaypoint(wpt));
        clone.resetIsChanged();
        return clone;
    }

    public static JSONObject jasonifyWaypoint(Waypoint wpt) {
        JSONObject wptJO = null;
        try {
            wptJO = jasonifyRoutePoint(wpt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The "opt" key is written only for a non-null hint; when it is absent, parseWaypoint
        // leaves the new Waypoint's hint as constructed.
        if (wpt.getHint() != null) {
            try {
                wptJO.put("opt", wpt.getHint().getCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wptJO;
    }

    public static String stringifyWaypoint(Waypoint wpt) {
        return jasonifyWaypoint(wpt).toString();
    }

    public static List<Waypoint> parseWaypoints(JSONArray wptsJA) {
        List<Waypoint> wpts = new ArrayList<Waypoint>();
        // Each element is read on its own: an element that is no JSON object throws inside the
        // loop, is printed and skipped, and the rest still load. For example, an array of an
        // object, the number 7 and another object yields two waypoints, in array order.
        for (int i = 0; i < wptsJA.length(); i++)
            try {
                CollectionUtils.addIgnoreNull(wpts, parseWaypoint(wptsJA.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return wpts;
    }

    public static List<Waypoint> parseWaypoints(String wptsJS) {
        JSONArray wptsJA = null;
        try {
            wptsJA = new JSONArray(wptsJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseWaypoints(wptsJA);
    }

    public static JSONArray jasonifyWaypoints(List<Waypoint> wpts) {
        JSONArray wptsJA = new JSONArray();
        // The list order is kept in the array, and parseWaypoints reads the array back by index,
        // so a round trip keeps waypoint order.
        for (Waypoint wpt : wpts)
            wptsJA.put(jasonifyWaypoint(wpt));
        return wptsJA;
    }

    public static String stringifyWaypoints(List<Waypoint> wpts) {
        return jasonifyWaypoints(wpts).toString();
    }

    /**
     * Only keys that are present are applied, so a missing "name" or "wpts" leaves what the Route
     * already holds. Each key has its own try, so one unreadable value does not stop the others.
     */
    protected static void parseRoute(JSONObject rteJO, Route rte) {
        if (rteJO.has("cmt"))
            try {
                rte.setComment(rteJO.getString("cmt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (rteJO.has("desc"))
            try {
                rte.setDescription(rteJO.getString("desc"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (rteJO.has("name"))
            try {
                rte.setName(rteJO.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (rteJO.has("src"))
            try {
                rte.setSrc(rteJO.getString("src"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (rteJO.has("type"))
            try {
                rte.setType(rteJO.getString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (rteJO.has("wpts")) try {
            // The route points come back as Waypoints, which matches jasonifyRoute casting every
            // route point to Waypoint when writing.
            rte.setRoutePoints(parseWaypoints(rteJO.getJSONArray("wpts")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Route parseRoute(JSONObject rteJO) {
        Route rte = new Route();
        parseRoute(rteJO, rte);
        return rte;
    }

    public static Route parseRoute(String rteJS) {
        JSONObject rteJO = null;
        try {
            rteJO = new JSONObject(rteJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseRoute(rteJO);
    }

    public static Route cloneRoute(Route rte) {
        // Same round trip as cloneWaypoint: every route point is rebuilt as a new Waypoint, and
        // the change flag is reset afterwards so the copy starts unchanged.
        Route clone = parseRoute(stringifyRoute(rte));
        clone.resetIsChanged();
        return clone;
    }

    public static JSONObject jasonifyRoute(Route rte) {
        JSONObject jo = new JSONObject();
        try {
            // The five text fields are chained in one try. With org.json, put with a null value
            // removes the key rather than storing null, so a route without a comment writes no
            // "cmt" key. parseRoute then leaves that field at the Route's default.
            jo.put("cmt", rte.getComment()).put("desc", rte.getDescription()).put("name", rte.getName()).put("src", rte.getSrc())
                    .put("type", rte.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty route writes no "wpts" key at all, not an empty array.
        if (!rte.getRoutePoints().isEmpty()) {
            List<Waypoint> wpts = new ArrayList<Waypoint>();
            for (RoutePoint rtePt : rte.getRoutePoints())
                wpts.add((Waypoint)rtePt);
            try {
                jo.put("wpts", jasonifyWaypoints(wpts));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    public static String stringifyRoute(Route rte) {
        return jasonifyRoute(rte).toString();
    }

    public static List<Route> parseRoutes(JSONArray rtesJA) {
        List<Route> rtes = new ArrayList<Route>();
        // As with parseWaypoints, an element that is no object is printed and skipped, and the
        // remaining routes still load in order.
        for (int i = 0; i < rtesJA.length(); i++)
            try {
                CollectionUtils.addIgnoreNull(rtes, parseRoute(rtesJA.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return rtes;
    }

    public static List<Route> parseRoutes(String rtesJS) {
        JSONArray rtesJA = null;
        try {
            rtesJA = new JSONArray(rtesJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseRoutes(rtesJA);
    }

    public static JSONArray jasonifyRoutes(List<Route> rtes) {
        JSONArray rtesJA = new JSONArray();
        for (Route rte : rtes)
            rtesJA.put(jasonifyRoute(rte));
        return rtesJA;
    }

    public static String stringifyRoutes(List<Route> rtes) {
        return jasonifyRoutes(rtes).toString();
    }

    /**
     * Each of the five flags is read only when its key is present, so {"poi":false} changes
     * showPoi alone and the other four keep PathViewingOptions' defaults.
     */
    public static PathViewingOptions parsePathViewingOptions(JSONObject pvoJO) {
        PathViewingOptions pvo = new PathViewingOptions();
        if (pvoJO.has("first"))
            try {
                pvo.showFirstPointMarker = pvoJO.getBoolean("first");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pvoJO.has("middle"))
            try {
                pvo.showMiddlePointMarker = pvoJO.getBoolean("middle");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pvoJO.has("last"))
            try {
                pvo.showLastPointMarker = pvoJO.getBoolean("last");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pvoJO.has("names"))
            try {
                pvo.showPointNames = pvoJO.getBoolean("names");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pvoJO.has("poi"))
            try {
                pvo.showPoi = pvoJO.getBoolean("poi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return pvo;
    }

    public static PathViewingOptions parsePathViewingOptions(String pvoJS) {
        JSONObject pvoJO = null;
        try {
            pvoJO = new JSONObject(pvoJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsePathViewingOptions(pvoJO);
    }

    public static JSONObject jasonifyPathViewingOptions(PathViewingOptions pvo) {
        JSONObject pvoJO = new JSONObject();
        try {
            // All five flags are written every time, so parsing this output sets every field
            // explicitly rather than relying on defaults.
            pvoJO.put("first", pvo.showFirstPointMarker).put("middle", pvo.showMiddlePointMarker).put("last", pvo.showLastPointMarker)
                    .put("names", pvo.showPointNames).put("poi", pvo.showPoi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pvoJO;
    }

    public static String stringifyPathViewingOptions(PathViewingOptions pvo) {
        return jasonifyPathViewingOptions(pvo).toString();
    }

    /**
     * Unlike the other parsers here, a wrongly typed value is not caught. It propagates, so a bad
     * "maxPoints" aborts the whole read and the caller gets no PathSimplifyingOptions. The JSON
     * key "maxError" maps to the field maxErrorMtr.
     */
    public static PathSimplifyingOptions parsePathSimplifyingOptions(JSONObject psoJO) throws JSONException {
        PathSimplifyingOptions pso = new PathSimplifyingOptions();
        if (psoJO.has("maxPoints")) pso.maxPoints = psoJO.getInt("maxPoints");
        if (psoJO.has("maxError")) pso.maxErrorMtr = psoJO.getDouble("maxError");
        return pso;
    }

    public static PathSimplifyingOptions parsePathSimplifyingOptions(String psoJS) throws JSONException {
        return parsePathSimplifyingOptions(new JSONObject(psoJS));
    }

    public static JSONObject jasonifyPathSimplifyingOptions(PathSimplifyingOptions pso) throws JSONException {
        JSONObject psoJO = new JSONObject();
        // org.json's put(String, double) throws JSONException for NaN or infinite numbers, which
        // is why this method declares it. A maxErrorMtr of NaN therefore fails here.
        psoJO.put("maxPoints", pso.maxPoints).put("maxError", pso.maxErrorMtr);
        return psoJO;
    }

    public static String stringifyPathSimplifyingOptions(PathSimplifyingOptions pso) throws JSONException {
        return jasonifyPathSimplifyingOptions(pso).toString();
    }

    /**
     * Reads up to four nested objects, each through its own parser; missing keys leave
     * PhoneConfig's defaults. A JSONException from parsePathSimplifyingOptions is caught here, so
     * a bad "maxPoints" leaves routeSimplifyOpt at its default while the other three are still
     * applied.
     */
    public static PhoneConfig parsePhoneConfig(JSONObject pcJO) {
        PhoneConfig pc = new PhoneConfig();
        if (pcJO.has("poiFilter"))
            try {
                pc.poiFilter = parsePointFilter(pcJO.getJSONObject("poiFilter"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pcJO.has("routeFilter"))
            try {
                pc.routeFilter = parseRouteFilter(pcJO.getJSONObject("routeFilter"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pcJO.has("routeViewingOpt"))
            try {
                pc.routeViewingOpt = parsePathViewingOptions(pcJO.getJSONObject("routeViewingOpt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (pcJO.has("routeSimplifyOpt"))
            try {
                pc.routeSimplifyOpt = parsePathSimplifyingOptions(pcJO.getJSONObject("routeSimplifyOpt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return pc;
    }

    public static PhoneConfig parsePhoneConfig(String pcJS) {
        JSONObject pcJO = null;
        try {
            pcJO = new JSONObject(pcJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsePhoneConfig(pcJO);
    }

    public static JSONObject jasonifyPhoneConfig(PhoneConfig pc) {
        JSONObject pcJO = new JSONObject();
        try {
            // The puts are chained in one try, and each argument is evaluated just before its put.
            // If jasonifyPathSimplifyingOptions throws, for example on a NaN maxErrorMtr, the
            // object keeps "poiFilter", "routeFilter" and "routeViewingOpt" but gets no
            // "routeSimplifyOpt".
            pcJO.put("poiFilter", jasonifyPointFilter(pc.poiFilter)).put("routeFilter", jasonifyRouteFilter(pc.routeFilter))
                    .put("routeViewingOpt", jasonifyPathViewingOptions(pc.routeViewingOpt))
                    .put("routeSimplifyOpt", jasonifyPathSimplifyingOptions(pc.routeSimplifyOpt));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pcJO;
    }

    public static String stringifyPhoneConfig(PhoneConfig pc) {
        return jasonifyPhoneConfig(pc).toString();
    }

    /**
     * The corner keys TL, TR, BL and BR each fill one int field. A missing corner keeps WatchSet's
     * default.
     */
    public static WatchSet parseWatchSet(JSONObject wsJO) {
        WatchSet ws = new WatchSet();
        if (wsJO.has("TL"))
            try {
                ws.topLeft = wsJO.getInt("TL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wsJO.has("TR"))
            try {
                ws.topRight = wsJO.getInt("TR");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wsJO.has("BL"))
            try {
                ws.bottomLeft = wsJO.getInt("BL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wsJO.has("BR"))
            try {
                ws.bottomRight = wsJO.getInt("BR");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return ws;
    }

    public static WatchSet parseWatchSet(String wsJS) {
        JSONObject wsJO = null;
        try {
            wsJO = new JSONObject(wsJS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseWatchSet(wsJO);
    }

    public static JSONObject jasonifyWatchSet(WatchSet ws) {
        JSONObject wsJO = new JSONObject();
        try {
            wsJO.put("TL", ws.topLeft).put("TR", ws.topRight).put("BL", ws.bottomLeft).put("BR", ws.bottomRight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wsJO;
    }

    public static String stringifyWatchSet(WatchSet ws) {
        return jasonifyWatchSet(ws).toString();
    }

    /**
     * Reads flat settings under short keys, then six nested WatchSets (s1 to s3 and sc1 to sc3)
     * through parseWatchSet. Each key is optional and guarded on its own, so one wrongly typed
     * value leaves only that field at WatchConfig's default.
     */
    public static WatchConfig parseWatchConfig(JSONObject wcJO) {
        WatchConfig wc = new WatchConfig();
        if (wcJO.has("tn"))
            try {
                wc.trueNorth = wcJO.getBoolean("tn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("cl"))
            try {
                wc.clStatus = wcJO.getInt("cl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("12h"))
            try {
                wc.twelveHours = wcJO.getBoolean("12h");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("fd"))
            try {
                wc.forceDate = wcJO.getBoolean("fd");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("ana"))
            try {
                wc.layoutAnalog = wcJO.getBoolean("ana");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("vhw"))
            try {
                wc.vibrateOnHintedWaypoints = wcJO.getBoolean("vhw");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("vnw"))
            try {
                wc.vibrateOnNamedWaypoints = wcJO.getBoolean("vnw");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("vot"))
            try {
                wc.vibrateWhenOffcourseTransitions = wcJO.getBoolean("vot");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("3d"))
            try {
                wc.use3D = wcJO.getBoolean("3d");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("u"))
            try {
                // Units travel as the integer from Units.getCode, and Units.get turns that integer
                // back into a Units value on read.
                wc.units = Units.get(wcJO.getInt("u"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("pt"))
            try {
                wc.proximityThreshold = wcJO.getInt("pt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("sh"))
            try {
                wc.speedHistory = wcJO.getInt("sh");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("sr"))
            try {
                wc.swapRate = wcJO.getInt("sr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("rr"))
            try {
                wc.refreshRate = wcJO.getInt("rr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("s1"))
            try {
                wc.set1 = parseWatchSet(wcJO.getJSONObject("s1"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("s2"))
            try {
                wc.set2 = parseWatchSet(wcJO.getJSONObject("s2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("s3"))
            try {
                wc.set3 = parseWatchSet(wcJO.getJSONObject("s3"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("sc1"))
            try {
                wc.setC1 = parseWatchSet(wcJO.getJSONObject("sc1"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("sc2"))
            try {
                wc.setC2 = parseWatchSet(wcJO.getJSONObject("sc2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (wcJO.has("sc3"))
            try {
                wc.setC3 = parseWatchSet(wcJO.getJSONObject("sc3"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return wc;
    }

    public static WatchConfig parseWatchConfig(String wcJS) {
        JSONObject wcJO = null;
        try {
            wcJO = new JSONObject(wcJS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parseWatchConfig(wcJO);
    }

    public static JSONObject jasonifyWatchConfig(WatchConfig wc) {
        JSONObject wcJO = new JSONObject();
        try {
            // Writes exactly the twenty keys parseWatchConfig reads, so each field it parses comes
            // back on a round trip. wc.units must be non-null because getCode is called on it. If
            // any put fails, the keys already put in this chain stay and the later ones are
            // missing.
            wcJO.put("tn", wc.trueNorth).put("cl", wc.clStatus).put("12h", wc.twelveHours).put("fd", wc.forceDate)
                    .put("ana", wc.layoutAnalog).put("vhw", wc.vibrateOnHintedWaypoints).put("vnw", wc.vibrateOnNamedWaypoints)
                    .put("vot", wc.vibrateWhenOffcourseTransitions).put("3d", wc.use3D).put("u", wc.units.getCode()).put("pt", wc.proximityThreshold)
                    .put("sh", wc.speedHistory).put("sr", wc.swapRate).put("rr", wc.refreshRate).put("s1", jasonifyWatchSet(wc.set1)).put("s2", jasonifyWatchSet(wc.set2))
                    .put("s3", jasonifyWatchSet(wc.set3)).put("sc1", jasonifyWatchSet(wc.setC1)).put("sc2", jasonifyWatchSet(wc.setC2))
                    .put("sc3", jasonifyWatchSet(wc.setC3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wcJO;
    }

    public static String stringifyWatchConfig(WatchConfig wc) {
        return jasonifyWatchConfig(wc).toString();
    }

    /**
     * Times and the counter are read with getInt, and distances and averages with getDouble.
     * org.json's getInt truncates a fractional number, so "trTime":12.7 gives tripTimeSec 12.
     */
    public static Stats parseStats(JSONObject stJO) {
        Stats st = new Stats();
        if (stJO.has("trTime"))
            try {
                st.tripTimeSec = stJO.getInt("trTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (stJO.has("trDST"))
            try {
                st.tripDST = stJO.getDouble("trDST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (stJO.has("trAVS"))
            try {
                st.tripAVS = stJO.getDouble("trAVS");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (stJO.has("cnt"))
            try {
                st.counter = stJO.getInt("cnt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (stJO.has("toTime"))
            try {
                st.totalTimeSec = stJO.getInt("toTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (stJO.has("toDST"))
            try {
                st.totalDST = stJO.getDouble("toDST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (stJO.has("toAVS"))
            try {
                st.totalAVS = stJO.getDouble("toAVS");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return st;
    }

    /**
     * Text that is no JSON object, or none, gives Stats' defaults.
     */
    public static Stats parseStats(String stJS) {
        // Starts from an empty object so that, when parsing fails, parseStats(JSONObject) still
        // receives an object with no keys.
        JSONObject stJO = new JSONObject();
        try {
            stJO = new JSONObject(stJS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parseStats(stJO);
    }

    public static JSONObject jasonifyStats(Stats st) {
        JSONObject stJO = new JSONObject();
        try {
            // Writes the seven keys parseStats reads. The doubles go through put(String, double),
            // which rejects NaN. For example, a NaN tripAVS throws at the third put; the exception
            // is printed, and the returned object holds only "trTime" and "trDST".
            stJO.put("trTime", st.tripTimeSec).put("trDST", st.tripDST).put("trAVS", st.tripAVS).put("cnt", st.counter).put("toTime", st.totalTimeSec)
                .put("toDST", st.totalDST).put("toAVS", st.totalAVS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stJO;
    }

    public static String stringifyStats(Stats st) {
        return jasonifyStats(st).toString();
    }
}
