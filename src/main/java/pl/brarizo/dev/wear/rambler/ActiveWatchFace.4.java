package pl.brarizo.dev.wear.rambler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ActiveWatchFace extends WatchFaceCommon {

    /**
     * This holds the active-mode widget set, 1 to 3. It is static, so it is shared by every Engine
     * of this class.
     */
    public static int mActiveWidgetsSet = 1;

    /**
     * The value is in milliseconds, and 60000 is one minute, matching the "1'" in mGpsRefreshTxt.
     * The ambient pointer is drawn only while this is nonzero.
     */
    int mAmbientRefreshRateInUse = 60000; // refresh every minute
    int mAmbientWidgetsSet = 1;
    String mSetTxt = "Tap";

    /**
     * This is static. In ambient mode it switches the four corners from set 1 to set 2 and picks
     * the course icon over the hint icon.
     */
    public static boolean mShouldWidgetsBeCurrentlySwapped = false;

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            LocationListener, SensorEventListener {

        Time mTime;

        Paint mBackgroundPaint;
        Paint mClockPaint;
        Paint mDatePaint;
        Paint mRectPaint;
        Paint mRoundWidgetsTextPaint;
        Paint mRoundWidgetsDescriptionPaint;
        Paint mOrangeLinePaint;
        Paint mWidgetsDescriptionPaint;
        Paint mWidgetsTextPaint;
        Paint mProgressProgressPaint;
        Paint mProgressProgressAmbientPaint;
        Paint mProgressBackgroundPaint;
        Paint mProgressRulerPaint;
        Paint mBarsTextPaint;
        Paint mBarsTextWhitePaint;
        Paint mRefreshTxtPaint;
        Paint mRefreshTxtOrangePaint;
        Paint mPointerPaintGrey;
        Paint mPointerPaintDark;
        Paint mPointerPaintLight;
        Paint mPointerPaintAmbient;

        Paint mSWWidgetsHighlightPaint;

        Boolean mStoppedWatchFace = false;
        Boolean mPauseButtonPressed = false;
        Boolean mMenuButtonPressed = false;
        Boolean mIsPaused = false;

        Boolean mSetButtonPressed = false;
        Boolean mWpButtonPressed = false;

        /**
         * This is the refresh label shown centred at lv_refresh_y, where "1'" stands for one
         * minute.
         */
        String mGpsRefreshTxt = "1'";

        String myDay;
        String myDate;
        String myAnalogDate;
        String myDigitalDate;
        String myDigitalTime;
        String myDigitalTime12h;
        String myAmPm;
        String myMinutes;
        String mySeconds;
        String mDistanceTxt = "0.0";

        /**
         * The starting value differs from the -1 and 3 that Data.mNavigateTo is compared against.
         * Because of that, the first onDraw takes the target-change block unless Data.mNavigateTo
         * happens to be 100.
         */
        int mOldNavigateTo = 100;

        float mTargetBearing = 0;
        float mDistanceMade = 0.0f;

        String mBatteryTxt = "?";

        Bitmap lv_pause_scaled;
        Bitmap lv_menu_scaled;

        String widgetText = "?";
        String widgetDescription = "?";

        /**
         * The client is built when the Engine is created, with the Wearable and LocationServices
         * APIs. It is connected when the face becomes visible and disconnected when it is hidden.
         */
        GoogleApiClient mGoogleApiClient =
                new GoogleApiClient.Builder(ActiveWatchFace.this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wearable.API)
                        .addApi(LocationServices.API)
                        .build();

        private int width;
        private int height;
        float centerX, centerY;

        float clock_y, date_y;
        float top_widgets_y, top_desc_y, bottom_widgets_y, bottom_desc_y;
        float round_bottom_widgets_y, round_bottom_desc_y;
        float square_right_desc_right_margin, square_left_desc_x;
        float round_right_widget_margin, round_left_widget_margin;
        float progress_bar_y, progress_bar_ambient_y, status_line_y, ruler_y, progress_y, lv_refresh_y;
        float progress_dist_left_right_margin, bars_width, bars_left_margin, bars_right_margin;
        float dot1_start, dot1_end, dot2_start, dot2_end, dot3_start, dot3_end;
        float night_x, night_y;
        float bearing_margin_top, bearing_margin_1_3, bearing_margin_2_3;
        float lv_buttons_x, lv_buttons_x1 ,lv_buttons_x2, lv_pause_y, lv_menu_y, lv_pause_y1, lv_pause_y2, lv_menu_y1, lv_menu_y2;

        float status_set_x, status_battery_x;

        float button_refresh_x1, button_refresh_x2, button_refresh_y1, button_refresh_y2;
        float button_wp_x1, button_wp_x2, button_wp_y1, button_wp_y2;

        /**
         * These are widget ids for each corner and each set, passed to setWidgetComponents.
         */
        int mBottomLeftSet1Widget, mBottomRightSet1Widget, mTopRightSet1Widget, mTopLeftSet1Widget;
        int mBottomLeftSet2Widget, mBottomRightSet2Widget, mTopRightSet2Widget, mTopLeftSet2Widget;
        int mBottomLeftSet3Widget, mBottomRightSet3Widget, mTopRightSet3Widget, mTopLeftSet3Widget;

        /**
         * This is the divisor for the progress bar length in onDraw.
         */
        float mInitialDistance;

        /**
         * The settings value is the one restored on resume. The current value is set to 0 while
         * stopped or paused.
         */
        int mGPSAccuracyFromSettings;
        int mGPSAccuracyCurrent;

        /**
         * Each frame first handles pending state changes, then draws either the navigation layout
         * or the stopped face.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();

            // Each string is formatted from a fresh Calendar in the default locale and time zone.
            myDay = new SimpleDateFormat("EEE").format(Calendar.getInstance().getTime());

            myDate = new SimpleDateFormat("EEE dd").format(Calendar.getInstance().getTime());
            myAnalogDate = new SimpleDateFormat("dd MMM").format(Calendar.getInstance().getTime());
            myDigitalDate = new SimpleDateFormat("EEE, dd MMM").format(Calendar.getInstance().getTime());
            myDigitalTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
            myDigitalTime12h = new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime());
            myAmPm = new SimpleDateFormat("a").format(Calendar.getInstance().getTime()); //am/pm marker

            myMinutes = new SimpleDateFormat("mm").format(Calendar.getInstance().getTime());
            mySeconds = new SimpleDateFormat("ss").format(Calendar.getInstance().getTime());

            // Eight digits of month, day, hour (24h) and minute, rewritten on every frame.
            Data.capturedPoiTimestamp = new SimpleDateFormat("MMddHHmm").format(Calendar.getInstance().getTime());

            width = bounds.width();
            height = bounds.height();

            // Dividing by 2f keeps the half pixel, for example a width of 281 gives 140.5.
            centerX = width / 2f;
            centerY = height / 2f;

            // Pending stop and target-change requests are handled before anything is drawn, so
            // this frame already reflects them.
            if(WatchFaceUtil.mSaveStop) {
                navigationStopOnDemand();
            }

            if(WatchFaceUtil.mTargetChanged) {
                targetChanged();
            }

            updateStepData(-1); // refresh step data without a new step count

            // When the route is inverted, the waypoints are rebuilt, the next one is selected and
            // a toast is shown. The flag is then cleared so this happens only once per inversion.
            if(WatchFaceUtil.mRouteInverted) {
                setWayPoints();
                selectNextWayPoint(false);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.waypoints_reversed), Toast.LENGTH_SHORT).show();
                WatchFaceUtil.mRouteInverted = false;
            }

            // This block runs once per change of Data.mNavigateTo, and stats are cleared on every
            // change. mOldNavigateTo is updated last, so the following frames skip the block until
            // the target changes again.
            if(Data.mNavigateTo != mOldNavigateTo) {
                clearStats(Data.mNavigateTo);
                // The value -1 starts following the waypoint route, but only when a route is not
                // already being followed. If -1 arrives again while following, the else branch
                // runs instead, calls selectTargetDetails(-1) and switches route following off.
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

            // A value of 3 in Data.mNavigateTo means stopped. When stopped or paused, the else
            // branch at the end draws the stopped face instead of the navigation layout.
            if( (Data.mNavigateTo != 3) && !mIsPaused) { // watch face is not suspended ( stopped -> selected target == 3)

                mStoppedWatchFace = false;

                // if we are switching from stop to start state restore GPS settings chosen by user
                if(mGPSAccuracyCurrent != mGPSAccuracyFromSettings) {
                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                }

                if(Data.mNavigateTo != 3) {

                    long currentTime2 = System.currentTimeMillis() - mStartTime;
                    // Elapsed time counts only time in movement. It is converted from ms to whole
                    // seconds, so fractions are dropped.
                    mElaSeconds = (int) (mTimeInMovement / 1000);
                    int time_elapsed_minutes = mElaSeconds / 60;

                    // Under a minute the text shows seconds only, for example 45 s becomes 45".
                    if(mElaSeconds < 60) {
                        mElaTxt = String.valueOf(mElaSeconds) + "\"";
                    } else if(time_elapsed_minutes < 60) {
                        // Minutes and seconds, with seconds not zero-padded. For example, 725 s
                        // becomes 12'5".
                        mElaTxt = String.valueOf(time_elapsed_minutes) + "'" + String.valueOf(mElaSeconds % 60) + "\"";
                    } else { // > 1 hours
                        // Hours and minutes, with seconds dropped. For example, 3780 s is 63
                        // minutes and becomes 1h3'.
                        mElaTxt = String.valueOf(time_elapsed_minutes / 60) + "h" + time_elapsed_minutes % 60 + "'";
                    }
                }

                // With zero seconds in movement the division is skipped and mASP keeps its
                // previous value. Otherwise it is distance per second of movement.
                if(mElaSeconds > 0) {
                    mASP = (double) mTotalDistance / mElaSeconds;
                }

                mASPTxt = WatchFaceUtil.formattedSpeedTxt(mASP, false);

                // The whole bounds are filled with mRectPaint first, so nothing from the previous
                // frame survives.
                canvas.drawRect(0, 0, width, height, mRectPaint); // clean prev draw

                // BUTTONS

                if(!isInAmbientMode()) {

                    // The highlight is drawn before the button bitmap, so the icon sits on top of
                    // it.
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

                    // This gives a label such as "Set 2", taken from the static active set.
                    mSetTxt = "Set " + String.valueOf(mActiveWidgetsSet);

                    if(mSetButtonPressed) { // highlight of button
                        canvas.drawRoundRect(button_refresh_x1, button_refresh_y1, button_refresh_x2, button_refresh_y2, 5f, 5f, mSWWidgetsHighlightPaint);
                    }

                    canvas.drawText(mSetTxt, status_set_x, status_line_y, mRefreshTxtOrangePaint);

                } else { // ambient mode
                    // The ambient label shows mAmbientWidgetsSet, while the ambient widgets
                    // themselves follow mShouldWidgetsBeCurrentlySwapped.
                    mSetTxt = "Set " + String.valueOf(mAmbientWidgetsSet);

                    canvas.drawText(mSetTxt, status_set_x, status_line_y, mRefreshTxtPaint);
                }

                canvas.drawText(mBatteryTxt, status_battery_x, status_line_y, mRefreshTxtPaint);

                float txtWidth = mRefreshTxtPaint.measureText(mGpsRefreshTxt);
                // The text is centred horizontally by moving left by half its measured width.
                canvas.drawText(mGpsRefreshTxt, centerX - (txtWidth/2), lv_refresh_y, mRefreshTxtPaint);

                // DRAWING 4 WIDGETS (they change dynamically with the flow)

                if(!Data.mIsRound) {  // square screen

                    if(!isInAmbientMode()) {

                        // NOW -> determine and draw widgets (basically 4 lines in diff. colors with 2 rows and 2 cols)

                        // TOP LEFT
                        switch(mActiveWidgetsSet) { // choose widget set
                            // setWidgetComponents fills the shared widgetText and
                            // widgetDescription fields, so it must run right before each corner is
                            // drawn. Values other than 1, 2 and 3 match no case and leave the
                            // previous corner's text in place.
                            case 1: setWidgetComponents(mTopLeftSet1Widget); break;
                            case 2: setWidgetComponents(mTopLeftSet2Widget); break;
                            case 3: setWidgetComponents(mTopLeftSet3Widget); break;
                        }

                        canvas.drawText(widgetDescription, square_left_desc_x, top_desc_y, mWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, square_left_desc_x, top_widgets_y, mWidgetsTextPaint);

                        // TOP RIGHT
                        switch(mActiveWidgetsSet) {
                            case 1: setWidgetComponents(mTopRightSet1Widget); break;
                            case 2: setWidgetComponents(mTopRightSet2Widget); break;
                            case 3: setWidgetComponents(mTopRightSet3Widget); break;
                        }
                        // Right-hand texts are right-aligned by subtracting the measured width.
                        // For example, a margin of 250 and a text width of 40 give x = 210.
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

                            // While navigating, the user's refresh rate is reapplied on every
                            // frame.
                            restoreRefreshRateFromSettings(); // restore the user's refresh rate during navigation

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
                                // The total shows Data.mDistance plus distanceSubTotal. The
                                // next-maneuver text is the same in both branches.
                                dst_total += WatchFaceUtil.formattedDistanceTxt(Data.mDistance + distanceSubTotal, false);
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;
                                // On even seconds the course icon is shown. On odd seconds the
                                // hint icon appears only when Data.mOnCourse is set, so otherwise
                                // the icon blinks on and off.
                                if ((mTime.second % 2) == 0) {
                                    canvas.drawBitmap(mIcoCourse, night_x, night_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIcon, night_x, night_y, mBackgroundPaint);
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
                            // The angle is the target bearing minus the current heading, in
                            // degrees, with positive meaning clockwise on the Canvas. For example,
                            // heading 90 and bearing 120 give rotate(30), so the arm drawn
                            // straight up ends up 30 degrees to the right of the screen top.
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            if (mBearingAvailable & mShowTarget) {

                                // This test is true only for even seconds, because 7 / 2f is 3.5
                                // while 7 / 2 is 3. The light and dark paints therefore swap
                                // between the two arms every second, which makes the pointer
                                // blink.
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

                        // Ambient mode picks only set 1 or set 2, chosen by
                        // mShouldWidgetsBeCurrentlySwapped; mActiveWidgetsSet is not consulted
                        // here.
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

                            if(mFollowingRoute) {
                                dst_total += WatchFaceUtil.formattedDistanceTxt(Data.mDistance + distanceSubTotal, false);
                                dst_next_maneuver = targetDescription + ": " + mDistanceTxt;

                                // In ambient mode the course icon or hint icon is chosen by the
                                // swap flag instead of by the clock second.
                                if(mShouldWidgetsBeCurrentlySwapped) {
                                    canvas.drawBitmap(mIcoCourseAmbient, night_x, night_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIconAmbient, night_x, night_y, mBackgroundPaint);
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
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintAmbient); // long arm
                            canvas.restore(); // restore previously saved canvas before rotation
                        }
                    }
                } else { // DRAWING ON ROUND SCREEN

                    if(!isInAmbientMode()) {

                        // NOW -> determine and draw widgets (basically 4 lines in diff. colors with 2 rows and 2 cols)

                        // TOP LEFT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mTopLeftSet1Widget); break;
                            case 2: setWidgetComponents(mTopLeftSet2Widget); break;
                            case 3: setWidgetComponents(mTopLeftSet3Widget); break;
                        }
                        // On round screens the left column is right-aligned to
                        // round_left_widget_margin, while the right column starts at
                        // round_right_widget_margin.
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

                        canvas.drawText(widgetDescription, round_right_widget_margin, top_desc_y, mRoundWidgetsDescriptionPaint);
                        canvas.drawText(widgetText, round_right_widget_margin, top_widgets_y, mRoundWidgetsTextPaint);

                        // BOTTOM LEFT
                        switch(mActiveWidgetsSet) { // choose widget set
                            case 1: setWidgetComponents(mBottomLeftSet1Widget); break;
                            case 2: setWidgetComponents(mBottomLeftSet2Widget); break;
                            case 3: setWidgetComponents(mBottomLeftSet3Widget); break;
                        }
                        txtWidth = mRoundWidgetsDescriptionPaint.measureText(widgetDescription);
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

                                if ((mTime.second % 2) == 0) {
                                    canvas.drawBitmap(mIcoCourse, night_x, night_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIcon, night_x, night_y, mBackgroundPaint);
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

                                if(mShouldWidgetsBeCurrentlySwapped) {
                                    canvas.drawBitmap(mIcoCourseAmbient, night_x, night_y, mBackgroundPaint);
                                } else if (Data.mOnCourse){
                                    canvas.drawBitmap(mHintIconAmbient, night_x, night_y, mBackgroundPaint);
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
                            canvas.rotate(-(mCurrentHeading - mTargetBearing), centerX, centerY);

                            canvas.drawLine(centerX, centerY, width / 2, bearing_margin_top, mPointerPaintAmbient); // long arm
                            canvas.restore(); // restore previously saved canvas before rotation
                        }
                    }
                }

                // Hints are drawn after all other content, so they sit on top. A null hint bitmap
                // for the current mode is simply skipped.
                if(Data.reachedWptFinalHint != null) {
                    // display both active and ambient hint

                    if (isInAmbientMode()) {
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

                // While stopped or paused, location accuracy drops to 0. The check at the top of
                // the running branch puts the settings value back on the first running frame.
                if(mGPSAccuracyCurrent != 0) { // during pause turn off gps aggressive tracking
                    ChangeLocationAccuracy(0);
                }

                // This flag is set only here and cleared again at the start of every running
                // frame.
                mStoppedWatchFace = true;
                // Data.analogLayout picks between the analog and digital stopped layouts.
                if (Data.analogLayout) {
                    drawStoppedAnalogWatchFace(canvas);
                } else {
                    drawStoppedDigitalWatchFace(canvas);
                }
            }
        }

        /**
         * When shown, this registers the receiver, connects the client, registers battery updates
         * and resets the time zone. When hidden, it reverses these steps. updateTimer runs in both
         * cases, after the changes.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onVisibilityChanged: " + visible);
            }
            if (visible) {
                registerReceiver();

                mGoogleApiClient.connect();

                registerBattery();

                // Update time zone in case it changed
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                // The set label is refreshed at once so the first visible frame shows the current
                // set.
                mSetTxt = "Set " + String.valueOf(mActiveWidgetsSet);
            } else {
                // Listener removal and disconnect go through the client, so they run only while it
                // is connected.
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
    }

}
