/*
 * Builds a watch menu from which the user stops recording, sets a target at the current position,
 * picks a stored point or route to navigate to, views or clears statistics and reads an about
 * notice. Position comes from a fused location client that is connected in onResume and torn down
 * in onPause. Each fix updates the current coordinates and enables the buttons that need a
 * position. Choices are written into static fields of Data and WatchFaceUtil, mostly through
 * updateTarget, and most handlers then finish the activity. loadFiles reads the GPX data and the
 * statistics properties from external storage on creation and again from the permission callback,
 * and onDestroy writes the GPX data back.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.util.GpxUtils;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.gpx.util.RamblerRouteUtils;
import pt.elvenex.rambler.json.RSON;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as its own sensor, location, connection and data-item result listener. The location client
 * gets separate anonymous connection callbacks, so the connection methods of this class serve only
 * the Wearable client. Both sensor callbacks are empty, so the registrations made in onResume
 * deliver events that are not read.
 */
public class CommonMenuActivity extends WearableActivity implements
        SensorEventListener,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DataItemResult>,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "CommonMenuActivity";
    // sensors
    private SensorManager mSensorManager;
    /**
     * Starts at INVALID_COORDINATE so the man-over-board handler can tell that no fix has arrived
     * yet. onLocationChanged overwrites it with each fix, and with 0 when reading a fix throws.
     */
    double mCurrentLat = INVALID_COORDINATE;
    double mCurrentLon = INVALID_COORDINATE;
    /**
     * Stays 0 until the first fix. It is passed to the distance-based point and route sorting
     * alongside latitude and longitude.
     */
    double mCurrentAlt = 0;
    /**
     * 361 is outside both the latitude range of ±90 and the longitude range of ±180 degrees, so no
     * real fix can equal it.
     */
    private static final double INVALID_COORDINATE = 361;
    /**
     * Private preferences file named "Rambler". The only key read or written here is "accepted",
     * which records whether the about notice was accepted.
     */
    SharedPreferences preferences;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Index of the item ticked in whichever list dialog is open, with -1 meaning nothing is
     * ticked. Each list dialog resets it. displayNavigationModeDialog reuses it for the mode,
     * starting at 0, so the point index is gone once that dialog opens. The chosen point survives
     * only in the WatchFaceUtil fields.
     */
    int selection;
    String output = "";
    /* GPS Location services */
    private GoogleApiClient mGoogleApiClientLoc;
    /**
     * Refreshed with the latitude and longitude of each fix and used by displayPoiInfo as the
     * origin for the distance line. Until the first fix it holds the coordinates a new Location
     * starts with.
     */
    Location here = new Location("Here");
    Location wp0 = new Location("Wp0");
    DataMap configKeysToOverwrite = new DataMap();
    /**
     * Request code that speechInput passes to startActivityForResult.
     */
    private final static int SPEECH_REQUEST_CODE = 0;

    /**
     * Wires every button and builds both API clients, but connecting them is left to onResume. The
     * route and point buttons start disabled at alpha 100 of 255, and onLocationChanged raises
     * them to 255 once a fix with accuracy of 100 m or better arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_config);
        setAmbientEnabled();
        preferences = getSharedPreferences("Rambler", MODE_PRIVATE);

        // The files are read here only if storage permission is already granted. Otherwise
        // onResume asks for it, and onRequestPermissionsResult calls loadFiles when the answer
        // comes back.
        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        }

        // Forgets any route picked in an earlier visit, so a Go in the route dialog only acts on a
        // route ticked during this visit.
        Data.mSelectedRoute = null;

        // define sensors listener
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        final Button save_stop_button = (Button) findViewById(R.id.save_stop_button);
        final Button target_mob_button = (Button) findViewById(R.id.set_target_mob);
        final Button follow_route_button = (Button) findViewById(R.id.follow_route_button);
        follow_route_button.setEnabled(false);
        follow_route_button.getBackground().setAlpha(100);
        final Button target_poi_button = (Button) findViewById(R.id.set_target_poi);
        target_poi_button.setEnabled(false);
        target_poi_button.getBackground().setAlpha(100);

        // Save/stop stays available unless the stored target is 3, which is the value the No
        // button of confirmStop writes.
        if (Data.mNavigateTo != 3) {
            save_stop_button.setEnabled(true);
            save_stop_button.getBackground().setAlpha(255);
        } else {
            save_stop_button.setEnabled(false);
            save_stop_button.getBackground().setAlpha(100);
        }

        // A stored target of 4 comes from the man-over-board button. The same button is disabled
        // again unconditionally a few lines down, and onLocationChanged re-enables it only while
        // the target is not 4.
        if (Data.mNavigateTo == 4) {
            target_mob_button.setEnabled(false);
            target_mob_button.getBackground().setAlpha(100);
        }

        save_stop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStop();
            }
        });

        follow_route_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayRouteSelectionDialog();
            }
        });

        // Returning true consumes the long press, so releasing the finger does not also open the
        // route list.
        follow_route_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                displayRteOrderDialog();
                return true;
            }
        });

        target_poi_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPoiSelectionDialog();
            }
        });

        target_poi_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                displayPoiOrderDialog();
                return true;
            }
        });

        // The man-over-board button starts disabled in every case and only a qualifying fix in
        // onLocationChanged enables it.
        target_mob_button.setEnabled(false);
        target_mob_button.getBackground().setAlpha(100);

        target_mob_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A target is set only after a fix has replaced INVALID_COORDINATE.
                if ((mCurrentLat != INVALID_COORDINATE) & (mCurrentLon != INVALID_COORDINATE)) {
                    // Stores 4 as the navigation target, clears the pause flag and raises the
                    // change flag through updateTarget. Save/stop is re-enabled because onCreate
                    // may have disabled it when the old target was 3.
                    updateTarget(4);
                    save_stop_button.setEnabled(true);
                    save_stop_button.getBackground().setAlpha(255);
                    Toast.makeText(getApplicationContext(),
                            CommonMenuActivity.this.getResources().getString(R.string.man_over_board),
                            Toast.LENGTH_SHORT).show();
                    // Closes the menu right away so the toast is the only feedback. The new target
                    // is already in the static state.
                    finish();
                } else {
                    // Without a fix the target is left unchanged and save/stop is dimmed, so the
                    // user has to wait for a position and press again.
                    save_stop_button.setEnabled(false);
                    save_stop_button.getBackground().setAlpha(100);
                    Toast.makeText(getApplicationContext(),
                            CommonMenuActivity.this.getResources().getString(R.string.failed_try_again),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button stats_button = (Button) findViewById(R.id.stats_button);

        stats_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayStats();
            }
        });

        // Opens the confirmation for clearing statistics. The stats themselves are only zeroed
        // when Clear is tapped in that dialog.
        stats_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearStats();
                // Returning false leaves the long press unconsumed, so the platform still delivers
                // the normal click on release and displayStats runs as well.
                return false;
            }
        });

        Button info_button = (Button) findViewById(R.id.info_btn);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayInfoDialog();
            }
        });

        /* Tie in the GoogleApi client with the Wearable API */
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        /* Tie in the GoogleApi client with the Location Services API */
        mGoogleApiClientLoc = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    // The location client connects in onResume. Location updates can only be
                    // requested from here, once the connection exists.
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnected: " + connectionHint);
                        }
                        // Any exception raised while building or sending the request is logged and
                        // swallowed. In that case no updates flow and the position buttons stay
                        // dimmed.
                        try {
                            // Request updates to be sent each 1s
                            LocationRequest locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            // Asks for a fix every 1000 ms, and the fastest interval of 1000 ms
                            // stops faster deliveries from other requesters from arriving more
                            // often.
                            locationRequest.setInterval(1000);
                            locationRequest.setFastestInterval(1000);
                            // A smallest displacement of 0 means updates are not held back while
                            // the watch stands still, so the coordinates keep refreshing at the
                            // interval.
                            locationRequest.setSmallestDisplacement(0);
                            // The location permission is checked here because onResume may still
                            // be waiting on its prompt. Without the grant nothing is requested on
                            // this connection, and the next resume tries again.
                            if (ActivityCompat.checkSelfPermission(CommonMenuActivity.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // Registers this activity as the LocationListener, which routes
                                // every fix into onLocationChanged until onPause removes it.
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        mGoogleApiClientLoc, locationRequest, CommonMenuActivity.this)
                                        .setResultCallback(new ResultCallback<Status>() {
                                            @Override
                                            public void onResult(Status status) {
                                                // The result only reports whether the request was
                                                // accepted and is only logged. The fixes themselves
                                                // arrive separately.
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
        // Shows the about notice on each creation until its Accept button has stored "accepted" as
        // true.
        if (!preferences.getBoolean("accepted", false)) {
            displayInfoDialog();
        }
    }

    /**
     * Only logs. The connected Wearable client is used later by displayNavigationModeDialog and
     * clearStats to send data.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Unlike the other connection callbacks, this one logs without checking isLoggable first.
        Log.d(TAG, "onConnectionFailed: " + result);
        if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
        }
    }

    @Override
    public void onResult(DataApi.DataItemResult dataItemResult) {
        if (dataItemResult.getStatus().isSuccess()) {
            if (dataItemResult.getDataItem() != null) {
                DataItem configDataItem = dataItemResult.getDataItem();
                DataMapItem.fromDataItem(configDataItem);
            }
        }
    }

    /**
     * Runs on every return to the foreground. It reconnects both clients, registers the
     * accelerometer and magnetometer at the fastest rate, and chains the permission prompts.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        /* Connect to Google Play Services API */
        mGoogleApiClient.connect();
        // Connecting triggers the anonymous onConnected above, which in turn requests the location
        // updates.
        mGoogleApiClientLoc.connect();
        Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mSensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_FASTEST);

        // Location is asked first under code 2. Storage is asked under code 1 only once location
        // is already granted, so at most one prompt appears per resume.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, 2);
        } else {
            if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Undoes onResume in reverse: the clients disconnect and the sensors are unregistered, and the
     * next onResume reconnects everything.
     */
    @Override
    protected void onPause() {
        /* Disconnect from Google Play Services API */
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if ((mGoogleApiClientLoc != null) && mGoogleApiClientLoc.isConnected()) {
            // Updates are removed before the disconnect because removal needs a connected client.
            // Skipping it would leave this activity registered as a listener.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClientLoc, this);
            mGoogleApiClientLoc.disconnect();
        }

        // to stop the listener and save battery
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Writes Data.mGpx to Data.defaultGpxFile, both of which loadFiles sets. A write failure only
     * shows a toast, and the super call still runs in every case.
     */
    @Override
    public void onDestroy() {
        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Any exception from writing, including one from an unset file, is reduced to the
                // failure toast.
                RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.failed_writing_rambler_gpx),
                        Toast.LENGTH_SHORT).show();
            }

        }else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.permission_missing_storage),
                    Toast.LENGTH_SHORT).show();

        }
        super.onDestroy();
    }

    /**
     * Called on the listener when a new wear location is available
     */
    @Override
    public void onLocationChanged(Location location) {

        // Each fix updates the fields and Data.currentLocation. Only a fix with accuracy of 100 m
        // or better also switches the icon and enables the buttons.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Location changed: " + location);
        }

        // The buttons are looked up again on every fix instead of being kept in fields.
        Button mob_button = (Button) findViewById(R.id.set_target_mob);
        Button follow_route_button = (Button) findViewById(R.id.follow_route_button);
        Button target_poi_button = (Button) findViewById(R.id.set_target_poi);
        ImageView gps = (ImageView) findViewById(R.id.gps_status);

        // Anything thrown here, for example from a null location, falls into the catch. That sets
        // the icon back to searching, dims only the man-over-board button and sets the coordinates
        // to 0, 0.
        try {
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();
            mCurrentAlt = location.getAltitude();
            // getAccuracy is a radius in metres. A fix reported at 150 m still updates the
            // coordinates below, but it does not change the icon or enable any button.
            if (location.getAccuracy() <= 100) {
                gps.setImageResource(R.drawable.ico_gps_ready);
                follow_route_button.setEnabled(true);
                follow_route_button.getBackground().setAlpha(255);
                target_poi_button.setEnabled(true);
                target_poi_button.getBackground().setAlpha(255);
                // Keeps man-over-board disabled while that mode is the current target, so a fix
                // does not offer it again.
                if (Data.mNavigateTo != 4) {
                    mob_button.setEnabled(true);
                    mob_button.getBackground().setAlpha(255);
                }
            }
            // Only latitude and longitude are copied into here, which is all that the distance in
            // displayPoiInfo uses.
            here.setLatitude(mCurrentLat);
            here.setLongitude(mCurrentLon);

            // Data.currentLocation also receives altitude and is the shared copy of the position
            // outside this activity.
            Data.currentLocation.setLatitude(location.getLatitude());
            Data.currentLocation.setLongitude(location.getLongitude());
            Data.currentLocation.setAltitude(location.getAltitude());
        } catch (Exception e) {
            gps.setImageResource(R.drawable.ico_gps_searching);
            mob_button.setEnabled(false);
            mob_button.getBackground().setAlpha(100);
            mCurrentLat = 0;
            mCurrentLon = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Updates the navigation target; 100 requests save and stop instead
     */
    public static void updateTarget(int target) {
        // Any value other than 100 becomes the navigation target. 100 leaves the target untouched
        // and sets mSaveStop instead. For example, the Yes of confirmStop calls it with 100, so
        // mSaveStop becomes true and mNavigateTo keeps its old value.
        if (target != 100) {
            Data.mNavigateTo = target;
        } else {
            WatchFaceUtil.mSaveStop = true;
        }
        // Every call, 100 included, clears the pause flag and raises mTargetChanged, so each
        // selection counts as a change.
        WatchFaceUtil.mIsPaused = false;
        WatchFaceUtil.mTargetChanged = true;
    }

    /**
     * Yes requests save and stop through the special value 100, and No stores 3 as the target.
     * Both answers close the menu. Dismissing the dialog with back or outside changes nothing,
     * since it is cancelable.
     */
    private void confirmStop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogTitle = getResources().getString(R.string.confirm_stop_title);
        String noText = getResources().getString(R.string.dialog_no);
        String yesText = getResources().getString(R.string.dialog_yes);
        builder.setTitle(dialogTitle)
                .setCancelable(true)
                .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateTarget(100);
                        finish();
                    }
                })
                .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateTarget(3);
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Sorts the stored points by Data.poiSortOrder (0 to 3, with any other value falling back to
     * alphabetical). It shows them as a single-choice list whose Go, Delete and Info buttons act
     * on the ticked entry.
     */
    private void displayPoiSelectionDialog() {
        // Load the list of waypoints
        List<Point> sortedPoi = new ArrayList<>();
        List<String> gpxWptDisplayNames;
        // Each GpxUtils call returns the display names and fills sortedPoi with the points in the
        // same order. That is what lets a list position index both lists.
        switch (Data.poiSortOrder) {
            case 0:
                gpxWptDisplayNames = GpxUtils.getPointNamesSortedAlphabeticaly(Data.mGpx.getPoints(),
                        null,
                        sortedPoi);
                break;
            case 1:
                // Distance order depends on the current position. Before any fix that position is
                // INVALID_COORDINATE, or 0 after a failed fix.
                gpxWptDisplayNames = GpxUtils.getPointNamesSortedByDistance(Data.mGpx.getPoints(), mCurrentLat, mCurrentLon, mCurrentAlt, sortedPoi);
                break;
            case 2:
                gpxWptDisplayNames = GpxUtils.getPointNamesSortedByType(Data.mGpx.getPoints(),
                        null,
                        sortedPoi);
                break;
            case 3:
                gpxWptDisplayNames = GpxUtils.getPointNamesSortedByTime(Data.mGpx.getPoints(), sortedPoi);
                break;
            default:
                gpxWptDisplayNames = GpxUtils.getPointNamesSortedAlphabeticaly(Data.mGpx.getPoints(),
                        null,
                        sortedPoi);
                break;
        }

        List<String> namesList = new ArrayList<>();
        namesList.addAll(gpxWptDisplayNames);
        final List<Point> orderedPois = new ArrayList<>();

        // sortedPoi holds the points in the order of their display names, so points with the same
        // name each keep their place.
        orderedPois.addAll(sortedPoi);

        // An empty point list skips the dialog entirely and only shows a toast.
        if (orderedPois.size() > 0) {
            CharSequence[] myList = namesList.toArray(new CharSequence[namesList.size()]);
            // Resets the shared index so that a tick left over from an earlier dialog does not
            // count here.
            selection = -1;
            Context cw;
            // Chooses the dialog theme by screen shape, as Data.mIsRound reports it.
            if (!Data.mIsRound) {
                cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeSquare);
            } else {
                cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeRound);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            String goText = getResources().getString(R.string.poi_go);
            String clearText = getResources().getString(R.string.dialog_del);
            String infoText = getResources().getString(R.string.dialog_info);
            builder.setCancelable(true)
                    .setPositiveButton(goText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Go without a tick only toasts. With a tick it opens the mode dialog,
                            // which reads the point from the WatchFaceUtil fields set when the
                            // item was ticked.
                            if (selection != -1) {
                                displayNavigationModeDialog();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        CommonMenuActivity.this.getResources().getString(R.string.nothing_selected),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(clearText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes the ticked point from the sorted copy and makes that copy
                            // the whole point list, so the stored points also take the sorted
                            // order. For example, stored C, A, B sorted alphabetically show as A,
                            // B, C, and deleting B leaves A, C stored. With nothing ticked, Delete
                            // offers to clear every point.
                            if (selection != -1) {
                                Toast.makeText(getApplicationContext(),
                                        String.format(CommonMenuActivity.this.getResources().getString(R.string.poi_deleted),
                                                orderedPois.get(selection).getName()),
                                        Toast.LENGTH_SHORT).show();
                                orderedPois.remove(selection);
                                Data.mGpx.setPoints(orderedPois);
                            } else {
                                clearPois();
                            }
                        }
                    })
                    .setNeutralButton(infoText, null);
            // The -1 preselects nothing. Each tap copies the point's latitude, longitude and name
            // into WatchFaceUtil, which is where displayNavigationModeDialog takes them from.
            builder.setSingleChoiceItems(myList, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selection = which;
                    WatchFaceUtil.poiLat = orderedPois.get(which).getLatitude();
                    WatchFaceUtil.poiLon = orderedPois.get(which).getLongitude();
                    WatchFaceUtil.poiName = orderedPois.get(which).getName();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            // getButton returns the button only once the dialog has been shown, so this has to
            // follow alert.show().
            Button infoButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
            infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selection != -1) {
                        displayPoiInfo(orderedPois.get(selection));
                    } else {
                        Toast.makeText(getApplicationContext(),
                                CommonMenuActivity.this.getResources().getString(R.string.select_poi),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            infoButton.setTextSize(12);
            Button noButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            noButton.setTextSize(12);
            Button yesButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            yesButton.setTextSize(12);
        } else {
            Toast.makeText(getApplicationContext(),
                    CommonMenuActivity.this.getResources().getString(R.string.no_poi_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the modes from poi_navigation_mode with the first one preselected. Mode 0 stores
     * target 2 and navigates straight to the point. Mode 1 sends a route request over the Wearable
     * client. Any other index closes the dialog without acting.
     */
    private void displayNavigationModeDialog() {
        // Set to 0 to match the item preselected below, so Go without a tap picks mode 0.
        selection = 0;
        CharSequence[] myList = getResources().getStringArray(R.array.poi_navigation_mode);
        Context cw;
        if (!Data.mIsRound) {
            cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeSquare);
        } else {
            cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeRound);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);

        builder.setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.poi_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (selection) {
                            case 0: {
                                updateTarget(2);
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.navigating_to, WatchFaceUtil.poiName) + "\n"
                                                + getResources().getString(R.string.mode) + " "
                                                + getResources().getStringArray(R.array.poi_navigation_mode)[selection], Toast.LENGTH_LONG).show();
                                finish();
                                break;
                            }
                            case 1: {
                                // Builds the request from the current position and the ticked
                                // point, ending with the current epoch milliseconds. For example,
                                // a position of 52.1, 21.0 and a point at 52.2, 21.1 give
                                // "poi:52.1,21.0:52.2,21.1:driving:" followed by the milliseconds.
                                String routeRequest = "poi:" + mCurrentLat + "," + mCurrentLon + ":" + WatchFaceUtil.poiLat + "," + WatchFaceUtil.poiLon + ":driving:" + String.valueOf(System.currentTimeMillis());
                                // The target is not changed in this branch. The request only goes
                                // out through the Wearable client, and the menu closes.
                                WatchFaceCommon.sendW3wInBackground(mGoogleApiClient, routeRequest);
                                finish();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Preselecting index 0 matches the value stored in selection above.
        builder.setSingleChoiceItems(myList, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selection = which;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        Button goButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        goButton.setTextSize(12);
        Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextSize(12);
    }


    // Select the sorting order for the POI list

    private void displayPoiOrderDialog() {
        // Tapping an item writes its index into Data.poiSortOrder at once, and the Sort by button
        // only closes the dialog. The array positions must line up with cases 0 to 3 in
        // displayPoiSelectionDialog.
        CharSequence[] myList = getResources().getStringArray(R.array.poi_sorting_order);
        Context cw;
        if (!Data.mIsRound) {
            cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeSquare);
        } else {
            cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeRound);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        String selectText = getResources().getString(R.string.dialog_sort_by);

        builder.setCancelable(true)
                .setPositiveButton(selectText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setSingleChoiceItems(myList, Data.poiSortOrder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Data.poiSortOrder = which;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works like the point dialog, except that routes are sorted by Data.rteSortOrder (0 to 5).
     * For every order except time, the watch's unit code picks the Units value passed on, and an
     * unknown code falls back to metric.
     */
    private void displayRouteSelectionDialog() {
        // Load the list of available routes
        List<Route> sortedRoutes = new ArrayList<>();
        List<String> gpxRteDisplayNames;
        switch (Data.rteSortOrder) {
            case 0:
                // The unit code comes from Data.watchConfig. Each order repeats the same three-way
                // mapping, with metric also covering unmatched codes.
                switch (Data.watchConfig.units.getCode()) {
                    case Utils.UNITS_METRIC:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedAlphabeticaly_Length(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                        break;
                    case Utils.UNITS_IMPERIAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedAlphabeticaly_Length(Data.mGpx.getRoutes(), Units.IMPERIAL, sortedRoutes);
                        break;
                    case Utils.UNITS_NAUTICAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedAlphabeticaly_Length(Data.mGpx.getRoutes(), Units.NAUTICAL, sortedRoutes);
                        break;
                    default:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedAlphabeticaly_Length(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                        break;
                }
                break;
            case 1:
                switch (Data.watchConfig.units.getCode()) {
                    case Utils.UNITS_METRIC:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByType(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                        break;
                    case Utils.UNITS_IMPERIAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByType(Data.mGpx.getRoutes(), Units.IMPERIAL, sortedRoutes);
                        break;
                    case Utils.UNITS_NAUTICAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByType(Data.mGpx.getRoutes(), Units.NAUTICAL, sortedRoutes);
                        break;
                    default:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByType(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                        break;

                }
                break;
            case 2:
                switch (Data.watchConfig.units.getCode()) {
                    case Utils.UNITS_METRIC:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByLength(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                        break;
                    case Utils.UNITS_IMPERIAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByLength(Data.mGpx.getRoutes(), Units.IMPERIAL, sortedRoutes);
                        break;
                    case Utils.UNITS_NAUTICAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByLength(Data.mGpx.getRoutes(), Units.NAUTICAL, sortedRoutes);
                        break;
                    default:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByLength(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                        break;

                }
                break;
            case 3:
                switch (Data.watchConfig.units.getCode()) {
                    case Utils.UNITS_METRIC:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistanceToStart(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.METRIC, sortedRoutes);
                        break;
                    case Utils.UNITS_IMPERIAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistanceToStart(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.IMPERIAL, sortedRoutes);
                        break;
                    case Utils.UNITS_NAUTICAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistanceToStart(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.NAUTICAL, sortedRoutes);
                        break;
                    default:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistanceToStart(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.METRIC, sortedRoutes);
                        break;

                }
                break;
            case 4:
                switch (Data.watchConfig.units.getCode()) {
                    case Utils.UNITS_METRIC:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistance(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.METRIC, true, sortedRoutes);
                        break;
                    case Utils.UNITS_IMPERIAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistance(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.IMPERIAL, true, sortedRoutes);
                        break;
                    case Utils.UNITS_NAUTICAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistance(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.NAUTICAL, true, sortedRoutes);
                        break;
                    default:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByDistance(Data.mGpx.getRoutes(), mCurrentLat, mCurrentLon, mCurrentAlt, Units.METRIC, true, sortedRoutes);
                        break;

                }
                break;
            // Time order takes no unit argument, so all four branches make the same call.
            case 5:
                switch (Data.watchConfig.units.getCode()) {
                    case Utils.UNITS_METRIC:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByTime(Data.mGpx.getRoutes(), sortedRoutes);
                        break;
                    case Utils.UNITS_IMPERIAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByTime(Data.mGpx.getRoutes(), sortedRoutes);
                        break;
                    case Utils.UNITS_NAUTICAL:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByTime(Data.mGpx.getRoutes(), sortedRoutes);
                        break;
                    default:
                        gpxRteDisplayNames = GpxUtils.getRouteNamesSortedByTime(Data.mGpx.getRoutes(), sortedRoutes);
                        break;

                }
                break;
            // An order outside 0 to 5 is shown alphabetically in metric units, whatever the
            // watch's unit code is.
            default: //alphabetical order by default
                gpxRteDisplayNames = GpxUtils.getRouteNamesSortedAlphabeticaly_Length(Data.mGpx.getRoutes(), Units.METRIC, sortedRoutes);
                break;
        }
        List<String> namesList = new ArrayList<>();
        namesList.addAll(gpxRteDisplayNames);
        final List<Route> orderedRoutes = new ArrayList<>();
        // As for points, sortedRoutes is in display-name order.
        orderedRoutes.addAll(sortedRoutes);

        // With no routes, the dialog is skipped and only a toast appears.
        if (orderedRoutes.size() > 0) {
            CharSequence[] myList = namesList.toArray(new CharSequence[namesList.size()]);
            selection = -1;
            Context cw;
            if (!Data.mIsRound) {
                cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeSquare);
            } else {
                cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeRound);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            String goText = getResources().getString(R.string.poi_go);
            String clearText = getResources().getString(R.string.dialog_del);
            String infoText = getResources().getString(R.string.dialog_info);
            // Not cancelable, so back and outside taps do nothing. Go and Delete close the dialog,
            // while Info keeps it open.
            builder.setCancelable(false)
                    .setPositiveButton(goText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // followSelectedRoute uses Data.mSelectedRoute, which the item tap
                            // sets. A tick is therefore needed before Go.
                            if (selection != -1) {
                                followSelectedRoute();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        CommonMenuActivity.this.getResources().getString(R.string.nothing_selected),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(clearText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (selection != -1) {
                                Toast.makeText(getApplicationContext(),
                                        String.format(CommonMenuActivity.this.getResources().getString(R.string.route_deleted),
                                                orderedRoutes.get(selection).getName()),
                                        Toast.LENGTH_SHORT).show();
                                // As with points, the stored routes are replaced by the sorted
                                // copy minus the ticked route, so the sort order is what remains
                                // stored.
                                orderedRoutes.remove(selection);
                                Data.mGpx.setRoutes(orderedRoutes);
                            } else {
                                clearRoutes();
                            }
                        }
                    })
                    .setNeutralButton(infoText, null);

            // The tap stores the route itself in Data.mSelectedRoute as well as its index. That
            // shared field is what Go follows.
            builder.setSingleChoiceItems(myList, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selection = which;
                    Data.mSelectedRoute = orderedRoutes.get(which);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            // The listener is attached after show, so Info does not close the list. It needs a
            // ticked route and otherwise asks for one.
            Button infoButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
            infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selection != -1) {
                        displayRouteInfo(orderedRoutes.get(selection));
                    } else {
                        Toast.makeText(getApplicationContext(),
                                CommonMenuActivity.this.getResources().getString(R.string.select_route),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            infoButton.setTextSize(12);
            Button delButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            delButton.setTextSize(12);
            Button startButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            startButton.setTextSize(12);
        } else {
            Toast.makeText(getApplicationContext(),
                    CommonMenuActivity.this.getResources().getString(R.string.no_routes_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors displayPoiOrderDialog for routes. The tapped index goes into Data.rteSortOrder
     * immediately and must match cases 0 to 5 of displayRouteSelectionDialog.
     */
    private void displayRteOrderDialog() {
        CharSequence[] myList = getResources().getStringArray(R.array.rte_sorting_order);
        Context cw;
        if (!Data.mIsRound) {
            cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeSquare);
        } else {
            cw = new ContextThemeWrapper(this, R.style.AlertDialogThemeRound);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        String selectText = getResources().getString(R.string.dialog_sort_by);

        builder.setCancelable(true)
                .setPositiveButton(selectText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setSingleChoiceItems(myList, Data.rteSortOrder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Data.rteSortOrder = which;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the Clear button resets anything. It zeroes the trip and total fields, then sends and
     * saves that zeroed state.
     */
    private void clearStats() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String clearTextTitle = getResources().getString(R.string.dialog_clear_stats);
        String clearText = getResources().getString(R.string.dialog_clear);
        String cancelText = getResources().getString(R.string.dialog_cancel);
        builder.setCancelable(true)
                .setTitle(clearTextTitle)
                .setPositiveButton(clearText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // All seven fields are reset before they are serialised, so the sent
                        // string, the property and the file all carry zeros.
                        Data.stats.tripTimeSec = 0;
                        Data.stats.tripDST = 0.0;
                        Data.stats.tripAVS = 0.0;
                        Data.stats.counter = 0;
                        Data.stats.totalTimeSec = 0;
                        Data.stats.totalDST = 0.0;
                        Data.stats.totalAVS = 0.0;
                        // The same serialised stats go over the Wearable client under the key
                        // "STATISTICS".
                        WatchFaceCommon.sendString(mGoogleApiClient, "STATISTICS", RSON.stringifyStats(Data.stats));
                        Data.ramblerProperties.setProperty("Statistics", RSON.stringifyStats(Data.stats));
                        // Uses WatchFaceCommon.saveProperties, not the private saveProperties of
                        // this class, to rewrite the stats file that loadFiles points at.
                        WatchFaceCommon.saveProperties(Data.ramblerProperties, Data.defaultStatsFile.toString(), "Statistics");
                        Toast.makeText(getApplicationContext(),
                                CommonMenuActivity.this.getResources().getString(R.string.stats_cleared),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clear empties the points both of Data.mGpx and of Data.mCaptured.
     */
    private void clearPois() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String clearTextTitle = getResources().getString(R.string.dialog_clear_pois);
        String clearText = getResources().getString(R.string.dialog_clear);
        String cancelText = getResources().getString(R.string.dialog_cancel);
        builder.setCancelable(true)
                .setTitle(clearTextTitle)
                .setPositiveButton(clearText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getApplicationContext(),
                                CommonMenuActivity.this.getResources().getString(R.string.poi_cleared),
                                Toast.LENGTH_SHORT).show();
                        Data.mGpx.clearPoints();
                        Data.mCaptured.clearPoints();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clear empties the routes of Data.mGpx. The GPX file only reflects this after onDestroy
     * writes it.
     */
    private void clearRoutes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String clearTextTitle = getResources().getString(R.string.dialog_clear_routes);
        String clearText = getResources().getString(R.string.dialog_clear);
        String cancelText = getResources().getString(R.string.dialog_cancel);
        builder.setCancelable(true)
                .setTitle(clearTextTitle)
                .setPositiveButton(clearText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getApplicationContext(),
                                CommonMenuActivity.this.getResources().getString(R.string.routes_cleared),
                                Toast.LENGTH_SHORT).show();
                        Data.mGpx.clearRoutes();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds one line per known attribute, with fallbacks for a missing name or type. The first
     * and last route points supply the start, finish and last-used lines, so the route must have
     * at least one point.
     */
    private void displayRouteInfo(Route rte) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageText = "";

        if (rte.getName() != null) {
            messageText += getResources().getString(R.string.info_name) + ": "
                    + rte.getName();
        } else {
            messageText += getResources().getString(R.string.info_unnamed);
        }

        if (rte.getType() != null) {
            messageText += "\n" + getResources().getString(R.string.info_type) + ": "
                    + rte.getType();
        } else {
            messageText += "\n" + getResources().getString(R.string.info_type) + ": "
                    + getResources().getString(R.string.info_untyped);
        }

        messageText += "\n" + getResources().getString(R.string.info_length) + ": ";
        // Length comes from GpxUtils.lengthOfRoute formatted in the watch's units. The two parts
        // returned are joined with a space, and a null result leaves the line with its label only.
        String[] formatedDst = Units.formatDistance(GpxUtils.lengthOfRoute(rte), Data.watchConfig.units);
        if (formatedDst != null) {
            messageText += formatedDst[0] + " " + formatedDst[1];
        }

        messageText += "\n" + getResources().getString(R.string.info_waypoints_number) + " "
                + rte.getRoutePoints().size();

        if (rte.getNumber() != null) {
            messageText += "\n" + getResources().getString(R.string.info_route_number) + " "
                    + rte.getNumber();
        }

        if (rte.getRoutePoints().get(0).getName() != null) {
            messageText += "\n" + getResources().getString(R.string.info_start) + ": "
                    + rte.getRoutePoints().get(0).getName();
        }

        if (rte.getRoutePoints().get(rte.getRoutePoints().size() - 1).getName() != null) {
            messageText += "\n" + getResources().getString(R.string.info_finish) + ": "
                    + rte.getRoutePoints().get(rte.getRoutePoints().size() - 1).getName();
        }

        if (rte.getDescription() != null) {
            messageText += "\n" + getResources().getString(R.string.info_desc) + ": "
                    + rte.getDescription();
        }

        if (rte.getComment() != null) {
            messageText += "\n" + getResources().getString(R.string.info_cmt) + ": "
                    + rte.getComment();
        }

        // followSelectedRoute stamps the first point of the route it follows with the current
        // date. That stamp is what appears here as last used.
        if (rte.getRoutePoints().get(0).getTime() != null) {
            messageText += "\n" + getResources().getString(R.string.last_used) + ": "
                    + rte.getRoutePoints().get(0).getTime();
        }

        builder.setCancelable(true)
                .setMessage(messageText)
                .setPositiveButton(getResources().getString(R.string.show), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the current position goes into the Intent, as strings. The route is
                        // not passed in it.
                        Intent i = new Intent(CommonMenuActivity.this, PreviewRouteActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK starts the preview in a new task, or in the
                        // existing task of its affinity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("current_lat", String.valueOf(mCurrentLat));
                        i.putExtra("current_lon", String.valueOf(mCurrentLon));

                        startActivity(i);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.reverse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new RamblerRouteUtils(rte).reverse();
                        Toast.makeText(getApplicationContext(),
                                CommonMenuActivity.this.getResources().getString(R.string.waypoints_reversed),
                                Toast.LENGTH_SHORT).show();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // The message view exists only after show. Its font is 13 on round screens and 14 on
        // square ones.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (Data.mIsRound) {
            textView.setTextSize(13);
        } else {
            textView.setTextSize(14);
        }

        Button noButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        noButton.setTextSize(11);
        Button yesButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        yesButton.setTextSize(11);
    }

    /**
     * The distance line measures from here to the point. Before any fix, here still holds its
     * starting coordinates, so that line reflects no real position.
     */
    private void displayPoiInfo(Point poi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageText = "";

        if (poi.getName() != null) {
            messageText += getResources().getString(R.string.info_name) + ": "
                    + poi.getName();
        } else {
            messageText += getResources().getString(R.string.info_unnamed);
        }

        if (poi.getType() != null) {
            messageText += "\n" + getResources().getString(R.string.info_type) + ": "
                    + poi.getType();
        } else {
            messageText += "\n" + getResources().getString(R.string.info_type) + ": "
                    + getResources().getString(R.string.info_untyped);
        }

        messageText += "\n" + getResources().getString(R.string.info_lat) + ": "
                + poi.getLatitude();
        messageText += "\n" + getResources().getString(R.string.info_lon) + ": "
                + poi.getLongitude();

        if (poi.getElevation() != null) {
            messageText += "\n" + getResources().getString(R.string.info_ele) + ": "
                    + poi.getElevation();
        }

        // The provider string is only a label. The Location is a container for the point's
        // coordinates in distanceTo.
        Location poiLocation = new Location("dummy");
        poiLocation.setLatitude(poi.getLatitude());
        poiLocation.setLongitude(poi.getLongitude());
        if (here != null) {
            // distanceTo returns metres, which formatDistance turns into the watch's units.
            String[] formatedDst = Units.formatDistance(here.distanceTo(poiLocation), Data.watchConfig.units);
            if (formatedDst != null) {
                messageText += "\n" + getResources().getString(R.string.info_dst) + ": "
                        + formatedDst[0] + " " + formatedDst[1];
            }
        }

        if (poi.getDescription() != null) {
            messageText += "\n" + getResources().getString(R.string.info_desc) + ": "
                    + poi.getDescription();
        }

        if (poi.getComment() != null) {
            messageText += "\n" + getResources().getString(R.string.info_cmt) + ": "
                    + poi.getComment();
        }

        if (poi.getTime() != null) {
            messageText += "\n" + getResources().getString(R.string.info_time) + ": "
                    + poi.getTime();
        }

        builder.setCancelable(true)
                .setMessage(messageText);

        AlertDialog alert = builder.create();
        alert.show();

        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (Data.mIsRound) {
            textView.setTextSize(13);
        } else {
            textView.setTextSize(14);
        }
    }

    /**
     * Trip and total times are stored in seconds and multiplied by 1000 for the formatter, so 90 s
     * becomes 90000 ms. Distances are cast to int, which truncates 1234.9 to 1234.
     */
    private void displayStats() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        double statsTotalAvs = Data.stats.totalAVS;
        // A total average speed of NaN is shown as 0. The trip average is passed on unchanged.
        if (Double.isNaN(statsTotalAvs)) {
            statsTotalAvs = 0.0;
        }
        String messageText =
                getResources().getString(R.string.stats_time) + ": " + WatchFaceCommon.formattedTimeTxt(Data.stats.tripTimeSec * 1000) + "\n" +
                        getResources().getString(R.string.stats_dst) + ": " + WatchFaceCommon.formattedDistanceTxt((int) Data.stats.tripDST, true) + "\n" +
                        getResources().getString(R.string.stats_avs) + ": " + WatchFaceCommon.formattedSpeedTxt(Data.stats.tripAVS, true) + "\n" +
                        getResources().getString(R.string.stats_total_time) + ": " + WatchFaceCommon.formattedTimeTxt(Data.stats.totalTimeSec * 1000) + "\n" +
                        getResources().getString(R.string.stats_total_dst) + ": " + WatchFaceCommon.formattedDistanceTxt((int) Data.stats.totalDST, true) + "\n" +
                        getResources().getString(R.string.stats_total_avs) + ": " + WatchFaceCommon.formattedSpeedTxt(statsTotalAvs, true) + "\n" +
                        getResources().getString(R.string.stats_trips) + " " + Data.stats.counter;
        builder.setCancelable(true).setMessage(messageText);
        AlertDialog alert = builder.create();
        alert.show();

        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (Data.mIsRound) {
            textView.setTextSize(13);
        } else {
            textView.setTextSize(14);
        }
    }

    /**
     * The version line is dropped if the package lookup fails, and the rest of the notice still
     * shows.
     */
    private void displayInfoDialog() {
        boolean accepted = preferences.getBoolean("accepted", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageText = getResources().getString(R.string.app_name) + "\n";
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            messageText += getResources().getString(R.string.stats_build_number) + " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        messageText +=
                " " + (WatchFaceUtil.mProEnabled ? "pro" : "free") +
                        "\n\n" + getResources().getString(R.string.osm_copyright) +
                        "\n\n" + getResources().getString(R.string.osrm_copyright) +
                        "\n\n" + getResources().getString(R.string.odbl_license) +
                        "\n\n" + getResources().getString(R.string.warning);
        builder.setCancelable(true).setMessage(messageText);
        // The Accept button appears only until acceptance is stored. After that the notice can
        // only be closed by back or by tapping outside, since it is cancelable.
        if (!accepted) {
            builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("accepted", true);
                    // apply saves the flag asynchronously, and the in-memory preferences already
                    // return true right after this call.
                    editor.apply();
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();

        ((TextView) alert.findViewById(android.R.id.message)).setTextSize(13);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(11);
    }

    /**
     * Go in a route list: follows Data.mSelectedRoute.
     */
    void followSelectedRoute() {
        // -1 becomes the navigation target, and the pause and change flags are updated as for any
        // target.
        updateTarget(-1);
        // The cast expects the route's points to be Waypoint objects, and the route must have at
        // least one point.
        Waypoint firstWpt = (Waypoint) Data.mSelectedRoute.getRoutePoints().get(0);
        // This stamp is what displayRouteInfo later shows as last used.
        firstWpt.setTime(new Date());
        Data.mRouteToFollow = new Route();
        // The result of RSON.cloneRoute replaces the empty Route created just before, and the
        // steps below work on it through Data.rru.
        Data.mRouteToFollow = RSON.cloneRoute(Data.mSelectedRoute);
        Data.rru = new RamblerRouteUtils(Data.mRouteToFollow);
        Data.rru.forcedHintify();
        Data.rru.simplifyRoundabouts();
        // createRruInstance builds another RamblerRouteUtils on the same route once the checks are
        // done, replacing the one made here.
        createRruInstance(Data.mRouteToFollow);
    }

    /**
     * A route that GpxUtils reports as looped within WatchFaceUtil.mThresholdDistance needs an
     * answer before the menu closes. Otherwise the route is wrapped, its reached waypoints are
     * cleared and the distance from the current position is stored. Every path ends in finish.
     */
    private void createRruInstance(final Route route) {
        if (GpxUtils.isRouteLooped(route, WatchFaceUtil.mThresholdDistance)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String messageText = getResources().getString(R.string.route_looped_message);
            String yesText = getResources().getString(R.string.dialog_yes);
            String noText = getResources().getString(R.string.dialog_no);
            // Not cancelable, so the user must answer Yes or No and the menu cannot be left with
            // the route half set up.
            builder.setCancelable(false)
                    .setMessage(messageText)
                    .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Element 1 of the result is taken as a point index and element 2
                            // decides whether to step one past it. For example, 4 with a positive
                            // element 2 gives 5, and 4 with 0 stays 4.
                            double[] dstResults = GpxUtils.horizontalDistanceToPath(mCurrentLat, mCurrentLon, route.getRoutePoints());
                            Data.mNextWaypointIdx = (int) dstResults[1];
                            if (dstResults[2] > 0) {
                                Data.mNextWaypointIdx++;
                            }
                            // When called from followSelectedRoute, route and Data.mRouteToFollow
                            // are the same object, so the RamblerRouteUtils built next wraps
                            // whatever the split leaves in it.
                            GpxUtils.splitRoute(route, Data.mNextWaypointIdx, true);
                            Data.rru = new RamblerRouteUtils(Data.mRouteToFollow);
                            Data.rru.clearReachedWaypoints();
                            Data.distanceToRouteResults = Data.rru.horizontalDistance(mCurrentLat, mCurrentLon);
                            // The index was only needed for the split, and it starts again from 0
                            // for the route as it now stands.
                            Data.mNextWaypointIdx = 0;
                            finish();
                        }
                    })
                    .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                        // No keeps the route as it was and goes straight to the common setup.
                        public void onClick(DialogInterface dialog, int id) {
                            Data.rru = new RamblerRouteUtils(Data.mRouteToFollow);
                            Data.rru.clearReachedWaypoints();
                            Data.distanceToRouteResults = Data.rru.horizontalDistance(mCurrentLat, mCurrentLon);
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Data.rru = new RamblerRouteUtils(Data.mRouteToFollow);
            Data.rru.clearReachedWaypoints();
            Data.distanceToRouteResults = Data.rru.horizontalDistance(mCurrentLat, mCurrentLon);
            finish();
        }
    }

    /**
     * Code 2 without a location grant closes the menu. The second test makes a denied storage
     * request close it too. Every other outcome reaches loadFiles, so a granted location answer
     * under code 2 also loads the files.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String permissionResult = "Request code: " + requestCode + ", Permissions: " + permissions + ", Results: " + grantResults;
        Log.d(TAG, "onRequestPermissionsResult(): " + permissionResult);
        if (requestCode == 2) {
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.permissions_missing_location),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
        if (requestCode == 1
                && ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.permission_missing_storage),
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            // loadFiles checks the storage permission itself, so calling it without that grant
            // only logs whether the files exist and changes nothing on disk.
            loadFiles();
        }

    }

    /**
     * Points at two files in the root of external storage. An existing GPX file is merged into
     * Data.mGpx, and a missing one is written out empty. The stats file is likewise read into
     * Data.stats or created from it.
     */
    private void loadFiles () {
        // Try to fetch data from file storage
        Data.defaultGpxFile = new File(Environment.getExternalStorageDirectory() + "/ramblerPro.gpx");
        Data.defaultStatsFile = new File(Environment.getExternalStorageDirectory() + "/ramblerPro.stats");
        // A new Properties object on every call drops whatever an earlier call had loaded.
        Data.ramblerProperties = new Properties();

        if (Data.defaultGpxFile.exists()) {
            Log.d(TAG, "gpx file EXISTS");
        }else {
            Log.d(TAG, "gpx file does NOT exist or null");
        }
        if (Data.defaultStatsFile.exists()) {
            Log.d(TAG, "Stats file EXISTS");
        }else {
            Log.d(TAG, "Stats file does NOT exist");
        }

        if (!Data.defaultGpxFile.exists()) {
            try {
                if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "ramblerPro.gpx does NOT exist, creating a new one");
                    Data.mGpx = new Gpx();
                    // The empty Gpx is written at once, so the next start finds the file.
                    // resetIsChanged then marks the in-memory copy as matching it.
                    RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile);
                    Data.mGpx.resetIsChanged();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.rambler_gpx_created),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.failed_creating_rambler_gpx) + ": " + e,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                if ((ActivityCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                                     (Data.defaultGpxFile.exists())) {
                    Log.d(TAG, "Reading data from the gpx file...");
                    // Any parse or read error jumps to the catch and shows a toast. Data.mGpx
                    // keeps whatever it held before.
                    Gpx storedGpx = RamblerGpxFileIo.parseIn(Data.defaultGpxFile);
                    Log.d(TAG, storedGpx.getPoints().size() + " POI read");
                    Log.d(TAG, storedGpx.getRoutes().size() + " routes read");
                    // The file's points are added to the current Data.mGpx rather than replacing
                    // it. The purge that follows returns the number of points it removed, which is
                    // logged.
                    Data.mGpx.addPoints(storedGpx.getPoints());
                    int purgedPoints = GpxUtils.purgePointsSimilar(Data.mGpx);
                    Log.d(TAG, "Purged " + purgedPoints + " points");
                    // Routes follow the same pattern, with a separate purge whose count is logged.
                    Data.mGpx.addRoutes(storedGpx.getRoutes());
                    int purgedRoutes = GpxUtils.purgeRoutesOverlapping(Data.mGpx);
                    Log.d(TAG, "Purged " + purgedRoutes + " routes");
                }
            }catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_restoring_data) + ": " + e,
                        Toast.LENGTH_SHORT).show();
            }

        }
        if (!Data.defaultStatsFile.exists()) {
            try {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Seeds the new stats file with the current Data.stats, so there is always a
                    // "Statistics" entry to read on the next start.
                    Data.ramblerProperties.setProperty("Statistics", RSON.stringifyStats(Data.stats));
                    saveProperties(Data.ramblerProperties, Data.defaultStatsFile.toString(), "Statistics");
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.stats_file_created),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.failed_creating_stats),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            FileInputStream fileIn = null;
            try {
                // An open failure is only printed, and fileIn stays null for the checks below.
                fileIn = new FileInputStream(String.valueOf(Data.defaultStatsFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // A file that could not be opened leaves the properties empty, and the stats
                    // read below are the defaults.
                    if (fileIn != null) {
                        Data.ramblerProperties.load(fileIn);
                    }
                } else {
                    // Without permission the properties become null, which makes the check further
                    // down skip parsing and keeps Data.stats unchanged.
                    Data.ramblerProperties = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stream is closed whether or not loading succeeded, and a failure to close is
            // only printed.
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (Data.ramblerProperties != null) {
                // Replaces Data.stats with the stats parsed from the "Statistics" property of the
                // loaded file.
                Data.stats = RSON.parseStats(Data.ramblerProperties.getProperty("Statistics"));
            }
        }
    }

    /**
     * Opens, stores and closes in three separate try blocks, and each IOException is printed and
     * ignored.
     */
    private static void saveProperties(Properties properties, String fileName, String comment) {
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(new File(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Properties.store writes the comment as a header line, then the date, then the
            // entries.
            properties.store(fileOut, comment);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fileOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the speech recogniser with the free-form language model. Its result comes back under
     * SPEECH_REQUEST_CODE.
     */
    private void speechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }
}
