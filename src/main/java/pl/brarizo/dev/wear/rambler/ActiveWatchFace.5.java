package pl.brarizo.dev.wear.rambler;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataApi;

import java.io.File;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;

/**
 * Watch face service whose Engine loads the default GPX track and stats file, then lays out every
 * bitmap and coordinate from the surface size.
 */
public class ActiveWatchFace extends WatchFaceCommon {

    /**
     * The engine listens to data items, Google API client connection events, location updates and
     * sensors. The fields below are source bitmaps, their size-matched scaled copies, paints, and
     * layout positions in pixels derived from the surface size.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener, SensorEventListener {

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
        Bitmap mSDigitalBg;
        Bitmap mSDigitalBgScaled;
        Bitmap mSDigitalSquareBg;
        Bitmap mSDigitalSquareBgScaled;
        Bitmap mSDigitalBgAmbient;
        Bitmap mSDigitalBgAmbientScaled;
        Bitmap mSDigitalSquareBgAmbient;
        Bitmap mSDigitalSquareBgAmbientScaled;
        Bitmap mSAnalogHourAmbient;
        Bitmap mSAnalogHourAmbientScaled;
        Bitmap mSAnalogMinuteAmbient;
        Bitmap mSAnalogMinuteAmbientScaled;

        Paint mAnalogDatePaint;

        Paint mRefreshTxtPaint;
        Paint mRefreshTxtOrangePaint;
        Paint mRoundWidgetsDescriptionPaint;
        Paint mRoundWidgetsTextPaint;
        Paint mWidgetsTextPaint;
        Paint mWidgetsDescriptionPaint;
        Paint mBatteryTxtPaint;
        Paint mClockPaint;
        Paint mDatePaint;
        Paint mDeclinationPaint;
        Paint mBarsTextPaint;
        Paint mBarsTextWhitePaint;

        Paint mDigitalTimePaint;
        Paint mDigitalDatePaint;
        Paint mDigitalSecondsPaint;
        Paint mSWWidgetsTextPaint;
        Paint mSWWidgetsTextAmbientPaint;

        Bitmap mLocation;
        Bitmap mLocationScaled;
        Bitmap mLocationAmbient;
        Bitmap mLocationAmbientScaled;

        Bitmap lv_pause;
        Bitmap lv_pause_scaled;
        Bitmap lv_menu;
        Bitmap lv_menu_scaled;

        Bitmap mIcoConverging;
        Bitmap mIcoConvergingAmbient;
        Bitmap mIcoDiverging;
        Bitmap mIcoDivergingAmbient;
        Bitmap mIcoOnCourse;
        Bitmap mIcoOnCourseAmbient;

        float hint_icons_dim;

        /**
         * Set in onSurfaceChanged as fractions of the height.
         */
        float sa_weekday_y, sa_day_y;       // Y coordinates of the weekday and day in analog mode

        float sa_left_widget_center_x, sa_right_widget_center_x, sa_upper_widgets_txt_y, sa_upper_widgets_txt_ambient_y;
        float sa_active_hands_x, sa_second_hand_x, sa_ambient_minute_hand_x, sa_ambient_hour_hand_x;

        float lv_buttons_x, lv_pause_y, lv_menu_y, lv_refresh_y;
        float location_x, location_y;
        float declination_y, declination_ambient_y;

        float square_left_desc_x;
        float bottom_desc_y, bottom_desc_ambient_y, bottom_widgets_y;
        float clock_y, date_y;
        float battery_y;
        float ruler_y;
        float progress_bar_y, progress_bar_ambient_y, declination_bar_y, declination_bar_width, bars_width;
        float refresh_y;
        float progress_dist_left_right_margin;
        float round_left_widget_margin, round_right_widget_margin, round_left_description_margin, round_right_description_margin, round_bottom_widgets_y, round_bottom_desc_y, round_refresh_y;
        float bars_left_margin, bars_right_margin, dot1_start, dot1_end, dot2_start, dot2_end, dot3_start, dot3_end;
        float progress_y;

