package pl.brarizo.dev.wear.rambler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import pt.elvenex.commons.util.StringUtils;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.rambler.json.RSON;

/**
 * Watch face that shows navigation and step widgets. It takes its config, routes and POIs from the
 * data layer.
 */
public class ActiveWatchFace extends WatchFaceCommon {

    /**
     * 999 in mSwapFrequencyCurrent means swapping is off. Both fields are static, so they are
     * shared by every instance.
     */
    public static int mSwapFrequencyFromSettings = 2;
    public static int mSwapFrequencyCurrent = 2;
    int mAmbientRefreshRateFromSettings = 0;
    /**
     * Ambient refresh period in milliseconds. The initial one minute is the largest value that
     * still refreshes.
     */
    int mAmbientRefreshRateInUse = 1000 * 60;

    /**
     * Engine that draws the face. It receives data-layer items and connection callbacks, and its
     * location and sensor interfaces feed the widgets.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SensorEventListener {
    
        Time mTime;

        SharedPreferences mSettings;
        
        int mGPSAccuracyFromSettings;
        int mGPSInterval;

        int mTopLeftSet1Widget;
        int mTopRightSet1Widget;
        int mBottomLeftSet1Widget;
        int mBottomRightSet1Widget;
        int mTopLeftSet2Widget;
        int mTopRightSet2Widget;
        int mBottomLeftSet2Widget;
        int mBottomRightSet2Widget;
        int mTopLeftSet3Widget;
        int mTopRightSet3Widget;
        int mBottomLeftSet3Widget;
        int mBottomRightSet3Widget;

        Boolean mIsPaused = false;
        String mGpsRefreshTxt = "1'";

        /**
         * Set to 12, 30 or 60 by the refresh-rate setting.
         */
        private int mSpeedMadeGoodHistoryMaxLengthFromSettings = 25;

        int mHistoryMultiplier = 1;

        String today = "-";
        String savedCurrentDay = "-";
        String savedLastStepCount = "-";
        String savedMidnightStepCount = "-";

        /**
         * A single client serves both the data layer and location requests.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActiveWatchFace.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .build();

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // The time is reset to the new zone before it is reloaded, so fields are not
                // computed in the old zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;

        private void registerReceiver() {
            // The flag prevents a second registration. It also prevents unregistering a receiver
            // that was never registered, which throws IllegalArgumentException.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            ActiveWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            ActiveWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer() {
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "updateTimer");
            }
            // Pending what=0 messages are cleared before any restart, so a handler never has two
            // chains queued.
            mUpdateTimeHandler.removeMessages(0);
            mUpdateAmbientScreenHandler.removeMessages(0);
            mSwapWidgetsScreenHandler.removeMessages(0);

            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(0);
            }
            if (shouldAmbientBeRefreshed()) {
                mUpdateAmbientScreenHandler.sendEmptyMessage(0);
            }
            if (shouldWidgetsBeSwapped()) {
                mSwapWidgetsScreenHandler.sendEmptyMessage(0);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }
        private boolean shouldAmbientBeRefreshed() {
            return isVisible() && isInAmbientMode()
                    && (Data.mNavigateTo!= 3)
                    && !mIsPaused
                    && mAmbientRefreshRateInUse <60001;
        }
        private boolean shouldWidgetsBeSwapped() {
            return isVisible() && isInAmbientMode()
                    && (Data.mNavigateTo!= 3)
                    && !mIsPaused
                    && mSwapFrequencyCurrent !=999;
        }

        /**
         * Keeps each read-modify-write of the step preferences from interleaving with another
         * call. -1 and -2 are commands, not counts: -1 checks for a day rollover, -2 checks that
         * the stored counts agree, and any other value is a raw sensor count. Nothing is read or
         * written while mSettings is null.
         */
        private synchronized void updateStepData(int currentCount) {
            if(mSettings!=null) {
                if (currentCount==-1) {
                    // Time.month is 0-based, so month index 2, day 5 of year Y gives Y*10000 +
                    // 205. The encoding only orders correctly while month*100 + monthDay stays
                    // below 10000.
                    int newDay = mTime.year * 10000 + mTime.month * 100 + mTime.monthDay;
                    today = String.valueOf(newDay);
                    //If first sensor event of the new day
                    if (newDay > mSettings.getInt("CurDay", 0) || newDay < mSettings.getInt("CurDay", 0)-1) {
                        int midnightStepCount = mSettings.getInt("LastStepCount", 0);
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt("CurDay", newDay);
                        editor.putInt("MidnightStepCount", midnightStepCount);
                        editor.apply();
                    }
                }
                else if (currentCount==-2) {
                    int s1=mSettings.getInt("LastStepCount", 0);
                    int s2=mSettings.getInt("MidnightStepCount", 0);
                    // After the negative midnight base set on a counter restart, last is never
                    // below midnight. If it is, the stored state is inconsistent and all three
                    // keys start again from 0.
                    if(s1<s2) {
                        Log.e("LoVisWatchFaceService", "updateStepData: LAST_STEPS < MIDNIGHT_STEPS");
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt("CurDay", 0);
                        editor.putInt("MidnightStepCount", 0);
                        editor.putInt("LastStepCount", 0);
                        editor.apply();
                    }
                }
                else {
                    if(currentCount<mSettings.getInt("LastStepCount", 0) ) {
                        int s1=mSettings.getInt("LastStepCount", 0);
                        int s2=mSettings.getInt("MidnightStepCount", 0);
                        SharedPreferences.Editor editor = mSettings.edit();
                        // The counter went backwards, so it has restarted. Moving the midnight
                        // base below zero keeps LastStepCount minus MidnightStepCount equal to the
                        // new count plus the steps already counted today. For example, with last
                        // 5000 and midnight 3000 (2000 today), a reset to 0 stores midnight -2000,
                        // and a later count of 100 gives 100 - (-2000) = 2100.
                        editor.putInt("MidnightStepCount", -(s1-s2));
                        editor.putInt("LastStepCount",currentCount);
                        editor.apply();
                    }
                    else {
                        SharedPreferences.Editor editor = mSettings.edit();
                        // Save the current step count.
                        editor.putInt("LastStepCount", currentCount);
                        editor.apply();
                    }
                }
                // These string copies mirror the stored values after every call.
                savedCurrentDay = String.valueOf(mSettings.getInt("CurDay", 0));
                savedLastStepCount = String.valueOf(mSettings.getInt("LastStepCount", 0));
                savedMidnightStepCount = String.valueOf(mSettings.getInt("MidnightStepCount", 0));
            }
        }

