/*
 * Keeps the app's shared state in package-private static fields: stored properties and the watch
 * configuration, GPX routes and points of interest, view filters and filtered lists, screen flags,
 * and route-following progress. It has no methods. Other classes in the package read and write
 * these fields directly, so every value here is global mutable state shared by all of them.
 */
package pl.brarizo.dev.wear.rambler;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import android.location.Location;

import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.comparator.RouteComparator;
import pt.elvenex.gpx.predicate.PointFilter;
import pt.elvenex.gpx.predicate.RouteFilter;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.gpx.util.RamblerRouteUtils;
import pt.elvenex.rambler.types.Hint;
import pt.elvenex.rambler.types.Stats;
import pt.elvenex.rambler.types.WatchConfig;

public final class Data {
    // Properties backing fields
        static Properties ramblerProperties = new Properties();
        /**
         * Starts as an empty WatchConfig. GPXFragmentActivity.setDefaultWatchConfig fills it in
         * and stores its RSON text in ramblerProperties under the watchConfig key.
         */
        static WatchConfig watchConfig = new WatchConfig();
        /**
         * Has no initial value. GPXFragmentActivity's save and load of properties both use this
         * file, so it must be assigned first.
         */
        static File propertiesFile;
        static Stats stats = new Stats();
        static Gpx sPoiGpx = null;
        /**
         * Routes are ordered by name unless another comparator is assigned here.
         */
        static Comparator<Route> rteComparator = RouteComparator.NAME;
        static List<Route> osrmRoutes;
        static Gpx mRoutesGpx = null;
        static int sAlternativesNumber;

    // View constants
        static final String KEY_ROUTES = "ROUTES";
        static final String KEY_ROUTE = "ROUTE";
        static final String KEY_POIS = "POIS";
        static final String KEY_POI = "POI";
        static final String KEY_GOOGLE_ROUTES = "GOOGLE_ROUTES";

    // View temp filters
        static RouteFilter sViewRouteFilter = new RouteFilter();
        static PointFilter sViewPoiFilter = new PointFilter();

    // View temp collections
        static List<Route> sFilteredRoutes = new ArrayList<Route>();
        static List<Point> sFilteredPoi = new ArrayList<Point>();

    // Watch: files
        static File defaultGpxFile;
        static File defaultStatsFile;

    // Watch: screen
        static boolean mIsRound;
        static int mChin;
        static boolean analogLayout = false;

    // Watch: target (-1 route, 2 POI, 3 stopped, 4 man overboard, 5 3words) and position
        static int mNavigateTo = 3;
        static float mDistance = -1;
        /**
         * One Location instance with provider name "current" is created here, and every reader of
         * this field shares it.
         */
        static Location currentLocation = new Location("current");

    // Watch: routes and POIs
        static Gpx mGpx = new Gpx();
        static Gpx mCaptured = new Gpx();
        static String capturedPoiTimestamp;
        static Route mSelectedRoute;
        static Route mRouteToFollow;
        static List<Route> receivedAutoRoutes;
        static int rteSortOrder = 0;
        static int poiSortOrder = 0;
        /**
         * Stays null until a preview zoom is stored, so readers can tell an unset zoom apart from
         * any real level.
         */
        static Integer sLastPreviewZoom = null;

    // Watch: route following
        static RamblerRouteUtils rru;
        static double[] distanceToRouteResults;
        static List<Waypoint> mWayPoints = new ArrayList<>();
        static int mNextWaypointIdx;
        static Waypoint nextShownWpt;
        static Hint nextWptHint;
        static Hint autoHint;
        static Hint reachedWptOriginalHint;
        static Hint reachedWptFinalHint;
        static boolean checkNextHint;
        static long sHintStartedAt;
        static double mDistanceOffCourse;
        static double mPreviousDistanceOffCourse;
        static boolean mOnCourse;
        static boolean mWasOffCourse;
        static boolean mWasOnCourse;

    // Watch: regular mode screen
        static boolean mIsMagnetometerAvailable;
        static String mNaviModeTxt;
        static boolean mShowCompass;
        static boolean mAutoMode;
        static int mClModeSelection;
        static String mAzimuthTxt;

}
