package pl.brarizo.dev.wear.rambler;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.support.wearable.watchface.CanvasWatchFaceService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import java.util.Calendar;

public class ActiveWatchFace extends WatchFaceCommon {

    int mAmbientRefreshRateFromSettings = 0;
    /**
     * Milliseconds. The default matches setting 0 in restoreRefreshRateFromSettings.
     */
    int mAmbientRefreshRateInUse = 60*1000;

    /**
     * Per-face engine. It listens for wearable data, location and sensor events, and keeps its
     * display texts as ready-made strings.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener, SensorEventListener {

        String mAltTxt = "n/a";
        String mLocHeadingTxt = " n/a ";
        int mEteInMin;
        String mEteTxt = "\uA74F";
        String mEtaTxt = "\uA74F";
        String mGpsRefreshTxt = "1'";
        String mRelativeBearingTxt = "n/a";
        String widgetText = "?";
        String widgetDescription = "?";
        String mSunriseTxt = "n/a";
        String mSunsetTxt = "n/a";
        String mToSunriseTxt = "n/a";
        String mToSunsetTxt = "n/a";
        String myDate;
        String myDigitalTime;
        String myDigitalTime12h;

        SharedPreferences mSettings;

        /**
         * The engine itself receives the connection callbacks, and the client carries both the
         * Wearable and the location APIs.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActiveWatchFace.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .build();

/** ------------------------------------- bitmaps:	analog watchface -------------------------*/
        Bitmap mSAnalogBg;
        Bitmap mSAnalogBgScaled;
        Bitmap mSAnalogSquareBg;
        Bitmap mSAnalogBgSquareScaled;
        Bitmap mSAnalogHour;
        Bitmap mSAnalogHourScaled;
        Bitmap mSAnalogMinute;
        Bitmap mSAnalogMinuteScaled;
        Bitmap mSAnalogSecond;
        Bitmap mSAnalogSecondScaled;

        Bitmap mSAnalogBgAmbient;
        Bitmap mSAnalogBgAmbientScaled;
        Bitmap mSAnalogBgSquareAmbient;
        Bitmap mSAnalogBgSquareAmbientScaled;
        Bitmap mSAnalogHourAmbient;
        Bitmap mSAnalogHourAmbientScaled;
        Bitmap mSAnalogMinuteAmbient;
        Bitmap mSAnalogMinuteAmbientScaled;
/** ---------------------------------------------------------------------------------------*/

/** --------------------------------- bitmaps:	digital watchface ---------------------------*/
        Bitmap mSDigitalBg;
        Bitmap mSDigitalBgScaled;
        Bitmap mSDigitalSquareBg;
        Bitmap mSDigitalSquareBgScaled;
        Bitmap mSDigitalBgAmbient;
        Bitmap mSDigitalBgAmbientScaled;
        Bitmap mSDigitalSquareBgAmbient;
        Bitmap mSDigitalSquareBgAmbientScaled;
/** ---------------------------------------------------------------------------------------*/

/** ---------------------------------	bitmaps:	status widget -----------------------------*/
        Bitmap swIconBattery;
        Bitmap swIconBatteryScaled;
        Bitmap swIconSteps;
        Bitmap swIconStepsScaled;
        Bitmap swIconSun;
        Bitmap swIconSunScaled;
        Bitmap swIconMoon;
        Bitmap swIconMoonScaled;
        Bitmap swIconNavigate;
        Bitmap swIconNavigateScaled;
        Bitmap swIconNavigateAmbient;
        Bitmap swIconNavigateAmbientScaled;
        Bitmap swIconResume;
        Bitmap swIconResumeScaled;
        Bitmap swIconResumeAmbient;
        Bitmap swIconResumeAmbientScaled;
/** ---------------------------------------------------------------------------------------*/

/** --------------------------------	bitmaps:	pause, menu and location ----------------------*/
        Bitmap lv_pause;
        Bitmap lv_pause_scaled;
        Bitmap lv_menu;
        Bitmap lv_menu_scaled;
        Bitmap mLocation;
        Bitmap mLocationScaled;
        Bitmap mLocationAmbient;
        Bitmap mLocationAmbientScaled;
/** ---------------------------------------------------------------------------------------*/

/** ------------------------------------ bitmaps : bar hints -------------------------------*/
        Bitmap mIcoOnCourse;
        Bitmap mIcoOnCourseAmbient;
        Bitmap mIcoDiverging;
        Bitmap mIcoDivergingAmbient;
        Bitmap mIcoConverging;
        Bitmap mIcoConvergingAmbient;
/** ---------------------------------------------------------------------------------------*/

