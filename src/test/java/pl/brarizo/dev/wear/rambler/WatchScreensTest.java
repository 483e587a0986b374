/*
 * Plays the watch screens end to end on a FaceHost. Each test taps the face or presses labelled
 * buttons, sends positions and phone data, then checks the open dialog or activity, the latest
 * toast and the static Data fields. setUp resets that static state and starts a fresh face, so
 * each test begins with no routes, points or statistics. The helpers pair every input with what
 * must follow it: a position or GPX transfer with a tick, and a tap or press with launching the
 * activities it started. The lat and lon fields give the place openMenu reports, and tests move
 * them before opening the menu.
 */
package pl.brarizo.dev.wear.rambler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;
import pt.elvenex.rambler.types.Stats;
import pt.elvenex.rambler.types.WatchConfig;

/**
 * The watch screens as the face opens them: the main menu, the route menu, the route maps and the
 * road routes from the phone, played by taps, presses and fixes, with the face acting on the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {
    /**
     * A new host for each test, since JUnit makes a new instance for each test method.
     */
    private final FaceHost host = new FaceHost();
    /** Where the walker is when the menu opens. */
    private double lat = 38.7001, lon = -9.14;

    @Before
    public void setUp() throws Exception {
        // Data and WatchFaceUtil hold static state that outlives a test, so every field the tests
        // touch is put back before the face starts; 3 is the mNavigateTo value the stop tests
        // expect once navigation ends.
        Data.mGpx = new Gpx();
        Data.mCaptured = new Gpx();
        Data.mNavigateTo = 3;
        Data.rteSortOrder = 0;
        Data.poiSortOrder = 0;
        Data.mSelectedRoute = null;
        Data.mRouteToFollow = null;
        Data.rru = null;
        Data.receivedAutoRoutes = null;
        Data.stats = new Stats();
        Data.watchConfig = new WatchConfig();
        Data.currentLocation = new Location("current");
        Data.sLastPreviewZoom = null;
        Data.defaultGpxFile = null;
        Data.defaultStatsFile = null;
        WatchFaceUtil.mSaveStop = false;
        WatchFaceUtil.mTargetChanged = false;
        WatchFaceUtil.mRouteInverted = false;
        // The face starts only after the reset, so it sees the cleared state.
        host.grantPermissions().startFace(true);
        host.tick(1);
    }

    @Test
    public void menuWaitsForAFixAndShowsTheAboutDialogUntilAccepted() throws Exception {
        // The bottom of the face opens the menu; on a first opening the about dialog comes before
        // it.
        tapFace(160, 230);
        assertTrue(message().contains("OpenStreetMap"));
        click("Accept");
        assertEquals(FaceHost.SIZE, host.top().findViewById(android.R.id.content).getHeight()); // the whole watch screen
        View routes = host.top().findViewById(R.id.follow_route_button);
        // The route, POI and MOB buttons stay disabled until a position arrives.
        assertFalse(routes.isEnabled());
        fix(38.7001, -9.14, 0, -1);
        assertTrue(routes.isEnabled() && host.top().findViewById(R.id.set_target_poi).isEnabled()
                && host.top().findViewById(R.id.set_target_mob).isEnabled());
        assertEquals(38.7001, Data.currentLocation.getLatitude(), 1e-9);
        click("Info");
        // The Info dialog has its positive button hidden.
        assertEquals(View.GONE, ((AlertDialog) FaceHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Two backs close the dialog and then the menu; the next opening goes straight to the
        // menu, because the about text has been accepted once.
        host.back();
        host.back();
        host.launchStartedActivities();
        tapFace(160, 230);
        assertNotNull(host.top());
        assertNull(FaceHost.dialog());
    }

    @Test
    public void manOverboardThenStopWithoutAndWithSavingStatistics() throws Exception {
        openMenu();
        click("MOB");
        // MOB closes the menu and navigates back to the current point.
        assertEquals("Man overboard! Navigating back to this point", ShadowToast.getTextOfLatestToast());
        assertNull(host.top());
        fix(38.7005, -9.14, 1.5f, 0);
        assertEquals(4, Data.mNavigateTo);
        // The new position is 0.0004° of latitude north of the start: 0.0004 × about 111195 m per
        // degree ≈ 44.5 m, within the 2 m tolerance of 44.
        assertEquals(44, Data.mDistance, 2);
        tapFace(160, 230);
        // While a MOB point is being followed, its menu button is off.
        assertFalse(host.top().findViewById(R.id.set_target_mob).isEnabled());
        click("Stop");
        // Refusing to save leaves the trip count at 0; the second round below answers Yes, which
        // counts one trip and posts notification 2.
        click("No");
        host.tick(1);
        assertEquals(3, Data.mNavigateTo);
        assertEquals(0, Data.stats.counter);

        openMenu();
        click("MOB");
        fix(38.7005, -9.14, 1.5f, 0);
        stop("Yes");
        assertEquals(3, Data.mNavigateTo);
        assertEquals(1, Data.stats.counter);
        assertNotNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    @Test
    public void poiInfoThenGoDirectlyToIt() throws Exception {
        gpx("walk.gpx");
        // loop.gpx with its points removed is written back out, so the second transfer carries
        // routes only and the walk's POI must survive it.
        Gpx routesOnly = RamblerGpxFileIo.parseIn(new File("src/test/resources/start/loop.gpx"));
        routesOnly.clearPoints();
        File file = new File(host.app.getCacheDir(), "routes.gpx");
        RamblerGpxFileIo.parseOut(routesOnly, file);
        host.phoneSendsGpx(file);
        assertEquals("2 routes sent to the watch", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Data.mGpx.getRoutes().size()); // and the POI stays
        openMenu();
        click("POI");
        assertEquals(Arrays.asList("Cafe"), items());
        host.pick("Cafe");
        click("Info");
        // Cafe is at 38.71,-9.13, as the road-route request below shows. From 38.7001,-9.14 that
        // is 1100.8 m north and 867.8 m east (0.01° × 111195 × cos 38.7°), about 1401.7 m, shown
        // as 1.40 km.
        assertTrue(message().contains("Distance: 1.40 km"));
        host.back();
        // The first Go opens the mode choice and the second accepts it unchanged, which gives
        // straight-line navigation.
        click("Go");
        click("Go");
        assertEquals("Navigating to Cafe\nMode: straight line", ShadowToast.getTextOfLatestToast());
        fix(38.7005, -9.139, 1.5f, 45);
        assertEquals(2, Data.mNavigateTo);
        // From 38.7005,-9.139, 1056.4 m north and 781.0 m east give about 1313.7 m.
        assertEquals(1313, Data.mDistance, 5);
    }

    @Test
    public void roadRouteToAPoiIsAskedOfThePhoneThenOfferedAndFollowed() throws Exception {
        gpx("walk.gpx");
        openMenu();
        click("POI");
        host.pick("Cafe");
        click("Go");
        // With driving chosen, Go closes the screen and leaves a request on the data layer for the
        // phone.
        host.pick("driving");
        click("Go");
        assertNull(host.top());
        GoogleApiClient phone = new GoogleApiClient.Builder(host.app).addApi(Wearable.API).build();
        final DataItem[] asked = new DataItem[1];
        // The request may appear only later, so the data item at wear:/Rambler/w3wData is polled
        // up to 100 times, 20 ms apart (about 2 s), idling the host each time so the result
        // callback can run.
        for (int i = 0; i < 100 && asked[0] == null; i++) {
            Thread.sleep(20);
            Wearable.DataApi.getDataItem(phone, new Uri.Builder().scheme("wear").path("/Rambler/w3wData").build())
                    .setResultCallback(result -> asked[0] = result.getDataItem());
            host.idle();
        }
        // The request reads poi:from:to:mode:, where from is the menu's position and to is the
        // Cafe.
        assertTrue(DataMapItem.fromDataItem(asked[0]).getDataMap().getString("W3WDATA")
                .startsWith("poi:38.7001,-9.14:38.71,-9.13:driving:"));

        // The phone's answer opens the auto-route list, with each entry labelled with its length.
        host.phoneSendsAutoRoutes("src/test/resources/start/loop.gpx");
        host.launchStartedActivities();
        assertTrue(host.top() instanceof DisplayAutoRoutes);
        assertEquals(Arrays.asList("Lake loop (974 m)", "Beach path (1.11 km)"), items());
        host.pick("Beach");
        click("Go");
        host.tick(1);
        assertEquals("Following: Beach path (1.11 km)", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, Data.mNavigateTo);
        assertEquals("Beach path", Data.mRouteToFollow.getName());
    }

    @Test
    public void loopedRouteStartsAtTheNearestPointOnYesAndAtItsStartOnNo() throws Exception {
        gpx("loop.gpx");
        // Moved before opening the menu, so the position openMenu reports puts the walker by the
        // loop's View point.
        lat = 38.702;
        lon = -9.1385;
        pickRoute("Lake");
        click("Go");
        assertEquals("This route is a loop. Start it from where you are now?", message());
        // Yes starts the loop at View, the point nearest the walker, and ends it back there; the
        // followed loop is then 988 m, against the 974 m the lists show.
        click("Yes");
        host.tick(1);
        assertEquals("Following: Lake loop (988 m)", ShadowToast.getTextOfLatestToast()); // the whole loop
        assertEquals("View", Data.mWayPoints.get(Data.mNextWaypointIdx).getName());
        assertEquals("View", Data.mWayPoints.get(Data.mWayPoints.size() - 1).getName()); // and back to it

        stop("No");
        pickRoute("Lake");
        click("Go");
        // No keeps the route as sent: Car park first and its five points, with no closing point
        // added.
        click("No");
        assertEquals("Car park", Data.mRouteToFollow.getRoutePoints().get(0).getName());
        assertEquals(5, Data.mRouteToFollow.getRoutePoints().size());
    }

    @Test
    public void routeInfoReversesTheShownRouteBeforeAnyNavigation() throws Exception {
        gpx("walk.gpx");
        pickRoute("Hill");
        click("Info");
        // Reversing from Info flips the stored route before any navigation, so the next Info and
        // Go both start at Top.
        click("Reverse");
        assertEquals("Route reversed", ShadowToast.getTextOfLatestToast());
        click("Info");
        assertTrue(message().contains("Start: Top\nFinish: Start"));
        host.back();
        click("Go");
        assertEquals("Top", Data.mRouteToFollow.getRoutePoints().get(0).getName());
    }

    @Test
    public void routeInfoShowsTheRouteOnTheMapUntilALongPressDismissesIt() throws Exception {
        gpx("walk.gpx");
        pickRoute("Hill");
        click("Info");
        // Show opens the preview map; after a tick it holds one line of the route's four points
        // and four markers.
        click("Show");
        assertTrue(host.top() instanceof PreviewRouteActivity);
        host.tick(1);
        MapView map = host.top().findViewById(R.id.osmmap);
        assertEquals(Arrays.asList(4), pointsOfLines(map));
        assertEquals(4, count(map, Marker.class));
        // +, Fit and − each move the zoom one level, with Fit returning to the fitted level.
        int fitted = map.getZoomLevel();
        click("+");
        assertEquals(fitted + 1, map.getZoomLevel());
        click("Fit");
        assertEquals(fitted, map.getZoomLevel());
        click("−");
        assertEquals(fitted - 1, map.getZoomLevel());
        // A long press reveals the dismiss overlay, and a plain touch then closes the preview,
        // back to the route list that opened it.
        host.touch(160, 100, true);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.dismiss_overlay).getVisibility());
        host.touch(160, 100, false);
        host.launchStartedActivities();
        assertTrue(host.top() instanceof CommonMenuActivity);
        assertEquals(Arrays.asList("Hill walk (705 m)"), items());
    }

    @Test
    public void deleteOneThenClearAllRoutesAndPois() throws Exception {
        gpx("loop.gpx");
        // A captured point is added so that Clear on POIs can be seen emptying the captured list
        // as well.
        Data.mCaptured.addPoints(Arrays.asList(new Point()));
        openMenu();
        click("Routes");
        host.pick("Beach");
        click("Del");
        assertEquals("Route Beach path deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Data.mGpx.getRoutes().size());
        assertEquals("Lake loop", Data.mGpx.getRoutes().get(0).getName());
        click("Routes");
        // Del with no route picked leads to Clear, which removes every route.
        click("Del");
        click("Clear");
        assertTrue(Data.mGpx.getRoutes().isEmpty());

        click("POI");
        host.pick("Bench");
        click("Del");
        assertEquals("Tower", Data.mGpx.getPoints().get(0).getName());
        assertEquals(1, Data.mGpx.getPoints().size());
        click("POI");
        click("Del");
        click("Clear");
        assertTrue(Data.mGpx.getPoints().isEmpty() && Data.mCaptured.getPoints().isEmpty());
        click("POI");
        // With no POIs left, pressing POI gives this toast.
        assertEquals("No POIs on the watch", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingOneOfTwoSameNamedPoisOrRoutesKeepsTheOther() throws Exception {
        // The second point and the second route are kept, so deletion removes the picked entry and
        // leaves its namesake.
        gpx("twins.gpx");
        openMenu();
        Point other = Data.mGpx.getPoints().get(1);
        Route otherRoute = Data.mGpx.getRoutes().get(1);
        click("POI");
        host.pick("Well");
        click("Del");
        assertEquals(Arrays.asList(other), Data.mGpx.getPoints());
        click("Routes");
        host.pick("Path");
        click("Del");
        assertEquals(Arrays.asList(otherRoute), Data.mGpx.getRoutes());
    }

    @Test
    public void routeAndPoiOrdersAreChosenByLongPress() throws Exception {
        gpx("loop.gpx");
        // From here the default order lists Beach path first; Length then puts the 974 m loop
        // before the 1.11 km path.
        lat = 38.7099;
        lon = -9.1301;
        openMenu();
        click("Routes");
        assertEquals(Arrays.asList("Beach path (1.11 km)", "Lake loop (974 m)"), items());
        click("Go");
        longClick("Routes");
        host.pick("Length");
        click("Sort");
        click("Routes");
        assertEquals(Arrays.asList("Lake loop (974 m)", "Beach path (1.11 km)"), items());
        click("Go");

        // POIs are listed Bench, Tower by default; Distance and Time both put Tower first.
        click("POI");
        assertEquals(Arrays.asList("Bench", "Tower"), items());
        click("Go");
        longClick("POI");
        host.pick("Distance");
        click("Sort");
        click("POI");
        assertEquals(Arrays.asList("Tower", "Bench"), items());
        click("Go");
        longClick("POI");
        host.pick("Time");
        click("Sort");
        click("POI");
        assertEquals(Arrays.asList("Tower", "Bench"), items());
    }

    @Test
    public void statisticsAreShownAndCleared() throws Exception {
        // These stats are written straight to the file the Stats screen shows: 3600 s appears as
        // 01:00:00 and 1500 m as 1.500 km, with three decimals.
        Stats stats = new Stats();
        stats.counter = 2;
        stats.totalDST = 1500.0;
        stats.totalTimeSec = 3600;
        Properties properties = new Properties();
        properties.setProperty("Statistics", RSON.stringifyStats(stats));
        WatchFaceCommon.saveProperties(properties, Data.defaultStatsFile.toString(), "Statistics");
        openMenu();
        click("Stats");
        assertTrue(message().contains("Total time: 01:00:00\nTotal distance: 1.500 km"));
        assertTrue(message().endsWith("Trips: 2"));
        host.back();
        // A long press on Stats offers Clear, which zeroes the statistics in memory and in the
        // stored file, reread below.
        longClick("Stats");
        click("Clear");
        assertEquals("Statistics cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Data.stats.counter);
        properties.load(new FileInputStream(Data.defaultStatsFile));
        assertEquals(0, RSON.parseStats(properties.getProperty("Statistics")).counter);
    }

    @Test
    public void aStatsFileThatCannotBeOpenedGivesEmptyStatistics() throws Exception {
        File stats = new File(Environment.getExternalStorageDirectory(), "ramblerPro.stats");
        // delete succeeds only if the face has already written the file; a directory in its place
        // cannot be read as a file, and the screen shows empty statistics.
        assertTrue(stats.delete() && stats.mkdir());
        openMenu();
        click("Stats");
        assertTrue(message().endsWith("Trips: 0"));
    }

    @Test
    public void routeMenuTurnsBackAlongTheRouteAndStops() throws Exception {
        followHillWalk();
        // One more position along the route makes Fork the next waypoint; on the navigation face,
        // the bottom tap opens the route menu instead of the main menu.
        fix(38.7008, -9.14, 1.5f, 0);
        assertEquals("Fork", Data.mWayPoints.get(Data.mNextWaypointIdx).getName());
        tapFace(160, 230);
        assertTrue(host.top() instanceof RouteMenuActivity);
        // Turn back, once confirmed, reverses the followed route, so the next waypoint is Start
        // again.
        click("Turn back");
        click("OK");
        host.tick(1);
        assertEquals("Route reversed", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", Data.mWayPoints.get(Data.mNextWaypointIdx).getName());

        stop("Yes");
        assertEquals(3, Data.mNavigateTo);
        assertEquals(1, Data.stats.counter);
    }

    @Test
    public void wpButtonShowsTheFollowedRouteAndPositionOnTheMap() throws Exception {
        followHillWalk();
        // This point of the face opens the followed route's map: a one-point line, the route's
        // four-point line and five markers.
        tapFace(190, 140);
        assertTrue(host.top() instanceof DisplayRouteActivity);
        MapView map = host.top().findViewById(R.id.osmmap);
        assertEquals(Arrays.asList(1, 4), pointsOfLines(map));
        assertEquals(5, count(map, Marker.class));
        click("+");
        fix(38.7010, -9.14, 1.5f, 0);
        // A new position while zoomed in leaves the centre where it was; Me recentres on the last
        // position, which then projects to the screen's middle within 2 px.
        assertEquals(38.7005, map.getMapCenter().getLatitude(), 1e-4);
        click("Me");
        assertEquals(38.7010, map.getMapCenter().getLatitude(), 1e-4);
        android.graphics.Point me = map.getProjection().toPixels(new GeoPoint(38.7010, -9.14), null);
        assertEquals(FaceHost.SIZE / 2, me.x, 2);
        assertEquals(FaceHost.SIZE / 2, me.y, 2); // at the screen's centre
        int zoom = map.getZoomLevel();
        click("−");
        assertEquals(zoom - 1, map.getZoomLevel());
        click("Fit");
        // Dismissing returns to the face and stores the map's zoom in sLastPreviewZoom.
        host.touch(160, 100, true);
        host.touch(160, 100, false);
        host.launchStartedActivities();
        assertNull(host.top());
        assertEquals(Integer.valueOf(map.getZoomLevel()), Data.sLastPreviewZoom);
    }

    private void gpx(String name) throws Exception {
        // GPX files come from the test resources as if the phone had sent them, and a tick follows
        // each transfer.
        host.phoneSendsGpx(new File("src/test/resources/start/" + name));
        host.tick(1);
    }

    /**
     * Every position is followed by one tick, as in the scripted run's fix step.
     */
    private void fix(double lat, double lon, float speed, float bearing) {
        host.fix(lat, lon, speed, bearing);
        host.tick(1);
    }

    /** The face's bottom area opens the menu (its about dialog accepted), which then gets a fix. */
    private void openMenu() throws Exception {
        tapFace(160, 230);
        // The about dialog shows only until it is first accepted, so it is answered only when
        // present.
        if (FaceHost.dialog() != null) {
            click("Accept");
        }
        // The position comes after the menu is open, since its buttons stay off until one arrives.
        fix(lat, lon, 0, -1);
    }

    private void tapFace(int x, int y) throws Exception {
        host.tap(x, y);
        host.launchStartedActivities();
    }

    /** From the face, the menu's route list with the route picked. */
    private void pickRoute(String name) throws Exception {
        openMenu();
        click("Routes");
        host.pick(name);
    }

    /** Hill walk chosen in the menu and followed, the walker a step along it. */
    private void followHillWalk() throws Exception {
        gpx("walk.gpx");
        pickRoute("Hill");
        click("Go");
        fix(38.7005, -9.14, 1.5f, 0);
    }

    /** The menu button on the navigation face, then Stop and the answer to "save statistics?". */
    private void stop(String answer) throws Exception {
        tapFace(160, 230);
        click("Stop");
        click(answer);
        host.tick(1);
    }

    /**
     * Presses the view with this text, then launches any activity the press started, so host.top()
     * reflects it.
     */
    private void click(String text) throws Exception {
        host.press(text, false);
        host.launchStartedActivities();
    }

    private void longClick(String text) throws Exception {
        host.press(text, true);
        host.launchStartedActivities();
    }

    /**
     * Returns the text of the open dialog's message; it throws if no dialog is open.
     */
    private static String message() {
        return ((TextView) FaceHost.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the labels of the open dialog's list in shown order, using String.valueOf on each
     * item.
     */
    private static List<String> items() {
        ListView list = ((AlertDialog) FaceHost.dialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    /**
     * Returns the point count of each polyline in overlay order, so [1, 4] is a one-point line
     * added before a four-point one.
     */
    private static List<Integer> pointsOfLines(MapView map) {
        List<Integer> points = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) {
                points.add(((Polyline) overlay).getNumberOfPoints());
            }
        }
        return points;
    }

    private static int count(MapView map, Class<?> type) {
        int n = 0;
        for (Overlay overlay : map.getOverlays()) {
            n += type.isInstance(overlay) ? 1 : 0;
        }
        return n;
    }
}
