/*
 * Shows the currently selected route on an osmdroid map so it can be previewed on the watch.
 * onCreate configures osmdroid, inflates the layout and takes the route from
 * RSON.cloneRoute(Data.mSelectedRoute). It then calls setUpMap, which prepares the MapView and its
 * event receiver and ends by calling refreshMap. refreshMap rebuilds Data.rru from that route,
 * redraws the route line and its markers, fits the view to the route and wires the four buttons.
 * It runs once from setUpMap, twice from a delayed task, and again each time the fit button is
 * tapped; makeBitmap builds each marker icon from a hint image plus the waypoint's name.
 */
package pl.brarizo.dev.wear.rambler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DismissOverlayView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import pt.elvenex.rambler.gpx.util.RamblerRouteUtils;
import pt.elvenex.rambler.json.RSON;
import pt.elvenex.rambler.types.Hint;

public class PreviewRouteActivity extends WearableActivity {
    private static final String TAG = "PreviewRoute";

    private DismissOverlayView mDismissOverlay;
    private IMapController mapController;
    private MapView mMapView;
    private MapEventsReceiver mapEventsReceiver;
    Button fitButton, locButton, zoomInButton, zoomOutButton;

    /**
     * Route drawn and processed by refreshMap; it must be assigned before setUpMap runs, because
     * setUpMap ends with a refreshMap call that reads it.
     */
    Route mClonedRouteToDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Initializing some osmdroid config stuff
        //
        Configuration.getInstance().setUserAgentValue("pl.brarizo.dev.wear.rambler");
        Context ctx = getApplicationContext();
        // osmdroid settings are loaded from the default shared preferences before setContentView,
        // so the MapView in the layout is created after the configuration is in place.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));


        setContentView(R.layout.activity_map);

        mDismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
        mDismissOverlay.setIntroText(R.string.map_long_press_info);
        // The intro text explains the long press that setUpMap's event receiver answers by showing
        // this overlay.
        mDismissOverlay.showIntroIfNecessary();

        fitButton =  (Button) findViewById(R.id.fit_button);
        locButton =  (Button) findViewById(R.id.loc_button);
        zoomOutButton =  (Button) findViewById(R.id.zoom_out_button);
        zoomInButton =  (Button) findViewById(R.id.zoom_in_button);

        //
        // Different devices can have different chin positioning
        // We want to paddle location buttons above the lower (chin) side
        //
        mClonedRouteToDisplay = RSON.cloneRoute(Data.mSelectedRoute);
        // Only the fit button's bottom margin is raised by Data.mChin. The params object is edited
        // in place before the first layout pass, so the new margin is used when the layout is
        // first measured.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fitButton.getLayoutParams();
        params.bottomMargin = Data.mChin;

        // setUpMap needs the buttons found above and mClonedRouteToDisplay, since its closing
        // refreshMap call reads the route and sets the button listeners.
        setUpMap();

