/*
 * Shows the followed route on an osmdroid map on a Wear device: the part already passed in green,
 * the rest in blue, markers for named, hinted and final points, and one for the current position.
 * onCreate builds a location client and calls setUpMap, which calls refreshMap, which attaches the
 * button listeners. Route progress, current position, chin height and last zoom live in static
 * fields of Data, read and updated here. onResume connects the client, onConnected asks for
 * one-second updates, onLocationChanged moves the position marker and recenters while following is
 * on, and onPause stops updates and disconnects.
 */
package pl.brarizo.dev.wear.rambler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DismissOverlayView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.json.RSON;
import pt.elvenex.rambler.types.Hint;

/**
 * Displays route.
 */
public class DisplayRouteActivity extends WearableActivity implements LocationListener {
    private static final String TAG = "DisplayRoute";

    /**
     * Assigned in setUpMap; refreshMap, the button listeners and onPause all use it, so setUpMap
     * must run before any of them.
     */
    private MapView mMapView;

    /**
     * Controller of mMapView, used for every centering and zoom change.
     */
    private IMapController mapController;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Tap and long-press handler, created once in setUpMap and wrapped in a fresh MapEventsOverlay
     * on every refreshMap.
     */
    private MapEventsReceiver mapEventsReceiver;

    private DismissOverlayView mDismissOverlay;
    /**
     * While true, each location update recenters the map; a single tap, zooming or fitting turns
     * it off and the location button turns it back on.
     */
    private boolean mFollowPosition = true;
    /**
     * Rebuilt by every refreshMap from the passed nodes, the remaining nodes and the current
     * position, so the fit button frames both the route and the wearer.
     */
    List<GeoPoint> allRouteNodes; // used by zoomToBoundingBox
    Button fitButton;
    Button locButton;
    Button zoomOutButton;
    Button zoomInButton;
    /**
     * Replaced by each refreshMap; onLocationChanged moves whichever instance was created last.
     */
    private Marker myLocationMarker;
    /**
     * Route drawn by refreshMap, taken once in onCreate through RSON.cloneRoute from
     * Data.mRouteToFollow.
     */
    Route mClonedRouteToDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only location services are added; the connection is made in onResume, and the callbacks
        // below only log, except onConnected, which starts the updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnected: " + connectionHint);
                        }

                        try {
                            // High accuracy with a 1000 ms interval and a 1000 ms max wait, so
                            // fixes are not batched beyond one interval, and zero smallest
                            // displacement, so a fix is delivered even without movement.
                            LocationRequest locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(1000); // 1 second
                            locationRequest.setMaxWaitTime(1000);
                            locationRequest.setSmallestDisplacement(0.0f);

                            // As of Android-M, coarse/fine permissions must not only appear in manifest,
                            // they must be either already granted or they must be requested
                            if (ActivityCompat.checkSelfPermission(DisplayRouteActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // Updates go to this activity's onLocationChanged; if fine
                                // location is not granted at the moment the connection comes up,
                                // no request is made and the map keeps its last position until a
                                // later reconnection.
                                LocationServices.FusedLocationApi
                                        .requestLocationUpdates(mGoogleApiClient, locationRequest, DisplayRouteActivity.this)
                                        .setResultCallback(new ResultCallback<Status>() {
                                            @Override
                                            public void onResult(Status status) {
                                                // The result is only logged; a failure leaves the
                                                // map without live updates.
                                                if (status.getStatus().isSuccess()) {
                                                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                                                        Log.d(TAG, "Successfully requested location updates");
                                                    }
                                                } else {
                                                    Log.e(TAG,
                                                            "Failed in requesting location updates, "
                                                                    + "status code: "
                                                                    + status.getStatusCode() + ", message: " + status
                                                                    .getStatusMessage());
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // Any exception from building or sending the request is logged and
                            // swallowed, so the activity keeps running without updates.
                            Log.e(TAG, "onConnected, exception caught: " + e);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnectionSuspended: " + cause);
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnectionFailed: " + result);
                        }
                    }
                })
                .addApi(LocationServices.API)
                .build();

        // Load/initialize the osmdroid configuration
        Configuration.getInstance().setUserAgentValue("pl.brarizo.dev.wear.rambler");
        // The osmdroid configuration is loaded from the default shared preferences before
        // setContentView inflates the map view.
        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        setContentView(R.layout.activity_map);
        // The overlay shows its intro text only when it decides it is needed; mapEventsReceiver
        // shows the overlay itself on a long press.
        mDismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
        mDismissOverlay.setIntroText(R.string.map_long_press_info);
        mDismissOverlay.showIntroIfNecessary();

        fitButton = (Button) findViewById(R.id.fit_button);
        locButton = (Button) findViewById(R.id.loc_button);
        zoomOutButton = (Button) findViewById(R.id.zoom_out_button);
        zoomInButton = (Button) findViewById(R.id.zoom_in_button);

        // Must run before setUpMap, because refreshMap reads the points from this copy.
        mClonedRouteToDisplay = RSON.cloneRoute(Data.mRouteToFollow);

        // Keep the buttons above the screen chin
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fitButton.getLayoutParams();
        // Only the fit button's bottom margin is set to the chin height held in Data.
        params.bottomMargin = Data.mChin;

        // setUpMap draws the route and, through refreshMap, attaches the button listeners, so the
        // buttons must already be found above.
        setUpMap();

        //A HACK HERE TO FORCE REFRESH MAP
        Handler handler = new Handler();
        // The Handler is created on the main thread, so after 500 ms both redraws run on the UI
        // thread, each rebuilding all overlays.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        refreshMap();
                        refreshMap();
                    }
                }, 500
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reconnects; onConnected then requests location updates again.
        mGoogleApiClient.connect();

        // As of Android-M, coarse/fine permissions must not only appear in manifest,
        // they must be either already granted or they must be requested
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine location is asked first with request code 2; storage (code 1) is only asked
            // once location is already granted, so at most one request is made per resume.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }


    @Override
    protected void onPause() {
        // Updates stop while paused, and a connection still coming up is dropped. onResume
        // reconnects and onConnected requests them again.
        if (null != mGoogleApiClient) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        // Saved so setUpMap restores this zoom the next time the activity is created instead of
        // the default 14.
        Data.sLastPreviewZoom = mMapView.getZoomLevel();
        super.onPause();
    }

    /**
     * Called at the end of every refreshMap, so the listeners are set again each time, each call
     * replacing the previous listener on that button.
     */
    private void setUpButtons() {
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bounds include the current position, the last node in allRouteNodes; fitting
                // stops following so the next fix does not pull the view away.
                mMapView.zoomToBoundingBox(WatchFaceUtil.findBoundingBox(allRouteNodes), false);
                mFollowPosition = false;
                refreshMap();
            }
        });

        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centers on the last position held in Data.currentLocation and resumes following,
                // so later fixes keep the wearer centered.
                mapController.setCenter(new GeoPoint(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude()));

                mFollowPosition = true;
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom changes by one level within the map's range; for example at level 3 with
                // minimum 3 nothing changes, but following is still turned off.
                if (mMapView.getZoomLevel() > mMapView.getMinZoomLevel())
                    mapController.setZoom(mMapView.getZoomLevel() - 1);

                mFollowPosition = false;

            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors zoom out: at the maximum level the zoom stays the same and following
                // still stops.
                if (mMapView.getZoomLevel() < mMapView.getMaxZoomLevel())
                    mapController.setZoom(mMapView.getZoomLevel() + 1);

                mFollowPosition = false;

            }
        });
    }

    private void setUpMap() {
        mMapView = (MapView) findViewById(R.id.osmmap);

        mMapView.setTilesScaledToDpi(true);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);

        // to improve map responsiveness
        final TilesOverlay tilesOverlay = mMapView.getOverlayManager().getTilesOverlay();
        // Doubling the overshoot tile cache keeps more tiles in memory beyond those on screen, so
        // panning redraws faster.
        tilesOverlay.setOvershootTileCache(tilesOverlay.getOvershootTileCache() * 2);

        mMapView.setMultiTouchControls(true);
        mapController = mMapView.getController();

        // Must be created before refreshMap below, which wraps it in a MapEventsOverlay.
        mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                // Stop following
                mFollowPosition = false;
                // Returning false leaves the tap unconsumed for other overlays.
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint geoPoint) {
                // Offer to dismiss the activity
                mDismissOverlay.show();
                return false;
            }
        };

        // Draws the route before centering; both this and the centering below need
        // Data.currentLocation to be non-null.
        refreshMap();

        mapController.setCenter(new GeoPoint(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude()));
        // Null means onPause has not saved a zoom yet, so level 14 is used.
        if (null == Data.sLastPreviewZoom)
            mapController.setZoom(14);
        else
            mapController.setZoom(Data.sLastPreviewZoom);
    }

    private void refreshMap() {
        // Clearing also removes the events overlay, so it is re-added first at index 0, beneath
        // everything added after it.
        mMapView.getOverlays().clear();

        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(mapEventsReceiver);
        mMapView.getOverlays().add(0, mapEventsOverlay);
        Polyline completedRouteOverlay = new Polyline();
        completedRouteOverlay.setColor(Color.parseColor("#43c864"));
        completedRouteOverlay.setWidth(7f);
        Polyline leftRouteOverlay = new Polyline();
        leftRouteOverlay.setColor(Color.parseColor("#4385f5"));
        leftRouteOverlay.setWidth(7f);

        List<GeoPoint> completedRouteNodes = new ArrayList<>();
        List<GeoPoint> leftRouteNodes = new ArrayList<>();
        allRouteNodes = new ArrayList<>();

        List<RoutePoint> allRoutePointsList = mClonedRouteToDisplay.getRoutePoints();

        for (int i = 0; i < Data.mNextWaypointIdx; i++) {
            RoutePoint routePoint = allRoutePointsList.get(i);
            GeoPoint node = new GeoPoint(routePoint.getLatitude(), routePoint.getLongitude());
            completedRouteNodes.add(node);
            allRouteNodes.add(node);
        }
        completedRouteOverlay.setPoints(completedRouteNodes);
        mMapView.getOverlays().add(completedRouteOverlay);

        int leftRouteNodesStartingIdx;
        // With index 0 nothing has been passed, so the blue line starts at the first point.
        if (Data.mNextWaypointIdx > 0)
            leftRouteNodesStartingIdx = Data.mNextWaypointIdx - 1;
        else
            leftRouteNodesStartingIdx = 0;

        for (int i = leftRouteNodesStartingIdx; i < allRoutePointsList.size(); i++) {
            RoutePoint routePoint = allRoutePointsList.get(i);
            GeoPoint node = new GeoPoint(routePoint.getLatitude(), routePoint.getLongitude());
            leftRouteNodes.add(node);
            allRouteNodes.add(node);
        }
        leftRouteOverlay.setPoints(leftRouteNodes);
        mMapView.getOverlays().add(leftRouteOverlay);

        // Include the current location (for zoomToBoundingBox)
        allRouteNodes.add(new GeoPoint(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude()));

        // Add markers for named points, points with hints and the last point
        for (int i = 0; i < allRoutePointsList.size(); i++) {
            // Every route point is cast to Waypoint, so a point of another type throws here.
            Waypoint waypoint = (Waypoint) allRoutePointsList.get(i);

            // Only points with a name, points with a hint and the last point get a marker; all
            // others are skipped.
            if ((null == waypoint.getName()) && (null == waypoint.getHint()) && (i != allRoutePointsList.size() - 1))
                continue;

            String label = "";

            if (null != waypoint.getName())
                label = waypoint.getName();

            // An unnamed point passes an empty label, which makeBitmap leaves undrawn.
            Drawable icon = new BitmapDrawable(getResources(), makeBitmap(this, label, waypoint.getHint()));

            GeoPoint point_position = new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude());

            Marker pointMarker = new Marker(mMapView);
            pointMarker.setPosition(point_position);
            // The bottom-center anchor puts the marker's base on the point; hinted markers get a
            // 0.7 vertical anchor further down.
            pointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            pointMarker.setDraggable(false);
            pointMarker.setIcon(icon);

            pointMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    return false;
                }
            });
            mMapView.getOverlays().add(pointMarker);

            if (null != waypoint.getHint())
                pointMarker.setAnchor(Marker.ANCHOR_CENTER, 0.7f);
        }

        // Added last so it draws over the route and point markers; onLocationChanged moves this
        // instance until the next refresh.
        myLocationMarker = new Marker(mMapView);
        myLocationMarker.setPosition(new GeoPoint(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude()));
        myLocationMarker.setAnchor(Marker.ANCHOR_CENTER, 0.7f);
        myLocationMarker.setDraggable(false);
        myLocationMarker.setIcon(ResourcesCompat.getDrawable(getResources(),
                R.drawable.my_loc_marker, null));

        myLocationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                return false;
            }
        });
        mMapView.getOverlays().add(myLocationMarker);

        // Forces a redraw with the new overlays.
        mMapView.invalidate();

        setUpButtons();
    }

    /**
     * Builds a marker bitmap: the waypoint icon by default, or a hint-specific icon when the hint
     * is non-null, with the text written across the top. A hint value not listed in the switch
     * keeps the default icon.
     */
    private Bitmap makeBitmap(Context context, String text, Hint hint) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.wpt_marker);

        if (null != hint) {
            switch (hint) {
                case VEER_LEFT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_vl);
                    break;
                case TURN_LEFT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_l);
                    break;
                case SHARP_LEFT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_sl);
                    break;
                case VEER_RIGHT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_vr);
                    break;
                case TURN_RIGHT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_r);
                    break;
                case SHARP_RIGHT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_sr);
                    break;
                case TURN_BACK:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_bck);
                    break;
                case GO_STRAIGHT:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_s);
                    break;
                case STOP:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.eta);
                    break;
                case AUTO:
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.tiny_hint_a);
                    break;
            }
        }

        // Decoded resources are immutable; drawing text needs a mutable copy
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        //new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - #444444
        paint.setColor(Color.DKGRAY);
        // text size in pixels
        paint.setTextSize(12 * scale);
        // Text size is 12 times the display density, so a density of 2.0 gives 24 px; the white
        // shadow sits one pixel below the text.
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // Center the text horizontally at the top of the marker
        if (!text.isEmpty()) {
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Centers the text horizontally: a 48 px wide bitmap and 30 px wide text give x = 9;
            // text wider than the bitmap starts at 0 and is cut off on the right.
            int x = (bitmap.getWidth() - bounds.width()) / 2;
            if (x < 0)
                x = 0;
            // Putting the baseline at the text's bounding height keeps the tallest glyphs inside
            // the top of the bitmap.
            int y = bounds.height();
            canvas.drawText(text, x, y, paint);
        }
        return bitmap;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates the shared Data.currentLocation in place, which refreshMap and the location
        // button read.
        Data.currentLocation.setLatitude(location.getLatitude());
        Data.currentLocation.setLongitude(location.getLongitude());

        myLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));

        // The marker moves on every fix, but the map recenters only while following is on.
        if (mFollowPosition)
            mapController.setCenter(new GeoPoint(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude()));
    }
}