        private void updateConfigDataItemAndUiOnStartup() {
            WatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                new WatchFaceUtil.FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap startupConfig) {
                        // If the DataItem hasn't been created yet or some keys are missing,
                        // use the default watch face config.
                        setDefaultWatchConfig();
                        setDefaultValuesForMissingConfigKeys(startupConfig);
                        WatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);
                        updateUiForConfigDataMap(startupConfig);
                    }
                }
            );
        }

        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            addStringKeyIfMissing(config, "ROUTE", "");
            addStringKeyIfMissing(config, "ROUTES", "");
            addStringKeyIfMissing(config, "GOOGLE_ROUTES", "");
            addStringKeyIfMissing(config, "STATISTICS", "");
            addStringKeyIfMissing(config, "POI", "");
            addStringKeyIfMissing(config, "POIS", "");
            addStringKeyIfMissing(config, "CAPTURED", "");
            addStringKeyIfMissing(config, "SETTINGS", "");
            addIntKeyIfMissing(config, "PRO_ENABLED", 0);
        }

        private void addStringKeyIfMissing(DataMap config, String key, String color) {
            // An existing value is never overwritten, even if it is empty.
            if (!config.containsKey(key)) {
                config.putString(key, color);
                if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                    Log.d("LoVisWatchFaceService", "ADDED MISSING STRING CONFIG KEY:" +key);
                }
            }
        }
        private void addIntKeyIfMissing(DataMap config, String key, int color) {
            if (!config.containsKey(key)) {
                config.putInt(key, color);
                if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                    Log.d("LoVisWatchFaceService", "ADDED MISSING INT CONFIG KEY:" +key);
                }
            }
        }

        @Override  // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    // Deleted items are ignored. Only changed items are dispatched, and each is
                    // matched by its exact path.
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }
                    DataItem dataItem = dataEvent.getDataItem();
                    if (dataItem.getUri().getPath().equals("/watch_face_config/Rambler177")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        DataMap config = dataMapItem.getDataMap();
                        updateUiForConfigDataMap(config);
                    }
                    if (dataItem.getUri().getPath().equals("/Rambler/routes")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        final DataMap dataMap = dataMapItem.getDataMap();
                        // Routes and POIs both go through updateGpx.
                        updateGpx(dataMap);
                    }
                    if (dataItem.getUri().getPath().equals("/Rambler/autoroutes")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        final DataMap dataMap = dataMapItem.getDataMap();
                        Log.d("LoVisWatchFaceService", "============== ActiveWatchFace received /Rambler/autoroutes");
                        updateAutoRoutes(dataMap);
                    }
                    if (dataItem.getUri().getPath().equals("/Rambler/pois")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        final DataMap dataMap = dataMapItem.getDataMap();
                        updateGpx(dataMap);
                    }
                }

            } finally {
                // Releases the buffer even when a handler throws.
                dataEvents.close();
            }
        }

        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                String colorString = "";
                // Only SETTINGS and CAPTURED carry string payloads. Every other key passes "",
                // which updateUiForKeyString treats as "no redraw".
                if (configKey.equals("SETTINGS")||configKey.equals("CAPTURED"))
                    colorString = config.getString(configKey);
                if (configKey.equals("PRO_ENABLED")) {
                    int state=config.getInt(configKey);
                    // PRO_ENABLED is applied here and never reaches a string handler. Any value
                    // other than 1 means off.
                    WatchFaceUtil.mProEnabled=state==1;
                }
                if (updateUiForKeyString(configKey, colorString)) {
                    uiUpdated = true;
                }
            }
            // Redraws once after the whole map is applied, not once per key.
            if (uiUpdated) {
                invalidate();
            }
        }

        private void updateAutoRoutes(final DataMap config) {
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                if(configKey.equals("GOOGLE_ROUTES")) {
                    Log.d("LoVisWatchFaceService", "Updating received auto-routes");
                    // Only the text before the first "tMsTmP" marker is parsed. If the value
                    // starts with the marker, or is empty, element 0 is "", hasText fails and
                    // nothing happens.
                    String jsonString = config.getString("GOOGLE_ROUTES").split("tMsTmP")[0];
                    Log.d("LoVisWatchFaceService", "jsonString = [ "+jsonString+" ]");
                    if (StringUtils.hasText(jsonString)) {
                        try {
                            Log.d("LoVisWatchFaceService", "Parsing auto-routes...");
                            if (!jsonString.equals("ERROR")) {
                                // "ERROR" is handled as a reply from the sender and shows a toast
                                // instead. Any parse failure is only logged, and the previous
                                // Data.receivedAutoRoutes is kept.
                                Data.receivedAutoRoutes = RSON.parseRoutes(jsonString);
                                final Intent i = new Intent(ActiveWatchFace.this, DisplayAutoRoutes.class);
                                // Starting an activity from a service context needs a new task.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), getApplication().getString(R.string.route_impossible), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Log.d("LoVisWatchFaceService", "Error parsing auto-routes: "+e);
                        }
                    }
                }
            }
        }
        private boolean updateUiForKeyString(String configKey, final String colorString) {
            boolean uiUpdated = true;
            switch (configKey) {
                case "SETTINGS":
                    if (StringUtils.hasText(colorString)) {
                        try {
                            Data.watchConfig = RSON.parseWatchConfig(colorString);
                        } catch (Exception e) {
                            Log.d("LoVisWatchFaceService", "Error parsing config, setting defaults");
                            setDefaultWatchConfig();
                        }
                    }
                    else  {
                        setDefaultWatchConfig();
                    }
                    mForceDateDisplay = Data.watchConfig.forceDate;
                    m12HoursClock = Data.watchConfig.twelveHours;
                    WatchFaceUtil.mThresholdDistance = Data.watchConfig.proximityThreshold;
                    mHistoryMultiplier = Data.watchConfig.speedHistory;
                    WatchFaceUtil.mUnits = Data.watchConfig.units.getCode();
                    mTopLeftSet1Widget = Data.watchConfig.set1.topLeft;
                    mTopRightSet1Widget = Data.watchConfig.set1.topRight;
                    mBottomLeftSet1Widget = Data.watchConfig.set1.bottomLeft;
                    mBottomRightSet1Widget = Data.watchConfig.set1.bottomRight;
                    mTopLeftSet2Widget = Data.watchConfig.set2.topLeft;
                    mTopRightSet2Widget = Data.watchConfig.set2.topRight;
                    mBottomLeftSet2Widget = Data.watchConfig.set2.bottomLeft;
                    mBottomRightSet2Widget = Data.watchConfig.set2.bottomRight;
                    mTopLeftSet3Widget = Data.watchConfig.set3.topLeft;
                    mTopRightSet3Widget = Data.watchConfig.set3.topRight;
                    mBottomLeftSet3Widget = Data.watchConfig.set3.bottomLeft;
                    mBottomRightSet3Widget = Data.watchConfig.set3.bottomRight;

                    // Any refreshRate other than 0, 1 or 2 leaves the previous GPS and ambient
                    // values in place. The history lengths are 12, 30 and 60 for 5 s, 2 s and 1 s.
                    switch (Data.watchConfig.refreshRate) {
                        case 0:
                            mGPSAccuracyFromSettings = 5 *1000;
                            mAmbientRefreshRateFromSettings = (5 *1000);
                            mAmbientRefreshRateInUse = 5 * 1000;
                            mGpsRefreshTxt = "5\"";
                            mGPSInterval=5 * 1000;
                            mSpeedMadeGoodHistoryMaxLengthFromSettings = 2+10;
                            break;
                        case 1:
                            mGPSAccuracyFromSettings = 2 *1000;
                            mAmbientRefreshRateFromSettings = (2 *1000);
                            mAmbientRefreshRateInUse = 2 * 1000;
                            mGpsRefreshTxt = "2\"";
                            mGPSInterval=2 * 1000;
                            mSpeedMadeGoodHistoryMaxLengthFromSettings = 5+25;
                            break;
                        case 2:
                            mGPSAccuracyFromSettings = 1000;
                            mAmbientRefreshRateFromSettings = (1000);
                            mAmbientRefreshRateInUse = 1000;
                            mGpsRefreshTxt = "1\"";
                            mGPSInterval=1000;
                            mSpeedMadeGoodHistoryMaxLengthFromSettings = 5+55;
                            break;
                    }
                    // This runs after the rates change, so the ambient schedule picks up the new
                    // mAmbientRefreshRateInUse.
                    updateTimer();

                    // Any swapRate other than 0 to 3 keeps the previous frequency.
                    switch (Data.watchConfig.swapRate) {
                        case 0:
                            mSwapFrequencyFromSettings = 10;
                            break;
                        case 1:
                            mSwapFrequencyFromSettings = 5;
                            break;
                        case 2:
                            mSwapFrequencyFromSettings = 2;
                            break;
                        case 3:
                            mSwapFrequencyFromSettings = 1;
                            break;
                    }
                    // While swapping is switched off (999), only the value from settings changes.
                    // The current value stays off.
                    if (mSwapFrequencyCurrent != 999) {
                        mSwapFrequencyCurrent = mSwapFrequencyFromSettings;
                        invalidate();
                    }

                    break;
                case "CAPTURED":
                    if (Data.mCaptured == null) {
                        Data.mCaptured = new Gpx();
                    }
                    try {
                        if (Data.mCaptured.getPoints().size() > 0) {
                            Data.mCaptured.setPoints(RSON.parsePoints(colorString));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Captured points are not drawn directly, so no redraw is requested.
                    uiUpdated = false;
                    break;
                default:
                    uiUpdated = false;
                    break;
            }
            return uiUpdated;
        }

        private boolean updateUiForKeyInt(String configKey, int colorInt) {
            boolean uiUpdated = true;
            if (configKey.equals("PRO_ENABLED")) {
                WatchFaceUtil.mProEnabled=colorInt==1;
                Toast.makeText(getApplicationContext(), "PRO status: "+ WatchFaceUtil.mProEnabled, Toast.LENGTH_SHORT).show();
            }
            else {
                uiUpdated = false;
            }
            return uiUpdated;
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onConnected: " + connectionHint);
            }
            // The listener is added before the config fetch, so changes made during the fetch are
            // still delivered.
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            updateConfigDataItemAndUiOnStartup();

            try {
                // Accuracy 0 is used once the target is reached or when Data.mNavigateTo is 3. A
                // failure is logged so the rest of connection setup still completes.
                if(!mTargetReached&&Data.mNavigateTo!=3)
                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                else
                    ChangeLocationAccuracy(0);
            }
            catch(Exception e) {
                Log.w("LoVisWatchFaceService", "Exception caught: "+ e);
            }
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onConnectionSuspended: " + cause);
            }
        }

        @Override  // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onConnectionFailed: " + result);
            }
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.play_services_utd),
                    Toast.LENGTH_LONG)
                    .show();
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(ActiveWatchFace.this);
        }
    }
}