        //
        // Refreshing the map twice after a short delay
        //
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                refreshMap();
                refreshMap();
            }
        }, 500);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }



    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Called at the end of every refreshMap; a view holds a single click listener, so each call
     * replaces the listeners set by the previous refresh rather than adding more.
     */
    private void setUpButtons() {

        fitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //
                // Refreshing does the job. Fitting route into bounding box is included.
                //
                refreshMap();
            }
        });

        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Data.currentLocation must be set before this button is tapped; only the centre
                // moves and the zoom level stays as it is.
                mapController.setCenter(new GeoPoint(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude()));
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom steps by one level and only inside the view's limits; at the minimum level
                // a tap on zoom-out does nothing.
                if (mMapView.getZoomLevel() > mMapView.getMinZoomLevel())
                    mapController.setZoom(mMapView.getZoomLevel() - 1);
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMapView.getZoomLevel() < mMapView.getMaxZoomLevel())
                    mapController.setZoom(mMapView.getZoomLevel() + 1);
            }
        });

    }


    private void setUpMap() {
        mMapView = (MapView) findViewById(R.id.osmmap);
        // Tiles are scaled to screen density, and the overshoot tile cache is doubled from its
        // current size so more tiles beyond the visible area stay in memory.
        mMapView.setTilesScaledToDpi(true);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        final TilesOverlay tilesOverlay = mMapView.getOverlayManager().getTilesOverlay();
        tilesOverlay.setOvershootTileCache(tilesOverlay.getOvershootTileCache() * 2);

        mMapView.setMultiTouchControls(true);
        // The controller is kept in a field because the location and zoom button listeners move
        // the map through it.
        mapController = mMapView.getController();

        // Single tap does nothing, long press shows the dismiss overlay
        mapEventsReceiver = new MapEventsReceiver(){
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Returning false leaves the event unconsumed, so other handling of the map still
                // receives it.
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint point) {
                mDismissOverlay.show();
                return false;
            }
        };

        refreshMap();
    }

    /**
     * Regeneration of the map screen.
     * Some minor tweaks like automagic marker chooser.
     */
    private void refreshMap() {

        // Data.rru is replaced on every refresh with a new RamblerRouteUtils over the route shown
        // here, then forcedHintify and simplifyRoundabouts run on it, so other code reading
        // Data.rru sees the object built by the most recent refresh.
        Data.rru  = new RamblerRouteUtils(mClonedRouteToDisplay);
        Data.rru.forcedHintify();
        Data.rru.simplifyRoundabouts();

        // Clearing first keeps repeated refreshes from stacking old route lines and markers. The
        // events overlay goes in at index 0, so the route and markers added after it are drawn
        // above it.
        mMapView.getOverlays().clear();
        final MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(mapEventsReceiver);
        mMapView.getOverlays().add(0, mapEventsOverlay);

        Polyline routeOverlay = new Polyline();
        routeOverlay.setColor(Color.parseColor("#0066ff"));
        routeOverlay.setWidth(7.0f);

        List<GeoPoint> routeNodes = new ArrayList<GeoPoint>();
        List<RoutePoint> allRoutePointsList = mClonedRouteToDisplay.getRoutePoints();

        int i;
        // Converts every route point, in order, into a GeoPoint for the polyline and for the
        // bounding-box fit below.
        for (i = 0; i < allRoutePointsList.size(); i++) {
            RoutePoint routePoint = allRoutePointsList.get(i);
            GeoPoint node = new GeoPoint(routePoint.getLatitude(),
                    routePoint.getLongitude());
            routeNodes.add(node);
        }
        routeOverlay.setPoints(routeNodes);

        mMapView.getOverlays().add(routeOverlay);
        // Fits the view to the bounding box of all route nodes without animation; this is the step
        // that makes the fit button recentre and rezoom.
        mMapView.zoomToBoundingBox(WatchFaceUtil.findBoundingBox(routeNodes), false);

        //
        // Let's add some markers
        //
        List<RoutePoint> routePoints = mClonedRouteToDisplay.getRoutePoints();
        for (i = 0; i < routePoints.size(); i++) {
            // Every route point must be a Waypoint, because the cast here fails for any other
            // RoutePoint type.
            Waypoint w = (Waypoint) routePoints.get(i);
            // A marker is made only for points with a name or a hint, plus the last point. For
            // example, with five points where only index 1 has a hint, markers go on indexes 1 and
            // 4, and index 4 shows the plain pin with no text.
            if (w.getName() == null && w.getHint() == null && i != routePoints.size() - 1) continue;  // Plain node, no widget
            String t = "";
            // A point without a name passes an empty string, and makeBitmap then draws no text.
            if (w.getName() != null) t = w.getName();

            Drawable marker = new BitmapDrawable(getResources(), makeBitmap(PreviewRouteActivity.this, t, w.getHint()));
            GeoPoint point_position = new GeoPoint(w.getLatitude(), w.getLongitude());
            Marker pointMarker = new Marker(mMapView);
            pointMarker.setPosition(point_position);
            // Bottom-centre anchoring puts the pin's lower edge on the point; the anchor is moved
            // again below for hint icons.
            pointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            pointMarker.setDraggable(false);
            pointMarker.setIcon(marker);

            //
            // Marker clicks are not handled
            //
            pointMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    // Returning false leaves marker taps unconsumed.
                    return false;
                }
            });

            mMapView.getOverlays().add(pointMarker);
            // Hint icons are anchored at 70% of their height instead of at the bottom edge.
            if (w.getHint() != null) pointMarker.setAnchor(Marker.ANCHOR_CENTER, 0.7f);
        }

        // Forces a redraw so the newly added overlays show without waiting for another map event.
        mMapView.invalidate();
        setUpButtons();
    }

    /**
     * Hint icon + name of waypoint (optional)
     */
    private Bitmap makeBitmap(Context context, String text, Hint h){
        // Starts from the wpt_marker pin and, for each Hint value in the switch, swaps in that
        // hint's icon; a null hint, or a value outside the listed cases, keeps the pin.
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.wpt_marker);

        if (h!=null) switch (h) {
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
            default:
        }



        // A Canvas can draw only into a mutable bitmap, so the decoded resource is copied as a
        // mutable ARGB_8888 bitmap before any text is drawn.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        // The text size is 12 density-independent pixels, for example 24 px on a screen with
        // density 2.0.
        paint.setTextSize(scale * 12);
        // A white shadow one pixel below the dark grey text keeps the text readable over the icon.
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        int x = 0;
        int y;

        if (!text.isEmpty()) {
            // Get the size of the text
            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // Calculate the x and y coordinate positions of the text
            // Put the center of the text in the center of the pin
            x = (bitmap.getWidth() - textBounds.width()) / 2;
            if (x < 0) x = 0;
            // The baseline is set at the text's own height, which places the text at the top of
            // the icon.
            y = textBounds.height();
            canvas.drawText(text, x, y, paint);
        }
        return bitmap;
    }



}
