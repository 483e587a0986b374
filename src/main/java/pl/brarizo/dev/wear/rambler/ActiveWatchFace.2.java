package pl.brarizo.dev.wear.rambler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataApi;

public class ActiveWatchFace extends WatchFaceCommon {
    /**
     * Assigned from the "Rambler" preferences file in Engine.onCreate, so it stays null until the
     * first engine has been created.
     */
    SharedPreferences preferences;

    /**
     * Drawing engine for the watch face; it also takes Wearable data, Play services connection,
     * location and sensor callbacks, and registers itself as the step sensor listener in onCreate.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
            SensorEventListener {
        Time mTime;

        Bitmap mSAnalogBg, mSAnalogBgAmbient, mSAnalogSquareBg, mSAnalogBgSquareAmbient, mSAnalogHour, mSAnalogMinute, mSAnalogSecond, mSAnalogHourAmbient, mSAnalogMinuteAmbient;
        Bitmap mSDigitalBg, mSDigitalBgAmbient, mSDigitalSquareBg, mSDigitalSquareBgAmbient;
        Bitmap swIconSteps, swIconBattery, swIconSun, swIconMoon, swIconNavigate, swIconNavigateAmbient, swIconResume, swIconResumeAmbient;
        Bitmap lv_pause, lv_menu;
        Bitmap mLocation, mLocationAmbient;

        Bitmap mIcoOnCourse, mIcoOnCourseAmbient;
        Bitmap mIcoDiverging, mIcoDivergingAmbient;
        Bitmap mIcoConverging, mIcoConvergingAmbient;


        Paint mBackgroundPaint;
        Paint mPointerPaintDark, mPointerPaintLight, mPointerPaintGrey, mPointerPaintAmbient, mPausedRectPaint;
        Paint mWidgetsTextPaint, mRoundWidgetsTextPaint, mWidgetsDescriptionPaint, mRoundWidgetsDescriptionPaint;
        Paint mBarsTextPaint, mBarsTextWhitePaint;
        Paint mClockPaint, mDatePaint, mDeclinationPaint;
        Paint mBatteryTxtPaint, mRefreshTxtPaint, mRefreshTxtOrangePaint;
        Paint mDeclinationBarPaint, mDeclinationBarAmbientPaint;
        Paint mAnalogDatePaint;
        Paint mSWWidgetsTextPaint, mSWWidgetsTextAmbientPaint, mSWWidgetsHighlightPaint;
        Paint mOrangeLinePaint;
        Paint mRectPaint, mProgressBackgroundPaint, mProgressProgressPaint, mProgressProgressAmbientPaint, mProgressRulerPaint, mCirclePaint;

        Paint mDigitalTimePaint, mDigitalDatePaint, mDigitalSecondsPaint;


        /**
         * Both typefaces are built in field initializers, when the Engine object is constructed
         * and before onCreate runs; a font file missing from assets makes createFromAsset throw
         * there.
         */
        Typeface mOpenSansCondensed = Typeface.createFromAsset(
                getAssets(), "fonts/OpenSans-CondLight.ttf");
        Typeface mSciFly = Typeface.createFromAsset(
                getAssets(), "fonts/SciFly-Sans.ttf");

        SharedPreferences mSettings;

        /**
         * Stays null until onCreate, and can remain null if the system returns no sensor service.
         */
        SensorManager mSensorManager = null;


        @Override
        public void onCreate(SurfaceHolder holder) {
            // The debug line is written only when the tag is loggable at DEBUG.
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onCreate");
            }
            // The base engine is set up first, before the style and resources below are applied to
            // it.
            super.onCreate(holder);

            preferences = getSharedPreferences("Rambler", Context.MODE_PRIVATE);
            // With no stored value the digital layout is used, because the default is false.
            Data.analogLayout = preferences.getBoolean("analog", false);