        private void setWidgetComponents(int type) {
            switch(type) {
                case 0:
                    widgetText = mLocSpeedTxt;
                    widgetDescription = "SPD";
                    break;
                case 1:
                    widgetText = mASPTxt;
                    widgetDescription = "ASP";
                    break;
                case 2:
                    widgetText = mMaxSpeedTxt;
                    widgetDescription = "MSP";
                    break;
                case 3:
                    widgetText = mCurrentSMGTxt;
                    widgetDescription = "SMG";
                    break;
                case 4:
                    widgetText = mEteTxt;
                    widgetDescription = "ETE";
                    break;
                case 5:
                    widgetText = mEtaTxt;
                    widgetDescription = mNightArrival?getResources().getString(R.string.night_eta):"ETA";
                    break;
                case 6:
                    widgetText = mElaTxt;
                    widgetDescription = "ELA";
                    break;
                case 7:
                    widgetText = mTotalDistanceTxt;
                    widgetDescription = "DST";
                    break;
                case 8:
                    // myDigitalTime and myDigitalTime12h have no initial value, so this shows null
                    // until they are first set.
                    if (!m12HoursClock) {
                        widgetText = myDigitalTime;
                    } else {widgetText = myDigitalTime12h;}
                    widgetDescription = myDate;
                    break;
                case 9:
                    widgetText = mAltTxt;
                    widgetDescription = "ALT";
                    break;
                case 10:
                    // Steps since midnight are the last count minus the midnight count. Both
                    // default to 0, so with no stored counts this shows "0". mSettings must be
                    // assigned before this case runs.
                    widgetText = String.valueOf(mSettings.getInt("LastStepCount", 0) - mSettings.getInt("MidnightStepCount", 0));
                    widgetDescription = "STE";
                    break;
                case 11:
                    widgetText = mSunriseTxt;
                    widgetDescription = "SRI";
                    break;
                case 12:
                    widgetText = mSunsetTxt;
                    widgetDescription = "SSE";
                    break;
                case 13:
                    widgetText = mToSunriseTxt;
                    widgetDescription = "2SR";
                    break;
                case 14:
                    widgetText = mToSunsetTxt;
                    widgetDescription = "2SS";
                    break;
                case 15:
                    widgetText = mLocHeadingTxt;
                    widgetDescription = "HEA";
                    break;
                case 16:
                    widgetText = mRelativeBearingTxt;
                    widgetDescription = "BEA";
                    break;
                case 17:
                    widgetText = mDocTxt;
                    widgetDescription = "DOC";
                    break;
            }
        }

