package pl.brarizo.dev.wear.rambler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowInsets;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActiveWatchFace extends WatchFaceCommon
{
    private static final String TAG = "LoVisWatchFaceService";

    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Table resolution is 1/100 degree, so one full turn of 360 degrees spans modulus = 36000
     * entries.
     */
    static final int precision = 100;
    static final int modulus = 360 * precision;

    //  for the Ambient widgets refresh
    int mAmbientRefreshRateFromSettings = 0;
    /**
     * Ambient refresh period in milliseconds, one minute by default.
     */
    int mAmbientRefreshRateInUse = 60 * 1000;

    //  how often ambient widgets are swapped (converted from settings), and current status
    public static int mSwapFrequencyFromSettings = 2;
    /**
     * These are static, so their values are shared by every engine of this service.
     */
    public static int mSwapFrequencyCurrent = 2;
    public static boolean mShouldWidgetsBeCurrentlySwapped = false;
    public static int mActiveWidgetsSet = 1;
    int mAmbientWidgetsSet = 1;

    String mSetTxt = "Tap";

    //  location and distance related
    Location here = new Location("Here");
    Location dest = new Location("Target1");
    Location previous = new Location("Previous");

    SharedPreferences preferences;

    static final float[] sin = new float[modulus];

    static
    {
        for (int i = 0; i < sin.length; ++i)
        {
            // Fills 36000 entries at hundredth-of-a-degree steps: entry i holds sin(i / 100
            // degrees), since i * PI / 18000 is that angle in radians. For example, entry 9000
            // holds 1.0.
            sin[i] = (float) Math.sin(i * Math.PI / (modulus / 2));
        }
    }

    /**
     * Looks up sine for an angle in hundredths of a degree. Any value wraps into one full turn by
     * the modulus. Negative angles use sin(-x) = -sin(x), so the table never needs a negative
     * index.
     */
    private static float sinLookup(int a)
    {
        return a >= 0 ? sin[a % modulus] : -sin[(-a) % modulus];
    }

    /**
     * Cosine in degrees, computed as sin(a + 90) and rounded to the nearest hundredth of a degree.
     * For example, cos(0) reads entry 9000 (1.0), and cos(270) reads 36000 % 36000 = 0 (0.0).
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

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            LocationListener, SensorEventListener
    {
        static final int MSG_UPDATE_TIME = 0;
        private final int CALLED_FROM_TIME_UPDATE = -1;
        private final int CALLED_FROM_ON_CREATE = -2;
        private final String PREF_CUR_DAY = "CurDay", PREF_LAST_STEPS = "LastStepCount",
                            PREF_MIDNIGHT_STEPS = "MidnightStepCount";

        float centerX;
        float centerY;

        int mTopLeftSet1Widget, mTopLeftSet2Widget, mTopLeftSet3Widget;
        int mBottomLeftSet1Widget, mBottomLeftSet2Widget, mBottomLeftSet3Widget;
        int mBottomRightSet1Widget, mBottomRightSet2Widget, mBottomRightSet3Widget;
        int mTopRightSet1Widget, mTopRightSet2Widget, mTopRightSet3Widget;

        SharedPreferences mSettings;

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

        Bitmap swWidgetIcon;

        //  rem for draw
        float clock_y, date_y, button_wp_x1, button_wp_x2, button_wp_y1, button_wp_y2;
        float button_refresh_x1, button_refresh_x2, button_refresh_y1, button_refresh_y2;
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
        float battery_x, battery_y, night_x, night_y;

        private int width;
        private int height;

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
         * Fonts are loaded from assets when each Engine is constructed.
         */
        Typeface mOpenSansCondensed = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-CondLight.ttf");
        Typeface mSciFly = Typeface.createFromAsset(getAssets(), "fonts/SciFly-Sans.ttf");

        Paint mRefreshTxtOrangePaint;
        Boolean mLeftWidgetPressed = false, mRightWidgetPressed = false;
        Boolean mBottomWidgetPressed = false, mPauseButtonPressed = false;
        Boolean mMenuButtonPressed = false, mIsPaused = false, mSetButtonPressed = false,
                mLocationButtonPressed = false, mSkipButtonPressed = false, mWpButtonPressed = false;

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
        String mEteTxt = "\ua74f", mEtaTxt = "\ua74f";
        String mGpsRefreshTxt = "1'";
        String mRelativeBearingTxt = "n/a";
        String mDistanceTxt = "0.0";
        String myDigitalTime, myDigitalTime12h, myAnalogDate, myDigitalDate;

        int mGPSAccuracyFromSettings, mGPSAccuracyCurrent, mGPSInterval;

        //  SpeedMadeGood moving averages
        private int mSpeedMadeGoodHistoryMaxLengthFromSettings = 25;
        /**
         * Current length limit for the speed-made-good history; the settings value above is kept
         * separately.
         */
        private int smgMaxLenght = 1;
        private int mSpeedMadeGoodHistIndex;
        private List<Double> mSpeedMadeGoodHist = new ArrayList<>();
        boolean mInMovement = false;

        String mBatteryTxt = "?", widgetText = "?", widgetDescription = "?";

        int mNowInMinutes, mSunriseInMinutes, mSunsetInMinutes, mEteInMin;
        int mToSunrise, mToSunset;
        Boolean mSunriseSunsetDataInitiated = false;
        boolean mLowBitAmbient;

        int mOldNavigateTo = 100;
        int courseDeviationDeg = 0;
        int mHistoryMultiplier = 1;
        double mCurrentAccuracy;

        float mTargetBearing = 0.0f;
        float mInitialDistance;
        float mDistanceMade;
        float mRelativeBearing;

        //  for timezone change
        String mTimeZoneNew;

        int mTargetDeclination;
        String mSunriseTxt = "n/a";
        String mSunsetTxt = "n/a";
        String mToSunriseTxt = "n/a";
        String mToSunsetTxt = "n/a";

        //  daily step count bookkeeping
        String today = "-";
        String savedCurrentDay = "-";
        String savedLastStepCount = "-";
        String savedMidnightStepCount = "-";

        Time mTime;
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
                        // When the timer should stop, no new message is posted, which ends this
                        // tick loop until something posts MSG_UPDATE_TIME again.
                        if (shouldTimerBeRunning())
                        {
                            long timeMs = System.currentTimeMillis();
                            // Delay until the next whole second, so ticks stay on second
                            // boundaries instead of drifting. For example, at ...12345 ms the
                            // delay is 1000 - 345 = 655 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);

                            //  accumulate time in movement unless navigation is paused
                            if (Data.mNavigateTo != 3)
                            {
                                if (mInMovement)
                                {
                                    // Adds only the wall time since the previous tick, and only
                                    // while moving.
                                    mTimeInMovement = mTimeInMovement + (System.currentTimeMillis() - mPreviousTimeInMovement);
                                }
                                // The reference timestamp is reset on every unpaused tick, even
                                // when not moving, so a stationary stretch is never counted once
                                // movement resumes.
                                mPreviousTimeInMovement = System.currentTimeMillis();
                            }

                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        //  for Ambient widgets
        final Handler mUpdateAmbientScreenHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_UPDATE_TIME:
                        // Reschedules only while a refresh or swap is wanted; otherwise the
                        // ambient loop ends here.
                        if (shouldAmbientBeRefreshed() || shouldWidgetsBeSwapped())
                        {
                            //  accumulate time in movement unless navigation is paused
                            if (Data.mNavigateTo != 3)
                            {
                                if (mInMovement)
                                {
                                    mTimeInMovement = mTimeInMovement + (System.currentTimeMillis() - mPreviousTimeInMovement);
                                }
                                mPreviousTimeInMovement = System.currentTimeMillis();
                            }

                            // Posts the next wake-up at the shorter of the refresh period (ms) and
                            // the swap period (seconds converted to ms). This way neither a
                            // refresh nor a swap is late. For example, 60000 ms against 2 s gives
                            // 2000 ms.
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
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_UPDATE_TIME:
                        if (shouldWidgetsBeSwapped())
                        {
                            // Alternates the ambient widget set between 2 and 1 on each swap
                            // period. The loop stops as soon as swapping is no longer wanted.
                            mShouldWidgetsBeCurrentlySwapped = !mShouldWidgetsBeCurrentlySwapped;
                            if (mShouldWidgetsBeCurrentlySwapped)
                            {
                                mAmbientWidgetsSet = 2;
                            } else
                            {
                                mAmbientWidgetsSet = 1;
                            }
                            mSwapWidgetsScreenHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, mSwapFrequencyCurrent * 1000);
                        }
                        break;
                }
            }
        };

        /**
         * Built when the engine is constructed, with the engine itself receiving connection
         * callbacks. It requests both the Wearable data layer and location services.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActiveWatchFace.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .build();
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Switches to the zone from the broadcast first, then re-reads the current time so
                // the shown clock reflects the new zone at once.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mMute;
        SensorManager mSensorManager = null;

        @Override
        public void onApplyWindowInsets(WindowInsets insets)
        {
            super.onApplyWindowInsets(insets);
            // Stores the screen shape and the bottom inset (the chin height, 0 when absent) in
            // shared Data for the layout code.
            Data.mIsRound = insets.isRound();
            Data.mChin = insets.getSystemWindowInsetBottom();
        }

        //  Battery level receiver
        BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // Missing extras come back as -1. A zero scale would divide by zero, so either
                // case keeps the previous text.
                if (rawlevel >= 0 && scale > 0)
                {
                    // Integer percent, truncated. For example, level 3 of scale 4 gives 75, and 57
                    // of 100 gives 57.
                    mBatteryLevel = (rawlevel * 100) / scale;
                    float textWidth;
                    mBatteryTxt = String.valueOf(mBatteryLevel) + "%";
                    textWidth = mBatteryTxtPaint.measureText(mBatteryTxt);
                    // Centers the battery text horizontally. This depends on width already holding
                    // the surface width.
                    battery_x = (width - textWidth) / 2;
                }
            }
        };
    }
}
