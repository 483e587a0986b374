/*
 * Robolectric tests that drive the watch face through FaceHost by starting it, feeding GPS fixes,
 * step counts, taps, clock ticks and phone data messages. They then check the outcome in the
 * static fields of Data and WatchFaceUtil, in private engine and service fields read by
 * reflection, and in the saved statistics file, notifications, toasts and the drawn frame's
 * pixels. The face keeps its state in static fields, so reset puts them back before every test,
 * and restoreLocale undoes the locale and zone changes afterwards. Helpers build the RSON text the
 * phone would send, with stamp appended to some messages so that each payload's text differs.
 */
package pl.brarizo.dev.wear.rambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;
import pt.elvenex.rambler.types.Stats;
import pt.elvenex.rambler.types.WatchConfig;

/**
 * The watch face's jobs as the system and the phone drive it through FaceHost, and the rules they
 * rest on: arrival distance, waypoint stepping, on and off course, free-mode limits, statistics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActiveWatchFaceTest {
    /**
     * Colours that centre looks for in the frame; a pixel matches when its red, green and blue
     * differences add to less than 40.
     */
    private static final int WIDGET_LABEL = Color.rgb(255, 222, 100), ANALOG_DATE = Color.rgb(189, 254, 189),
            DIGITAL_TIME = Color.rgb(189, 189, 69);
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own host and its
     * own stamp counter.
     */
    private final FaceHost host = new FaceHost();
    /**
     * The defaults as they were when this instance was created, put back by restoreLocale.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Incremented before use, so the first stamp in each test is 1.
     */
    private int stamp;

    /**
     * Static state would otherwise carry over from earlier tests, for example the paused flag or
     * the widget set switched to 2, and change what a later test sees.
     */
    @Before
    public void reset() throws Exception {
        Data.defaultGpxFile = null;
        Data.defaultStatsFile = null;
        Data.stats = new Stats();
        Data.ramblerProperties = new Properties();
        Data.watchConfig = new WatchConfig();
        Data.currentLocation = new Location("current");
        Data.reachedWptFinalHint = null;
        // The chained assignment sets all four flags to false.
        Data.checkNextHint = Data.mOnCourse = Data.mWasOnCourse = Data.mWasOffCourse = false;
        Data.mPreviousDistanceOffCourse = 0;
        WatchFaceUtil.mSaveStop = WatchFaceUtil.mTargetChanged = WatchFaceUtil.mRouteInverted = false;
        WatchFaceUtil.mIsPaused = WatchFaceUtil.mProEnabled = false;
        ActiveWatchFace.mActiveWidgetsSet = 1;
        ActiveWatchFace.mShouldWidgetsBeCurrentlySwapped = false;
        host.grantPermissions();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void faceIsDrawnInEachLayoutShapeAndMode() {
        Locale.setDefault(new Locale("pl")); // "czw. 17" above "17 gru": two dates of different widths
        // Takes the first zone whose current local time has an hour from 2 to 9 and a minute from
        // 12 to 47, say 05:30, and keeps the default zone when none matches.
        for (String id : TimeZone.getAvailableIDs()) { // a zone where the hands keep off the date
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone(id));
            int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
            if (hour >= 2 && hour < 10 && minute >= 12 && minute < 48) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                break;
            }
        }
        // Committed synchronously before the face is started.
        host.app.getSharedPreferences("Rambler", Context.MODE_PRIVATE).edit().putBoolean("analog", true).commit();
        host.startFace(true).tick(1);
        // Ticks one second at a time until the second of the minute lies from 10 to 49; at 55 s
        // this takes 15 ticks.
        while (ShadowSystem.currentTimeMillis() / 1000 % 60 < 10 || ShadowSystem.currentTimeMillis() / 1000 % 60 >= 50) {
            host.tick(1); // and the seconds hand too
        }
        // The analog date must be centred on column 160, give or take 1.5 columns, within rows 88
        // to 112.
        assertEquals(160, centre(ANALOG_DATE, 88, 112), 1.5);
        goTo("Cafe", 38.71, -9.13);
        // centre returns -1 when no pixel matches, so a value above 0 means the label colour is
        // drawn and one below 0 means it is not.
        assertTrue(centre(WIDGET_LABEL, 30, 55) > 0);
        host.ambient(true);
        assertTrue(centre(WIDGET_LABEL, 30, 55) < 0);
        host.ambient(false);
        assertTrue(centre(WIDGET_LABEL, 30, 55) > 0); // the round labels turn back from white

        host.app.getSharedPreferences("Rambler", Context.MODE_PRIVATE).edit().putBoolean("analog", false).commit();
        // A second host whose face starts after analog has been set back to false.
        FaceHost square = new FaceHost().startFace(false);
        square.tick(1);
        assertTrue(centre(square, DIGITAL_TIME, 30, 95) > 0);
        square.ambient(true);
        assertTrue(centre(square, DIGITAL_TIME, 30, 95) < 0);
        // In ambient mode the digital time shows up in white in the same rows.
        assertTrue(centre(square, Color.WHITE, 30, 95) > 0);
    }

    @Test
    public void widgetTapsCycleBatteryStepsSunriseSunsetAndTheTimesToThem() {
        host.startFace(true);
        fix(38.7, -9.14, 0, -1);
        host.steps(1000);
        host.steps(1234);
        host.tick(1);
        StringBuilder shown = new StringBuilder();
        // The text is recorded before each of seven taps, so the last value comes around to the
        // first again after six states. The step widget shows the last count reported, 1234, not
        // the sum 2234.
        for (int i = 0; i < 7; i++) {
            shown.append(this.<String>engine("swWidgetText")).append(' ');
            host.tap(230, 160);
        }
        assertTrue(shown.toString(), shown.toString().matches("1234 \\d\\d:\\d\\d \\d\\d:\\d\\d \\d+h\\d+' \\d+h\\d+' 80% 1234 "));
        // Tapping the left widget moves it on to 2.
        host.tap(90, 160);
        assertEquals(2, (int) engine("swLeftWidget"));

        // on any day the sun neither rises nor sets at one pole or the other: the times read n/a
        // (navigating, so that the face asks for every fix)
        goTo("Cafe", 38.71, -9.13);
        List<String> atPoles = new ArrayList<>();
        // At latitude 89.9 or -89.9 the face gets a minute to work out its sun times; at least one
        // of the two must read n/a.
        for (double lat : new double[] { 89.9, -89.9 }) {
            fix(lat, 0, 0, -1);
            host.tick(60);
            atPoles.add(engine("mSunsetTxt"));
        }
        assertTrue(atPoles.toString(), atPoles.contains("n/a"));
    }

    @Test
    public void tapsOpenTheMenusAndTheMapAndSwitchTheWidgetSet() throws Exception {
        host.startFace(true);
        // The bottom tap opens the common menu whether or not a target is set.
        host.tap(160, 230);
        assertEquals(CommonMenuActivity.class.getName(), started());
        goTo("Cafe", 38.71, -9.13);
        host.tap(160, 230);
        assertEquals(CommonMenuActivity.class.getName(), started());
        // Widget set 1 from reset becomes 2.
        host.tap(38, 190);
        assertEquals(2, ActiveWatchFace.mActiveWidgetsSet);

        // While a route is followed, the bottom tap opens the route menu instead, and from there
        // the tap at 188, 143 opens the route display.
        fix(38.7001, -9.14, 0, -1);
        follow(walk());
        host.tap(160, 230);
        assertEquals(RouteMenuActivity.class.getName(), started());
        host.tap(188, 143);
        assertEquals(DisplayRouteActivity.class.getName(), started());
    }

    @Test
    public void pauseHoldsTheTripUntilResumedOrANewTargetIsChosen() {
        host.startFace(true);
        goTo("Cafe", 38.71, -9.13);
        fix(38.7001, -9.14, 1.5f, 40);
        host.tick(3);
        // The top tap pauses.
        host.tap(160, 73);
        assertEquals("Navigation paused", ShadowToast.getTextOfLatestToast());
        assertTrue(engine("mStoppedWatchFace"));
        long moving = service("mTimeInMovement");
        // Three seconds at 1.5 m/s must count at least 2000 ms of moving time.
        assertTrue(moving >= 2000);
        host.tick(20);
        assertEquals(moving, (long) service("mTimeInMovement")); // the pause is not moving time
        host.tap(160, 230);
        assertEquals("Navigation resumed", ShadowToast.getTextOfLatestToast());
        assertFalse(engine("mStoppedWatchFace"));
        host.tick(5);
        // Five seconds after resuming add 5000 ms, give or take 1000.
        assertEquals(moving + 5000, (long) service("mTimeInMovement"), 1000);

        // Pausing and then choosing a new target clears the pause.
        host.tap(160, 73);
        goTo("Park", 38.702, -9.13);
        assertFalse(engine("mStoppedWatchFace"));
        fix(38.7011, -9.14, 1.5f, 90);
        // From 38.7011, -9.14 to 38.702, -9.13: 0.0009 degrees north is 100 m and 0.01 degrees
        // east is about 868 m at this latitude, which gives about 874 m.
        assertEquals(874, Data.mDistance, 5); // to the park, not the cafe
    }

    @Test
    public void navigationToAPoiShowsTheWayAndEndsWithANotificationAndStatistics() throws Exception {
        host.startFace(true);
        goTo("Cafe", 38.71, -9.13);
        fix(38.7000, -9.1400, 1.5f, 38);
        host.tick(9);
        fix(38.7001, -9.1399, 1.5f, 38);
        host.tick(9);
        fix(38.7002, -9.1398, 1.5f, 10);
        // 0.0098 degrees north is about 1090 m and 0.0098 degrees east about 851 m, which gives
        // about 1382 m.
        assertEquals(1382, Data.mDistance, 2);
        assertEquals(38, (float) engine("mTargetBearing"), 1); // the pointer: 28 degrees right of the heading
        assertEquals(10, (float) service("mCurrentHeading"), 0);
        // 1.5 m/s is 5.4 km/h.
        assertEquals("5.4", service("mLocSpeedTxt"));
        assertTrue(engine("mEteTxt").toString().matches("\\dh\\d+'"));
        assertTrue(engine("mEtaTxt").toString().matches("\\d\\d:\\d\\d"));
        assertTrue((float) engine("mDistanceMade") > 20);

        // About 28 m from the cafe, inside the 50 m default threshold, so the trip ends.
        fix(38.7098, -9.1302, 1.5f, 38);
        assertEquals("Target reached", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, Data.mNavigateTo);
        Stats saved = savedStats();
        assertEquals(1, saved.counter);
        // The ticks from the first fix to arrival add up to about 20 seconds.
        assertEquals(20, saved.tripTimeSec, 2);
        // With one trip only, the total distance equals that trip's distance.
        assertEquals(saved.tripDST, saved.totalDST, 1);
    }

    @Test
    public void arrivalNeedsTheStartLeftAndComesWithinTheThresholdOrFiveSecondsOfTravel() {
        host.startFace(true);
        fix(38.7001, -9.14, 0, -1);
        CommonMenuActivity.updateTarget(4); // man overboard: back to here
        host.tick(1);
        // 0.0003 degrees north is 33 m, and 0.0015 degrees north, 167 m, takes the walker out of
        // the start area.
        fix(38.7004, -9.14, 1.5f, 0);
        assertEquals(4, Data.mNavigateTo); // 33 m, but the start area was not left yet
        fix(38.7015, -9.14, 1.5f, 0);
        fix(38.7001, -9.14, 0, -1);
        assertEquals(4, Data.mNavigateTo); // 0 m: a failed fix
        fix(38.70065, -9.14, 0, -1);
        assertEquals(4, Data.mNavigateTo); // 61 m standing still: outside the 50 m threshold
        fix(38.70065, -9.14, 15, 180);
        // 15 m/s for 5 seconds covers 75 m, which is more than the 61 m left.
        assertEquals(3, Data.mNavigateTo); // 61 m at 15 m/s: within 5 seconds of travel
        assertNotNull(notification());
    }

    @Test
    public void followingARouteStepsThroughWaypointsWithHintsOnAndOffCourseToTheLast() throws Exception {
        host.startFace(true);
        fix(38.7001, -9.14, 0, -1);
        // Following a second route replaces the first.
        follow(routes("A"));
        follow(walk()); // replaces the road route followed
        // Index 1 is the first point the walk goes to.
        assertTrue(ShadowToast.showedToast("Following: Hill walk (705 m)"));
        assertEquals(1, Data.mNextWaypointIdx);
        fix(38.7012, -9.14, 1.5f, 0);
        fix(38.7017, -9.14, 1.5f, 0); // 33 m before the fork
        assertEquals(2, Data.mNextWaypointIdx);
        assertNotNull(Data.reachedWptFinalHint);
        assertNotNull(service("mHintBitmap"));
        assertEquals("WP2", service("targetDescription"));
        // Tapping the face at 300, 300 dismisses the reached hint.
        host.tap(300, 300);
        assertNull(Data.reachedWptFinalHint);

        fix(38.7020, -9.1385, 1.5f, 90);
        assertTrue(Data.mOnCourse);
        // 0.001 degrees of latitude is 111 m.
        fix(38.7030, -9.1385, 1.5f, 0); // 111 m off the route
        assertFalse(Data.mOnCourse);
        assertSame(service("mIcoDivergingScaled"), service("mIcoCourse"));
        fix(38.7035, -9.1390, 1.5f, 0);
        // The distance off the route has shrunk since the previous fix, so the diverging icon
        // gives way to the converging one.
        fix(38.7025, -9.1380, 1.5f, 0); // 56 m off
        assertFalse(Data.mOnCourse);
        assertSame(service("mIcoConvergingScaled"), service("mIcoCourse"));
        fix(38.7025, -9.1372, 1.5f, 0);
        assertTrue(Data.mOnCourse);
        assertEquals(2, Data.mNextWaypointIdx);
        fix(38.7035, -9.1370, 1.5f, 0); // over 20 m further from WP2 than at the closest
        assertEquals(3, Data.mNextWaypointIdx); // skipped ahead to the top

        fix(38.70395, -9.1370, 1.5f, 0);
        assertEquals("Target reached", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, Data.mNavigateTo);
    }

    @Test
    public void statisticsAddUpTripsStoppedOnDemand() throws Exception {
        host.startFace(true);
        goTo("Cafe", 38.71, -9.13);
        // Each walkNorth covers 110 m in about 20 seconds.
        walkNorth(38.7000);
        CommonMenuActivity.updateTarget(100); // save and stop
        host.tick(1);
        Stats first = savedStats();
        assertEquals("Navigation stopped", notification().extras.getString(Notification.EXTRA_TITLE));
        // A new man-overboard target starts the second trip.
        CommonMenuActivity.updateTarget(4);
        host.tick(1);
        walkNorth(38.7010);
        CommonMenuActivity.updateTarget(100);
        host.tick(1);
        Stats both = savedStats();
        assertEquals(2, both.counter);
        // The totals equal the two trips' distances with their fractions dropped, exactly.
        assertEquals((int) first.tripDST + (int) both.tripDST, both.totalDST, 0);
        assertEquals(first.tripTimeSec + both.tripTimeSec, both.totalTimeSec);
        // The average speed is the total distance over the total time.
        assertEquals(both.totalDST / both.totalTimeSec, both.totalAVS, 0.001);
        assertTrue(both.tripDST > 20 && both.tripTimeSec >= 10);
    }

    @Test
    public void settingsRoadRoutesAndTheirErrorFromThePhoneChangeTheFace() throws Exception {
        host.startFace(true);
        WatchConfig config = new WatchConfig();
        // With IMPERIAL the units read 1, a refresh rate of 0 shows 5", and corner code 9 shows
        // ALT.
        config.units = Units.IMPERIAL;
        config.proximityThreshold = 30;
        config.refreshRate = 0;
        config.set1.bottomRight = 9;
        host.phonePuts("/watch_face_config/Rambler177", "SETTINGS", RSON.stringifyWatchConfig(config));
        goTo("Cafe", 38.71, -9.13);
        assertEquals(1, WatchFaceUtil.mUnits);
        assertEquals(30, WatchFaceUtil.mThresholdDistance);
        assertEquals("5\"", engine("mGpsRefreshTxt"));
        assertEquals("ALT", engine("widgetDescription")); // the last corner drawn

        // A routes file from the phone opens the auto-routes list, and the text ERROR gives a
        // toast instead.
        host.phoneSendsAutoRoutes("src/test/resources/start/walk.gpx");
        assertEquals(DisplayAutoRoutes.class.getName(), started());
        assertEquals("Hill walk", Data.receivedAutoRoutes.get(0).getName());
        host.phoneSendsAutoRoutes("ERROR");
        assertEquals("No route could be found", ShadowToast.getTextOfLatestToast());

        // captured points fill the watch's new track
        Data.mCaptured = new Gpx();
        host.phonePuts("/watch_face_config/Rambler177", "CAPTURED", pois("1", "2"));
        assertEquals(2, Data.mCaptured.getPoints().size());
    }

    @Test
    public void routesAndPoisFromThePhoneAreStoredAndFreeModeKeepsThreeAndFiveNewestFirst() throws Exception {
        host.startFace(true);
        // Routes and POIs arrive in one message; free mode keeps A, B and C of the four routes and
        // 1 to 5 of the six POIs.
        host.phonePuts("/Rambler/routes", "ROUTES", routes("A", "B", "C", "D") + stamp(), "POIS", pois("1", "2", "3", "4", "5", "6") + stamp());
        assertTrue(ShadowToast.showedToast("4 routes received") && ShadowToast.showedToast("6 POIs received"));
        // Stripping the list's brackets leaves a single JSON object, the form of the singular
        // keys.
        host.phonePuts("/Rambler/routes", "ROUTE", routes("E").replaceAll("^\\[|]$", "") + stamp());
        assertEquals("Route received: E", ShadowToast.getTextOfLatestToast());
        host.phonePuts("/Rambler/routes", "POI", pois("7").replaceAll("^\\[|]$", "") + stamp());
        // A single item goes in front and the list is cut back to its limit, so E, A, B, C becomes
        // E, A, B.
        assertEquals("[E, A, B] [7, 1, 2, 3, 4]", names(Data.mGpx));
        // The store on file holds what memory holds.
        assertEquals(names(Data.mGpx), names(RamblerGpxFileIo.parseIn(Data.defaultGpxFile)));

        WatchFaceUtil.mProEnabled = true; // pro mode: only a test sets it here
        host.phonePuts("/Rambler/routes", "ROUTES", routes("F", "G", "H", "I") + stamp());
        // Pro mode appends the four routes after the three kept and cuts nothing.
        assertEquals("[E, A, B, F, G, H, I] [7, 1, 2, 3, 4]", names(RamblerGpxFileIo.parseIn(Data.defaultGpxFile)));
    }

    /** A GPS fix, and a second for the face to take it in. */
    private void fix(double lat, double lon, float speed, float bearing) {
        // The tick lets the face take in the fix before the caller checks anything.
        host.fix(lat, lon, speed, bearing);
        host.tick(1);
    }

    /** The POI list's Go, as CommonMenuActivity does it. */
    private void goTo(String name, double lat, double lon) {
        WatchFaceUtil.poiName = name;
        WatchFaceUtil.poiLat = lat;
        WatchFaceUtil.poiLon = lon;
        // Target 2 is the POI just stored in WatchFaceUtil.
        CommonMenuActivity.updateTarget(2);
        host.tick(1);
    }

    /** The phone's road routes arrive, and the first is followed with Go. */
    private void follow(String routes) throws Exception {
        // The accepted preference is committed before the routes arrive.
        host.app.getSharedPreferences("Rambler", Context.MODE_PRIVATE).edit().putBoolean("accepted", true).commit();
        host.phonePuts("/Rambler/autoroutes", "GOOGLE_ROUTES", routes + stamp());
        host.launchStartedActivities();
        AlertDialog offer = (AlertDialog) FaceHost.dialog();
        // Picks the first route in the offer dialog, then confirms it.
        offer.getListView().performItemClick(offer.getListView().getChildAt(0), 0, 0);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        host.launchStartedActivities();
        host.tick(1);
    }

    /** Walks 110 m north in 20 s. */
    private void walkNorth(double lat) {
        for (int i = 0; i <= 2; i++) {
            // Fixes at 0, 0.0005 and 0.001 degrees north, that is 0, 55 and 111 m, heading 0 at
            // 5.5 m/s.
            fix(lat + i * 0.0005, -9.14, 5.5f, 0);
            host.tick(9);
        }
    }

    /** The "Hill walk" from Start via Fork and an unnamed point to Top, as RSON. */
    private static String walk() {
        return RSON.stringifyRoutes(RamblerGpxFileIo.parseIn(new File("src/test/resources/start/walk.gpx")).getRoutes());
    }

    /** Two-point routes side by side, as RSON. */
    private static String routes(String... names) {
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // The start longitude depends on the index and the name's first character, so "A"
            // first gives -9.1 - 0 - 0.065 = -9.165; each route ends at 38.71, -9.1.
            routes.add("{\"name\":\"" + names[i] + "\",\"wpts\":[{\"lat\":38.70,\"lon\":" + (-9.1 - i / 100.0 - names[i].charAt(0) / 1000.0)
                    + "},{\"lat\":38.71,\"lon\":-9.1}]}");
        }
        // List.toString joins the objects with ", " inside brackets, which forms a JSON array.
        return routes.toString();
    }

    /** POIs along a meridian, as RSON. */
    private static String pois(String... names) {
        List<String> pois = new ArrayList<>();
        for (String name : names) {
            // The name must be an integer; "1" lies at latitude 38.701. Any other name throws
            // NumberFormatException.
            pois.add("{\"name\":\"" + name + "\",\"lat\":" + (38.7 + Integer.parseInt(name) / 1000.0) + ",\"lon\":-9.13}");
        }
        return pois.toString();
    }

    private static String names(Gpx gpx) {
        List<String> routes = new ArrayList<>(), points = new ArrayList<>();
        for (Route route : gpx.getRoutes()) {
            routes.add(route.getName());
        }
        for (Point point : gpx.getPoints()) {
            points.add(point.getName());
        }
        // Gives "[routes] [points]", each in stored order.
        return routes + " " + points;
    }

    private String stamp() {
        // Each call gives a new text, "tMsTmP:1", then "tMsTmP:2", and so on.
        return "tMsTmP:" + ++stamp;
    }

    private String started() {
        // getNextStartedActivity takes the intent off the queue, so repeated calls check the
        // activities started in order; with none queued the intent is null and the call throws.
        return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
    }

    private Notification notification() {
        // Notifications are looked up under id 2.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private static Stats savedStats() throws Exception {
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(Data.defaultStatsFile)) {
            saved.load(in);
        }
        // The stats are kept as RSON under the Statistics key of a properties file.
        return RSON.parseStats(saved.getProperty("Statistics"));
    }

    @SuppressWarnings("unchecked")
    private <T> T engine(String field) {
        // The cast is unchecked, so a field of another type fails with ClassCastException at the
        // caller.
        return (T) ReflectionHelpers.getField(host.engine, field);
    }

    @SuppressWarnings("unchecked")
    private <T> T service(String field) {
        return (T) ReflectionHelpers.getField(host.service, field);
    }

    private float centre(int colour, int y0, int y1) {
        return centre(host, colour, y0, y1);
    }

    /** The middle of the columns that show the colour between rows y0 and y1, or -1. */
    private static float centre(FaceHost face, int colour, int y0, int y1) {
        // min starts above any column and max below, so max stays -1 when nothing matches.
        int min = FaceHost.SIZE, max = -1;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < FaceHost.SIZE; x++) {
                int p = face.frame.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
                        + Math.abs(Color.blue(p) - Color.blue(colour)) < 40) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        // For matches from column 150 to 170 the result is 160.
        return max < 0 ? -1 : (min + max) / 2f;
    }
}