        /**
         * Every bitmap field recycled here must already be loaded, or the first null one throws
         * NullPointerException and the rest are not recycled. Recycled bitmaps cannot be drawn
         * again, so they must be reloaded before the next draw.
         */
        private void recycleAllBitmaps() {
            mSAnalogBg.recycle();
            mSAnalogBgScaled.recycle();
            mSAnalogSquareBg.recycle();
            mSAnalogBgSquareScaled.recycle();
            mSAnalogHour.recycle();
            mSAnalogHourScaled.recycle();
            mSAnalogMinute.recycle();
            mSAnalogMinuteScaled.recycle();
            mSAnalogSecond.recycle();
            mSAnalogSecondScaled.recycle();

            mSAnalogBgAmbient.recycle();
            mSAnalogBgAmbientScaled.recycle();
            mSAnalogBgSquareAmbient.recycle();
            mSAnalogBgSquareAmbientScaled.recycle();
            mSAnalogHourAmbient.recycle();
            mSAnalogHourAmbientScaled.recycle();
            mSAnalogMinuteAmbient.recycle();
            mSAnalogMinuteAmbientScaled.recycle();

            mSDigitalBg.recycle();
            mSDigitalSquareBg.recycle();
            mSDigitalBgAmbient.recycle();
            mSDigitalSquareBgAmbient.recycle();
            mSDigitalBgScaled.recycle();
            mSDigitalSquareBgScaled.recycle();
            mSDigitalBgAmbientScaled.recycle();
            mSDigitalSquareBgAmbientScaled.recycle();

            swIconBattery.recycle();
            swIconBatteryScaled.recycle();
            swIconSteps.recycle();
            swIconStepsScaled.recycle();
            swIconSun.recycle();
            swIconSunScaled.recycle();
            swIconMoon.recycle();
            swIconMoonScaled.recycle();
            swIconNavigate.recycle();
            swIconNavigateScaled.recycle();
            swIconNavigateAmbient.recycle();
            swIconNavigateAmbientScaled.recycle();
            swIconResume.recycle();
            swIconResumeScaled.recycle();
            swIconResumeAmbient.recycle();
            swIconResumeAmbientScaled.recycle();
            lv_pause.recycle();
            lv_pause_scaled.recycle();
            lv_menu.recycle();
            lv_menu_scaled.recycle();
            mLocation.recycle();
            mLocationScaled.recycle();
            mLocationAmbient.recycle();
            mLocationAmbientScaled.recycle();

            mSwap.recycle();
            mSwapScaled.recycle();

            /** waypoint direction icons */
            mIcoWptLeft.recycle();
            mIcoWptLeftScaled.recycle();
            mIcoWptLeftAmbient.recycle();
            mIcoWptsLeft.recycle();
            mIcoWptsLeftScaled.recycle();
            mIcoWptsLeftAmbient.recycle();
            mIcoWptvLeft.recycle();
            mIcoWptvLeftScaled.recycle();
            mIcoWptvLeftAmbient.recycle();
            mIcoWptLeftAmbientScaled.recycle();
            mIcoWptsLeftAmbientScaled.recycle();
            mIcoWptvLeftAmbientScaled.recycle();

            mIcoWptRight.recycle();
            mIcoWptsRight.recycle();
            mIcoWptvRight.recycle();
            mIcoWptRightScaled.recycle();
            mIcoWptsRightScaled.recycle();
            mIcoWptvRightScaled.recycle();
            mIcoWptRightAmbient.recycle();
            mIcoWptsRightAmbient.recycle();
            mIcoWptvRightAmbient.recycle();
            mIcoWptRightAmbientScaled.recycle();
            mIcoWptsRightAmbientScaled.recycle();
            mIcoWptvRightAmbientScaled.recycle();

            mIcoWptStop.recycle();
            mIcoWptStopScaled.recycle();
            mIcoWptStopAmbient.recycle();
            mIcoWptStopAmbientScaled.recycle();

            mIcoWptBack.recycle();
            mIcoWptBackScaled.recycle();
            mIcoWptBackAmbient.recycle();
            mIcoWptBackAmbientScaled.recycle();

            mIcoWptStraight.recycle();
            mIcoWptStraightScaled.recycle();
            mIcoWptStraightAmbient.recycle();
            mIcoWptStraightAmbientScaled.recycle();

            /** bitmaps for bar hints */
            mIcoOnCourse.recycle();
            mIcoOnCourseAmbient.recycle();
            mIcoDiverging.recycle();
            mIcoDivergingAmbient.recycle();
            mIcoConverging.recycle();
            mIcoConvergingAmbient.recycle();
            mIcoOnCourseScaled.recycle();
            mIcoOnCourseAmbientScaled.recycle();
            mIcoDivergingScaled.recycle();
            mIcoDivergingAmbientScaled.recycle();
            mIcoConvergingScaled.recycle();
            mIcoConvergingAmbientScaled.recycle();

            mIcoCourse.recycle();
            mIcoCourseAmbient.recycle();

            mIcoCourseBlank.recycle();
            mIcoCourseBlankScaled.recycle();

            /** hint icons */
            recycleHintBitmaps();
        }

        /**
         * Only 0, 1000, 2000, 5000 and 10000 are recognised. Any other setting leaves the rate and
         * label in use unchanged. The setting 0 means one minute, marked ', while seconds are
         * marked ".
         */
        private void restoreRefreshRateFromSettings() {
            switch(mAmbientRefreshRateFromSettings){
                case 0:
                    mAmbientRefreshRateInUse = 60000;
                    mGpsRefreshTxt = "1'";
                    break;
                case 1000:
                    mAmbientRefreshRateInUse = 1000;
                    mGpsRefreshTxt = "1\"";
                    break;
                case 2000:
                    mAmbientRefreshRateInUse = 2000;
                    mGpsRefreshTxt = "2\"";
                    break;
                case 5000:
                    mAmbientRefreshRateInUse = 5000;
                    mGpsRefreshTxt = "5\"";
                    break;
                case 10000:
                    mAmbientRefreshRateInUse = 10000;
                    mGpsRefreshTxt = "10\"";
                    break;
            }
        }

