/*
 * Runs a navigation watch face: an Engine draws either a four-widget navigation screen or, while
 * navigation is stopped (Data.mNavigateTo is 3) or paused, an analog or digital clock with small
 * widgets. Fused location updates reach onLocationChanged, which turns distance, bearing, speed
 * and time estimates into text fields; onDraw reads them through setWidgetComponents and
 * composeStoppedWatchFaceWidget. Three handlers schedule redraws: one each second while
 * interactive, one for ambient refreshes and one that alternates ambient widget sets. Settings,
 * routes and points arrive as Wearable data items handled by onDataChanged, and step counter
 * readings are kept per day in shared preferences by updateStepData. Much state is shared through
 * static fields of Data and WatchFaceUtil, whose flags onDraw consumes on the next frame.
 */
package pl.brarizo.dev.wear.rambler;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import pt.elvenex.commons.util.StringUtils;
import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.util.GpxUtils;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;

/**
 * Creates one Engine per framework request and holds the sine table used for speed made good; the
 * static set and swap fields below are shared by every engine this service creates.
 */
public class ActiveWatchFace extends WatchFaceCommon
{
    private static final String TAG = "LoVisWatchFaceService";

    /**
     * One second. The interactive tick re-posts itself to land on the next whole second using this
     * period.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Table resolution of 100 entries per degree, so angles are rounded to 0.01 degree and the
     * table holds 360 × 100 = 36000 values.
     */
    static final int precision = 100;
    static final int modulus = 360 * precision;

    //  for the Ambient widgets refresh
    int mAmbientRefreshRateFromSettings = 0;
    /**
     * Ambient redraw period in milliseconds used by the ambient handler. It is 60000 while stopped
     * and otherwise copied from the settings value by restoreRefreshRateFromSettings;
     * shouldAmbientBeRefreshed needs it below 60001, so a larger value ends ambient refreshes.
     */
    int mAmbientRefreshRateInUse = 60 * 1000;

    //  how often ambient widgets are swapped (converted from settings), and current status
    public static int mSwapFrequencyFromSettings = 2;
    /**
     * Seconds between ambient set swaps. The value 999 turns swapping off in
     * shouldWidgetsBeSwapped, and updateUiForKeyString leaves a 999 in place instead of copying
     * the settings value over it.
     */
    public static int mSwapFrequencyCurrent = 2;
    /**
     * True while ambient frames show set 2 instead of set 1; the swap handler flips it on each of
     * its ticks.
     */
    public static boolean mShouldWidgetsBeCurrentlySwapped = false;
    /**
     * Static, so the selected set is shared by every instance of this class. The Set button
     * keeps it in the range 1 to 3.
     */
    public static int mActiveWidgetsSet = 1;
    /**
     * Set number written on the ambient status line. The swap handler keeps it at 2 while swapped
     * and 1 otherwise; the widgets drawn in ambient are picked from
     * mShouldWidgetsBeCurrentlySwapped itself.
     */
    int mAmbientWidgetsSet = 1;

    /**
     * Status-line label; replaced with "Set n" on every running frame and when the face becomes
     * visible, so the initial text shows only before that.
     */
    String mSetTxt = "Tap";

    //  location and distance related
    Location here = new Location("Here");
    /**
     * Target point, rebuilt from destLat and destLon on every location update. A latitude or
     * longitude of exactly 0 makes onLocationChanged skip the distance-made and distance-text
     * step.
     */
    Location dest = new Location("Target1");
    /**
     * Last point counted by the odometer; each counted update adds here.distanceTo(previous) to
     * the total and then moves previous to the new position.
     */
    Location previous = new Location("Previous");

    /**
     * Opened in onCreate to read the layout choice for the stopped face.
     */
    SharedPreferences preferences;

    /**
     * Sine of every hundredth of a degree from 0 up to 359.99 degrees, filled once when the class
     * loads and shared by all engines.
     */
    static final float[] sin = new float[modulus];

    /**
     * Entry i holds the sine of i hundredths of a degree, computed as i × π / 18000 radians: entry
     * 9000 is sin 90° = 1 and entry 15000 is sin 150° = 0.5.
     */
    static
    {
        for (int i = 0; i < sin.length; ++i)
        {
            sin[i] = (float) Math.sin(i * Math.PI / (modulus / 2));
        }
    }

    /**
     * Argument is an angle in hundredths of a degree. Non-negative values wrap by the modulus, so
     * 36000 + 3000 reads entry 3000; negative values use sin(−x) = −sin(x), so −3000 returns −0.5.
     */
    private static float sinLookup(int a)
    {
        return a >= 0 ? sin[a % modulus] : -sin[(-a) % modulus];
    }

    /**
     * Cosine in degrees through the table, using cos a = sin(a + 90°). The sum is converted to
     * hundredths and rounded by adding 0.5 before truncation: a = 60 gives index 15000, the entry
     * for sin 150° = 0.5. onLocationChanged calls it only with whole degrees from 0 to 89.
     */
    public static float cos(float a)
    {
        return sinLookup((int) ((90 + a) * precision + 0.5f));
    }

    @Override
    public Engine onCreateEngine()
    {
        return new Engine();
    }

    /**
     * One drawing engine that is also its own listener for Wearable data, Play services connection
     * events, fused location updates and the step counter, so every update arrives as a callback
     * writing fields that onDraw reads later. Layout positions and scaled bitmaps are made in
     * onSurfaceChanged and onDraw relies on them existing. The three handlers, the time-zone
     * receiver and the battery receiver are started and stopped as visibility and ambient mode
     * change.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            LocationListener, SensorEventListener
    {
        /**
         * The one message code used by all three handlers; removeMessages with it cancels
         * whichever tick each handler has pending.
         */
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Sentinels passed to updateStepData instead of a step count. Step counter readings are
         * never negative, so −1 (day check from onDraw) and −2 (consistency check from onCreate)
         * cannot be mistaken for a real count.
         */
        private final int CALLED_FROM_TIME_UPDATE = -1;
        private final int CALLED_FROM_ON_CREATE = -2;
        /**
         * Keys in the step preferences: the encoded current day, the most recent raw counter
         * value, and the raw value taken as the start of the day. Steps for today are
         * LastStepCount − MidnightStepCount, e.g. 5400 − 3000 = 2400.
         */
        private final String PREF_CUR_DAY = "CurDay", PREF_LAST_STEPS = "LastStepCount",
                            PREF_MIDNIGHT_STEPS = "MidnightStepCount";

        /**
         * Recomputed from the bounds in every onDraw and used as the pivot for all rotations and
         * to centre text.
         */
        float centerX;
        float centerY;

        /**
         * Widget codes for each corner of each of the three sets, filled from the SETTINGS config;
         * each one is passed to setWidgetComponents, which knows codes 0 to 17.
         */
        int mTopLeftSet1Widget, mTopLeftSet2Widget, mTopLeftSet3Widget;
        int mBottomLeftSet1Widget, mBottomLeftSet2Widget, mBottomLeftSet3Widget;
        int mBottomRightSet1Widget, mBottomRightSet2Widget, mBottomRightSet3Widget;
        int mTopRightSet1Widget, mTopRightSet2Widget, mTopRightSet3Widget;

        /**
         * Step bookkeeping store; null until onCreate, and updateStepData does nothing while it is
         * null.
         */
        SharedPreferences mSettings;

        /**
         * Written by every onDraw: true when the frame drew the stopped face. onTapCommand uses it
         * to decide which set of hit areas applies to a tap.
         */
        Boolean mStoppedWatchFace = false;

        //  square HT
        Bitmap mSDigitalBg, mSDigitalBgAmbient;
        Bitmap mSDigitalBgScaled, mSDigitalBgAmbientScaled;
        //  square HT
        Bitmap mSDigitalSquareBg, mSDigitalSquareBgAmbient;
        Bitmap mSDigitalSquareBgScaled, mSDigitalSquareBgAmbientScaled;

        //  square VT
        Bitmap mSAnalogBg, mSAnalogSquareBg, mSAnalogBgAmbient;
        Bitmap mSAnalogBgScaled, mSAnalogBgAmbientScaled;
        Bitmap mSAnalogBgSquareAmbient, mSAnalogBgSquareAmbientScaled, mSAnalogBgSquareScaled;

        //  hands
        Bitmap mSAnalogHour, mSAnalogMinute, mSAnalogSecond;
        Bitmap mSAnalogHourScaled, mSAnalogMinuteScaled, mSAnalogSecondScaled;
        Bitmap mSAnalogHourAmbient, mSAnalogMinuteAmbient;
        Bitmap mSAnalogHourAmbientScaled, mSAnalogMinuteAmbientScaled;

        //  own icons
        Bitmap swIconSteps, swIconSunScaled, swIconSun;
        Bitmap swIconStepsScaled, swIconMoonScaled, swIconMoon;
        Bitmap swIconNavigateAmbient, swIconNavigateScaled, swIconNavigate;
        Bitmap swIconBatteryScaled, swIconBattery, swIconResume;
        Bitmap swIconResumeScaled, swIconNavigateAmbientScaled, swIconResumeAmbient;
        Bitmap swIconResumeAmbientScaled;

        Bitmap mIcoOnCourse, mIcoOnCourseAmbient;
        Bitmap mIcoConverging, mIcoConvergingAmbient;
        Bitmap mIcoDiverging, mIcoDivergingAmbient;

        Bitmap lv_menu, lv_pause;
        Bitmap lv_menu_scaled, lv_pause_scaled;

        Bitmap mLocation;
        Bitmap mLocationAmbient;
        Bitmap mLocationScaled;
        Bitmap mLocationAmbientScaled;

        /**
         * Icon chosen by composeStoppedWatchFaceWidget and drawn right after each call; a widget
         * code outside 1 to 6 leaves the icon from the previous call.
         */
        Bitmap swWidgetIcon;

        //  rem for draw
        float clock_y, date_y, button_wp_x1, button_wp_x2, button_wp_y1, button_wp_y2;
        /**
         * Layout positions in pixels, all computed in onSurfaceChanged as fractions of the surface
         * width or height; onDraw and the hit tests read them without recomputing.
         */
        float button_set_x1, button_set_x2, button_set_y1, button_set_y2;
        float status_line_y, status_set_x, status_battery_x;
        float top_widgets_y, top_desc_y, bottom_widgets_y, bottom_desc_y, bottom_desc_ambient_y;
        float sa_upper_widgets_txt_y, sa_upper_widgets_txt_ambient_y;
        float sa_active_hands_x, sa_second_hand_x, sa_ambient_hour_hand_x, sa_ambient_minute_hand_x;
        float square_left_desc_x, square_right_desc_right_margin, square_left_widgets_center_x;
        float square_right_widgets_center_x;
        float sw_digital_time_y, sw_digital_seconds_y, sw_digital_date_y;
        float sw_upper_icons_y, sw_bottom_icon_x, sw_bottom_icon_y;
        float sw_left_icon_x, sw_left_center_x, sw_right_icon_x, sw_right_center_x;
        float sw_left_x1, sw_left_x2, sw_left_y1, sw_left_y2;
        float sw_right_x1, sw_right_x2, sw_right_y1, sw_right_y2;
        float sw_highlight_radius;
        float sw_bottom_x1, sw_bottom_x2, sw_bottom_y1, sw_bottom_y2, sw_bottom_center_y;
        float hint_icons_dim, round_right_description_margin, round_left_description_margin;
        float round_left_widget_margin, round_right_widget_margin;
        float round_bottom_widgets_y, round_bottom_desc_y;
        float bars_left_margin, bars_right_margin, bars_width, bearing_margin_top, bearing_margin_half;
        float bearing_margin_1_3, bearing_margin_2_3, refresh_y, declination_ambient_y, declination_y;
        float round_refresh_y, location_x, location_y, target_declination_left_margin, target_declination_right_margin;
        float declination_bar_y, declination_bar_width, ruler_y;
        float lv_menu_y, lv_pause_y, lv_buttons_x, lv_refresh_y;

        float lv_buttons_x1, lv_buttons_x2, lv_menu_y1, lv_menu_y2, lv_pause_y1, lv_pause_y2;
        float paused_line1_y, paused_line2_y, paused_rect_x1, paused_rect_x2, paused_rect_y1, paused_rect_y2;
        float paused_left_x, paused_right_x;

        float dot1_start, dot1_end, dot2_start, dot2_end, dot3_start, dot3_end;

        float sa_day_y, sa_weekday_y;
        float sa_left_widget_center_x, sa_right_widget_center_x;
        float progress_dist_left_right_margin, progress_bar_y, progress_bar_ambient_y, progress_y;
        float battery_x, battery_y, course_icon_x, course_icon_y;

        /**
         * Size from the draw bounds, set on each onDraw. The battery receiver uses width to centre
         * its text, so before the first frame it works with 0.
         */
        private int width;
        private int height;

        /**
         * Paints are created in onCreate and get their text sizes in onSurfaceChanged; several are
         * recoloured by onAmbientModeChanged and the stopped-face drawing methods.
         */
        Paint mProgressProgressAmbientPaint;
        Paint mProgressProgressPaint;
        Paint mProgressBackgroundPaint;
        Paint mProgressRulerPaint;
        Paint mPointerPaintDark;
        Paint mPointerPaintAmbient;
        Paint mPointerPaintGrey;
        Paint mPointerPaintLight;
        Paint mDigitalDatePaint;
        Paint mDigitalTimePaint;
        Paint mDigitalSecondsPaint;
        Paint mAnalogDatePaint;
        Paint mClockPaint;
        Paint mRoundWidgetsTextPaint;
        Paint mRoundWidgetsDescriptionPaint;
        Paint mSWWidgetsTextPaint;
        Paint mSWWidgetsTextAmbientPaint;
        Paint mSWWidgetsHighlightPaint;
        Paint mDatePaint;
        Paint mBackgroundPaint;
        Paint mWidgetsTextPaint;
        Paint mWidgetsDescriptionPaint;
        Paint mOrangeLinePaint;
        Paint mRefreshTxtPaint;
        Paint mCirclePaint;
        Paint mBarsTextPaint;
        Paint mRectPaint;
        Paint mBarsTextWhitePaint;
        Paint mDeclinationBarPaint;
        Paint mDeclinationBarAmbientPaint;
        Paint mDeclinationPaint;
        Paint mPausedRectPaint;

        /**
         * Loaded when the engine object is constructed, before onCreate, because field
         * initialisers read the service's assets directly.
         */
        Typeface mOpenSansCondensed = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-CondLight.ttf");
        Typeface mSciFly = Typeface.createFromAsset(getAssets(), "fonts/SciFly-Sans.ttf");

        Paint mRefreshTxtOrangePaint;
        /**
         * Pressed flags set on touch-down in onTapCommand and cleared on cancel or on a completed
         * tap; while one is true, the next frame draws a highlight behind that button.
         */
        Boolean mLeftWidgetPressed = false, mRightWidgetPressed = false;
        Boolean mBottomWidgetPressed = false, mPauseButtonPressed = false;
        Boolean mMenuButtonPressed = false, mIsPaused = false, mSetButtonPressed = false,
                mLocationButtonPressed = false, mSkipButtonPressed = false, mWpButtonPressed = false;

        /**
         * Widget codes for the stopped face. Left and right cycle from 1 to 6 on each tap and feed
         * composeStoppedWatchFaceWidget; the bottom one only toggles between 0 and 1 when the menu
         * is opened.
         */
        int swLeftWidget = 1, swRightWidget = 2, swBottomWidget = 0;
        Paint mBatteryTxtPaint;

        String swWidgetText = "--";
        String myMinutes;
        String mySeconds;
        String myAmPm;
        String myDate;
        String myDay;
        String mAltTxt = "n/a";
        String mLat, mLon;
        String mLocationGpsDisplay = "";
        String mLocationDegDisplay = "";
        String mDistanceKmTxt = "--";
        String mDistanceMiTxt = "--";
        String mDistanceNMiTxt = "--";
        String mLocHeadingTxt = " n/a ";
        String mTargetDeclinationTxt = "n/a"; // Target heading
        /**
         * Both start as the same placeholder character that calculateEte and calculateEta write
         * when no estimate exists.
         */
        String mEteTxt = "\ua74f", mEtaTxt = "\ua74f";
        /**
         * Refresh label drawn centred under the buttons, kept in step with
         * mAmbientRefreshRateInUse: "1'" goes with 60000 ms and "2"" with 2000 ms.
         */
        String mGpsRefreshTxt = "1'";
        String mRelativeBearingTxt = "n/a";
        String mDistanceTxt = "0.0";
        String myDigitalTime, myDigitalTime12h, myAnalogDate, myDigitalDate;

        /**
         * mGPSAccuracyFromSettings is only compared with 0 and with mGPSAccuracyCurrent; any
         * non-zero value asks for high accuracy at mGPSInterval milliseconds. mGPSAccuracyCurrent
         * holds the last value applied while connected, with 0 meaning the low-power request.
         */
        int mGPSAccuracyFromSettings, mGPSAccuracyCurrent, mGPSInterval;

        //  SpeedMadeGood moving averages
        private int mSpeedMadeGoodHistoryMaxLengthFromSettings = 25;
        /**
         * Ring buffer capacity, recomputed on each add as the settings base length times
         * mHistoryMultiplier; SETTINGS sets the base to 12, 30 or 60.
         */
        private int smgMaxLenght = 1;
        /**
         * Next write position in the speed history, kept below the capacity whenever the capacity
         * is positive.
         */
        private int mSpeedMadeGoodHistIndex;
        /**
         * Speed made good samples averaged into mASMG, which calculateEte divides by.
         */
        private List<Double> mSpeedMadeGoodHist = new ArrayList<>();
        /**
         * True only when the last location update had a speed above zero. It gates
         * time-in-movement accumulation, odometer updates, route checks and the speed made good
         * history.
         */
        boolean mInMovement = false;

        /**
         * widgetText and widgetDescription are the outputs of setWidgetComponents and are drawn
         * straight after each call, so their values only mean anything right after it.
         */
        String mBatteryTxt = "?", widgetText = "?", widgetDescription = "?";

        /**
         * Minute counts since midnight used by UpdateSunriseSunsetData; mEteInMin is −1 when
         * calculateEte has no estimate, which calculateEta checks.
         */
        int mNowInMinutes, mSunriseInMinutes, mSunsetInMinutes, mEteInMin;
        int mToSunrise, mToSunset;
        /**
         * Becomes true the first time SunriseSunset runs with coordinates; until then
         * onLocationChanged retries the sun data on every location update.
         */
        Boolean mSunriseSunsetDataInitiated = false;
        /**
         * Set from the device properties; on low-bit screens onAmbientModeChanged turns
         * antialiasing and bitmap filtering off in ambient.
         */
        boolean mLowBitAmbient;

        /**
         * Target code handled by the last onDraw. It starts at 100 so the very first frame runs
         * the target-change block.
         */
        int mOldNavigateTo = 100;
        /**
         * Angle between heading and target bearing folded into 0 to 180 degrees; only values below
         * 90 give a non-zero speed made good.
         */
        int courseDeviationDeg = 0;
        /**
         * Multiplier from settings for the speed history capacity.
         */
        int mHistoryMultiplier = 1;
        /**
         * Accuracy radius of the last location update as reported by the provider.
         */
        double mCurrentAccuracy;

        float mTargetBearing = 0.0f;
        /**
         * Distance at navigation start (or the route length when following a route); progress is
         * mDistanceMade / mInitialDistance.
         */
        float mInitialDistance;
        float mDistanceMade;
        /**
         * Signed relative bearing in degrees shown by the bearing widget.
         */
        float mRelativeBearing;

        //  for timezone change
        String mTimeZoneNew;

        /**
         * Signed angle in whole degrees shown with an arrow: positive when the target lies
         * clockwise of the current heading, negative when anticlockwise.
         */
        int mTargetDeclination;
        String mSunriseTxt = "n/a";
        String mSunsetTxt = "n/a";
        String mToSunriseTxt = "n/a";
        String mToSunsetTxt = "n/a";

        //  daily step count bookkeeping
        String today = "-";
        /**
         * Text copies of the three step preferences, refreshed at the end of every updateStepData
         * call that finds mSettings.
         */
        String savedCurrentDay = "-";
        String savedLastStepCount = "-";
        String savedMidnightStepCount = "-";