        /**
         * Touch rectangles in pixels, recomputed on every surface change. x1/y1 is the top-left
         * corner and x2/y2 the bottom-right.
         */
        float button_refresh_x1, button_refresh_y1, button_refresh_x2, button_refresh_y2;
        float button_wp_x1, button_wp_y1, button_wp_x2, button_wp_y2;
        float lv_buttons_x1, lv_buttons_x2, lv_pause_y1, lv_pause_y2, lv_menu_y1, lv_menu_y2;
        float bearing_margin_top, bearing_margin_1_3, bearing_margin_2_3, bearing_margin_half;
        float night_x, night_y;
        float paused_rect_x1, paused_rect_x2, paused_rect_y1, paused_rect_y2, paused_line1_y, paused_line2_y, paused_left_x, paused_right_x;

        /**
         * Recomputes everything that depends on the surface size and reloads track data when
         * storage access is granted. Each call resets Data.mGpx, so any unsaved in-memory track is
         * replaced at this point.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // Start from an empty track on every surface change. Without storage permission, or
            // with no known GPX file, the face keeps this empty Gpx.
            Data.mGpx = new Gpx();
            if (ActivityCompat.checkSelfPermission(ActiveWatchFace.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (Data.defaultGpxFile != null) {
                    // Replaces the empty track with the parsed file. Clearing the changed flag
                    // right after parsing marks the freshly loaded track as unmodified.
                    Data.mGpx = RamblerGpxFileIo.parseIn(Data.defaultGpxFile);
                    Data.mGpx.resetIsChanged();
                } else {
                    // With no file yet, only the path is recorded here; nothing is written to it
                    // in this method.
                    Data.defaultGpxFile = new File(Environment.getExternalStorageDirectory() + "/ramblerPro.gpx");
                }
                // Runs only while no stats file is known. It stores the current Data.stats as JSON
                // under "Statistics" and saves the properties once, so later surface changes do
                // not overwrite the file from here.
                if (Data.defaultStatsFile == null) {
                    Data.defaultStatsFile = new File(Environment.getExternalStorageDirectory() + "/ramblerPro.stats");
                    Data.ramblerProperties.setProperty("Statistics", RSON.stringifyStats(Data.stats));
                    saveProperties(Data.ramblerProperties, Data.defaultStatsFile.toString(), "Statistics");
                }
            }

            // 0.08125 × 320 = 26 px, which is the hint icon side at a 320 px face.
            hint_icons_dim = 0.08125f * (float) width;
            scaleHintBitmaps(width, height);

            // Each scaled bitmap is rebuilt only when it is missing or its size no longer matches
            // the target, so repeated calls with the same surface size reuse the cached copy.
            // Scaling always starts from the unscaled source, so those source bitmaps must already
            // be loaded before the first surface change.
            if ((mSAnalogBgScaled == null) ||
                    (mSAnalogBgScaled.getWidth() != width) || (mSAnalogBgScaled.getHeight() != height)) {
                mSAnalogBgScaled = Bitmap.createScaledBitmap(mSAnalogBg, width, height, true /* filter */);
            }
            if ((mSAnalogBgSquareScaled == null) ||
                    (mSAnalogBgSquareScaled.getWidth() != width) || (mSAnalogBgSquareScaled.getHeight() != height)) {
                mSAnalogBgSquareScaled = Bitmap.createScaledBitmap(mSAnalogSquareBg, width, height, true /* filter */);
            }

            // Hand bitmaps keep the full face height; only their width scales, to 18 px at a 320
            // px face.
            if ((mSAnalogHourScaled == null) ||
                    (mSAnalogHourScaled.getWidth() != (int) (width * 0.05625F)) || (mSAnalogHourScaled.getHeight() != height)) {
                mSAnalogHourScaled = Bitmap.createScaledBitmap(mSAnalogHour, (int) (width * 0.05625F), height, true /* filter */);
            }

            if ((mSAnalogMinuteScaled == null) ||
                    (mSAnalogMinuteScaled.getWidth() != (int) (width * 0.05625F)) || (mSAnalogMinuteScaled.getHeight() != height)) {
                mSAnalogMinuteScaled = Bitmap.createScaledBitmap(mSAnalogMinute, (int) (width * 0.05625F), height, true /* filter */);
            }

            if ((mSAnalogSecondScaled == null) ||
                    (mSAnalogSecondScaled.getWidth() != (int) (width * 0.0375F)) || (mSAnalogSecondScaled.getHeight() != height)) {
                mSAnalogSecondScaled = Bitmap.createScaledBitmap(mSAnalogSecond, (int) (width * 0.0375F), height, true /* filter */);
            }

            // Ambient backgrounds cover the whole surface, like the interactive ones.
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

            // The ambient hour hand is wider than the interactive one (0.1 against 0.05625), which
            // is 32 px against 18 px at 320.
            if ((mSAnalogHourAmbientScaled == null) ||
                    (mSAnalogHourAmbientScaled.getWidth() != (int) (width * 0.1F)) || (mSAnalogHourAmbientScaled.getHeight() != height)) {
                mSAnalogHourAmbientScaled = Bitmap.createScaledBitmap(mSAnalogHourAmbient, (int) (width * 0.1F), height, true /* filter */);
            }

            if ((mSAnalogMinuteAmbientScaled == null) ||
                    (mSAnalogMinuteAmbientScaled.getWidth() != (int) (width * 0.05625F)) || (mSAnalogMinuteAmbientScaled.getHeight() != height)) {
                mSAnalogMinuteAmbientScaled = Bitmap.createScaledBitmap(mSAnalogMinuteAmbient, (int) (width * 0.05625F), height, true /* filter */);
            }

            // Widget icons are 0.125 × width by 0.078125 × height, which is 40 × 25 px at 320 ×
            // 320.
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

            // Navigate, resume, pause and menu icons share one size, 0.15625 of each dimension,
            // which is 50 × 50 px at 320. The lv_* hit rectangles below depend on this size.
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

            // Both sides are taken from width, so the location icon stays square even on a
            // non-square surface. It is 22 px at a 320 px width.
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

            if (mSwapScaled == null || (mSwapScaled.getWidth() != icon_dim ||
                    mSwapScaled.getHeight() != icon_dim)) {
                mSwapScaled = Bitmap.createScaledBitmap(mSwap, icon_dim, icon_dim, true);
            }

            // Hint icons are scaled to hint_icons_dim, which is 26 px at a 320 px width.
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

            // Both course icons start as the blank icon after a surface change. The ambient one
            // also points at the non-ambient blank bitmap, because no ambient blank is scaled
            // here.
            mIcoCourse = mIcoCourseBlankScaled;
            mIcoCourseAmbient = mIcoCourseBlankScaled;

            // The subtracted widths are fixed pixels: 18 equals the scaled hand width at a 320 px
            // face (0.05625 × 320 = 18), so (320 − 18) / 2 = 151 puts the hand's left edge there
            // to centre it. At other widths the offset stays 18 while the scaled bitmap width
            // changes.
            sa_active_hands_x = ((float) width - 18.0f) / 2.0f;
            // 12 matches the second hand scaled at 0.0375 × 320 = 12 px; (320 − 12) / 2 = 154.
            sa_second_hand_x = ((float) width - 12.0f) / 2.0f;
            sa_ambient_minute_hand_x = ((float) width - 18.0f) / 2.0f;
            // 32 matches the ambient hour hand scaled at 0.1 × 320 = 32 px; (320 − 32) / 2 = 144.
            sa_ambient_hour_hand_x = ((float) width - 32.0f) / 2.0f;
            // Every layout fraction below is a multiple of 1/320. This makes positions exact pixel
            // values on a 320 px face; for example, 0.25625 × 320 = 82.
            sa_weekday_y = 0.25625f * (float) height;
            sa_day_y = 0.340625f * (float) height;
            sa_upper_widgets_txt_y = 0.5625f * (float) height;
            sa_upper_widgets_txt_ambient_y = 0.525f * (float) height;
            sa_left_widget_center_x = 0.284375f * (float) width;
            sa_right_widget_center_x = 0.709375f * (float) width;
            sw_left_icon_x = 0.221875f * (float) width;
            sw_right_icon_x = 0.646875f * (float) width;
            sw_upper_icons_y = 0.40625f * (float) height;
            sw_bottom_icon_x = 0.421875f * (float) width;
            sw_bottom_icon_y = 0.640625f * (float) height;
            // The digital time, date and seconds rows go down the face at 86, 111 and 174 px on a
            // 320 px face.
            sw_digital_time_y = 0.26875F * (float) height;
            sw_digital_date_y = 0.346875F * (float) height;
            sw_digital_seconds_y = 0.54375F * (float) height;
            lv_buttons_x = 0.421875f * (float) width;
            lv_pause_y = 0.15f * (float) height;
            lv_menu_y = 0.64375f * (float) height;
            lv_refresh_y = 0.84375f * (float) height;

            // Left and right positions are mirrored around the centre. For example, 0.03125 and
            // 0.96875 are 10 and 310 px at 320.
            square_left_desc_x = 0.03125f * (float) width;
            square_right_desc_right_margin = 0.96875f * (float) width;
            square_left_widgets_center_x = 0.25f * (float) width;
            square_right_widgets_center_x = 0.75f * (float) width;
            top_desc_y = 0.15625f * (float) height;
            bottom_desc_y = 0.975f * (float) height;
            bottom_desc_ambient_y = 0.60625f * (float) height;
            top_widgets_y = 0.34375f * (float) height;
            bottom_widgets_y = 0.8375f * (float) height;
            // This fraction is taken from height, not width. On a 320 px face it is 310 px.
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

            // The round widget and description margins sit symmetrically around the centre line:
            // 140 and 180 px, then 150 and 170 px at 320.
            round_left_widget_margin = 0.4375f * (float) width;
            round_right_widget_margin = 0.5625f * (float) width;
            round_left_description_margin = 0.46875f * (float) width;
            round_right_description_margin = 0.53125f * (float) width;
            round_bottom_widgets_y = 0.80625f * (float) height;
            round_bottom_desc_y = 0.8875f * (float) height;
            round_refresh_y = 0.740625f * (float) height;
            // Bars run from bars_left_margin (5 px at 320) to bars_right_margin (315 px).
            // bars_width is their difference, 310 px, so all three need to change together.
            bars_width = 0.96875f * (float) width;
            declination_bar_y = 0.584375f * (float) height;
            declination_bar_width = 0.46875f * (float) width;
            progress_bar_y = 0.446875f * (float) height;
            progress_bar_ambient_y = 0.515625f * (float) height;
            ruler_y = 0.503125f * (float) height;
            bars_left_margin = 0.015625f * (float) width;
            bars_right_margin = 0.984375f * (float) width;
            // Each dot is 0.0125 × width wide (4 px at 320), starting at a quarter, just under
            // half, and roughly three quarters of the width. dot2 spans 158 to 162 px, so it is
            // centred on 160.
            dot1_start = 0.25f * (float) width;
            dot1_end = 0.2625f * (float) width;
            dot2_start = 0.49375f * (float) width;
            dot2_end = 0.50625f * (float) width;
            dot3_start = 0.7375f * (float) width;
            dot3_end = 0.75f * (float) width;
            sw_left_center_x = 0.284375f * (float) width;
            sw_right_center_x = 0.7125f * (float) width;
            sw_bottom_center_y = 0.71875F * (float) height;
            sw_highlight_radius = 0.125F * (float) width;
            sw_left_x1 = 0.15625F * (float) width;
            sw_left_x2 = 0.39375F * (float) width;
            sw_left_y1 = 0.371875F * (float) height;
            sw_left_y2 = 0.609375F * (float) height;
            sw_right_x1 = 0.60625F * (float) width;
            sw_right_x2 = 0.8375F * (float) width;
            // The left and right touch areas share one vertical band, so only the left values need
            // changing to move both.
            sw_right_y1 = sw_left_y1;
            sw_right_y2 = sw_left_y2;
            // The bottom touch area starts where the side areas end (0.609375 of the height), so
            // the three areas meet without overlapping vertically.
            sw_bottom_x1 = 0.39375F * (float) width;
            sw_bottom_x2 = 0.60625F * (float) width;
            sw_bottom_y1 = 0.609375F * (float) height;
            sw_bottom_y2 = 0.85F * (float) height;

            button_refresh_x1 = 0.0125F * (float) width;
            button_refresh_x2 = 0.225F * (float) width;
            button_refresh_y1 = 0.515625F * (float) height;
            button_refresh_y2 = 0.678125F * (float) height;

            button_wp_x1 = 0.46875F * (float) width;
            button_wp_x2 = 0.709375F * (float) width;
            button_wp_y1 = 0.371875F * (float) height;
            button_wp_y2 = 0.521875F * (float) height;

            // The button hit area matches the drawn bitmap. It spans 0.421875 to 0.578125 of the
            // width, which is 135 to 185 px at 320: 50 px, the same as the 0.15625 scale used for
            // lv_pause_scaled and lv_menu_scaled. lv_buttons_x, lv_pause_y and lv_menu_y use the
            // same start fractions, so changing one without the other moves the drawing away from
            // where taps land.
            lv_buttons_x1 = 0.421875f * (float) width;
            lv_buttons_x2 = 0.578125F * (float) width;
            // 0.15 to 0.30625 of the height is 48 to 98 px at 320, again 50 px tall like the
            // scaled pause icon.
            lv_pause_y1 = 0.15F * (float) height;
            lv_pause_y2 = 0.30625F * (float) height;
            // 0.64375 to 0.8 is 206 to 256 px at 320, the same 50 px as the scaled menu icon.
            lv_menu_y1 = 0.64375F * (float) height;
            lv_menu_y2 = 0.8F * (float) height;

            // Bearing marks are offsets from the top: 14, 57 and 112 px at 320, with the half mark
            // at 95 px.
            bearing_margin_top = 0.04375F * (float) height;
            bearing_margin_1_3 = 0.178125F * (float) height;
            bearing_margin_2_3 = 0.35F * (float) height;
            bearing_margin_half = 0.296875F * (float) height;

            night_x = 0.45F * (float) width;
            night_y = 0.55625F * (float) height;

            // location_y is computed from width, so it only equals the height fraction on square
            // surfaces.
            location_x = 0.3125F * (float) width;
            location_y = 0.5625F * (float) width;

            status_line_y = 0.625F * (float) height;
            status_battery_x = 0.23125F * (float) width;
            status_set_x = 0.0375F * (float) width;

            // The paused box is centred horizontally, 50 to 270 px at 320. Its two text lines (228
            // and 248 px) fall inside its vertical span of 209 to 254 px.
            paused_rect_x1 = 0.15625F * (float) width;
            paused_rect_x2 = 0.84375F * (float) width;
            paused_rect_y1 = 0.653125F * (float) height;
            paused_rect_y2 = 0.79375F * (float) height;
            paused_line1_y = 0.7125F * (float) height;
            paused_line2_y = 0.775F * (float) height;
            paused_left_x = 0.34375F * (float) width;
            paused_right_x = 0.65625F * (float) width;

            // Text sizes come from dimension resources, not from the surface size, so they do not
            // follow the width-based layout above.
            Resources resources = getResources();
            float widgetTextSize = resources.getDimension(R.dimen.lv_widget_text_size);
            float roundWidgetTextSize = resources.getDimension(R.dimen.lv_round_widget_text_size);
            float widgetDescriptionSize = resources.getDimension(R.dimen.lv_widget_description_size);
            float progressTextSize = resources.getDimension(R.dimen.lv_progress_text_size);
            float roundWidgetDescriptionSize = resources.getDimension(R.dimen.lv_round_widget_description_size);
            float barsTextSizeAmbient = resources.getDimension(R.dimen.lv_bars_text_size);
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
            // Both bar paints share the progress text size, so text drawn with either has the same
            // size.
            mBarsTextWhitePaint.setTextSize(progressTextSize);
            mClockPaint.setTextSize(clockTextSize);
            mDatePaint.setTextSize(dateTextSize);
            mDeclinationPaint.setTextSize(barsTextSizeAmbient);
            mBatteryTxtPaint.setTextSize(batteryTextSize);
            mRefreshTxtPaint.setTextSize(refreshTextSize);
            // The plain and orange refresh paints share one size, so switching colour does not
            // change the text extent.
            mRefreshTxtOrangePaint.setTextSize(refreshTextSize);

            mSWWidgetsTextPaint.setTextSize(swWidgetsTextSize);
            mSWWidgetsTextAmbientPaint.setTextSize(swWidgetsTextSizeAmbient);

            mAnalogDatePaint.setTextSize(aDateTextSize);

            mDigitalTimePaint.setTextSize(swDigitalTimeTextSize);
            mDigitalDatePaint.setTextSize(swDigitalDateTextSize);
            mDigitalSecondsPaint.setTextSize(swDigitalSecondsTextSize);

            // This value is assigned on every surface change, overriding whatever was set before.
            Data.mNavigateTo = 3;
        }

    }
}