            // The system clock is hidden because the face draws its own time, and tap events are
            // enabled so the engine receives taps.
            setWatchFaceStyle(new WatchFaceStyle.Builder(ActiveWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());

            // Resources come from the outer service, since the Engine is an inner class and has no
            // Context of its own.
            Resources resources = ActiveWatchFace.this.getResources();

            // hint
            initializeHints(resources);

            // backgrounds and hands
            mSAnalogBg = BitmapFactory.decodeResource(resources, R.drawable.analog_bg);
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

            // Each ambient icon pairs with the interactive icon of the same name above.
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

            mSwap = BitmapFactory.decodeResource(resources, R.drawable.swap);
            // Decoded from the same drawable as mSwap; each decodeResource call yields a separate
            // Bitmap object.
            mHintIcon = BitmapFactory.decodeResource(resources, R.drawable.swap);


            // others
            mIcoOnCourse = BitmapFactory.decodeResource(resources, R.drawable.ico_on_course);
            mIcoOnCourseAmbient = BitmapFactory.decodeResource(resources, R.drawable.ico_on_course_ambient);
            mIcoDiverging = BitmapFactory.decodeResource(resources, R.drawable.ico_diverging);
            mIcoDivergingAmbient = BitmapFactory.decodeResource(resources, R.drawable.ico_diverging_ambient);
            mIcoConverging = BitmapFactory.decodeResource(resources, R.drawable.ico_converging);
            mIcoConvergingAmbient = BitmapFactory.decodeResource(resources, R.drawable.ico_converging_ambient);
            mIcoCourseBlank = BitmapFactory.decodeResource(resources, R.drawable.ico_course_blank);

            // paint
            mBackgroundPaint = new Paint();
            // Bitmap filtering smooths backgrounds and hands when they are scaled or rotated.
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
            // Progress strokes are 40 px wide with BUTT caps, so they end flat at their endpoints;
            // a ROUND cap would add half the width, 20 px, past each end.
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
            // The ambient progress stroke is 4 px against 40 px in interactive mode, leaving less
            // lit area on screen.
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
            // The ambient declination bar is white and 26 px wide, against 30 px for the
            // interactive bar.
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
            // Alpha 120 of 255 makes the highlight about 47 % opaque, so the content underneath
            // stays visible.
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
            // The three interactive pointer paints share a 16 px round-capped stroke; a round cap
            // extends 8 px past each end of the line. Alpha 180 of 255 gives about 71 % opacity.
            mPointerPaintDark.setARGB(180, 128, 64, 0);
            mPointerPaintDark.setStrokeWidth((float) 16);
            mPointerPaintDark.setAntiAlias(true);
            mPointerPaintDark.setStrokeCap(Paint.Cap.ROUND);
            mPointerPaintLight = new Paint();
            mPointerPaintLight.setARGB(180, 255, 128, 0);
            mPointerPaintLight.setStrokeWidth((float) 16);
            mPointerPaintLight.setAntiAlias(true);
            mPointerPaintLight.setStrokeCap(Paint.Cap.ROUND);
            mPointerPaintGrey = new Paint();
            mPointerPaintGrey.setARGB(160, 50, 50, 50);
            mPointerPaintGrey.setStrokeWidth((float) 16);
            mPointerPaintGrey.setAntiAlias(true);
            mPointerPaintGrey.setStrokeCap(Paint.Cap.ROUND);
            mPointerPaintAmbient = new Paint();
            // The ambient pointer is thinner, at 5 px, and more opaque, with alpha 200 of 255,
            // about 78 %.
            mPointerPaintAmbient.setARGB(200, 255, 255, 255);
            mPointerPaintAmbient.setStrokeWidth((float) 5);
            mPointerPaintAmbient.setAntiAlias(true);
            mPointerPaintAmbient.setStrokeCap(Paint.Cap.ROUND);

            mPausedRectPaint = new Paint();
            // Alpha 140 of 255 gives a black overlay about 55 % opaque, dimming what is under it
            // while leaving it readable.
            mPausedRectPaint.setARGB(140, 0, 0, 0);

            // A single Time instance is created here so each draw can refresh it without
            // allocating a new one.
            mTime = new Time();


            // sensor
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Both guards are needed: the service lookup can return null, and devices without a
            // step counter return no default sensor. In either case no listener is registered and
            // step events never arrive.
            if (mSensorManager != null) {
                Sensor countSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

                if (countSensor != null) {
                    // The step counter reports the cumulative step total since boot, not the steps
                    // taken since the last event.
                    mSensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            // steps data
            mSettings = getSharedPreferences("LCARSWatchFace", Context.MODE_PRIVATE);
            // This call comes last, after mSettings is assigned and the sensor listener is
            // registered.
            updateStepData(-2);
        }

    }
}