        /**
         * Shared clock: set to now at the start of each onDraw and reset to the current zone when
         * visibility returns or a time-zone broadcast arrives. Other methods read its fields
         * without refreshing it, so they see the time of the last frame.
         */
        Time mTime;
        /**
         * Interactive tick: redraws, then re-posts itself for the next whole second while visible
         * and not ambient. Once the chain stops, frames come only from other invalidate calls
         * until updateTimer posts again.
         */
        final Handler mUpdateTimeHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE))
                        {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning())
                        {
                            // Delay to the next whole second: at 12345678 ms it is 1000 − 678 =
                            // 322 ms, so ticks stay aligned with second boundaries even if one
                            // runs late.
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);

                            //  accumulate time in movement unless navigation is paused
                            if (Data.mNavigateTo != 3)
                            {
                                if (mInMovement && !mIsPaused)
                                {
                                    // Adds only the wall time since the previous tick, and only
                                    // while moving and not paused.
                                    mTimeInMovement = mTimeInMovement + (System.currentTimeMillis() - mPreviousTimeInMovement);
                                }
                                // The reference timestamp is reset on every tick, even when not
                                // moving or paused, so a stationary or paused stretch is never
                                // counted once movement resumes.
                                mPreviousTimeInMovement = System.currentTimeMillis();
                            }

                            // Re-posting sits inside the running check, so leaving interactive
                            // mode or hiding the face ends the chain on its next tick.
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        //  for Ambient widgets
        final Handler mUpdateAmbientScreenHandler = new Handler()
        {
            // Ambient tick. It keeps going while either an ambient refresh or a set swap is due,
            // adds time in movement in the same way as the interactive tick, and redraws before
            // scheduling the next run.
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_UPDATE_TIME:
                        if (shouldAmbientBeRefreshed() || shouldWidgetsBeSwapped())
                        {
                            //  accumulate time in movement unless navigation is paused
                            if (Data.mNavigateTo != 3)
                            {
                                if (mInMovement && !mIsPaused)
                                {
                                    mTimeInMovement = mTimeInMovement + (System.currentTimeMillis() - mPreviousTimeInMovement);
                                }
                                mPreviousTimeInMovement = System.currentTimeMillis();
                            }

                            // Waits for the shorter of the refresh period and the swap period:
                            // 2000 ms with swaps every 5 s gives 2000 ms, while 60000 ms with
                            // swaps every 10 s gives 10000 ms. With swaps at 999 the swap period
                            // is 999000 ms, so the refresh period wins.
                            if (mAmbientRefreshRateInUse < mSwapFrequencyCurrent * 1000)
                            {
                                invalidate();
                                mUpdateAmbientScreenHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, mAmbientRefreshRateInUse);
                            } else
                            {
                                invalidate();
                                mUpdateAmbientScreenHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, mSwapFrequencyCurrent * 1000);
                            }
                        }
                        break;
                }
            }
        };

        //  for Ambient widgets
        final Handler mSwapWidgetsScreenHandler = new Handler()
        {
            // Swap tick: each run flips between ambient set 1 and set 2 and re-posts itself after
            // mSwapFrequencyCurrent seconds, so with 5 the sets alternate every 5 s. It does not
            // redraw; the ambient tick picks up the new state.
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_UPDATE_TIME:
                        if (shouldWidgetsBeSwapped())
                        {
                            mShouldWidgetsBeCurrentlySwapped = !mShouldWidgetsBeCurrentlySwapped;
                            if (mShouldWidgetsBeCurrentlySwapped)
                            {
                                mAmbientWidgetsSet = 2;
                            } else
                            {
                                mAmbientWidgetsSet = 1;
                            }
                            // The chain ends when shouldWidgetsBeSwapped turns false, for example
                            // on leaving ambient or stopping navigation.
                            mSwapWidgetsScreenHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, mSwapFrequencyCurrent * 1000);
                        }
                        break;
                }
            }
        };

        /**
         * Built once per engine with the Wearable and location APIs; connected when the face
         * becomes visible, disconnected when hidden, and asked to connect again by
         * ChangeLocationAccuracy when it is not connected.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActiveWatchFace.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .build();
        /**
         * Resets mTime to the zone id in the broadcast's "time-zone" extra and reloads the current
         * time; it is registered only while the face is visible.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Guards against registering or unregistering the time-zone receiver twice.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Whether the interruption filter blocks everything; only a change of this value triggers
         * a redraw.
         */
        boolean mMute;
        /**
         * Obtained in onCreate; null when the device has no sensor service, which both onCreate
         * and onDestroy check.
         */
        SensorManager mSensorManager = null;

        /**
         * Records screen shape and bottom inset in Data; onDraw picks the square or round layout
         * from Data.mIsRound and the stopped faces pick their background from it.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets)
        {
            super.onApplyWindowInsets(insets);
            Data.mIsRound = insets.isRound();
            Data.mChin = insets.getSystemWindowInsetBottom();
        }

        //  Battery level receiver
        BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
        {
            // Turns the battery broadcast into a percentage: level 180 on scale 200 gives 90%.
            // Missing extras read as −1, which the check skips, so the previous text stays.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                if (rawlevel >= 0 && scale > 0)
                {
                    mBatteryLevel = (rawlevel * 100) / scale;
                    float textWidth;
                    mBatteryTxt = String.valueOf(mBatteryLevel) + "%";
                    textWidth = mBatteryTxtPaint.measureText(mBatteryTxt);
                    // Centres the text horizontally: with width 320 and a 40 px text, x = 140.
                    battery_x = (width - textWidth) / 2;
                }
            }
        };

        /**
         * Sets up everything that does not depend on surface size: the watch face style with tap
         * events on, the source bitmaps, all paints, the step counter listener and the stored step
         * data. Scaled bitmaps, layout positions and text sizes come later in onSurfaceChanged.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // Reads the stopped-face layout choice into Data.analogLayout; false, also the
            // default, selects the digital layout.
            preferences = getSharedPreferences("Rambler", Context.MODE_PRIVATE);
            Data.analogLayout = preferences.getBoolean("analog", false);

            // setAcceptsTapEvents(true) is what makes the framework deliver onTapCommand, and the
            // system time is hidden because both layouts draw their own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(ActiveWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());

            Resources resources = ActiveWatchFace.this.getResources();

            // hint
            initializeHints(resources);

            // backgrounds and hands
            mSAnalogBg = BitmapFactory.decodeResource(resources, R.drawable.analog_bg);
            // Source bitmaps are kept at full size so onSurfaceChanged can scale fresh copies for
            // any surface size.
            mSAnalogSquareBg = BitmapFactory.decodeResource(resources, R.drawable.analog_bg_square);
            mSAnalogBgAmbient = BitmapFactory.decodeResource(resources, R.drawable.analog_bg_ambient);
            mSAnalogBgSquareAmbient = BitmapFactory.decodeResource(resources, R.drawable.analog_bg_square_ambient);
            mSAnalogHour = BitmapFactory.decodeResource(resources, R.drawable.analog_hour);
            mSAnalogMinute = BitmapFactory.decodeResource(resources, R.drawable.analog_minute);
            mSAnalogSecond = BitmapFactory.decodeResource(resources, R.drawable.analog_second);
            mSAnalogHourAmbient = BitmapFactory.decodeResource(resources, R.drawable.analog_hour_ambient);
            mSAnalogMinuteAmbient = BitmapFactory.decodeResource(resources, R.drawable.analog_minute_ambient);

            mSDigitalBg = BitmapFactory.decodeResource(resources, R.drawable.digital_bg);
            mSDigitalSquareBg = BitmapFactory.decodeResource(resources, R.drawable.digital_bg_square);
            mSDigitalBgAmbient = BitmapFactory.decodeResource(resources, R.drawable.digital_bg_ambient);
            mSDigitalSquareBgAmbient = BitmapFactory.decodeResource(resources, R.drawable.digital_bg_square_ambient);

            // small watch widgets
            swIconBattery = BitmapFactory.decodeResource(resources, R.drawable.swicon_battery);
            swIconSteps = BitmapFactory.decodeResource(resources, R.drawable.swicon_steps);
            swIconSun = BitmapFactory.decodeResource(resources, R.drawable.swicon_sun);
            swIconMoon = BitmapFactory.decodeResource(resources, R.drawable.swicon_moon);
            swIconNavigate = BitmapFactory.decodeResource(resources, R.drawable.swicon_navigate);
            swIconNavigateAmbient = BitmapFactory.decodeResource(resources, R.drawable.swicon_navigate_ambient);
            swIconResume = BitmapFactory.decodeResource(resources, R.drawable.swicon_resume);
            swIconResumeAmbient = BitmapFactory.decodeResource(resources, R.drawable.swicon_resume_ambient);

            // dir icons
            mIcoWptLeft = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_left);
            mIcoWptsLeft = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_sleft);
            mIcoWptvLeft = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_vleft);
            mIcoWptRight = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_right);
            mIcoWptsRight = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_sright);
            mIcoWptvRight = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_vright);
            mIcoWptStop = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_finish);
            mIcoWptBack = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_back);
            mIcoWptStraight = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_straight);

            mIcoWptStraightAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_straight_ambient);
            mIcoWptLeftAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_left_ambient);
            mIcoWptsLeftAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_sleft_ambient);
            mIcoWptvLeftAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_vleft_ambient);
            mIcoWptRightAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_right_ambient);
            mIcoWptsRightAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_sright_ambient);
            mIcoWptvRightAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_vright_ambient);
            mIcoWptStopAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_finish_ambient);
            mIcoWptBackAmbient = BitmapFactory.decodeResource(resources, R.drawable.ic_wpt_back_ambient);


            lv_pause = BitmapFactory.decodeResource(resources, R.drawable.lv_pause);
            lv_menu = BitmapFactory.decodeResource(resources, R.drawable.lv_menu);

            mLocation = BitmapFactory.decodeResource(resources, R.drawable.location);
            mLocationAmbient = BitmapFactory.decodeResource(resources, R.drawable.location_ambient);

            // The hint icon starts as a separate decode of the same swap drawable.
            mSwap = BitmapFactory.decodeResource(resources, R.drawable.swap);
            mHintIcon = BitmapFactory.decodeResource(resources, R.drawable.swap);


            // others
            mIcoOnCourse = BitmapFactory.decodeResource(resources, R.drawable.ico_on_course);
            // Course state icons in interactive and ambient variants; onSurfaceChanged scales them
            // to the hint icon size.
            mIcoOnCourseAmbient = BitmapFactory.decodeResource(resources, R.drawable.ico_on_course_ambient);
            mIcoDiverging = BitmapFactory.decodeResource(resources, R.drawable.ico_diverging);
            mIcoDivergingAmbient = BitmapFactory.decodeResource(resources, R.drawable.ico_diverging_ambient);
            mIcoConverging = BitmapFactory.decodeResource(resources, R.drawable.ico_converging);
            mIcoConvergingAmbient = BitmapFactory.decodeResource(resources, R.drawable.ico_converging_ambient);
            mIcoCourseBlank = BitmapFactory.decodeResource(resources, R.drawable.ico_course_blank);

            // paint
            mBackgroundPaint = new Paint();
            // Colours set here are the interactive palette; onAmbientModeChanged switches several
            // of these paints to white and back.
            mBackgroundPaint.setAlpha(255);
            mBackgroundPaint.setFilterBitmap(true);
            mWidgetsTextPaint = new Paint();
            mWidgetsTextPaint.setTypeface(mOpenSansCondensed);
            mWidgetsTextPaint.setARGB(255, 255, 255, 255);
            mWidgetsTextPaint.setAntiAlias(true);
            mRoundWidgetsTextPaint = new Paint();
            mRoundWidgetsTextPaint.setTypeface(mOpenSansCondensed);
            mRoundWidgetsTextPaint.setARGB(255, 255, 255, 255);
            mRoundWidgetsTextPaint.setAntiAlias(true);
            mWidgetsDescriptionPaint = new Paint();
            mWidgetsDescriptionPaint.setARGB(255, 255, 222, 100);
            mWidgetsDescriptionPaint.setAntiAlias(true);
            mRoundWidgetsDescriptionPaint = new Paint();
            mRoundWidgetsDescriptionPaint.setARGB(255, 255, 222, 100);
            mRoundWidgetsDescriptionPaint.setAntiAlias(true);
            mBarsTextPaint = new Paint();
            mBarsTextPaint.setARGB(255, 0, 0, 0);
            mBarsTextPaint.setAntiAlias(true);
            mBarsTextWhitePaint = new Paint();
            mBarsTextWhitePaint.setARGB(255, 255, 255, 255);
            mBarsTextWhitePaint.setAntiAlias(true);
            mClockPaint = new Paint();
            mClockPaint.setTypeface(mSciFly);
            mClockPaint.setARGB(255, 255, 222, 100);
            mClockPaint.setAntiAlias(true);
            mDatePaint = new Paint();
            mDatePaint.setTypeface(mSciFly);
            mDatePaint.setARGB(255, 100, 255, 255);
            mDatePaint.setAntiAlias(true);
            mDeclinationPaint = new Paint();
            mDeclinationPaint.setARGB(255, 255, 222, 100);
            mDeclinationPaint.setAntiAlias(true);
            mRectPaint = new Paint();
            mRectPaint.setARGB(255, 0, 0, 0);
            mProgressBackgroundPaint = new Paint();
            mProgressBackgroundPaint.setARGB(255, 153, 188, 225);
            // The progress bar is drawn as a thick line, so the stroke width is the bar height: 40
            // px interactive and 4 px in ambient. BUTT caps end the bar exactly at its
            // coordinates, so a zero-length bar shows nothing.
            mProgressBackgroundPaint.setStrokeWidth(40.0f);
            mProgressBackgroundPaint.setAntiAlias(true);
            mProgressBackgroundPaint.setStrokeCap(Paint.Cap.BUTT);
            mProgressProgressPaint = new Paint();
            mProgressProgressPaint.setARGB(255, 255, 255, 255);
            mProgressProgressPaint.setStrokeWidth(40.0f);
            mProgressProgressPaint.setAntiAlias(true);
            mProgressProgressPaint.setStrokeCap(Paint.Cap.BUTT);
            mProgressProgressAmbientPaint = new Paint();
            mProgressProgressAmbientPaint.setARGB(255, 255, 255, 255);
            mProgressProgressAmbientPaint.setStrokeWidth(4.0f);
            mProgressProgressAmbientPaint.setAntiAlias(true);
            mProgressProgressAmbientPaint.setStrokeCap(Paint.Cap.BUTT);
            mProgressRulerPaint = new Paint();
            mProgressRulerPaint.setARGB(255, 0, 0, 0);
            mProgressRulerPaint.setStrokeWidth(4.0f);
            mProgressRulerPaint.setAntiAlias(true);
            mProgressRulerPaint.setStrokeCap(Paint.Cap.BUTT);
            mCirclePaint = new Paint();
            mCirclePaint.setARGB(255, 30, 30, 30);
            mCirclePaint.setStrokeWidth(1.0f);
            mCirclePaint.setAntiAlias(true);
            mDeclinationBarPaint = new Paint();
            mDeclinationBarPaint.setARGB(255, 235, 202, 80);
            mDeclinationBarPaint.setStrokeWidth(30.0f);
            mDeclinationBarPaint.setAntiAlias(true);
            mDeclinationBarPaint.setStrokeCap(Paint.Cap.BUTT);
            mDeclinationBarAmbientPaint = new Paint();
            mDeclinationBarAmbientPaint.setARGB(255, 255, 255, 255);
            mDeclinationBarAmbientPaint.setStrokeWidth(26.0f);
            mDeclinationBarAmbientPaint.setAntiAlias(true);
            mDeclinationBarAmbientPaint.setStrokeCap(Paint.Cap.BUTT);
            mBatteryTxtPaint = new Paint();
            mBatteryTxtPaint.setARGB(255, 240, 240, 240);
            mBatteryTxtPaint.setAntiAlias(true);
            mRefreshTxtPaint = new Paint();
            mRefreshTxtPaint.setARGB(255, 153, 188, 225);
            mRefreshTxtPaint.setAntiAlias(true);
            mRefreshTxtOrangePaint = new Paint();
            mRefreshTxtOrangePaint.setARGB(255, 255, 128, 0);
            mRefreshTxtOrangePaint.setAntiAlias(true);
            mAnalogDatePaint = new Paint();
            mAnalogDatePaint.setTypeface(mSciFly);
            mAnalogDatePaint.setARGB(255, 189, 254, 189);
            mAnalogDatePaint.setAntiAlias(true);

            mSWWidgetsTextPaint = new Paint();
            mSWWidgetsTextPaint.setARGB(255, 220, 220, 220);
            mSWWidgetsTextPaint.setAntiAlias(true);
            mSWWidgetsTextAmbientPaint = new Paint();
            mSWWidgetsTextAmbientPaint.setARGB(255, 255, 255, 255);
            mSWWidgetsTextAmbientPaint.setAntiAlias(true);
            mSWWidgetsHighlightPaint = new Paint();
            // Semi-transparent fill (alpha 120 of 255) drawn behind pressed buttons and widgets.
            mSWWidgetsHighlightPaint.setARGB(120, 0, 255, 255);
            mSWWidgetsHighlightPaint.setAntiAlias(true);
            mOrangeLinePaint = new Paint();
            mOrangeLinePaint.setARGB(255, 255, 128, 0);
            mOrangeLinePaint.setStrokeWidth(2.0f);
            mOrangeLinePaint.setAntiAlias(true);

            // digital
            mDigitalTimePaint = new Paint();
            mDigitalTimePaint.setTypeface(mSciFly);
            mDigitalTimePaint.setARGB(255, 189, 189, 69);
            mDigitalTimePaint.setAntiAlias(true);
            mDigitalDatePaint = new Paint();
            mDigitalDatePaint.setTypeface(mSciFly);
            mDigitalDatePaint.setARGB(255, 0, 255, 255);
            mDigitalDatePaint.setAntiAlias(true);
            mDigitalSecondsPaint = new Paint();
            mDigitalSecondsPaint.setTypeface(mSciFly);
            mDigitalSecondsPaint.setARGB(255, 189, 189, 69);
            mDigitalSecondsPaint.setAntiAlias(true);

            // pointers
            mPointerPaintDark = new Paint();
            // The dark and light pointer paints trade places between the long and short arms every
            // second, which makes the pointer blink; round caps soften the arm ends.
            mPointerPaintDark.setARGB(180, 128, 64, 0);
            mPointerPaintDark.setStrokeWidth(16.0f);
            mPointerPaintDark.setAntiAlias(true);
            mPointerPaintDark.setStrokeCap(Paint.Cap.ROUND);
            mPointerPaintLight = new Paint();
            mPointerPaintLight.setARGB(180, 255, 128, 0);
            mPointerPaintLight.setStrokeWidth(16.0f);
            mPointerPaintLight.setAntiAlias(true);
            mPointerPaintLight.setStrokeCap(Paint.Cap.ROUND);
            mPointerPaintGrey = new Paint();
            mPointerPaintGrey.setARGB(160, 50, 50, 50);
            mPointerPaintGrey.setStrokeWidth(16.0f);
            mPointerPaintGrey.setAntiAlias(true);
            mPointerPaintGrey.setStrokeCap(Paint.Cap.ROUND);
            mPointerPaintAmbient = new Paint();
            mPointerPaintAmbient.setARGB(200, 255, 255, 255);
            mPointerPaintAmbient.setStrokeWidth(5.0f);
            mPointerPaintAmbient.setAntiAlias(true);
            mPointerPaintAmbient.setStrokeCap(Paint.Cap.ROUND);

            mPausedRectPaint = new Paint();
            // Alpha 140 black darkens the panel behind the paused distance and time text.
            mPausedRectPaint.setARGB(140, 0, 0, 0);

            // Created before any draw or receiver reads it; setToNow in onDraw keeps it current.
            mTime = new Time();


            // sensor
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            if (mSensorManager != null) {
                // The step counter is optional: without a sensor manager or the sensor, no step
                // events arrive and the step widgets show only the stored values.
                Sensor countSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

                if (countSensor != null) {
                    mSensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            // steps data
            mSettings = getSharedPreferences("LCARSWatchFace", Context.MODE_PRIVATE);
            // The preferences must be opened first, since updateStepData returns early while
            // mSettings is null; this pass clears stored counts that cannot form a day total.
            updateStepData(CALLED_FROM_ON_CREATE);
        }

        /**
         * Saves the track to the default GPX file when storage permission is granted and shows a
         * toast when the write fails or permission is missing. It then cancels all three tick
         * chains, drops the sensor listener, frees the bitmaps and the battery receiver, and calls
         * super last.
         */
        @Override
        public void onDestroy() {

            if ((ActivityCompat.checkSelfPermission(ActiveWatchFace.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                try {
                    RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_writing_rambler_gpx), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_missing_storage), Toast.LENGTH_SHORT).show();
            }

            // Ticks are cancelled before the bitmaps are recycled, because a recycled bitmap
            // cannot be drawn.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            mUpdateAmbientScreenHandler.removeMessages(MSG_UPDATE_TIME);
            mSwapWidgetsScreenHandler.removeMessages(MSG_UPDATE_TIME);

            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }

            recycleAllBitmaps();
            unregisterBattery();

            super.onDestroy();
        }

        /**
         * Only the low-bit ambient flag is kept; onAmbientModeChanged reads it.
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        /**
         * Runs about once a minute, also in ambient, so the sun times and to-sunrise/to-sunset
         * texts refresh at minute resolution here.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            UpdateSunriseSunsetData();

            // Skipped while navigation mode 3 is active
            if (Data.mNavigateTo != 3) {
                // Restore the configured GPS accuracy once the last fix is older than 10 seconds
                if (mGpsAge != null && (((System.currentTimeMillis() - mGpsAge) / 1000) > 10)) {
                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                }
            }
            invalidate();
        }

        /**
         * Switches text paints between the interactive colours and white for ambient, clears the
         * waypoint hint when returning to interactive, then redraws and calls updateTimer so the
         * tick chain matching the new mode runs.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            // On low-bit screens antialiasing and filtering are off in ambient and on again in
            // interactive.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                boolean doFilter = !inAmbientMode;
                mBackgroundPaint.setFilterBitmap(doFilter);
                mBackgroundPaint.setAntiAlias(antiAlias);
            }
            if (isInAmbientMode()) {
                mRoundWidgetsDescriptionPaint.setARGB(255, 255, 255, 255);
                mBarsTextPaint.setARGB(255, 255, 255, 255);

                mClockPaint.setARGB(255, 255, 255, 255);
                mDatePaint.setARGB(255, 255, 255, 255);
                mDeclinationPaint.setARGB(255, 255, 255, 255);
                mRefreshTxtPaint.setARGB(255, 255, 255, 255);
            } else {
                mRoundWidgetsDescriptionPaint.setARGB(255, 255, 222, 100);
                mClockPaint.setARGB(255, 255, 222, 100);
                mDatePaint.setARGB(255, 100, 255, 255);
                mBarsTextPaint.setARGB(255, 0, 0, 0);
                mDeclinationPaint.setARGB(255, 255, 222, 100);
                mRefreshTxtPaint.setARGB(255, 153, 188, 225);
                Log.d(TAG, "--- Clearing Hint onAmbientModeChanged ---");
                // Returning to interactive clears the hint, so a waypoint hint from ambient does
                // not stay over the interactive layout.
                Data.reachedWptFinalHint = null;
            }
            invalidate();
            // Must follow the mode change so the interactive tick stops in ambient and the ambient
            // ticks start.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the "none" filter counts as mute; priority or alarms filters do not.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        /**
         * Redraws the whole face each frame. It refreshes the formatted clock strings, consumes
         * pending flags from WatchFaceUtil (stop, target change, reversed route), checks the step
         * day, and runs the target-change block. While navigating and not paused it draws the
         * four-widget navigation layout for a square or round screen; otherwise it drops location
         * to low power and draws the stopped analog or digital face.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();

            // Patterns follow SimpleDateFormat in the default locale: EEE is the short weekday, dd
            // the day of month, MMM the short month, HH the 24-hour hour, hh the 12-hour hour, and
            // a the AM/PM marker.
            myDay = new SimpleDateFormat("EEE").format(Calendar.getInstance().getTime());

            myDate = new SimpleDateFormat("EEE dd").format(Calendar.getInstance().getTime());
            myAnalogDate = new SimpleDateFormat("dd MMM").format(Calendar.getInstance().getTime());
            myDigitalDate = new SimpleDateFormat("EEE, dd MMM").format(Calendar.getInstance().getTime());
            myDigitalTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
            myDigitalTime12h = new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime());
            myAmPm = new SimpleDateFormat("a").format(Calendar.getInstance().getTime()); //am/pm marker

            myMinutes = new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
            mySeconds = new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());

            // Eight digits, two each for month, day, hour and minute, refreshed every frame for
            // use when a point is captured.
            Data.capturedPoiTimestamp = new SimpleDateFormat("MMddHHmm").format(Calendar.getInstance().getTime());

            // The layout fractions from onSurfaceChanged assume this same size; only the centre is
            // recomputed here.
            width = bounds.width();
            height = bounds.height();

            centerX = width / 2f;
            centerY = height / 2f;

            // Pending requests raised elsewhere through WatchFaceUtil flags are acted on at the
            // next frame.
            if(WatchFaceUtil.mSaveStop) {
                navigationStopOnDemand();
            }

            // targetChanged resets mOldNavigateTo, so the target-change block below runs on this
            // same frame.
            if(WatchFaceUtil.mTargetChanged) {
                targetChanged();
            }

            // −1 carries no new count: the call only checks for a new day and refreshes the saved
            // text copies.
            updateStepData(CALLED_FROM_TIME_UPDATE); // refresh step data without a new step count

            // Rebuilds the waypoints in their new order and selects the next one, then clears the
            // flag so the reversal is handled once.
            if(WatchFaceUtil.mRouteInverted) {
                setWayPoints();
                selectNextWayPoint(false);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.waypoints_reversed), Toast.LENGTH_SHORT).show();
                WatchFaceUtil.mRouteInverted = false;
            }

            // This block runs once per change of Data.mNavigateTo or target chosen (targetChanged),
            // and stats are cleared on every change. mOldNavigateTo is updated last, so the
            // following frames skip the block until the target changes again.
            if(Data.mNavigateTo != mOldNavigateTo) {
                // clearStats keeps the odometer and speed statistics only when the new target is
                // 3.
                clearStats(Data.mNavigateTo);
                // The value -1 starts following the waypoint route, but only when a route is not
                // already being followed. A route chosen anew in a menu starts over, because
                // targetChanged clears mFollowingRoute.
                if(Data.mNavigateTo == -1 && !mFollowingRoute) {
                    setWayPoints();
                    selectNextWayPoint(false);
                    navigationStart();
                    mFollowingRoute = true;
                } else {
                    selectTargetDetails(Data.mNavigateTo);
                    mFollowingRoute = false;
                }
                mOldNavigateTo = Data.mNavigateTo;
            }

            // Either a target of 3 or a pause sends the frame to the stopped face at the end
            // instead.
            if( (Data.mNavigateTo != 3) && !mIsPaused) { // watch face is not suspended ( stopped -> selected target == 3)

                // Cleared each running frame so taps use the navigation buttons.
                mStoppedWatchFace = false;

                // if we are switching from stop to start state restore GPS settings chosen by user
                if(mGPSAccuracyCurrent != mGPSAccuracyFromSettings) {
                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                }

                if(Data.mNavigateTo != 3) {

                    // Elapsed text from time in movement: 45 s gives 45", 125 s gives 2'5", and
                    // 3725 s (62 min) gives 1h2'.
                    mElaSeconds = (int) (mTimeInMovement / 1000);
                    int time_elapsed_minutes = mElaSeconds / 60;

                    if(mElaSeconds < 60) {
                        mElaTxt = String.valueOf(mElaSeconds) + "\"";
                    } else if(time_elapsed_minutes < 60) {
                        mElaTxt = String.valueOf(time_elapsed_minutes) + "'" + String.valueOf(mElaSeconds % 60) + "\"";
                    } else { // > 1 hours
                        mElaTxt = String.valueOf(time_elapsed_minutes / 60) + "h" + time_elapsed_minutes % 60 + "'";
                    }
                }

                // Average speed is odometer distance over elapsed moving seconds, e.g. 1800 m over
                // 1200 s gives 1.5; with no elapsed seconds the previous value stays.
                if(mElaSeconds > 0) {
                    mASP = (double) mTotalDistance / mElaSeconds;
                }

                mASPTxt = WatchFaceUtil.formattedSpeedTxt(mASP, false);

                // Fills the whole surface with opaque black so nothing from the previous frame
                // shows through.
                canvas.drawRect(0, 0, width, height, mRectPaint); // clean prev draw

                // BUTTONS

                if(!isInAmbientMode()) {

                    // Highlights are drawn before the button bitmaps so they appear behind them.
                    if (mPauseButtonPressed) { // highlight of button
                        canvas.drawRoundRect(lv_buttons_x1, lv_pause_y1, lv_buttons_x2, lv_pause_y2, 5f, 5f, mSWWidgetsHighlightPaint);
                    }
                    if (mMenuButtonPressed) { // highlight of button
                        canvas.drawRoundRect(lv_buttons_x1, lv_menu_y1, lv_buttons_x2, lv_menu_y2, 5f, 5f, mSWWidgetsHighlightPaint);
                    }

                    canvas.drawBitmap(lv_pause_scaled, lv_buttons_x, lv_pause_y, mBackgroundPaint); // Buttons

                    canvas.drawBitmap(lv_menu_scaled, lv_buttons_x, lv_menu_y, mBackgroundPaint); // Buttons
                }

                mRefreshTxtPaint.measureText(mSetTxt);

                // WIDGETS SET SWITCH

                if(!isInAmbientMode()) { // active mode

                    // Interactive frames show the set picked with the Set button; ambient frames
                    // show the swap state's set number.
                    mSetTxt = "Set " + String.valueOf(mActiveWidgetsSet);

                    if(mSetButtonPressed) { // highlight of button
                        canvas.drawRoundRect(button_set_x1, button_set_y1, button_set_x2, button_set_y2, 5f, 5f, mSWWidgetsHighlightPaint);
                    }

                    canvas.drawText(mSetTxt, status_set_x, status_line_y, mRefreshTxtOrangePaint);

                } else { // ambient mode
                    mSetTxt = "Set " + String.valueOf(mAmbientWidgetsSet);

                    canvas.drawText(mSetTxt, status_set_x, status_line_y, mRefreshTxtPaint);
                }

                // Battery text uses the fixed status position on the status line, left of which
                // sits the set label.
                canvas.drawText(mBatteryTxt, status_battery_x, status_line_y, mRefreshTxtPaint);

                // Centred: x = centre − width / 2, e.g. 160 − 15 = 145 for a 30 px label on a 320
                // px face.
                float txtWidth = mRefreshTxtPaint.measureText(mGpsRefreshTxt);
                canvas.drawText(mGpsRefreshTxt, centerX - (txtWidth/2), lv_refresh_y, mRefreshTxtPaint);

                // DRAWING 4 WIDGETS (they change dynamically with the flow)

                if(!Data.mIsRound) {  // square screen

                    // Interactive square layout: four corner widgets from the chosen set. Left
                    // texts start at the left margin; right texts end at the right margin by
                    // subtracting their measured width.
                    if(!isInAmbientMode()) {

                        // NOW -> determine and draw widgets (basically 4 lines in diff. colors with 2 rows and 2 cols)

                        // TOP LEFT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mTopLeftSet1Widget); break;
                            case 2: setWidgetComponents(mTopLeftSet2Widget); break;
                            case 3: setWidgetComponents(mTopLeftSet3Widget); break;
                        }

                        // Description above value: at 320 px the top row uses y = 50 for the label
                        // and 110 for the value.
                        canvas.drawText(widgetDescription, square_left_desc_x, top_desc_y, mWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, square_left_desc_x, top_widgets_y, mWidgetsTextPaint);

                        // TOP RIGHT
                        switch(mActiveWidgetsSet) {
                            case 1: setWidgetComponents(mTopRightSet1Widget); break;
                            case 2: setWidgetComponents(mTopRightSet2Widget); break;
                            case 3: setWidgetComponents(mTopRightSet3Widget); break;
                        }
                        // Right alignment: x = right margin − text width, so at 320 px (margin
                        // 310) a 60 px text starts at 250.
                        txtWidth = mWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, square_right_desc_right_margin - txtWidth, top_desc_y, mWidgetsDescriptionPaint);
                        txtWidth = mWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, square_right_desc_right_margin - txtWidth, top_widgets_y, mWidgetsTextPaint);

                        // BOTTOM LEFT
                        switch(mActiveWidgetsSet) {
                            case 1: setWidgetComponents(mBottomLeftSet1Widget); break;
                            case 2: setWidgetComponents(mBottomLeftSet2Widget); break;
                            case 3: setWidgetComponents(mBottomLeftSet3Widget); break;
                        }
                        canvas.drawText(widgetDescription, square_left_desc_x, bottom_desc_y, mWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, square_left_desc_x, bottom_widgets_y, mWidgetsTextPaint);

                        // BOTTOM RIGHT
                        switch(mActiveWidgetsSet) {
                            case 1: setWidgetComponents(mBottomRightSet1Widget); break;
                            case 2: setWidgetComponents(mBottomRightSet2Widget); break;
                            case 3: setWidgetComponents(mBottomRightSet3Widget); break;
                        }
                        txtWidth = mWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, square_right_desc_right_margin - txtWidth, bottom_desc_y, mWidgetsDescriptionPaint);
                        txtWidth = mWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, square_right_desc_right_margin - txtWidth, bottom_widgets_y, mWidgetsTextPaint);

                        if(Data.mNavigateTo == 3) { // when stopped draw additional stuff - clock & date in the middle (paused mode)
                            mAmbientRefreshRateInUse = 60000;
                            mGpsRefreshTxt = "1'";

                            setWidgetComponents(7); // clock-related widget

                            txtWidth = mClockPaint.measureText(widgetText);
                            canvas.drawText(widgetText, (width / 2) - (txtWidth / 2f), clock_y, mClockPaint);

                            txtWidth = mDatePaint.measureText(widgetDescription);
                            canvas.drawText(widgetDescription, (width / 2) - (txtWidth / 2f), date_y, mDatePaint);

                        } else {

                            restoreRefreshRateFromSettings(); // restore the user's refresh rate during navigation

                            // While following a route, two orange lines mark the top and bottom
                            // edges of the Wp button area.
                            if(mFollowingRoute) { // highlight Wp button
                                // purely as design element
                                canvas.drawLine(button_wp_x1, button_wp_y1, button_wp_x2, button_wp_y1, mOrangeLinePaint);
                                canvas.drawLine(button_wp_x1, button_wp_y2, button_wp_x2, button_wp_y2, mOrangeLinePaint);
                            }

                            // draw progress bar background
                            canvas.drawLine(bars_left_margin, progress_bar_y, bars_right_margin, progress_bar_y, mProgressBackgroundPaint);

                            // draw button Wp. if pressed
                            if(mWpButtonPressed) {
                                // The pressed Wp button gets an outlined round rectangle rather
                                // than the filled highlight used elsewhere.
                                canvas.drawRoundRect(button_wp_x1, button_wp_y1, button_wp_x2, button_wp_y2, 5f, 5f, mOrangeLinePaint);
                            }

                            // draw progress bar bar
                            canvas.drawLine(bars_left_margin, progress_bar_y, (bars_left_margin + ((bars_width / mInitialDistance) * mDistanceMade)), progress_bar_y, mProgressProgressPaint);

                            // draw progress ruler
                            canvas.drawLine(dot1_start, ruler_y, dot1_end, ruler_y, mProgressRulerPaint); // 1st
                            // Ruler ticks sit near a quarter, half and three quarters of the
                            // width. The progress bar just above ends at bars_left_margin +
                            // bars_width × mDistanceMade / mInitialDistance, e.g. at 320 px 5 +
                            // 310 × 500 / 2000 = 82.5.
                            canvas.drawLine(dot2_start, ruler_y, dot2_end, ruler_y, mProgressRulerPaint); // 2nd
                            canvas.drawLine(dot3_start, ruler_y, dot3_end, ruler_y, mProgressRulerPaint); // 3rd

                            // The total line starts as "T: " and gets a distance only when
                            // following a route: the current leg distance plus distanceSubTotal.
                            // Otherwise the bare prefix is drawn.
                            String dst_total = "T: ";
                            String dst_next_maneuver;

                            if(mFollowingRoute) {
                                dst_total += WatchFaceUtil.formattedDistanceTxt(Data.mDistance + distanceSubTotal, false);
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;
                                // Even seconds draw the course icon; odd seconds draw the hint
                                // icon only when Data.mOnCourse is set, so the icons alternate on
                                // course and the course icon blinks otherwise.
                                if ((mTime.second % 2) == 0) {
                                    canvas.drawBitmap(mIcoCourse, course_icon_x, course_icon_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIcon, course_icon_x, course_icon_y, mBackgroundPaint);
                                }
                            } else {
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;
                            }

                            // Both lines end at progress_dist_left_right_margin by subtracting
                            // their measured width.
                            txtWidth = mBarsTextPaint.measureText(dst_next_maneuver);
                            canvas.drawText(dst_next_maneuver, progress_dist_left_right_margin - txtWidth, progress_y, mBarsTextPaint);

                            txtWidth = mBarsTextWhitePaint.measureText(dst_total);
                            canvas.drawText(dst_total, progress_dist_left_right_margin - txtWidth, status_line_y, mBarsTextWhitePaint);

                            // pointer drawing logic
                            canvas.save(Canvas.MATRIX_SAVE_FLAG);
                            // Rotating by target bearing minus heading turns the upward pointer
                            // toward the target relative to the direction of travel: heading 30°,
                            // bearing 90° turns it 60° clockwise. save and restore keep the
                            // rotation off everything drawn afterwards.
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            // With a bearing the pointer blinks in two shades; without one, but
                            // with a target shown, only a grey long arm is drawn.
                            if (mBearingAvailable & mShowTarget) {

                                // (s / 2f) equals (s / 2) only for even s: 14 gives 7.0 and 7, 15
                                // gives 7.5 and 7.
                                if((mTime.second / 2f) == (mTime.second / 2)) {
                                    canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintLight); // long arm
                                    canvas.drawLine(centerX, bearing_margin_2_3, width / 2, bearing_margin_1_3, mPointerPaintDark); // short arm
                                } else {
                                    canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintDark); // long arm
                                    canvas.drawLine(centerX, bearing_margin_2_3, width / 2, bearing_margin_1_3, mPointerPaintLight); // short arm
                                }

                            } else if (mShowTarget) { // global on or off
                                canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintGrey); // long arm
                            }

                            canvas.restore(); // restore previously saved canvas before rotation
                        }

                    } else { // in Ambient Mode

                        // Ambient frames ignore the chosen set and show set 1 or set 2 according
                        // to the swap flag.
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mTopLeftSet1Widget);
                        } else {
                            setWidgetComponents(mTopLeftSet2Widget);
                        }

                        canvas.drawText(widgetDescription, square_left_desc_x, top_desc_y, mWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, square_left_desc_x, top_widgets_y, mWidgetsTextPaint);

                        // TOP RIGHT
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mTopRightSet1Widget);
                        } else {
                            setWidgetComponents(mTopRightSet2Widget);
                        }
                        // Same right alignment as in interactive mode, but from set 1 or 2 only.
                        txtWidth = mWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, square_right_desc_right_margin - txtWidth, top_desc_y, mWidgetsDescriptionPaint);
                        txtWidth = mWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, square_right_desc_right_margin - txtWidth, top_widgets_y, mWidgetsTextPaint);

                        // BOTTOM LEFT
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mBottomLeftSet1Widget);
                        } else {
                            setWidgetComponents(mBottomLeftSet2Widget);
                        }
                        canvas.drawText(widgetDescription, square_left_desc_x, bottom_desc_y, mWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, square_left_desc_x, bottom_widgets_y, mWidgetsTextPaint);

                        // BOTTOM RIGHT
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mBottomRightSet1Widget);
                        } else {
                            setWidgetComponents(mBottomRightSet2Widget);
                        }
                        txtWidth = mWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, square_right_desc_right_margin - txtWidth, bottom_desc_y, mWidgetsDescriptionPaint);
                        txtWidth = mWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, square_right_desc_right_margin - txtWidth, bottom_widgets_y, mWidgetsTextPaint);

                        if(Data.mNavigateTo == 3) { // when stopped draw additional stuff - clock & date in the middle (paused mode)
                            mAmbientRefreshRateInUse = 60000;
                            mGpsRefreshTxt = "1'";

                            setWidgetComponents(7); // clock-related widget

                            txtWidth = mClockPaint.measureText(widgetText);
                            canvas.drawText(widgetText, (width / 2) - (txtWidth / 2f), clock_y, mClockPaint);

                            txtWidth = mDatePaint.measureText(widgetDescription);
                            canvas.drawText(widgetDescription, (width / 2) - (txtWidth / 2f), date_y, mDatePaint);
                        } else {

                            restoreRefreshRateFromSettings(); // restore the user's refresh rate during navigation

                            // draw progress bar bar
                            canvas.drawLine(bars_left_margin, progress_bar_ambient_y, (bars_left_margin + ((bars_width / mInitialDistance) * mDistanceMade)), progress_bar_ambient_y, mProgressProgressAmbientPaint);

                            String dst_total = "T: ";
                            String dst_next_maneuver;

                            // Ambient keeps the texts but drops the bar background, ruler and Wp
                            // outlines; only the thin bar and its labels remain.
                            if(mFollowingRoute) {
                                dst_total += WatchFaceUtil.formattedDistanceTxt(Data.mDistance + distanceSubTotal, false);
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;

                                // In ambient the course icon follows the swap state instead of the
                                // clock second, so it changes at most once per ambient refresh.
                                if(mShouldWidgetsBeCurrentlySwapped) {
                                    canvas.drawBitmap(mIcoCourseAmbient, course_icon_x, course_icon_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIconAmbient, course_icon_x, course_icon_y, mBackgroundPaint);
                                }

                            } else {
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;
                            }

                            txtWidth = mBarsTextPaint.measureText(dst_next_maneuver);
                            canvas.drawText(dst_next_maneuver, progress_dist_left_right_margin - txtWidth, progress_y, mBarsTextPaint);

                            txtWidth = mBarsTextWhitePaint.measureText(dst_total);
                            canvas.drawText(dst_total, progress_dist_left_right_margin - txtWidth, status_line_y, mBarsTextWhitePaint);
                        }

                        // draw the pointer only while refreshing and navigating
                        if((mAmbientRefreshRateInUse != 0) && (Data.mNavigateTo != 3) && (mBearingAvailable & mShowTarget)) {

                            // pointer drawing logic
                            canvas.save(Canvas.MATRIX_SAVE_FLAG);
                            // The ambient pointer is one thin white long arm in the same rotation
                            // as the interactive one, drawn only while ambient refreshes are on
                            // and a bearing exists.
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintAmbient); // long arm
                            canvas.restore(); // restore previously saved canvas before rotation
                        }
                    }
                } else { // DRAWING ON ROUND SCREEN

                    // Round layout: left texts end at round_left_widget_margin (140 px at 320) and
                    // right texts start at round_right_widget_margin (180 px), leaving a central
                    // column; bottom rows use the round y positions.
                    if(!isInAmbientMode()) {

                        // NOW -> determine and draw widgets (basically 4 lines in diff. colors with 2 rows and 2 cols)

                        // TOP LEFT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mTopLeftSet1Widget); break;
                            case 2: setWidgetComponents(mTopLeftSet2Widget); break;
                            case 3: setWidgetComponents(mTopLeftSet3Widget); break;
                        }
                        // Right-aligned against the centre column: x = 140 − text width at 320 px.
                        txtWidth = mRoundWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, round_left_widget_margin - txtWidth, top_desc_y, mRoundWidgetsDescriptionPaint);
                        txtWidth = mRoundWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, round_left_widget_margin - txtWidth, top_widgets_y, mRoundWidgetsTextPaint);

                        // TOP RIGHT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mTopRightSet1Widget); break;
                            case 2: setWidgetComponents(mTopRightSet2Widget); break;
                            case 3: setWidgetComponents(mTopRightSet3Widget); break;
                        }

                        // Right-side texts start at the margin, so no measuring is needed.
                        canvas.drawText(widgetDescription, round_right_widget_margin, top_desc_y, mRoundWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, round_right_widget_margin, top_widgets_y, mRoundWidgetsTextPaint);

                        // BOTTOM LEFT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mBottomLeftSet1Widget); break;
                            case 2: setWidgetComponents(mBottomLeftSet2Widget); break;
                            case 3: setWidgetComponents(mBottomLeftSet3Widget); break;
                        }
                        txtWidth = mRoundWidgetsDescriptionPaint.measureText(widgetDescription);
                        // Bottom rows sit at 0.8875 and 0.80625 of the height, higher than the
                        // square layout's rows.
                        canvas.drawText(widgetDescription, round_left_widget_margin - txtWidth, round_bottom_desc_y, mRoundWidgetsDescriptionPaint);
                        txtWidth = mRoundWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, round_left_widget_margin - txtWidth, round_bottom_widgets_y, mRoundWidgetsTextPaint);

                        // BOTTOM RIGHT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mBottomRightSet1Widget); break;
                            case 2: setWidgetComponents(mBottomRightSet2Widget); break;
                            case 3: setWidgetComponents(mBottomRightSet3Widget); break;
                        }
                        canvas.drawText(widgetDescription, round_right_widget_margin, round_bottom_desc_y, mRoundWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, round_right_widget_margin, round_bottom_widgets_y, mRoundWidgetsTextPaint);

                        if(Data.mNavigateTo == 3) { // when stopped draw additional stuff - clock & date in the middle (paused mode)
                            mAmbientRefreshRateInUse = 60000;
                            mGpsRefreshTxt = "1'";

                            setWidgetComponents(7); // clock-related widget

                            txtWidth = mClockPaint.measureText(widgetText);
                            canvas.drawText(widgetText, (width / 2) - (txtWidth / 2f), clock_y, mClockPaint);

                            txtWidth = mDatePaint.measureText(widgetDescription);
                            canvas.drawText(widgetDescription, (width / 2) - (txtWidth / 2f), date_y, mDatePaint);

                        } else {

                            restoreRefreshRateFromSettings(); // restore the user's refresh rate during navigation

                            // Round interactive navigation drawing repeats the square one: Wp
                            // marks, progress bar, ruler, distance texts, course icon and blinking
                            // pointer.
                            if(mFollowingRoute) { // highlight Wp button
                                // purely as design element
                                canvas.drawLine(button_wp_x1, button_wp_y1, button_wp_x2, button_wp_y1, mOrangeLinePaint);
                                canvas.drawLine(button_wp_x1, button_wp_y2, button_wp_x2, button_wp_y2, mOrangeLinePaint);
                            }

                            // draw progress bar background
                            canvas.drawLine(bars_left_margin, progress_bar_y, bars_right_margin, progress_bar_y, mProgressBackgroundPaint);

                            // draw button Wp. if pressed
                            if(mWpButtonPressed) {
                                canvas.drawRoundRect(button_wp_x1, button_wp_y1, button_wp_x2, button_wp_y2, 5f, 5f, mOrangeLinePaint);
                            }

                            // draw progress bar bar
                            canvas.drawLine(bars_left_margin, progress_bar_y, (bars_left_margin + ((bars_width / mInitialDistance) * mDistanceMade)), progress_bar_y, mProgressProgressPaint);

                            // draw progress ruler
                            canvas.drawLine(dot1_start, ruler_y, dot1_end, ruler_y, mProgressRulerPaint); // 1st
                            canvas.drawLine(dot2_start, ruler_y, dot2_end, ruler_y, mProgressRulerPaint); // 2nd
                            canvas.drawLine(dot3_start, ruler_y, dot3_end, ruler_y, mProgressRulerPaint); // 3rd

                            String dst_total = "T: ";
                            String dst_next_maneuver;

                            if(mFollowingRoute) {
                                dst_total += WatchFaceUtil.formattedDistanceTxt(Data.mDistance + distanceSubTotal, false);
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;

                                // Same alternation as the square layout: course icon on even
                                // seconds, hint icon on odd seconds when on course.
                                if ((mTime.second % 2) == 0) {
                                    canvas.drawBitmap(mIcoCourse, course_icon_x, course_icon_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIcon, course_icon_x, course_icon_y, mBackgroundPaint);
                                }
                            } else {
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;
                            }

                            txtWidth = mBarsTextPaint.measureText(dst_next_maneuver);
                            canvas.drawText(dst_next_maneuver, progress_dist_left_right_margin - txtWidth, progress_y, mBarsTextPaint);

                            txtWidth = mBarsTextWhitePaint.measureText(dst_total);
                            canvas.drawText(dst_total, progress_dist_left_right_margin - txtWidth, status_line_y, mBarsTextWhitePaint);

                            // pointer drawing logic
                            canvas.save(Canvas.MATRIX_SAVE_FLAG);
                            // Same rotation as the square layout, pivoting on the face centre.
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            if (mBearingAvailable & mShowTarget) {

                                if((mTime.second / 2f) == (mTime.second / 2)) {
                                    canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintLight); // long arm
                                    canvas.drawLine(centerX, bearing_margin_2_3, width / 2, bearing_margin_1_3, mPointerPaintDark); // short arm
                                } else {
                                    canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintDark); // long arm
                                    canvas.drawLine(centerX, bearing_margin_2_3, width / 2, bearing_margin_1_3, mPointerPaintLight); // short arm
                                }

                            } else if (mShowTarget) { // global on or off
                                canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintGrey); // long arm
                            }

                            canvas.restore(); // restore previously saved canvas before rotation
                        }
                    } else { // if Round and in Ambient Mode

                        // Round ambient widgets also come only from set 1 or 2, chosen by the swap
                        // flag.
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mTopLeftSet1Widget);
                        } else {
                            setWidgetComponents(mTopLeftSet2Widget);
                        }
                        txtWidth = mRoundWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, round_left_widget_margin - txtWidth, top_desc_y, mRoundWidgetsDescriptionPaint);
                        txtWidth = mRoundWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, round_left_widget_margin - txtWidth, top_widgets_y, mRoundWidgetsTextPaint);

                        // TOP RIGHT
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mTopRightSet1Widget);
                        } else {
                            setWidgetComponents(mTopRightSet2Widget);
                        }

                        canvas.drawText(widgetDescription, round_right_widget_margin, top_desc_y, mRoundWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, round_right_widget_margin, top_widgets_y, mRoundWidgetsTextPaint);

                        // BOTTOM LEFT
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mBottomLeftSet1Widget);
                        } else {
                            setWidgetComponents(mBottomLeftSet2Widget);
                        }
                        txtWidth = mRoundWidgetsDescriptionPaint.measureText(widgetDescription);
                        canvas.drawText(widgetDescription, round_left_widget_margin - txtWidth, round_bottom_desc_y, mRoundWidgetsDescriptionPaint);
                        txtWidth = mRoundWidgetsTextPaint.measureText(widgetText);
                        canvas.drawText(widgetText, round_left_widget_margin - txtWidth, round_bottom_widgets_y, mRoundWidgetsTextPaint);

                        // BOTTOM RIGHT
                        if(!mShouldWidgetsBeCurrentlySwapped) {
                            setWidgetComponents(mBottomRightSet1Widget);
                        } else {
                            setWidgetComponents(mBottomRightSet2Widget);
                        }
                        canvas.drawText(widgetDescription, round_right_widget_margin, round_bottom_desc_y, mRoundWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, round_right_widget_margin, round_bottom_widgets_y, mRoundWidgetsTextPaint);

                        if(Data.mNavigateTo == 3) { // when stopped draw additional stuff - clock & date in the middle (paused mode)
                            mAmbientRefreshRateInUse = 60000;
                            mGpsRefreshTxt = "1'";

                            setWidgetComponents(7); // clock-related widget

                            txtWidth = mClockPaint.measureText(widgetText);
                            canvas.drawText(widgetText, (width / 2) - (txtWidth / 2f), clock_y, mClockPaint);

                            txtWidth = mDatePaint.measureText(widgetDescription);
                            canvas.drawText(widgetDescription, (width / 2) - (txtWidth / 2f), date_y, mDatePaint);
                        } else {

                            restoreRefreshRateFromSettings(); // restore the user's refresh rate during navigation

                            // draw progress bar bar
                            canvas.drawLine(bars_left_margin, progress_bar_ambient_y, (bars_left_margin + ((bars_width / mInitialDistance) * mDistanceMade)), progress_bar_ambient_y, mProgressProgressAmbientPaint);

                            String dst_total = "T: ";
                            String dst_next_maneuver;

                            if(mFollowingRoute) {
                                dst_total += WatchFaceUtil.formattedDistanceTxt(Data.mDistance + distanceSubTotal, false);
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;

                                // Ambient course icon follows the swap state, as in the square
                                // ambient layout.
                                if(mShouldWidgetsBeCurrentlySwapped) {
                                    canvas.drawBitmap(mIcoCourseAmbient, course_icon_x, course_icon_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIconAmbient, course_icon_x, course_icon_y, mBackgroundPaint);
                                }

                            } else {
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;
                            }

                            txtWidth = mBarsTextPaint.measureText(dst_next_maneuver);
                            canvas.drawText(dst_next_maneuver, progress_dist_left_right_margin - txtWidth, progress_y, mBarsTextPaint);

                            txtWidth = mBarsTextWhitePaint.measureText(dst_total);
                            canvas.drawText(dst_total, progress_dist_left_right_margin - txtWidth, status_line_y, mBarsTextWhitePaint);
                        }

                        // draw the pointer only while refreshing and navigating
                        if((mAmbientRefreshRateInUse != 0) && (Data.mNavigateTo != 3) && (mBearingAvailable & mShowTarget)) {

                            // pointer drawing logic
                            canvas.save(Canvas.MATRIX_SAVE_FLAG);
                            // Thin ambient pointer, only while ambient refresh is on and a bearing
                            // exists.
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintAmbient); // long arm
                            canvas.restore(); // restore previously saved canvas before rotation
                        }
                    }
                }

                // Drawn last so the waypoint hint sits on top of the widgets; it stays until a tap
                // or a return to interactive mode clears Data.reachedWptFinalHint.
                if(Data.reachedWptFinalHint != null) {
                    // display both active and ambient hint

                    if (isInAmbientMode()) {
                        // A missing bitmap for the current mode skips the hint for that frame.
                        if (mHintBitmapAmbient != null) {
                            canvas.drawBitmap(mHintBitmapAmbient, hintX, hintY, mBackgroundPaint); // draw hint icons
                        }
                    } else {
                        if (mHintBitmap != null) {
                            canvas.drawBitmap(mHintBitmap, hintX, hintY, mBackgroundPaint); // draw hint icons
                        }
                    }
                }

            } else {

                if(mGPSAccuracyCurrent != 0) { // during pause turn off gps aggressive tracking
                    ChangeLocationAccuracy(0);
                }

                // Marks the frame as stopped so onTapCommand uses the stopped-face hit areas.
                mStoppedWatchFace = true;
                // Data.analogLayout was read from preferences in onCreate.
                if (Data.analogLayout) {
                    drawStoppedAnalogWatchFace(canvas);
                } else {
                    drawStoppedDigitalWatchFace(canvas);
                }
            }
        }

        /**
         * Starts the receivers, the Play services connection and the time-zone refresh when shown;
         * when hidden it removes listeners and location updates, disconnects and unregisters
         * receivers. updateTimer then starts or stops the tick chains for the new visibility.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }
            if (visible) {
                registerReceiver();

                // Connecting is asynchronous; onConnected adds the data listener and the location
                // request once it succeeds.
                mGoogleApiClient.connect();

                registerBattery();

                // Update time zone in case it changed
                mTime.clear(TimeZone.getDefault().getID());
                // Reloads the time after switching mTime to the current default zone, in case it
                // changed while hidden.
                mTime.setToNow();

                mSetTxt = "Set " + String.valueOf(mActiveWidgetsSet);
            } else {
                // Listeners can only be removed through a connected client, so a client that never
                // connected is left alone.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);

                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

                    mGoogleApiClient.disconnect();
                }

                unregisterBattery();

                unregisterReceiver();
            }
            updateTimer();
        }

        /**
         * Runs once the surface size is known: reloads the saved track, prepares the stats file,
         * scales bitmaps, computes every layout position as a fraction of the size and sets text
         * sizes. It ends by putting navigation into the stopped state 3.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // Starts from an empty track. The default file is read only when permission is granted
            // and the path was set before; the first run only sets the path, so the track stays
            // empty.
            Data.mGpx = new Gpx();
            if (ActivityCompat.checkSelfPermission(ActiveWatchFace.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (Data.defaultGpxFile != null) {
                    Data.mGpx = RamblerGpxFileIo.parseIn(Data.defaultGpxFile);
                    Data.mGpx.resetIsChanged();
                } else {
                    Data.defaultGpxFile = new File(Environment.getExternalStorageDirectory() + "/ramblerPro.gpx");
                }
                // The stats file is set up once: its path is set and the current statistics are
                // written through the properties under "Statistics".
                if (Data.defaultStatsFile == null) {
                    Data.defaultStatsFile = new File(Environment.getExternalStorageDirectory() + "/ramblerPro.stats");
                    Data.ramblerProperties.setProperty("Statistics", RSON.stringifyStats(Data.stats));
                    saveProperties(Data.ramblerProperties, Data.defaultStatsFile.toString(), "Statistics");
                }
            }

            // Hint icon side: 0.08125 × 320 = 26 px.
            hint_icons_dim = 0.08125f * (float) width;
            scaleHintBitmaps(width, height);

            // Each scaled copy is rebuilt only if missing or of a different size, so repeated
            // surface changes at the same size reuse it.
            if ((mSAnalogBgScaled == null) ||
                    (mSAnalogBgScaled.getWidth() != width) || (mSAnalogBgScaled.getHeight() != height)) {
                mSAnalogBgScaled = Bitmap.createScaledBitmap(mSAnalogBg, width, height, true /* filter */);
            }
            if ((mSAnalogBgSquareScaled == null) ||
                    (mSAnalogBgSquareScaled.getWidth() != width) || (mSAnalogBgSquareScaled.getHeight() != height)) {
                mSAnalogBgSquareScaled = Bitmap.createScaledBitmap(mSAnalogSquareBg, width, height, true /* filter */);
            }

            // Hands are scaled to full height and a narrow width, 0.05625 × 320 = 18 px, so
            // rotating them about the face centre moves them like clock hands.
            if ((mSAnalogHourScaled == null) ||
                    (mSAnalogHourScaled.getWidth() != (int) (width * 0.05625F)) || (mSAnalogHourScaled.getHeight() != height)) {
                mSAnalogHourScaled = Bitmap.createScaledBitmap(mSAnalogHour, (int) (width * 0.05625F), height, true /* filter */);
            }

            if ((mSAnalogMinuteScaled == null) ||
                    (mSAnalogMinuteScaled.getWidth() != (int) (width * 0.05625F)) || (mSAnalogMinuteScaled.getHeight() != height)) {
                mSAnalogMinuteScaled = Bitmap.createScaledBitmap(mSAnalogMinute, (int) (width * 0.05625F), height, true /* filter */);
            }

            // Second hand width 0.0375 × 320 = 12 px.
            if ((mSAnalogSecondScaled == null) ||
                    (mSAnalogSecondScaled.getWidth() != (int) (width * 0.0375F)) || (mSAnalogSecondScaled.getHeight() != height)) {
                mSAnalogSecondScaled = Bitmap.createScaledBitmap(mSAnalogSecond, (int) (width * 0.0375F), height, true /* filter */);
            }

            if ((mSAnalogBgAmbientScaled == null) ||
                    (mSAnalogBgAmbientScaled.getWidth() != width) || (mSAnalogBgAmbientScaled.getHeight() != height)) {
                mSAnalogBgAmbientScaled = Bitmap.createScaledBitmap(mSAnalogBgAmbient, width, height, true /* filter */);
            }
            if ((mSAnalogBgSquareAmbientScaled == null) ||
                    (mSAnalogBgSquareAmbientScaled.getWidth() != width) || (mSAnalogBgSquareAmbientScaled.getHeight() != height)) {
                mSAnalogBgSquareAmbientScaled = Bitmap.createScaledBitmap(mSAnalogBgSquareAmbient, width, height, true /* filter */);
            }
            if ((mSDigitalBgScaled == null) ||
                    (mSDigitalBgScaled.getWidth() != width) || (mSDigitalBgScaled.getHeight() != height)) {
                mSDigitalBgScaled = Bitmap.createScaledBitmap(mSDigitalBg, width, height, true /* filter */);
            }
            if ((mSDigitalSquareBgScaled == null) ||
                    (mSDigitalSquareBgScaled.getWidth() != width) || (mSDigitalSquareBgScaled.getHeight() != height)) {
                mSDigitalSquareBgScaled = Bitmap.createScaledBitmap(mSDigitalSquareBg, width, height, true /* filter */);
            }
            if ((mSDigitalBgAmbientScaled == null) ||
                    (mSDigitalBgAmbientScaled.getWidth() != width) || (mSDigitalBgAmbientScaled.getHeight() != height)) {
                mSDigitalBgAmbientScaled = Bitmap.createScaledBitmap(mSDigitalBgAmbient, width, height, true /* filter */);
            }
            if ((mSDigitalSquareBgAmbientScaled == null) ||
                    (mSDigitalSquareBgAmbientScaled.getWidth() != width) || (mSDigitalSquareBgAmbientScaled.getHeight() != height)) {
                mSDigitalSquareBgAmbientScaled = Bitmap.createScaledBitmap(mSDigitalSquareBgAmbient, width, height, true /* filter */);
            }

            // Ambient hour hand is wider: 0.1 × 320 = 32 px.
            if ((mSAnalogHourAmbientScaled == null) ||
                    (mSAnalogHourAmbientScaled.getWidth() != (int) (width * 0.1F)) || (mSAnalogHourAmbientScaled.getHeight() != height)) {
                mSAnalogHourAmbientScaled = Bitmap.createScaledBitmap(mSAnalogHourAmbient, (int) (width * 0.1F), height, true /* filter */);
            }

            if ((mSAnalogMinuteAmbientScaled == null) ||
                    (mSAnalogMinuteAmbientScaled.getWidth() != (int) (width * 0.05625F)) || (mSAnalogMinuteAmbientScaled.getHeight() != height)) {
                mSAnalogMinuteAmbientScaled = Bitmap.createScaledBitmap(mSAnalogMinuteAmbient, (int) (width * 0.05625F), height, true /* filter */);
            }

            // Stopped-face widget icons: 0.125 × 320 = 40 px wide and 0.078125 × 320 = 25 px high.
            if (swIconBatteryScaled == null || (swIconBatteryScaled.getWidth() != (int) (width * 0.125F) ||
                    swIconBatteryScaled.getHeight() != (int) (height * 0.078125F))) {
                swIconBatteryScaled = Bitmap.createScaledBitmap(swIconBattery, (int) (width * 0.125F), (int) (height * 0.078125F), true);
            }

            if (swIconStepsScaled == null || (swIconStepsScaled.getWidth() != (int) (width * 0.125F) ||
                    swIconStepsScaled.getHeight() != (int) (height * 0.078125F))) {
                swIconStepsScaled = Bitmap.createScaledBitmap(swIconSteps, (int) (width * 0.125F), (int) (height * 0.078125F), true);
            }

            if (swIconSunScaled == null || (swIconSunScaled.getWidth() != (int) (width * 0.125F) ||
                    swIconSunScaled.getHeight() != (int) (height * 0.078125F))) {
                swIconSunScaled = Bitmap.createScaledBitmap(swIconSun, (int) (width * 0.125F), (int) (height * 0.078125F), true);
            }

            if (swIconMoonScaled == null || (swIconMoonScaled.getWidth() != (int) (width * 0.125F) ||
                    swIconMoonScaled.getHeight() != (int) (height * 0.078125F))) {
                swIconMoonScaled = Bitmap.createScaledBitmap(swIconMoon, (int) (width * 0.125F), (int) (height * 0.078125F), true);
            }

            // Navigate, resume, pause and menu icons are 0.15625 × 320 = 50 px square.
            if (swIconNavigateScaled == null || (swIconNavigateScaled.getWidth() != (int) (width * 0.15625F) ||
                    swIconNavigateScaled.getHeight() != (int) (height * 0.15625F))) {
                swIconNavigateScaled = Bitmap.createScaledBitmap(swIconNavigate, (int) (width * 0.15625F), (int) (height * 0.15625F), true);
            }

            if (swIconNavigateAmbientScaled == null || (swIconNavigateAmbientScaled.getWidth() != (int) (width * 0.15625F) ||
                    swIconNavigateAmbientScaled.getHeight() != (int) (height * 0.15625F))) {
                swIconNavigateAmbientScaled = Bitmap.createScaledBitmap(swIconNavigateAmbient, (int) (width * 0.15625F), (int) (height * 0.15625F), true);
            }

            if (swIconResumeScaled == null || (swIconResumeScaled.getWidth() != (int) (width * 0.15625F) ||
                    swIconResumeScaled.getHeight() != (int) (height * 0.15625F))) {
                swIconResumeScaled = Bitmap.createScaledBitmap(swIconResume, (int) (width * 0.15625F), (int) (height * 0.15625F), true);
            }

            if (swIconResumeAmbientScaled == null || (swIconResumeAmbientScaled.getWidth() != (int) (width * 0.15625F) ||
                    swIconResumeAmbientScaled.getHeight() != (int) (height * 0.15625F))) {
                swIconResumeAmbientScaled = Bitmap.createScaledBitmap(swIconResumeAmbient, (int) (width * 0.15625F), (int) (height * 0.15625F), true);
            }

            if (lv_pause_scaled == null || (lv_pause_scaled.getWidth() != (int) (width * 0.15625F) ||
                    lv_pause_scaled.getHeight() != (int) (height * 0.15625F))) {
                lv_pause_scaled = Bitmap.createScaledBitmap(lv_pause, (int) (width * 0.15625F), (int) (height * 0.15625F), true);
            }

            if (lv_menu_scaled == null || (lv_menu_scaled.getWidth() != (int) (width * 0.15625F) ||
                    lv_menu_scaled.getHeight() != (int) (height * 0.15625F))) {
                lv_menu_scaled = Bitmap.createScaledBitmap(lv_menu, (int) (width * 0.15625F), (int) (height * 0.15625F), true);
            }

            // Location icon is square with both sides from the width: 0.06875 × 320 = 22 px.
            if (mLocationScaled == null || (mLocationScaled.getWidth() != (int) (width * 0.06875F) ||
                    mLocationScaled.getHeight() != (int) (width * 0.06875F))) {
                mLocationScaled = Bitmap.createScaledBitmap(mLocation, (int) (width * 0.06875F), (int) (width * 0.06875F), true);
            }

            if (mLocationAmbientScaled == null || (mLocationAmbientScaled.getWidth() != (int) (width * 0.06875F) ||
                    mLocationAmbientScaled.getHeight() != (int) (width * 0.06875F))) {
                mLocationAmbientScaled = Bitmap.createScaledBitmap(mLocationAmbient, (int) (width * 0.06875F), (int) (width * 0.06875F), true);
            }

            /********************************   Scaling hint bitmaps    **************************************/

            int icon_dim = (int) (0.08125F * width);

            // Swap icon uses the integer side, 26 px at 320.
            if (mSwapScaled == null || (mSwapScaled.getWidth() != icon_dim ||
                    mSwapScaled.getHeight() != icon_dim)) {
                mSwapScaled = Bitmap.createScaledBitmap(mSwap, icon_dim, icon_dim, true);
            }

            // Course and waypoint icons are squares of hint_icons_dim, e.g. 26 px on a 320 px
            // face.
            if (mIcoOnCourseScaled == null || (mIcoOnCourseScaled.getWidth() != hint_icons_dim ||
                    mIcoOnCourseScaled.getHeight() != hint_icons_dim)) {
                mIcoOnCourseScaled = Bitmap.createScaledBitmap(mIcoOnCourse, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoOnCourseAmbientScaled == null || (mIcoOnCourseAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoOnCourseAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoOnCourseAmbientScaled = Bitmap.createScaledBitmap(mIcoOnCourseAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoDivergingScaled == null || (mIcoDivergingScaled.getWidth() != hint_icons_dim ||
                    mIcoDivergingScaled.getHeight() != hint_icons_dim)) {
                mIcoDivergingScaled = Bitmap.createScaledBitmap(mIcoDiverging, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoDivergingAmbientScaled == null || (mIcoDivergingAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoDivergingAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoDivergingAmbientScaled = Bitmap.createScaledBitmap(mIcoDivergingAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoConvergingScaled == null || (mIcoConvergingScaled.getWidth() != hint_icons_dim ||
                    mIcoConvergingScaled.getHeight() != hint_icons_dim)) {
                mIcoConvergingScaled = Bitmap.createScaledBitmap(mIcoConverging, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoConvergingAmbientScaled == null || (mIcoConvergingAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoConvergingAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoConvergingAmbientScaled = Bitmap.createScaledBitmap(mIcoConvergingAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoCourseBlankScaled == null || (mIcoCourseBlankScaled.getWidth() != hint_icons_dim ||
                    mIcoCourseBlankScaled.getHeight() != hint_icons_dim)) {
                mIcoCourseBlankScaled = Bitmap.createScaledBitmap(mIcoCourseBlank, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptLeftScaled == null || (mIcoWptLeftScaled.getWidth() != hint_icons_dim ||
                    mIcoWptLeftScaled.getHeight() != hint_icons_dim)) {
                mIcoWptLeftScaled = Bitmap.createScaledBitmap(mIcoWptLeft, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptsLeftScaled == null || (mIcoWptsLeftScaled.getWidth() != hint_icons_dim ||
                    mIcoWptsLeftScaled.getHeight() != hint_icons_dim)) {
                mIcoWptsLeftScaled = Bitmap.createScaledBitmap(mIcoWptsLeft, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptvLeftScaled == null || (mIcoWptvLeftScaled.getWidth() != hint_icons_dim ||
                    mIcoWptvLeftScaled.getHeight() != hint_icons_dim)) {
                mIcoWptvLeftScaled = Bitmap.createScaledBitmap(mIcoWptvLeft, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptLeftAmbientScaled == null || (mIcoWptLeftAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptLeftAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptLeftAmbientScaled = Bitmap.createScaledBitmap(mIcoWptLeftAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptsLeftAmbientScaled == null || (mIcoWptsLeftAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptsLeftAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptsLeftAmbientScaled = Bitmap.createScaledBitmap(mIcoWptsLeftAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptvLeftAmbientScaled == null || (mIcoWptvLeftAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptvLeftAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptvLeftAmbientScaled = Bitmap.createScaledBitmap(mIcoWptvLeftAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptRightScaled == null || (mIcoWptRightScaled.getWidth() != hint_icons_dim ||
                    mIcoWptRightScaled.getHeight() != hint_icons_dim)) {
                mIcoWptRightScaled = Bitmap.createScaledBitmap(mIcoWptRight, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptsRightScaled == null || (mIcoWptsRightScaled.getWidth() != hint_icons_dim ||
                    mIcoWptsRightScaled.getHeight() != hint_icons_dim)) {
                mIcoWptsRightScaled = Bitmap.createScaledBitmap(mIcoWptsRight, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptvRightScaled == null || (mIcoWptvRightScaled.getWidth() != hint_icons_dim ||
                    mIcoWptvRightScaled.getHeight() != hint_icons_dim)) {
                mIcoWptvRightScaled = Bitmap.createScaledBitmap(mIcoWptvRight, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptRightAmbientScaled == null || (mIcoWptRightAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptRightAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptRightAmbientScaled = Bitmap.createScaledBitmap(mIcoWptRightAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptsRightAmbientScaled == null || (mIcoWptsRightAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptsRightAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptsRightAmbientScaled = Bitmap.createScaledBitmap(mIcoWptsRightAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptvRightAmbientScaled == null || (mIcoWptvRightAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptvRightAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptvRightAmbientScaled = Bitmap.createScaledBitmap(mIcoWptvRightAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptStopScaled == null || (mIcoWptStopScaled.getWidth() != hint_icons_dim ||
                    mIcoWptStopScaled.getHeight() != hint_icons_dim)) {
                mIcoWptStopScaled = Bitmap.createScaledBitmap(mIcoWptStop, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptStopAmbientScaled == null || (mIcoWptStopAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptStopAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptStopAmbientScaled = Bitmap.createScaledBitmap(mIcoWptStopAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptStraightScaled == null || (mIcoWptStraightScaled.getWidth() != hint_icons_dim ||
                    mIcoWptStraightScaled.getHeight() != hint_icons_dim)) {
                mIcoWptStraightScaled = Bitmap.createScaledBitmap(mIcoWptStraight, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptStraightAmbientScaled == null || (mIcoWptStraightAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptStraightAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptStraightAmbientScaled = Bitmap.createScaledBitmap(mIcoWptStraightAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptBackScaled == null || (mIcoWptBackScaled.getWidth() != hint_icons_dim ||
                    mIcoWptBackScaled.getHeight() != hint_icons_dim)) {
                mIcoWptBackScaled = Bitmap.createScaledBitmap(mIcoWptBack, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            if (mIcoWptBackAmbientScaled == null || (mIcoWptBackAmbientScaled.getWidth() != hint_icons_dim ||
                    mIcoWptBackAmbientScaled.getHeight() != hint_icons_dim)) {
                mIcoWptBackAmbientScaled = Bitmap.createScaledBitmap(mIcoWptBackAmbient, (int) hint_icons_dim, (int) hint_icons_dim, true);
            }

            // The course icon starts blank; onLocationChanged sets it back to blank whenever
            // movement stops.
            mIcoCourse = mIcoCourseBlankScaled;
            mIcoCourseAmbient = mIcoCourseBlankScaled;

            // The subtracted widths are those of the scaled hands: 0.05625 × 320 = 18 at a 320 px
            // face, so (320 − 18) / 2 = 151 puts the hand's left edge there to centre it.
            sa_active_hands_x = ((float) width - (int) (width * 0.05625F)) / 2.0f;
            // The second hand is scaled at 0.0375 × 320 = 12 px; (320 − 12) / 2 = 154.
            sa_second_hand_x = ((float) width - (int) (width * 0.0375F)) / 2.0f;
            sa_ambient_minute_hand_x = ((float) width - (int) (width * 0.05625F)) / 2.0f;
            // The ambient hour hand is scaled at 0.1 × 320 = 32 px; (320 − 32) / 2 = 144.
            sa_ambient_hour_hand_x = ((float) width - (int) (width * 0.1F)) / 2.0f;
            // Analog date lines at 0.25625 and 0.340625 of the height: 82 and 109 px at 320.
            sa_weekday_y = 0.25625f * (float) height;
            sa_day_y = 0.340625f * (float) height;
            sa_upper_widgets_txt_y = 0.5625f * (float) height;
            sa_upper_widgets_txt_ambient_y = 0.525f * (float) height;
            // Stopped-face widget text is centred on these x positions, 91 and 227 px at 320.
            sa_left_widget_center_x = 0.284375f * (float) width;
            sa_right_widget_center_x = 0.709375f * (float) width;
            // Stopped-face icon positions: left icon at 71 px, right at 207 px, both 130 px down
            // at 320.
            sw_left_icon_x = 0.221875f * (float) width;
            sw_right_icon_x = 0.646875f * (float) width;
            sw_upper_icons_y = 0.40625f * (float) height;
            sw_bottom_icon_x = 0.421875f * (float) width;
            sw_bottom_icon_y = 0.640625f * (float) height;
            sw_digital_time_y = 0.26875F * (float) height;
            sw_digital_date_y = 0.346875F * (float) height;
            sw_digital_seconds_y = 0.54375F * (float) height;
            // Pause and menu buttons share x = 135 px at 320; their hit boxes below span 135 to
            // 185.
            lv_buttons_x = 0.421875f * (float) width;
            lv_pause_y = 0.15f * (float) height;
            lv_menu_y = 0.64375f * (float) height;
            lv_refresh_y = 0.84375f * (float) height;

            // Square layout margins 10 px and 310 px at 320; left texts start at the first, right
            // texts end at the second.
            square_left_desc_x = 0.03125f * (float) width;
            square_right_desc_right_margin = 0.96875f * (float) width;
            square_left_widgets_center_x = 0.25f * (float) width;
            square_right_widgets_center_x = 0.75f * (float) width;
            // Square rows: labels at 50 and 312 px, values at 110 and 268 px at 320.
            top_desc_y = 0.15625f * (float) height;
            bottom_desc_y = 0.975f * (float) height;
            bottom_desc_ambient_y = 0.60625f * (float) height;
            top_widgets_y = 0.34375f * (float) height;
            bottom_widgets_y = 0.8375f * (float) height;
            progress_dist_left_right_margin = 0.96875f * (float) height;
            target_declination_left_margin = 0.46875f * (float) width;
            target_declination_right_margin = 0.53125f * (float) width;
            progress_y = 0.48125f * (float) height;
            clock_y = 0.54375f * (float) height;
            date_y = 0.6375f * (float) height;
            declination_y = 0.634375f * (float) height;
            declination_ambient_y = 0.625f * (float) height;
            battery_y = 0.73125f * (float) height;
            refresh_y = 0.825f * (float) height;

            // Round margins 0.4375 and 0.5625 of the width give 140 and 180 px at 320, a 40 px gap
            // around the centre.
            round_left_widget_margin = 0.4375f * (float) width;
            round_right_widget_margin = 0.5625f * (float) width;
            round_left_description_margin = 0.46875f * (float) width;
            round_right_description_margin = 0.53125f * (float) width;
            round_bottom_widgets_y = 0.80625f * (float) height;
            round_bottom_desc_y = 0.8875f * (float) height;
            round_refresh_y = 0.740625f * (float) height;
            // The bar spans 5 to 315 px at 320 and its width is 310, so full progress ends exactly
            // at bars_right_margin: 5 + 310 = 315.
            bars_width = 0.96875f * (float) width;
            declination_bar_y = 0.584375f * (float) height;
            declination_bar_width = 0.46875f * (float) width;
            // Interactive bar at 143 px and ambient bar at 165 px at 320; the ruler sits at 161
            // px.
            progress_bar_y = 0.446875f * (float) height;
            progress_bar_ambient_y = 0.515625f * (float) height;
            ruler_y = 0.503125f * (float) height;
            bars_left_margin = 0.015625f * (float) width;
            bars_right_margin = 0.984375f * (float) width;
            // Ruler tick segments: 80–84, 158–162 and 236–240 px at 320.
            dot1_start = 0.25f * (float) width;
            dot1_end = 0.2625f * (float) width;
            dot2_start = 0.49375f * (float) width;
            dot2_end = 0.50625f * (float) width;
            dot3_start = 0.7375f * (float) width;
            dot3_end = 0.75f * (float) width;
            sw_left_center_x = 0.284375f * (float) width;
            sw_right_center_x = 0.7125f * (float) width;
            sw_bottom_center_y = 0.71875F * (float) height;
            // Highlight circles of radius 40 px at 320 behind pressed stopped-face widgets.
            sw_highlight_radius = 0.125F * (float) width;
            // Hit boxes for the stopped-face widgets; left and right share the same y span, and
            // the bottom box starts where they end.
            sw_left_x1 = 0.15625F * (float) width;
            sw_left_x2 = 0.39375F * (float) width;
            sw_left_y1 = 0.371875F * (float) height;
            sw_left_y2 = 0.609375F * (float) height;
            sw_right_x1 = 0.60625F * (float) width;
            sw_right_x2 = 0.8375F * (float) width;
            sw_right_y1 = sw_left_y1;
            sw_right_y2 = sw_left_y2;
            sw_bottom_x1 = 0.39375F * (float) width;
            sw_bottom_x2 = 0.60625F * (float) width;
            sw_bottom_y1 = 0.609375F * (float) height;
            sw_bottom_y2 = 0.85F * (float) height;

            // Set button hit box 4–72 px wide and 165–217 px high at 320.
            button_set_x1 = 0.0125F * (float) width;
            button_set_x2 = 0.225F * (float) width;
            button_set_y1 = 0.515625F * (float) height;
            button_set_y2 = 0.678125F * (float) height;

            // Wp button hit box; inWpButtonArea accepts it only while following a route.
            button_wp_x1 = 0.46875F * (float) width;
            button_wp_x2 = 0.709375F * (float) width;
            button_wp_y1 = 0.371875F * (float) height;
            button_wp_y2 = 0.521875F * (float) height;

            // Pause and menu hit boxes share x from 135 to 185 px at 320; pause covers 48–98 px in
            // y and menu 206–256 px.
            lv_buttons_x1 = 0.421875f * (float) width;
            lv_buttons_x2 = 0.578125F * (float) width;
            lv_pause_y1 = 0.15F * (float) height;
            lv_pause_y2 = 0.30625F * (float) height;
            lv_menu_y1 = 0.64375F * (float) height;
            lv_menu_y2 = 0.8F * (float) height;

            // Pointer arms: the long arm runs from the centre up to 14 px from the top at 320; the
            // short arm runs between 112 and 57 px.
            bearing_margin_top = 0.04375F * (float) height;
            bearing_margin_1_3 = 0.178125F * (float) height;
            bearing_margin_2_3 = 0.35F * (float) height;
            bearing_margin_half = 0.296875F * (float) height;

            // Course icon position just below the centre, 144 by 178 px at 320.
            course_icon_x = 0.45F * (float) width;
            course_icon_y = 0.55625F * (float) height;

            location_x = 0.3125F * (float) width;
            location_y = 0.5625F * (float) width;

            // Status line shared by the set label, battery text and total distance, 200 px down at
            // 320.
            status_line_y = 0.625F * (float) height;
            status_battery_x = 0.23125F * (float) width;
            status_set_x = 0.0375F * (float) width;

            // Paused panel on the stopped face, 50–270 px wide and 209–254 px high at 320, with
            // text lines at 228 and 248 px.
            paused_rect_x1 = 0.15625F * (float) width;
            paused_rect_x2 = 0.84375F * (float) width;
            paused_rect_y1 = 0.653125F * (float) height;
            paused_rect_y2 = 0.79375F * (float) height;
            paused_line1_y = 0.7125F * (float) height;
            paused_line2_y = 0.775F * (float) height;
            paused_left_x = 0.34375F * (float) width;
            paused_right_x = 0.65625F * (float) width;

            // Text sizes come from dimension resources, so they follow screen density rather than
            // the surface size.
            Resources resources = getResources();
            float widgetTextSize = resources.getDimension(R.dimen.lv_widget_text_size);
            float roundWidgetTextSize = resources.getDimension(R.dimen.lv_round_widget_text_size);
            float widgetDescriptionSize = resources.getDimension(R.dimen.lv_widget_description_size);
            float progressTextSize = resources.getDimension(R.dimen.lv_progress_text_size);
            float roundWidgetDescriptionSize = resources.getDimension(R.dimen.lv_round_widget_description_size);
            float barsTextSize = resources.getDimension(R.dimen.lv_bars_text_size);
            float clockTextSize = resources.getDimension(R.dimen.lv_clock_text_size);
            float dateTextSize = resources.getDimension(R.dimen.lv_date_text_size);
            float batteryTextSize = resources.getDimension(R.dimen.lv_battery_text_size);
            float refreshTextSize = resources.getDimension(R.dimen.lv_refresh_text_size);

            float aDateTextSize = resources.getDimension(R.dimen.analog_date_text_size);

            float swWidgetsTextSize = resources.getDimension(R.dimen.sw_widgets_text_size);
            float swWidgetsTextSizeAmbient = resources.getDimension(R.dimen.sw_widgets_text_size_ambient);
            float swDigitalTimeTextSize = resources.getDimension(R.dimen.digital_time_text_size);
            float swDigitalDateTextSize = resources.getDimension(R.dimen.digital_date_text_size);
            float swDigitalSecondsTextSize = resources.getDimension(R.dimen.digital_seconds_text_size);

            mWidgetsTextPaint.setTextSize(widgetTextSize);
            mRoundWidgetsTextPaint.setTextSize(roundWidgetTextSize);
            mWidgetsDescriptionPaint.setTextSize(widgetDescriptionSize);
            mRoundWidgetsDescriptionPaint.setTextSize(roundWidgetDescriptionSize);
            mBarsTextPaint.setTextSize(progressTextSize);
            mBarsTextWhitePaint.setTextSize(progressTextSize);
            mClockPaint.setTextSize(clockTextSize);
            mDatePaint.setTextSize(dateTextSize);
            mDeclinationPaint.setTextSize(barsTextSize);
            mBatteryTxtPaint.setTextSize(batteryTextSize);
            mRefreshTxtPaint.setTextSize(refreshTextSize);
            mRefreshTxtOrangePaint.setTextSize(refreshTextSize);

            mSWWidgetsTextPaint.setTextSize(swWidgetsTextSize);
            mSWWidgetsTextAmbientPaint.setTextSize(swWidgetsTextSizeAmbient);

            mAnalogDatePaint.setTextSize(aDateTextSize);

            mDigitalTimePaint.setTextSize(swDigitalTimeTextSize);
            mDigitalDatePaint.setTextSize(swDigitalDateTextSize);
            mDigitalSecondsPaint.setTextSize(swDigitalSecondsTextSize);

            // Every surface change leaves navigation stopped, so the stopped face shows until a
            // target is chosen; if the previous target was not 3, the next onDraw also clears the
            // stats for the stop.
            Data.mNavigateTo = 3;
        }

        /**
         * Registers the time-zone receiver once; the flag makes repeated calls harmless.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            ActiveWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Unregisters only if registered, so hiding twice does not throw.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            ActiveWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Cancels all three tick chains and restarts whichever the current state calls for.
         * Calling it twice does not double the ticks, so it is called after any change to
         * visibility, ambient mode or refresh settings.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            mUpdateAmbientScreenHandler.removeMessages(MSG_UPDATE_TIME);
            mSwapWidgetsScreenHandler.removeMessages(MSG_UPDATE_TIME);

            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
            if (shouldAmbientBeRefreshed()) {
                mUpdateAmbientScreenHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
            if (shouldWidgetsBeSwapped()) {
                mSwapWidgetsScreenHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Interactive tick runs only while visible and not ambient.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Ambient refreshes run only while visible, ambient, navigating, not paused, and with a
         * rate of at most 60000 ms.
         */
        private boolean shouldAmbientBeRefreshed() {
            return isVisible() && isInAmbientMode()
                    && (Data.mNavigateTo!= 3)
                    && !mIsPaused
                    && mAmbientRefreshRateInUse <60001;
        }

        /**
         * Swapping needs the same state as an ambient refresh, with 999 seconds meaning off.
         */
        private boolean shouldWidgetsBeSwapped() {
            return isVisible() && isInAmbientMode()
                    && (Data.mNavigateTo!= 3)
                    && !mIsPaused
                    && mSwapFrequencyCurrent !=999;
        }

        /**
         * Single entry for step bookkeeping, synchronized on the engine. Negative sentinels choose
         * the day-change check or the start-up consistency check; any other value is a raw counter
         * reading stored as the latest count. Every pass ends by refreshing the saved text copies.
         */
        private synchronized void updateStepData(int currentCount) {
            if(mSettings!=null) {
                if (currentCount==CALLED_FROM_TIME_UPDATE) {
                    // Day key year × 10000 + month × 100 + day, with Time.month counting from 0,
                    // so later days give larger keys.
                    int newDay = mTime.year * 10000 + mTime.month * 100 + mTime.monthDay;
                    today = String.valueOf(newDay);
                    //If first sensor event of the new day
                    if (newDay > mSettings.getInt(PREF_CUR_DAY, 0) || newDay < mSettings.getInt(PREF_CUR_DAY, 0)-1) {
                        // A later day, or a stored day more than one ahead, takes the last raw
                        // count as the day's start, so today's steps restart from 0; the new key
                        // is stored with it.
                        int midnightStepCount = mSettings.getInt(PREF_LAST_STEPS, 0);
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt(PREF_CUR_DAY, newDay);
                        editor.putInt(PREF_MIDNIGHT_STEPS, midnightStepCount);
                        editor.apply();
                    }
                }
                else if (currentCount==CALLED_FROM_ON_CREATE) {
                    int lastSteps=mSettings.getInt(PREF_LAST_STEPS, 0);
                    int midnightSteps=mSettings.getInt(PREF_MIDNIGHT_STEPS, 0);
                    // A last count below the day's start cannot give a day total, so all three
                    // values go back to 0 and the next day check starts a fresh day.
                    if(lastSteps<midnightSteps) {
                        Log.e(TAG, "updateStepData: LAST_STEPS < MIDNIGHT_STEPS");
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt(PREF_CUR_DAY, 0);
                        editor.putInt(PREF_MIDNIGHT_STEPS, 0);
                        editor.putInt(PREF_LAST_STEPS, 0);
                        editor.apply();
                    }
                }
                else {
                    // A reading below the stored one means the counter restarted. The day's total
                    // is kept by storing its negative as the start: last 5000, start 3000 (2000
                    // today), new reading 50 gives start −2000 and last 50, and 50 − (−2000) =
                    // 2050.
                    if(currentCount<mSettings.getInt(PREF_LAST_STEPS, 0) ) {
                        int lastSteps=mSettings.getInt(PREF_LAST_STEPS, 0);
                        int midnightSteps=mSettings.getInt(PREF_MIDNIGHT_STEPS, 0);
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putInt(PREF_MIDNIGHT_STEPS, -(lastSteps-midnightSteps));
                        editor.putInt(PREF_LAST_STEPS,currentCount);
                        editor.apply();
                    }
                    else {
                        // Normal case: the day's start stays and only the latest count moves.
                        SharedPreferences.Editor editor = mSettings.edit();
                        // Save the current step count.
                        editor.putInt(PREF_LAST_STEPS, currentCount);
                        editor.apply();
                    }
                }
                savedCurrentDay = String.valueOf(mSettings.getInt(PREF_CUR_DAY, 0));
                savedLastStepCount = String.valueOf(mSettings.getInt(PREF_LAST_STEPS, 0));
                savedMidnightStepCount = String.valueOf(mSettings.getInt(PREF_MIDNIGHT_STEPS, 0));
            }
        }

        /**
         * Fetches the config item once connected. The callback loads defaults, adds missing keys,
         * writes the completed map back and applies it, so later data events carry every key.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            WatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                new WatchFaceUtil.FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap startupConfig) {
                        // If the DataItem hasn't been created yet or some keys are missing,
                        // use the default watch face config.
                        setDefaultWatchConfig();
                        setDefaultValuesForMissingConfigKeys(startupConfig);
                        // Writing the completed map back stores the default values for keys that
                        // were missing.
                        WatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);
                        updateUiForConfigDataMap(startupConfig);
                    }
                }
            );
        }

        /**
         * Every expected key gets an empty string or 0 when absent, so later reads of this map
         * find a value.
         */
        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            addStringKeyIfMissing(config, Data.KEY_ROUTE, "");
            addStringKeyIfMissing(config, Data.KEY_ROUTES, "");
            addStringKeyIfMissing(config, Data.KEY_GOOGLE_ROUTES, "");
            addStringKeyIfMissing(config, "STATISTICS", "");
            addStringKeyIfMissing(config, Data.KEY_POI, "");
            addStringKeyIfMissing(config, Data.KEY_POIS, "");
            addStringKeyIfMissing(config, "CAPTURED", "");
            addStringKeyIfMissing(config, "SETTINGS", "");
            addIntKeyIfMissing(config, "PRO_ENABLED", 0);
        }

        private void addStringKeyIfMissing(DataMap config, String key, String value) {
            if (!config.containsKey(key)) {
                config.putString(key, value);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "ADDED MISSING STRING CONFIG KEY:" +key);
                }
            }
        }

        /**
         * Adds an int key only when it is absent, leaving existing values untouched.
         */
        private void addIntKeyIfMissing(DataMap config, String key, int color) {
            if (!config.containsKey(key)) {
                config.putInt(key, color);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "ADDED MISSING INT CONFIG KEY:" +key);
                }
            }
        }

        /**
         * Dispatches each changed data item by path: config items update the UI, route and point
         * items go to updateGpx, and auto-route items to updateAutoRoutes. Deleted items are
         * skipped.
         */
        @Override  // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }
                    DataItem dataItem = dataEvent.getDataItem();
                    if (dataItem.getUri().getPath().equals(Utils.PATH_WITH_FEATURE)) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        DataMap config = dataMapItem.getDataMap();
                        updateUiForConfigDataMap(config);
                    }
                    // Route and point items take the same path into updateGpx.
                    if (dataItem.getUri().getPath().equals("/Rambler/routes")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        final DataMap dataMap = dataMapItem.getDataMap();
                        updateGpx(dataMap);
                    }
                    if (dataItem.getUri().getPath().equals("/Rambler/autoroutes")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        final DataMap dataMap = dataMapItem.getDataMap();
                        Log.d(TAG, "============== ActiveWatchFace received /Rambler/autoroutes");
                        updateAutoRoutes(dataMap);
                    }
                    if (dataItem.getUri().getPath().equals("/Rambler/pois")) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        final DataMap dataMap = dataMapItem.getDataMap();
                        updateGpx(dataMap);
                    }
                }

            } finally {
                // Closing in finally releases the buffer even if a handler throws.
                dataEvents.close();
            }
        }

        /**
         * Walks every key: SETTINGS and CAPTURED are read as strings, PRO_ENABLED as an int into
         * WatchFaceUtil.mProEnabled, and other keys pass an empty value that updateUiForKeyString
         * ignores. The face redraws once at the end, only if some key changed what is shown.
         */
        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                String value = "";
                if (configKey.equals("SETTINGS")||configKey.equals("CAPTURED"))
                    value = config.getString(configKey);
                // 1 turns the flag on; any other value turns it off.
                if (configKey.equals("PRO_ENABLED")) {
                    int state=config.getInt(configKey);
                    WatchFaceUtil.mProEnabled=state==1;
                }
                if (updateUiForKeyString(configKey, value)) {
                    uiUpdated = true;
                }
            }
            if (uiUpdated) {
                invalidate();
            }
        }

        /**
         * Reads only the auto-route key. A valid payload is parsed into Data.receivedAutoRoutes
         * and the route list opens; "ERROR" shows a toast; an empty payload does nothing; a parse
         * failure is only logged.
         */
        private void updateAutoRoutes(final DataMap config) {
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                if(configKey.equals(Data.KEY_GOOGLE_ROUTES)) {
                    Log.d(TAG, "Updating received auto-routes");
                    // Only the text before the first "tMsTmP" marker is parsed; with no marker the
                    // whole string is used.
                    String jsonString = config.getString(Data.KEY_GOOGLE_ROUTES).split("tMsTmP")[0];
                    Log.d(TAG, "jsonString = [ "+jsonString+" ]");
                    if (StringUtils.hasText(jsonString)) {
                        try {
                            Log.d(TAG, "Parsing auto-routes...");
                            if (!jsonString.equals("ERROR")) {
                                Data.receivedAutoRoutes = RSON.parseRoutes(jsonString);
                                final Intent i = new Intent(ActiveWatchFace.this, DisplayAutoRoutes.class);
                                // Starting an activity from the service needs
                                // FLAG_ACTIVITY_NEW_TASK, since there is no calling activity task.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), getApplication().getString(R.string.route_impossible), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Log.d(TAG, "Error parsing auto-routes: "+e);
                        }
                    }
                }
            }
        }

        /**
         * Applies one config key and reports whether the face needs a redraw: SETTINGS returns
         * true, while CAPTURED and unknown keys return false.
         */
        private boolean updateUiForKeyString(String configKey, final String value) {
            boolean uiUpdated = true;
            switch (configKey) {
                case "SETTINGS":
                    // Empty or unparseable settings fall back to setDefaultWatchConfig before the
                    // fields below are copied from Data.watchConfig.
                    if (StringUtils.hasText(value)) {
                        try {
                            Data.watchConfig = RSON.parseWatchConfig(value);
                        } catch (Exception e) {
                            Log.d(TAG, "Error parsing config, setting defaults");
                            setDefaultWatchConfig();
                        }
                    }
                    else  {
                        setDefaultWatchConfig();
                    }
                    // Settings fan out into shared WatchFaceUtil fields and the engine's widget
                    // codes, so they take effect on the next frame.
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

                    // Codes 0, 1 and 2 give GPS and ambient intervals of 5000, 2000 and 1000 ms
                    // and history bases of 12, 30 and 60 samples; any other code keeps the
                    // previous rates.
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
                    // Restarts the tick chains so the new ambient rate applies at once.
                    updateTimer();

                    // Codes 0 to 3 give swaps every 10, 5, 2 and 1 seconds; any other code keeps
                    // the previous value.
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
                    // A 999 stays in place, so swapping remains off; otherwise the new period
                    // applies and the face redraws.
                    if (mSwapFrequencyCurrent != 999) {
                        mSwapFrequencyCurrent = mSwapFrequencyFromSettings;
                        invalidate();
                    }

                    break;
                case "CAPTURED":
                    // Captured points are kept in a track that is created on first use.
                    if (Data.mCaptured == null) {
                        Data.mCaptured = new Gpx();
                    }
                    try {
                        // Received points fill a new or empty track; one with points is kept.
                        if (StringUtils.hasText(value) && Data.mCaptured.getPoints().size() == 0) {
                            Data.mCaptured.setPoints(RSON.parsePoints(value));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Captured points do not change what is drawn, so no redraw is requested.
                    uiUpdated = false;
                    break;
                default:
                    uiUpdated = false;
                    break;
            }
            return uiUpdated;
        }

        /**
         * Handles only PRO_ENABLED, setting the flag from the value 1 and showing a toast with the
         * result; every other key reports no UI change.
         */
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

        /**
         * Adds the data listener, loads the config and sets up location: high accuracy while a
         * target is set and not reached, low power otherwise. A location request attempted while
         * disconnected takes effect here.
         */
        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            updateConfigDataItemAndUiOnStartup();

            try {
                // Exceptions from the location request are caught and logged so the connection
                // setup is not interrupted.
                if(!mTargetReached&&Data.mNavigateTo!=3)
                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                else
                    ChangeLocationAccuracy(0);
            }
            catch(Exception e) {
                Log.w(TAG, "Exception caught: "+ e);
            }
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        /**
         * Shows a toast about Play services and queries their availability; nothing retries the
         * connection here.
         */
        @Override  // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.play_services_utd),
                    Toast.LENGTH_LONG)
                    .show();
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(ActiveWatchFace.this);
        }

		// Speed made good history collection
    private void setSpeedMadeGoodHist(double speed) {
      // Ring buffer of speed made good samples with a capacity of mSpeedMadeGoodHistoryMaxLengthFromSettings times mHistoryMultiplier.
      // Once full, the entry at the write index (the oldest) is replaced. For example, with
      // capacity 3, [a,b,c] and index 0, adding d gives [d,b,c] and index 1.
      smgMaxLenght = mSpeedMadeGoodHistoryMaxLengthFromSettings * mHistoryMultiplier;
      if (mSpeedMadeGoodHist.size() == smgMaxLenght && mSpeedMadeGoodHist.size() > 0) {
        mSpeedMadeGoodHist.remove(mSpeedMadeGoodHistIndex);
      }
      mSpeedMadeGoodHist.add(mSpeedMadeGoodHistIndex++, speed);

      // The guard avoids a modulo by zero when the capacity is 0.
      if (smgMaxLenght > 0) {
        mSpeedMadeGoodHistIndex %= smgMaxLenght;
      }
    }

    private double findAverageSpeedMadeGood() {
      return averageSpeedMadeGood(mSpeedMadeGoodHist);
    }

    /**
     * Arithmetic mean; an empty list returns 0 instead of dividing by zero. Samples 1.0, 2.0 and
     * 3.0 give 2.0.
     */
    public double averageSpeedMadeGood (List<Double> speed_list) {
      int i;
      double sum = 0;
      for (i = 0; i < speed_list.size(); i++) {
        sum += speed_list.get(i);
      }
      if (speed_list.size() > 0) {
        sum /= speed_list.size();
      }
      return sum;
    }

    /**
     * Resets the write index too, so the next sample goes to position 0.
     */
    private void clearSpeedMadeGoodHist() {
      mSpeedMadeGoodHist.clear();
      mSpeedMadeGoodHistIndex = 0;
    }

//-- Location
    private void ChangeLocationAccuracy(int accuracy) {
      // Requests location with accuracy 0 meaning low power and anything else meaning high
      // accuracy at mGPSInterval. connect() is asynchronous, so a call made while disconnected
      // usually finds the client still unconnected, skips the request and leaves
      // mGPSAccuracyCurrent unchanged; onConnected and later frames call this again.
      if (!mGoogleApiClient.isConnected()) {
        mGoogleApiClient.connect();
      }

      if (mGoogleApiClient.isConnected()) {
        if (accuracy==0) {
          // Existing updates are removed first so only one request stays active.
          LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
          LocationRequest locationRequest = LocationRequest
              .create()
              .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          // Low power: at most one update an hour by request and no faster than one a minute.
          locationRequest.setInterval(3600000);
          locationRequest.setFastestInterval(60000);
          locationRequest.setSmallestDisplacement(0);

          if (ActivityCompat.checkSelfPermission(ActiveWatchFace.this,
              android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
          }
        }
        else {
          LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
          LocationRequest locationRequest = LocationRequest
              .create()
              .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
          // Interval and maximum wait are equal, so updates are not held back to arrive in
          // batches.
          locationRequest.setInterval(mGPSInterval);
          locationRequest.setMaxWaitTime(mGPSInterval);
          locationRequest.setSmallestDisplacement(0);

          if (ActivityCompat.checkSelfPermission(ActiveWatchFace.this,
              Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            Log.d(TAG, "*** Location updates requested " + locationRequest.getInterval());
          }
        }
        // Recorded only while connected, so onDraw keeps retrying until the wanted accuracy has
        // been applied.
        mGPSAccuracyCurrent = accuracy;
      }
    }

    /**
     * Main per-update computation, in order: copies the position into here, Data.currentLocation
     * and dest; computes bearing and straight distance; detects leaving the start area; derives
     * movement from speed; runs route checks; detects arrival; updates progress, odometer, maximum
     * speed, estimates and distance text; then altitude, heading and declination; finally speed
     * made good and its average. Later steps read values set earlier in the same call, so the
     * order matters.
     */
    @Override
    public void onLocationChanged(Location location) {
      int kilometers = 0;
      int meters = 0;
      int miles = 0;
      int feet = 0;
      int nmiles = 0;
      float decimals = 0;
      String decimalsTxt = "";

      try {
        here.setLatitude(location.getLatitude());
        here.setLongitude(location.getLongitude());
        dest.setLatitude(destLat);
        dest.setLongitude(destLon);
        Data.currentLocation.setLatitude(location.getLatitude());
        Data.currentLocation.setLongitude(location.getLongitude());
        Data.currentLocation.setAltitude(location.getAltitude());
        // Time of this location update, which onTimeTick compares with the clock to decide when to
        // reapply the settings accuracy.
        mGpsAge = location.getTime();

        if (location.hasBearing()) {                  // relative bearing to selected navigation target
          // Relative bearing from heading minus target bearing: heading 30°, bearing 90° gives
          // −(−60) = 60°; heading 350°, bearing 10° gives 360 − 340 = 20°.
          mTargetBearing = here.bearingTo(dest);
          if (mCurrentHeading - mTargetBearing < 180) {
            mRelativeBearing = -(mCurrentHeading - mTargetBearing);
          } else if (mCurrentHeading - mTargetBearing > 180) {
            mRelativeBearing = 360-(mCurrentHeading - mTargetBearing);
          } else {
            mRelativeBearing = 180;
          }
          mRelativeBearingTxt = String.valueOf((int) mRelativeBearing) + "\u00b0";
        }
        else {
          mRelativeBearingTxt = "n/a";
        }

        // Straight-line distance in metres to the target, read by arrival detection, progress and
        // distance text below.
        Data.mDistance = location.distanceTo(dest);
								
        if (mFollowingRoute && !WatchFaceUtil.mRouteCalculated) {
          WatchFaceUtil.mRouteCalculated = true;
        }
      }
      catch (Exception e) {
        // Any failure above leaves a distance of 0, which arrival detection ignores.
        Data.mDistance = 0;
      }

      //-- Check if we left starting point/area (distance greater than twice threshold) --------------------------------------------------------
      if (!mStartPointLeft) {
        // The start counts as left at twice the proximity threshold, e.g. 100 m for a 50 m
        // threshold, with a 100 ms vibration; route following marks it left at once.
        if (Data.mDistance >= WatchFaceUtil.mThresholdDistance * 2) {
          mStartPointLeft = true;
          Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          v.vibrate(100);
        }
        if (mFollowingRoute) {
          // if route following start, then assume start point must be away:
          mStartPointLeft = true;
        }
      }

      // Movement depends only on reported speed: a speed above 0 means moving, while 0 or no speed
      // means stopped, with "0.0" or "-.-" shown respectively.
      if (location.hasSpeed()) {
        mLocSpeed = location.getSpeed();
        if (mLocSpeed > 0) {
          mInMovement = true;
        }
        else {
          mInMovement = false;
          mLocSpeed = 0;
          mLocSpeedTxt = "0.0";
        }
      }
      else {
        mInMovement = false;
        mLocSpeed = 0;
        mLocSpeedTxt = "-.-";
      }

      if (mFollowingRoute) {
	      if (mInMovement) {
                // Route distance, on-course and auto-skip checks run only while following a route
                // and moving.
                Data.distanceToRouteResults = Data.rru.horizontalDistance(location.getLatitude(), location.getLongitude());
		    checkIfOnCourse();
		    checkAutoSkip(location);
	      }
      }
                
      // Auto-off navigation at target:
      if (mStartPointLeft) {                                                                  // using threshold distance adjusted to current speed
        // The arrival radius comes from Units.speedAdjustedDistance with the threshold, 5. and the
        // current speed.
        double PT = Units.speedAdjustedDistance(WatchFaceUtil.mThresholdDistance, 5., mLocSpeed);
        // Distance above 0 excludes both the 0 set by navigationStart and the −1 set by stops, and
        // mTargetReached prevents a second arrival.
        if (Data.mDistance <= PT && Data.mDistance > 0 && !mTargetReached) {                // arrival detection
          if (mFollowingRoute) {
            // On a route, arrival at any waypoint but the last moves on to the next one; the last
            // one ends navigation.
            if (Data.mNextWaypointIdx < Data.mWayPoints.size() - 1) {             // not last on the list
              selectNextWayPoint(true);
            }
            else {                                                                // last on the list
              navigationStopOnArrival(mGoogleApiClient);
            }
          }
          else {                                                                  // Simple navigation / not route navigation
            navigationStopOnArrival(mGoogleApiClient);
            mFollowingRoute = false;
            mTargetReached = true;
            ChangeLocationAccuracy(0);
            // −1 keeps this distance out of arrival and progress until a new value is computed.
            Data.mDistance = -1;
          }
        }
      }

      // Calculating distance made according to travel distance from route start or navigation start
      try {
        if (((dest.getLatitude() != 0) & (dest.getLongitude() != 0))) {
          // First distance reading receiving:
          if (mNavigationJustStarted) {                                           // First record of navigation events
            if (!mFollowingRoute) {
              // The first reading after a start fixes the full progress mark: the straight
              // distance, or the route length when following a route.
              mInitialDistance = Data.mDistance;
            }
            else {
              mInitialDistance = (float) GpxUtils.lengthOfRoute(Data.mSelectedRoute);
            }
                mDistanceMade = 0;
            mNavigationJustStarted = false;
          }
          // Each distance reading update:
          else {
            if (!mFollowingRoute) {                                                   // simple navigation to point
              // Progress is what has been covered, e.g. 2000 at start and 1500 now gives 500;
              // values below 1 are clamped to 0, which also hides negative progress when moving
              // away.
              mDistanceMade = mInitialDistance - Data.mDistance;
            }
            else { 																									// following route
              // On a route the remaining distance is the current leg plus distanceSubTotal.
              mDistanceMade = mInitialDistance - (Data.mDistance+distanceSubTotal);
            }

            if (mDistanceMade < 1) {
              mDistanceMade = 0;
            }
          }
					
          if (mFollowingRoute) {
            // Route distance text adds nextToNextMeaningfulDst to the current leg.
            mDistanceTxt = WatchFaceUtil.formattedDistanceTxt(Data.mDistance + nextToNextMeaningfulDst, false);
          }
          else {
            mDistanceTxt = WatchFaceUtil.formattedDistanceTxt(Data.mDistance, false);
          }
        }

        // Odometer initiation and update
        if (!mOdoInitialized) {
          // The odometer starts at the first moving update, with that position as its first point.
          if (mInMovement) {
            previous.set(here);
            mTotalDistance = 0;
            mOdoInitialized = true;
          }
        }

        mLocSpeedTxt = WatchFaceUtil.formattedSpeedTxt(mLocSpeed, false);

        // Maximum speed update
        if (mLocSpeed > mMaxSpeed) {
          // Maximum speed only grows until clearStats resets it.
          mMaxSpeed = mLocSpeed;
        }
        mMaxSpeedTxt = WatchFaceUtil.formattedSpeedTxt(mMaxSpeed, false);


        // Calculate Travelled distance (odometer):
        if (Data.mNavigateTo != 3 & mInMovement & mOdoInitialized) {
          // Each moving update adds the leg from the previous counted point; stopped updates add
          // nothing and leave previous where it was.
          float last_distance_made = here.distanceTo(previous);
          mTotalDistance += last_distance_made;
          previous.setLatitude(location.getLatitude());
          previous.setLongitude(location.getLongitude());
          mTotalDistanceTxt = WatchFaceUtil.formattedDistanceTxt(mTotalDistance, false);
        }

	      // Calculate ETE & ETA
        if (Data.mNavigateTo != 3) {
          // ETE must come first because calculateEta reads mEteInMin.
          calculateEte();
          calculateEta();
        }
        else {
          mEteTxt = "n/a";
          mEtaTxt = "n/a";
        }

        switch (WatchFaceUtil.mUnits) {					// scaling distance according to units
          case Utils.UNITS_METRIC:
            // Metric text: 345 m shows "345 m"; 2345 m shows "2.3 km" from 2 km and 345 / 100 = 3;
            // exactly 1000 m falls to the last branch and shows "1 km".
            kilometers = (int) (Data.mDistance / 1000);
            meters = (int) (Data.mDistance % 1000);
            if (Data.mDistance < 1000) {
              mDistanceKmTxt = String.valueOf(meters)+" m";
            }
            else if (Data.mDistance > 1000 & Data.mDistance <= 99999) {
              mDistanceKmTxt = String.valueOf(kilometers)+"."+String.valueOf(meters / 100)+" km";
            }
            else {
              mDistanceKmTxt = String.valueOf(kilometers)+" km";
            }
            break;
          case Utils.UNITS_IMPERIAL:
            // Imperial text: below 805 m feet are shown, e.g. 500 m gives 1640 ft; 2000 m gives 1
            // mile plus 0.2427, shown as "1.24 mi".
            miles = (int) (Data.mDistance / 1609.344F);
            decimals = (Data.mDistance / 1609.344F) - (float) miles;
            // Two decimal digits are cut from the float's text after "0.", truncating rather than
            // rounding: 0.2427 gives "24".
            decimalsTxt = String.valueOf(decimals).substring(2);
            if (decimalsTxt.length() > 2) {
              decimalsTxt = decimalsTxt.substring(0, 2);
            }
            feet = (int) (Data.mDistance / 0.3048F);
            if (Data.mDistance < 805) {
              mDistanceMiTxt = String.valueOf(feet)+" ft";
            }
            else if (Data.mDistance >= 805 & Data.mDistance <= 160773) {
              mDistanceMiTxt = String.valueOf(miles)+"."+decimalsTxt+" mi";
            }
            else {
              mDistanceMiTxt = String.valueOf(miles)+" mi";
            }
            break;
          case Utils.UNITS_NAUTICAL:
            // Nautical text: 2000 m is 1.0799 nautical miles, shown as "1.07 nmi"; above 185200 m
            // only the whole number is shown.
            nmiles = (int) (Data.mDistance / 1852F);
            decimals = (Data.mDistance / 1852F) - (float) nmiles;
            decimalsTxt = String.valueOf(decimals).substring(2);
            if (decimalsTxt.length() > 2) {
              decimalsTxt = decimalsTxt.substring(0, 2);
            }
            if (Data.mDistance > 0 & Data.mDistance <= 185200) {
              mDistanceNMiTxt = String.valueOf(nmiles)+"."+decimalsTxt +" nmi";
            }
            else {
              mDistanceNMiTxt = String.valueOf(nmiles)+" nmi";
            }
            break;
        }

      }
      catch (Exception e) {
        mDistanceKmTxt = "n/a";
        mDistanceMiTxt = "n/a";
        mDistanceNMiTxt = "n/a";
      }

      try {													// scaling altitude according to units
        mLat = String.valueOf(location.getLatitude());
        mLon = String.valueOf(location.getLongitude());
        if (WatchFaceUtil.mUnits == Utils.UNITS_METRIC) {
          mAltTxt = String.valueOf((int) location.getAltitude());
        }
        else {
          // Non-metric altitude is in feet: 100 m gives 328.
          mAltTxt = String.valueOf((int) (location.getAltitude() * 3.2808399));
        }

        mCurrentAccuracy = location.getAccuracy();

        if (location.hasBearing()) {			      // current course (in degrees) and declination from navigation target
          // Heading is taken only when the update has a bearing; otherwise the old heading stays
          // for the deviation computed below.
          mCurrentHeading = location.getBearing();

          mLocHeadingTxt = String.valueOf((int) mCurrentHeading) + "\u00b0";
          // Declination examples: heading 90°, bearing 30° gives 60, negated to −60 and shown
          // "←60°"; heading 350°, bearing 10° gives 340, wrapped to −20 and negated to 20, shown
          // "20°→". Exactly 0 leaves the previous text.
          if (mCurrentHeading > mTargetBearing) {
            mTargetDeclination = (int) (mCurrentHeading - mTargetBearing);
          } else if (mCurrentHeading < mTargetBearing) {
            mTargetDeclination = -(int) (mCurrentHeading - mTargetBearing);
          } else {
            mTargetDeclination = 0;
          }
          if (mTargetDeclination > 180) {
            mTargetDeclination = mTargetDeclination - 360;
          } else if (mTargetDeclination < -180) {
            mTargetDeclination = mTargetDeclination + 360;
          }
          if (mCurrentHeading > mTargetBearing) {
            mTargetDeclination = -mTargetDeclination;
          }
          if (mTargetDeclination > 0) {
            mTargetDeclinationTxt = String.valueOf(mTargetDeclination) + "\u00b0\u2192";
          }
          else if (mTargetDeclination < 0) {
            mTargetDeclinationTxt = "\u2190" + String.valueOf(Math.abs(mTargetDeclination)) + "\u00b0";
          }

          // Lets onDraw draw the blinking pointer instead of the grey one.
          mBearingAvailable = true;
        }
        else {
          mLocHeadingTxt = "n/a";
          mTargetDeclinationTxt = "n/a";
          mBearingAvailable = false;
        }

      }
      catch (Exception e) {
        mLocationDegDisplay = "n/a";
        mLocationGpsDisplay = "n/a";
        mLocHeadingTxt = " n/a ";
      }

      // Deviation folded into 0 to 180: bearing 10°, heading 350° gives |−340| = 340, folded to
      // 20.
      courseDeviationDeg = (int)Math.abs(mTargetBearing - mCurrentHeading) % 360;                // computing course deviation angle
      if (courseDeviationDeg > 180) {
        courseDeviationDeg = 360-courseDeviationDeg;
      }

		  // Speed Made Good Calculation
      if (courseDeviationDeg < 90) {
        // Speed made good: 2.0 at a 60° deviation gives 2.0 × 0.5 = 1.0; at 90° or more it is 0.
        mCurrentSMG = mLocSpeed * cos(courseDeviationDeg);		// Current Speed Made Good
        mCurrentSMGTxt = WatchFaceUtil.formattedSpeedTxt(mCurrentSMG, false);
      }
      else {
        mCurrentSMGTxt = "0.0";
        mCurrentSMG = 0;
      }

      // History and average grow only while moving, so stops do not pull the average toward 0.
      if (mInMovement) {
        setSpeedMadeGoodHist(mCurrentSMG);																			// filling history
        mASMG = findAverageSpeedMadeGood();
      }
      if (!mInMovement) {
        // Stopped movement blanks the course icon in both modes.
        mIcoCourse = mIcoCourseBlankScaled;
        mIcoCourseAmbient = mIcoCourseBlankScaled;
      }

      // Sun data is retried on every update until coordinates have once produced it.
      if (!mSunriseSunsetDataInitiated) {
        UpdateSunriseSunsetData();
      }
    }

        /**
         * Maps a widget code to the value text and short label drawn in a slot by writing
         * widgetText and widgetDescription. Most values are strings prepared by location updates;
         * steps are read from preferences each time and code 8 shows the 24 h or 12 h time with
         * the weekday and day as its label. Codes outside 0 to 17 change nothing, so the slot
         * repeats the previous call's values.
         */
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
                    // The label switches to the night string when the estimated arrival is at or
                    // after sunset.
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
                    // Today's steps as last count minus the day's start, e.g. 5400 − 3000 = 2400.
                    widgetText = String.valueOf(mSettings.getInt(PREF_LAST_STEPS, 0) - mSettings.getInt(PREF_MIDNIGHT_STEPS, 0));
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
         * Frees the source bitmaps and their scaled copies, then the hint bitmaps; called from
         * onDestroy after the tick chains are cancelled.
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
         * Maps the settings rate to the ambient period and label: 0 gives 60000 ms and "1'", 1000,
         * 2000, 5000 and 10000 give the same period with a seconds label. Any other value leaves
         * both as they were.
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
         * Registers the battery receiver once per visibility period. The battery broadcast is
         * sticky, so the current level arrives right after registering.
         */
        private void registerBattery() {
            if(!mBatteryReceiverRegistered) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                ActiveWatchFace.this.registerReceiver(mBatteryReceiver, intentFilter);
                mBatteryReceiverRegistered = true;
            }
        }

        /**
         * Unregisters only when registered and always clears the flag.
         */
        private void unregisterBattery() {
            if(mBatteryReceiverRegistered) ActiveWatchFace.this.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiverRegistered = false;
        }

        /**
         * Minutes to go at the average speed made good: 3000 m at 1.25 gives 2400 s, i.e. 40 min,
         * shown "0h40'". Over 1440 minutes, or with no positive average, the placeholder is shown.
         */
        private void calculateEte() {
            if (mASMG > 0D) {
                if(!mFollowingRoute) {
                    // On a route the remaining total includes distanceSubTotal.
                    mEteInMin = (int) ((Data.mDistance / mASMG) / 60D);
                } else {
                    mEteInMin = (int) (((Data.mDistance + distanceSubTotal) / mASMG) / 60D);
                }

                if (mEteInMin <= 1440) {	// one day in minutes
                    int ete_hours = mEteInMin / 60;
                    int ete_minutes = mEteInMin % 60;
                    mEteTxt = String.valueOf(ete_hours) + "h"+String.valueOf(ete_minutes) + "'";
                } else {mEteTxt = "\uA74F";}
            } else {
                mEteTxt = "\uA74F";
                mEteInMin = -1;    // negative value makes calculateEta show no estimate
            }
        }

        /**
         * Arrival clock time is now plus mEteInMin, e.g. 14:50 plus 85 min gives 16:15, with hours
         * and minutes zero-padded to two digits ("09:05").
         */
        private void calculateEta() {
            if (mEteInMin >= 0) {
                Calendar eta = Calendar.getInstance();
                eta.add(Calendar.HOUR, mEteInMin / 60);
                eta.add(Calendar.MINUTE, mEteInMin % 60);
                // Arrival flagged at night when at or after the sunset time set by SunriseSunset.
                mNightArrival = eta.getTimeInMillis() >= mCivilSunsetMillis;

                int hour = eta.get(Calendar.HOUR_OF_DAY);
                int minute = eta.get(Calendar.MINUTE);

                if (hour < 10) {
                    mEtaTxt = "0" + String.valueOf(hour);
                } else {mEtaTxt = String.valueOf(hour);}

                if (minute < 10) {
                    mEtaTxt += (":0" + String.valueOf(minute));
                } else {mEtaTxt += (":" + String.valueOf(minute));}
            } else {mEtaTxt = "\uA74F";}
        }

        /**
         * Stops navigation on request: the stop routine runs with mNaviStoppedOnDemand set only
         * for its duration, then the target is marked reached and location drops to low power.
         */
        private void navigationStopOnDemand() {
            mNaviStoppedOnDemand = true;
            navigationStopOnArrival(mGoogleApiClient);
            mNaviStoppedOnDemand = false;
            mTargetReached = true;
            ChangeLocationAccuracy(0);
            // −1 keeps arrival detection and progress from using a stale distance.
            Data.mDistance = -1;	// no distance until it is calculated again
        }

        /**
         * Sets the target for a chosen code: 2 and 5 use the point from WatchFaceUtil, 4 uses the
         * current position, and 3 stops. Codes 2, 4 and 5 also restart the navigation statistics;
         * other codes change nothing here.
         */
        private void selectTargetDetails(int target) {
            switch(target) {
                case 2:
                    destLat = WatchFaceUtil.poiLat;
                    destLon = WatchFaceUtil.poiLon;

                    mShowTarget = true;
                    mTargetReached = false;

                    // Longer names are cut to their first 10 characters to fit the progress line.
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
                    // The current position becomes the target, so the distance starts near 0 and
                    // grows as the wearer moves away.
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

        /**
         * Resets every value the statistics build on and marks the next location update as the
         * first of this navigation, so it sets mInitialDistance.
         */
        private void navigationStart() {
// Initialize all variables influencing navigation statistics
            mStartPointLeft = false;
            mOdoInitialized = false;
            mNavigationJustStarted = true;
            mStopTime = 0;
            mTripTimeMillis = 0;
            mTotalDistance = 0;
            Data.mDistance = 0;
            mASPTxt = "0.0";
            mTotalDistanceTxt = "0.000";
            mMaxSpeedTxt = "0.0";
            mElaTxt = "0h0'";
            mEteTxt = "\ua74f";
            mEtaTxt = "\ua74f";
            // Start time, battery level and movement clock are taken now so elapsed time and
            // battery use are measured from this point.
            mStartTime = System.currentTimeMillis();
            mStartBatteryLevel = mBatteryLevel;
            mElaSeconds = 0;
            mTimeInMovement = 0;
            mPreviousTimeInMovement = System.currentTimeMillis();
        }

        /**
         * Clears the speed history and distance texts for any target; only a target other than 3
         * also resets the odometer, speeds and stored positions.
         */
        private void clearStats(int target) {
// target 3 keeps the odometer and speed statistics
            if (target != 3) {
                mOdoInitialized = false;
                mTotalDistance = 0;
                mMaxSpeed = 0.0;
                mASP = 0.0;
                Data.mDistance = -1;
                here.reset();
                previous.reset();
            }
            clearSpeedMadeGoodHist();
            // Distance is −1 for every target, so no stale value feeds arrival or progress.
            Data.mDistance = -1;
            mDistanceKmTxt = "  ";
            mDistanceMiTxt = "  ";
        }

        /**
         * A step counter event carries the count since the last reboot in values[0];
         * updateStepData turns it into today's steps.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            int curStepCount = (int) event.values[0]; // Get the current step count
            updateStepData(curStepCount);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        /**
         * Refreshes the sunrise and sunset texts and, once coordinates have produced them, the
         * time left until each. Without coordinates the texts become "--:--", the first five
         * characters of the placeholder.
         */
        private void UpdateSunriseSunsetData() {
            String[] SS;
            try {
                SS = SunriseSunset();
                String mSunrise = SS[0];
                String mSunset = SS[1];
                // Keeps only "HH:MM". Any exception while computing or cutting the strings falls
                // back to "n/a" for both values and the times to them.
                mSunriseTxt = mSunrise.substring(0, 5);
                mSunsetTxt = mSunset.substring(0, 5);
            } catch (Exception exc) {
                mSunriseTxt = "n/a";
                mSunsetTxt = "n/a";
                mToSunriseTxt = "n/a";
                mToSunsetTxt = "n/a";
            }
            if (mSunriseSunsetDataInitiated && !mSunriseTxt.equals("n/a")) {
                // Minutes since midnight from the "HH:MM" text, e.g. "06:45" gives 6 * 60 + 45 =
                // 405. This runs only after SunriseSunset() has once had coordinates, and not
                // when this computation fell back to "n/a".
                mSunriseInMinutes = Integer.valueOf(mSunriseTxt.substring(0, 2)) * 60 + Integer.valueOf(mSunriseTxt.substring(3, 5));
                mSunsetInMinutes = Integer.valueOf(mSunsetTxt.substring(0, 2)) * 60 + Integer.valueOf(mSunsetTxt.substring(3, 5));
                mNowInMinutes = mTime.hour * 60 + mTime.minute;
                // Time left wraps past midnight: at 22:00 (1320) with sunrise 405, 1440 − 1320 +
                // 405 = 525 minutes, shown "8h45'".
                if (mNowInMinutes < mSunriseInMinutes)
                    mToSunrise = mSunriseInMinutes - mNowInMinutes;
                else if (mNowInMinutes > mSunriseInMinutes)
                    mToSunrise = 1440 - mNowInMinutes + mSunriseInMinutes;
                else
                    mToSunrise = 0;
                mToSunriseTxt = String.valueOf(mToSunrise / 60) + "h" + String.valueOf(mToSunrise % 60) + "'";
                if (mNowInMinutes < mSunsetInMinutes)
                    mToSunset = mSunsetInMinutes - mNowInMinutes;
                else if (mNowInMinutes > mSunsetInMinutes)
                    mToSunset = 1440 - mNowInMinutes + mSunsetInMinutes;
                else
                    mToSunset = 0;
                mToSunsetTxt = String.valueOf(mToSunset / 60) + "h" + String.valueOf(mToSunset % 60) + "'";
            }
        }

        /**
         * Computes today's sunrise and sunset for the last known coordinates in the device's
         * current offset; without coordinates it returns "--:--" for both and leaves
         * mSunriseSunsetDataInitiated unchanged.
         */
        public String[] SunriseSunset() {
            String[] result = new String[3];
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("Z");
            // The "Z" pattern gives the offset as text such as "+0100", which becomes the zone id
            // "GMT+0100" for the calculator.
            mTimeZoneNew = sdf.format(cal.getTime());
            mTimeZoneNew = "GMT" + mTimeZoneNew;
            if (mLat != null && mLon != null) {
                com.luckycatlabs.sunrisesunset.dto.Location ssLocation = new com.luckycatlabs.sunrisesunset.dto.Location(mLat, mLon);
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(ssLocation, mTimeZoneNew);
                String officialSunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance());
                String officialSunset = calculator.getOfficialSunsetForDate(Calendar.getInstance());
                // The sunset calendar is kept in milliseconds for calculateEta's night check.
                Calendar civil_sunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());
                mCivilSunsetMillis = civil_sunset.getTimeInMillis();
                result[0] = officialSunrise;
                result[1] = officialSunset;
                mSunriseSunsetDataInitiated = true;
            } else {
                result[0] = "--:--";
                result[1] = "--:--";
            }
            return result;
        }

        /**
         * Draws the stopped analog clock: background by screen shape, date lines, then minute,
         * hour and (interactive only) second hands, each rotated about the centre with save and
         * restore.
         */
        private void drawStoppedAnalogWatchFace(Canvas canvas) {
            // Hour hand angle is half a degree per minute: 15:30 gives (900 + 30) / 2 = 465°, the
            // same position as 105°.
            final float hrRot = ((mTime.hour * 60) + mTime.minute) / 2.0f;
            // Minute hand angle is a tenth of a degree per second: 30 min 0 s gives 180°.
            final float minRot = ((mTime.minute * 60) + mTime.second) / 10.0f;
            // Second hand turns 6° per second: 15 s gives 90°.
            final float secRot = mTime.second * 6;
            float txtWidth;
            if (!isInAmbientMode()) {
                if (Data.mIsRound)
                    canvas.drawBitmap(mSAnalogBgScaled, 0, 0, mBackgroundPaint);
                else
                    canvas.drawBitmap(mSAnalogBgSquareScaled, 0, 0, mBackgroundPaint);
                // Colour is set each frame because the ambient branch turns this paint white.
                mAnalogDatePaint.setARGB(255, 189, 254, 189);
                drawStoppedWatchFaceWidgets(canvas);
                txtWidth = mAnalogDatePaint.measureText(myDay);
                canvas.drawText(myDay, centerX - txtWidth / 2, sa_weekday_y, mAnalogDatePaint); // Day of week
                txtWidth = mAnalogDatePaint.measureText(myAnalogDate);
                canvas.drawText(myAnalogDate, centerX - txtWidth / 2, sa_day_y, mAnalogDatePaint); // Date
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(minRot, centerX, centerY);
                canvas.drawBitmap(mSAnalogMinuteScaled, sa_active_hands_x, 0, mBackgroundPaint);
                canvas.restore();
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(hrRot, centerX, centerY);
                canvas.drawBitmap(mSAnalogHourScaled, sa_active_hands_x, 0, mBackgroundPaint);
                canvas.restore();
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(secRot, centerX, centerY);
                canvas.drawBitmap(mSAnalogSecondScaled, sa_second_hand_x, 0, mBackgroundPaint);
                canvas.restore();
            } else { // AMBIENT
                if (Data.mIsRound)
                    canvas.drawBitmap(mSAnalogBgAmbientScaled, 0, 0, mBackgroundPaint);
                else
                    canvas.drawBitmap(mSAnalogBgSquareAmbientScaled, 0, 0, mBackgroundPaint);
                mAnalogDatePaint.setARGB(255, 255, 255, 255);
                drawStoppedWatchFaceWidgets(canvas);
                txtWidth = mAnalogDatePaint.measureText(myDay);
                canvas.drawText(myDay, centerX - txtWidth / 2, sa_weekday_y, mAnalogDatePaint);
                txtWidth = mAnalogDatePaint.measureText(myAnalogDate);
                canvas.drawText(myAnalogDate, centerX - txtWidth / 2, sa_day_y, mAnalogDatePaint);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(minRot, centerX, centerY);
                canvas.drawBitmap(mSAnalogMinuteAmbientScaled, sa_ambient_minute_hand_x, 0, mBackgroundPaint);
                canvas.restore();
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(hrRot, centerX, centerY);
                canvas.drawBitmap(mSAnalogHourAmbientScaled, sa_ambient_hour_hand_x, 0, mBackgroundPaint);
                canvas.restore();
            }
        }

        /**
         * Draws the stopped digital clock: background by screen shape, widgets, then time, date
         * and, in interactive mode only, seconds, each centred on the face.
         */
        private void drawStoppedDigitalWatchFace(Canvas canvas) {
            float txtWidth, txtWidth1;
            if (!isInAmbientMode()) {
                if (Data.mIsRound)
                    canvas.drawBitmap(mSDigitalBgScaled, 0, 0, mBackgroundPaint);
                else
                    canvas.drawBitmap(mSDigitalSquareBgScaled, 0, 0, mBackgroundPaint);
                // Colours reset each frame because the ambient branch turns these paints white.
                mDigitalTimePaint.setARGB(255, 189, 189, 69);
                mDigitalDatePaint.setARGB(255, 0, 255, 255);
                drawStoppedWatchFaceWidgets(canvas);
                if (!m12HoursClock) {
                    txtWidth = mDigitalTimePaint.measureText(myDigitalTime);
                    canvas.drawText(myDigitalTime, centerX - txtWidth / 2, sw_digital_time_y, mDigitalTimePaint); // Time
                } else {
                    txtWidth1 = mDigitalTimePaint.measureText(myDigitalTime12h);
                    canvas.drawText(myDigitalTime12h, centerX - txtWidth1 / 2, sw_digital_time_y, mDigitalTimePaint); // Time
                }
                txtWidth = mDigitalDatePaint.measureText(myDigitalDate);
                canvas.drawText(myDigitalDate, centerX - txtWidth / 2, sw_digital_date_y, mDigitalDatePaint); // Date
                txtWidth = mDigitalSecondsPaint.measureText(mySeconds);
                canvas.drawText(mySeconds, centerX - txtWidth / 2, sw_digital_seconds_y, mDigitalSecondsPaint); // Seconds
            } else {
                if (Data.mIsRound)
                    canvas.drawBitmap(mSDigitalBgAmbientScaled, 0, 0, mBackgroundPaint);
                else
                    canvas.drawBitmap(mSDigitalSquareBgAmbientScaled, 0, 0, mBackgroundPaint);
                mDigitalTimePaint.setARGB(255, 255, 255, 255);
                mDigitalDatePaint.setARGB(255, 255, 255, 255);
                drawStoppedWatchFaceWidgets(canvas);
                if (!m12HoursClock) {
                    txtWidth = mDigitalTimePaint.measureText(myDigitalTime);
                    canvas.drawText(myDigitalTime, centerX - txtWidth / 2, sw_digital_time_y, mDigitalTimePaint); // Time
                } else {
                    txtWidth1 = mDigitalTimePaint.measureText(myDigitalTime12h);
                    canvas.drawText(myDigitalTime12h, centerX - txtWidth1 / 2, sw_digital_time_y, mDigitalTimePaint); // Time
                }
                txtWidth = mDigitalDatePaint.measureText(myDigitalDate);
                canvas.drawText(myDigitalDate, centerX - txtWidth / 2, sw_digital_date_y, mDigitalDatePaint); // Date
            }
        }

        /**
         * Draws the stopped-face widgets: highlight circles for pressed widgets in interactive
         * mode, the left and right widgets with icons only in interactive mode, and a bottom
         * navigate or resume icon. While paused, interactive mode also shows a panel with total
         * distance and elapsed time.
         */
        private void drawStoppedWatchFaceWidgets (Canvas canvas) {
            // widget pressed - draw highlight circle first
            if (!isInAmbientMode()) {
                if (mLeftWidgetPressed) {
                    canvas.drawCircle(sw_left_center_x, centerY, sw_highlight_radius, mSWWidgetsHighlightPaint);
                }
                if (mRightWidgetPressed) {
                    canvas.drawCircle(sw_right_center_x, centerY, sw_highlight_radius, mSWWidgetsHighlightPaint);
                }
                if (mBottomWidgetPressed) {
                    canvas.drawCircle(centerX, sw_bottom_center_y, sw_highlight_radius, mSWWidgetsHighlightPaint);
                }
            }
            // common part for both modes - widget 1
            composeStoppedWatchFaceWidget(swLeftWidget);
            // Each widget is composed into swWidgetIcon and swWidgetText and drawn at once, since
            // the next compose overwrites them.
            if (!isInAmbientMode()) {
                // not in ambient mode, show icon
                canvas.drawBitmap(swWidgetIcon, sw_left_icon_x, sw_upper_icons_y, mBackgroundPaint);
                // determine where to draw left widget text (centered around the center of the left widget)
                float txtWidth = mSWWidgetsTextPaint.measureText(swWidgetText);
                canvas.drawText(swWidgetText, sa_left_widget_center_x - txtWidth / 2, sa_upper_widgets_txt_y, mSWWidgetsTextPaint);
            } else {
                // in ambient mode - no icons
                float txtWidth = mSWWidgetsTextAmbientPaint.measureText(swWidgetText);
                canvas.drawText(swWidgetText, sa_left_widget_center_x - txtWidth / 2, sa_upper_widgets_txt_ambient_y, mSWWidgetsTextAmbientPaint);
            }
            // widget 1 ends
            // widget 2 begins
            composeStoppedWatchFaceWidget(swRightWidget);
            if (!isInAmbientMode()) {
                // not in ambient mode, show icon
                canvas.drawBitmap(swWidgetIcon, sw_right_icon_x, sw_upper_icons_y, mBackgroundPaint);
                // determine where to draw right widget text (centered around the center of the right widget)
                float txtWidth = mSWWidgetsTextPaint.measureText(swWidgetText);
                canvas.drawText(swWidgetText, sa_right_widget_center_x - txtWidth / 2, sa_upper_widgets_txt_y, mSWWidgetsTextPaint);
            } else {
                // in ambient mode - no icons
                float txtWidth = mSWWidgetsTextAmbientPaint.measureText(swWidgetText);
                canvas.drawText(swWidgetText, sa_right_widget_center_x - txtWidth / 2, sa_upper_widgets_txt_ambient_y, mSWWidgetsTextAmbientPaint);
            }
            // widget 2 ends
            // bottom widget
            if (!isInAmbientMode()) {
                // interactive mode
                if (!mIsPaused) {
                    canvas.drawBitmap(swIconNavigateScaled, sw_bottom_icon_x, sw_bottom_icon_y, mBackgroundPaint);
                } else {
                    // The paused panel puts labels above values: DST and the distance end at
                    // paused_left_x, ELA and the time start at paused_right_x.
                    canvas.drawRoundRect(paused_rect_x1, paused_rect_y1, paused_rect_x2, paused_rect_y2, 5f, 5f, mPausedRectPaint);
                    // Draw two lines of text (here called line1 and line2)
                    // "DST" on line 1, right aligned
                    float txtWidth = mSWWidgetsTextPaint.measureText("DST");
                    canvas.drawText("DST", paused_left_x - txtWidth, paused_line1_y, mSWWidgetsTextPaint);
                    // total distance on line 2, right aligned
                    txtWidth = mSWWidgetsTextPaint.measureText(mTotalDistanceTxt);
                    canvas.drawText(mTotalDistanceTxt, paused_left_x - txtWidth, paused_line2_y, mSWWidgetsTextPaint);
                    // "ELA" on line 1, left aligned
                    canvas.drawText("ELA", paused_right_x, paused_line1_y, mSWWidgetsTextPaint);
                    // time elapsed on line 2, left aligned
                    mElaSeconds = (int) (mTimeInMovement / 1000); // update time elapsed
                    // Elapsed text is recomputed here because paused frames skip the navigation
                    // branch that usually builds it; 3725 s gives 1h2'.
                    int time_elapsed_minutes = mElaSeconds / 60;
                    if (mElaSeconds < 60) {
                        mElaTxt = String.valueOf(mElaSeconds)+"\"";
                    } else {
                        if (time_elapsed_minutes < 60) {
                            mElaTxt = String.valueOf(time_elapsed_minutes) + "'" +String.valueOf(mElaSeconds % 60) + "\"";
                        } else {
                            mElaTxt = String.valueOf(time_elapsed_minutes / 60) + "h"+ (time_elapsed_minutes % 60) + "'";
                        }
                    }
                    canvas.drawText(mElaTxt, paused_right_x, paused_line2_y, mSWWidgetsTextPaint);
                    // show resume button instead of the icon
                    canvas.drawBitmap(swIconResumeScaled, sw_bottom_icon_x, sw_bottom_icon_y, mBackgroundPaint);
                }
            } else {
                // in ambient mode
                if (!mIsPaused) {
                    canvas.drawBitmap(swIconNavigateAmbientScaled, sw_bottom_icon_x, sw_bottom_icon_y, mBackgroundPaint);
                } else {
                    // show resume button instead of the icon
                    canvas.drawBitmap(swIconResumeAmbientScaled, sw_bottom_icon_x, sw_bottom_icon_y, mBackgroundPaint);
                }
            }
        }

        /**
         * Sets icon and text for a stopped-face widget code: 1 battery, 2 steps, 3 and 4 sunrise
         * and sunset times, 5 and 6 time until them. Other codes leave the previous values.
         */
        private void composeStoppedWatchFaceWidget(int widget) {
            // prepares widget for display
            // swWidgetIcon , swWidgetText
            switch (widget) {
                case 1: // battery
                    swWidgetIcon = swIconBatteryScaled;
                    swWidgetText = mBatteryTxt;
                    break;
                case 2: // pedometer
                        swWidgetIcon = swIconStepsScaled;
                        swWidgetText = String.valueOf(mSettings.getInt(PREF_LAST_STEPS, 0 ) - mSettings.getInt(PREF_MIDNIGHT_STEPS, 0 ));  // steps
                    break;
                case 3: // time of sunrise
                    swWidgetIcon = swIconSunScaled;
                    swWidgetText = mSunriseTxt;
                    break;
                case 4: // time of sunset
                    swWidgetIcon = swIconMoonScaled;
                    swWidgetText = mSunsetTxt;
                    break;
                case 5: // time to sunrise
                    swWidgetIcon = swIconSunScaled;
                    swWidgetText = mToSunriseTxt;
                    break;
                case 6: // time to sunset
                    swWidgetIcon = swIconMoonScaled;
                    swWidgetText = mToSunsetTxt;
                    break;
            }
        }

        /**
         * Handles taps in interactive mode only: touch-down sets pressed flags, cancel clears
         * them, and a completed tap acts on the areas it falls in. Which areas apply depends on
         * whether the last frame was the stopped face. Every tap first clears the waypoint hint.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Log.d(TAG, "--- Clearing Hint onTap ---");
            Data.reachedWptFinalHint = null; // clear hint
            // Check if ambient mode (in that case do nothing)
            if (!isInAmbientMode()) {
                if (mStoppedWatchFace) {
                    switch (tapType) {
                        // Touch-down only marks which stopped-face widget is under the finger for
                        // the highlight.
                        case WatchFaceService.TAP_TYPE_TOUCH:
                            // The user has started touching the screen
                            if (swInLeftWidgetArea(x, y)) {
                                mLeftWidgetPressed = true;
                            } else {
                                mLeftWidgetPressed = false;
                            }
                            if (swInRightWidgetArea(x, y)) {
                                mRightWidgetPressed= true;
                            } else {
                                mRightWidgetPressed = false;
                            }
                            if (swInBottomWidgetArea(x,y)) {
                                mBottomWidgetPressed= true;
                            } else {
                                mBottomWidgetPressed = false;
                            }
                            invalidate();
                            break;
                        case WatchFaceService.TAP_TYPE_TOUCH_CANCEL:
                            // The user has started a different gesture or otherwise cancelled the tap
                            mLeftWidgetPressed = false;
                            mRightWidgetPressed= false;
                            mBottomWidgetPressed= false;
                            invalidate();
                            break;
                        case WatchFaceService.TAP_TYPE_TAP:
                            // The user has completed the tap gesture
                            // advance the tapped widget to the next one
                            if (swInLeftWidgetArea(x,y)) {  if (swLeftWidget < 6 ) { swLeftWidget++; } else { swLeftWidget=1; } }
                            if (swInRightWidgetArea(x,y)) {  if (swRightWidget < 6 ) { swRightWidget++; } else { swRightWidget=1; } }
                            if (swInBottomWidgetArea(x,y)) {
                                // if moving, launch menu, otherwise resume navigation
                                if (!mIsPaused) {
                                    Intent i = new Intent(ActiveWatchFace.this, CommonMenuActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ActiveWatchFace.this.startActivity(i);
                                    // Opening the menu also toggles the bottom widget code between
                                    // 0 and 1.
                                    if (swBottomWidget == 0) {
                                        swBottomWidget = 1;
                                    } else {
                                        swBottomWidget = 0;
                                    }
                                } else {
                                    // resume navigation manually
                                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                                    // Resuming restores the settings accuracy and clears the
                                    // pause, so the next frame returns to the navigation layout
                                    // when a target is set.
                                    mIsPaused = false;
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.navigation_resumed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            mLeftWidgetPressed = false;
                            mRightWidgetPressed= false;
                            mBottomWidgetPressed= false;
                            invalidate();
                            break;
                    }
                } else {
                    // navigation active
                    switch (tapType) {
                        case WatchFaceService.TAP_TYPE_TOUCH:
                            // The user has started touching the screen
                            mPauseButtonPressed = swInPauseButtonArea(x, y);
                            // Pressed flags are set from the hit tests, so a touch outside every
                            // button clears all of them.
                            mMenuButtonPressed = swInMenuButtonArea(x, y);
                            mSetButtonPressed = swInSetButtonArea(x, y);
                            mWpButtonPressed = inWpButtonArea(x,y);
                            invalidate();
                            break;
                        case WatchFaceService.TAP_TYPE_TOUCH_CANCEL:
                            // The user has started a different gesture or otherwise cancelled the tap
                            mPauseButtonPressed = false;
                            mMenuButtonPressed = false;
                            mSetButtonPressed = false;
                            mLocationButtonPressed = false;
                            mSkipButtonPressed = false;
                            mWpButtonPressed = false;
                            invalidate();
                            break;
                        case WatchFaceService.TAP_TYPE_TAP:
                            // The user has completed the tap gesture
                            if (swInPauseButtonArea(x,y)) {
                                    // GPS acquisition accuracy change
                                    ChangeLocationAccuracy(0);
                                // Pausing drops location to low power; with mIsPaused set, onDraw
                                // switches to the stopped face, whose bottom widget then offers
                                // resume.
                                mIsPaused = true;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.navigation_paused), Toast.LENGTH_SHORT).show();
                            }
                            if (swInMenuButtonArea(x,y)) {
                                // Route following opens the route menu; any other state opens the
                                // common menu.
                                if (!mFollowingRoute) {
                                    Intent i = new Intent(ActiveWatchFace.this, CommonMenuActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(ActiveWatchFace.this, RouteMenuActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            }
                            // The Set button cycles 1, 2, 3 and back to 1, and the label updates
                            // at once.
                            if (swInSetButtonArea(x,y)) {
                                // limit number of possible values (for now to 3 sets)
                                if (mActiveWidgetsSet < 3) {
                                    mActiveWidgetsSet++;
                                } else {
                                    mActiveWidgetsSet = 1;
                                }
                                mSetTxt = "Set "+String.valueOf(mActiveWidgetsSet);
                            }
                            // The route display gets the current position as text extras.
                            if (inWpButtonArea(x,y)) {
                                    Intent i = new Intent(
                                            ActiveWatchFace.this, // context
                                            DisplayRouteActivity.class); // class
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("current_lat", String.valueOf(here.getLatitude()));
                                    i.putExtra("current_lon",  String.valueOf(here.getLongitude()));
                                    ActiveWatchFace.this.startActivity(i);
                            }
                            // All pressed flags are cleared after a completed tap, whatever it
                            // hit.
                            mPauseButtonPressed  = false;
                            mMenuButtonPressed  = false;
                            mSetButtonPressed  = false;
                            mLocationButtonPressed  = false;
                            mSkipButtonPressed  = false;
                            mWpButtonPressed = false;
                            invalidate();
                            break;
                    }
                }
            }
        }

        /**
         * Hit tests use inclusive bounds, so a tap exactly on an edge counts as inside.
         */
        public boolean swInLeftWidgetArea(int x, int y) {
            return (x >= sw_left_x1) && (x <= sw_left_x2) && (y >= sw_left_y1) && (y <= sw_left_y2);
        }

        public boolean swInRightWidgetArea(int x, int y) {
            return (x >= sw_right_x1) && (x <= sw_right_x2) && (y >= sw_right_y1) && (y <= sw_right_y2);
        }

        public boolean swInBottomWidgetArea(int x, int y) {
            return (x >= sw_bottom_x1) && (x <= sw_bottom_x2) && (y >= sw_bottom_y1) && (y <= sw_bottom_y2);
        }

        public boolean swInPauseButtonArea(int x, int y) {
            return (x >= lv_buttons_x1) && (x <= lv_buttons_x2) && (y >= lv_pause_y1) && (y <= lv_pause_y2);
        }

        public boolean swInMenuButtonArea(int x, int y) {
            return (x >= lv_buttons_x1) && (x <= lv_buttons_x2) && (y >= lv_menu_y1) && (y <= lv_menu_y2);
        }

        public boolean swInSetButtonArea(int x, int y) {
            return (x >= button_set_x1) && (x <= button_set_x2) && (y >= button_set_y1) && (y <= button_set_y2);
        }

        /**
         * The Wp button only responds while following a route, matching when it is drawn.
         */
        public boolean inWpButtonArea(int x, int y) {
            return ((mFollowingRoute) && (x >= button_wp_x1) && (x <= button_wp_x2) && (y >= button_wp_y1) && (y <= button_wp_y2));
        }

        /**
         * When Data.mNavigateTo is 3 the ambient refresh is fixed at one minute; otherwise it
         * comes from settings. The chosen target is read again even when its code is unchanged,
         * and the menu's un-pause applies. The change flag is cleared afterwards so the change is
         * handled only once.
         */
        private void targetChanged() {
            if (Data.mNavigateTo == 3) {
                // set ambient mode refresh rate to 1 minute
                mAmbientRefreshRateInUse = 60000;
                mGpsRefreshTxt="1'";
            } else {
                restoreRefreshRateFromSettings();
            }
            mIsPaused = WatchFaceUtil.mIsPaused;
            mOldNavigateTo = 100;
            mFollowingRoute = false;
            WatchFaceUtil.mTargetChanged = false;
        }
    }
}