        /**
         * The flag keeps the receiver from being registered twice.
         */
        private void registerBattery() {
            if(!mBatteryReceiverRegistered) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(mBatteryReceiver, intentFilter);
                mBatteryReceiverRegistered = true;
            }
        }

        private void unregisterBattery() {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call is guarded. The flag is cleared either way.
            if(mBatteryReceiverRegistered) unregisterReceiver(mBatteryReceiver);
            mBatteryReceiverRegistered = false;
        }

        BroadcastReceiver mBatteryReceiver;

        /**
         * ETE is distance divided by mASMG, then by 60, truncated to whole minutes. For example
         * 9000 / 5 = 1800, and 1800 / 60 gives 30, shown as "0h30'". When following a route,
         * distanceSubTotal is added to the distance first.
         */
        private void calculateEte() {
            // A zero or negative mASMG would give a division by zero or a negative time, so it
            // yields the placeholder and the -1 sentinel instead.
            if (mASMG > 0D) {
                if(!mFollowingRoute) {
                    mEteInMin = (int) ((Data.mDistance / mASMG) / 60D);
                } else {
                    mEteInMin = (int) (((Data.mDistance + distanceSubTotal) / mASMG) / 60D);
                }

                // Above 1440 minutes the text falls back to the placeholder, but mEteInMin keeps
                // its value, so calculateEta still computes an ETA.
                if (mEteInMin <= 1440) {	// one day in minutes
                    int ete_hours = mEteInMin / 60;
                    int ete_minutes = mEteInMin % 60;
                    mEteTxt = String.valueOf(ete_hours) + "h"+String.valueOf(ete_minutes) + "'";
                } else {mEteTxt = "\uA74F";}
            } else {
                mEteTxt = "\uA74F";
                // The other branch of calculateEte keeps a non-negative value, so only this branch
                // suppresses the ETA.
                mEteInMin = -1;    // negative value makes calculateEta show no estimate
            }
        }

        /**
         * Reads mEteInMin, so calculateEte must run first or the ETA comes from the previous
         * estimate.
         */
        private void calculateEta() {
            if (mEteInMin >= 0) {
                Calendar eta = Calendar.getInstance();
                // Adding the hours and the remainder minutes is the same as adding mEteInMin
                // minutes to now. For example 135 gives 2 h and 15 min.
                eta.add(Calendar.HOUR, mEteInMin / 60);
                eta.add(Calendar.MINUTE, mEteInMin % 60);
                // This flag is read by setWidgetComponents case 5 to pick the night label, so it
                // must be set before the widget text is built.
                mNightArrival = eta.getTimeInMillis() >= mCivilSunsetMillis;

                int hour = eta.get(Calendar.HOUR_OF_DAY);
                int minute = eta.get(Calendar.MINUTE);

                // Hour and minute are zero-padded in 24-hour form, so 7:05 becomes "07:05".
                if (hour < 10) {
                    mEtaTxt = "0" + String.valueOf(hour);
                } else {mEtaTxt = String.valueOf(hour);}

                if (minute < 10) {
                    mEtaTxt += (":0" + String.valueOf(minute));
                } else {mEtaTxt += (":" + String.valueOf(minute));}
            } else {mEtaTxt = "\uA74F";}
        }

        private void navigationStopOnDemand() {
            // The on-demand flag is true only for the duration of this call, so
            // navigationStopOnArrival can tell a user stop from an arrival.
            mNaviStoppedOnDemand = true;
            navigationStopOnArrival(mGoogleApiClient);
            mNaviStoppedOnDemand = false;
            mTargetReached = true;
            ChangeLocationAccuracy(0);
            // -1 marks the distance as unknown until it is calculated again.
            Data.mDistance = -1;	// no distance until it is calculated again
        }

        /**
         * Targets 2, 4 and 5 set a destination and start navigation. Target 3 only hides the
         * target. Other values do nothing.
         */
        private void selectTargetDetails(int target) {
            switch(target) {
                case 2:
                    destLat = WatchFaceUtil.poiLat;
                    destLon = WatchFaceUtil.poiLon;

                    mShowTarget = true;
                    mTargetReached = false;

                    // Labels are capped at 10 characters, so a 14-character name keeps its first
                    // 10.
                    if (WatchFaceUtil.poiName.length() > 10) {targetDescription = WatchFaceUtil.poiName.substring(0, 10);}
                    else {targetDescription = WatchFaceUtil.poiName;}
                    navigationStart();
                    break;
                case 3:
                    mShowTarget = false;
                    mTargetReached = true;
                    targetDescription = "Stop";
                    break;
                case 4:
                    // Uses the last known position as the destination, so Data.currentLocation
                    // must be non-null here.
                    destLat = Data.currentLocation.getLatitude();
                    destLon = Data.currentLocation.getLongitude();

                    mShowTarget = true;
                    mTargetReached = false;
                    targetDescription = "MOB";
                    navigationStart();
                    break;
                case 5:
                    destLat = WatchFaceUtil.poiLat;
                    destLon = WatchFaceUtil.poiLon;

                    mShowTarget = true;
                    mTargetReached = false;
                    targetDescription = "3words";
                    navigationStart();
                    break;
            }
        }
    }
}
