package pl.brarizo.dev.wear.rambler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataApi;

public class ActiveWatchFace extends WatchFaceCommon {

    /**
     * Static, so the selected set is shared by every instance of this class. The refresh button
     * keeps it in the range 1 to 3.
     */
    public static int mActiveWidgetsSet = 1;

    /**
     * Ambient refresh period in milliseconds. 60000 is one minute, matching the initial "1'"
     * label.
     */
    int mAmbientRefreshRateInUse = 60000;
    String mSetTxt = "Tap";
    Location here = new Location("Here");

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SensorEventListener {

        int mGPSAccuracyFromSettings; // variable to store preference for accuracy
        Paint mPausedRectPaint;
        SharedPreferences mSettings; // handle to settings (to get preferences)

        Boolean mStoppedWatchFace = false;
        Boolean mIsPaused = false;
        float centerX;
        float centerY;
        /**
         * Side widget ids index the cases in composeStoppedWatchFaceWidget.
         */
        int swLeftWidget = 1; // default widgets, 1 is the level of charge and 2 are steps
        int swRightWidget = 2;
        int swBottomWidget = 0;

        String swWidgetText = "--";
        String mGpsRefreshTxt = "1'";
        String mBatteryTxt = "?";
        String mSunriseTxt = "n/a";
        String mSunsetTxt = "n/a";
        String mToSunriseTxt = "n/a";
        String mToSunsetTxt = "n/a";
        float paused_line1_y, paused_line2_y, paused_left_x, paused_right_x;
        float paused_rect_x1, paused_rect_y1, paused_rect_x2, paused_rect_y2;
        float lv_buttons_x1, lv_buttons_x2, lv_pause_y1, lv_pause_y2, lv_menu_y1, lv_menu_y2;
        float button_refresh_x1, button_refresh_x2,  button_refresh_y1, button_refresh_y2;
        float button_wp_x1, button_wp_x2,  button_wp_y1, button_wp_y2;
        float sw_left_x1, sw_left_x2, sw_left_y1, sw_left_y2;
        float sw_right_x1, sw_right_x2, sw_right_y1, sw_right_y2;
        float sw_bottom_x1, sw_bottom_x2, sw_bottom_y1, sw_bottom_y2;
        float sa_left_widget_center_x, sa_right_widget_center_x;
        float sa_upper_widgets_txt_y, sa_upper_widgets_txt_ambient_y;

        float sw_upper_icons_y, sw_bottom_icon_x, sw_bottom_icon_y;
        float sw_left_icon_x, sw_right_icon_x;
        float sw_highlight_radius;
        float sw_left_center_x, sw_right_center_x, sw_bottom_center_y;
        Paint mSWWidgetsTextAmbientPaint;
        Paint mBackgroundPaint;
        Paint mSWWidgetsTextPaint;
        Paint mSWWidgetsHighlightPaint;
        Bitmap swIconBatteryScaled;
        Bitmap swIconStepsScaled;
        Bitmap swIconSunScaled;
        Bitmap swIconMoonScaled;
        Bitmap swIconNavigateAmbientScaled, swIconResumeAmbientScaled;
        Bitmap swIconNavigateScaled, swIconResumeScaled;
        Bitmap swWidgetIcon;
        // flags to check if relevant widget or button was pressed
        Boolean mLeftWidgetPressed = false;
        Boolean mRightWidgetPressed = false;
        Boolean mBottomWidgetPressed = false;
        Boolean mPauseButtonPressed = false;

        Boolean mMenuButtonPressed = false;
        Boolean mSetButtonPressed = false;
        Boolean mLocationButtonPressed = false;
        Boolean mSkipButtonPressed = false;
        Boolean mWpButtonPressed = false;

        private void drawStoppedWatchFaceWidgets (Canvas canvas) {
            // widget pressed - draw highlight circle first
            if (!isInAmbientMode()) {
                // Highlight circles are drawn before icons and text so those paint over them. They
                // are never drawn in ambient mode.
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
            // composeStoppedWatchFaceWidget writes the shared swWidgetIcon and swWidgetText
            // fields, so it must run right before each widget is drawn. Drawing the right widget
            // without recomposing would repeat the left widget's content.
            if (!isInAmbientMode()) {
                // not in ambient mode, show icon
                canvas.drawBitmap(swWidgetIcon, sw_left_icon_x, sw_upper_icons_y, mBackgroundPaint);
                // determine where to draw left widget text (centered around the center of the left widget)
                float txtWidth = mSWWidgetsTextPaint.measureText(swWidgetText);
                // Text is centred on the widget centre, e.g. centre 100 and text width 40 start
                // the text at x 80.
                canvas.drawText(swWidgetText, sa_left_widget_center_x - txtWidth / 2, sa_upper_widgets_txt_y, mSWWidgetsTextPaint);
            } else {
                // in ambient mode - no icons
                float txtWidth = mSWWidgetsTextAmbientPaint.measureText(swWidgetText);
                // Ambient mode draws no icon and uses its own paint and baseline.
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
                    canvas.drawRoundRect(paused_rect_x1, paused_rect_y1, paused_rect_x2, paused_rect_y2, 5f, 5f, mPausedRectPaint);
                    // Draw two lines of text (here called line1 and line2)
                    // "DST" on line 1, right aligned
                    float txtWidth = mSWWidgetsTextPaint.measureText("DST");
                    // Right-aligned so the text ends at paused_left_x, e.g. width 30 at
                    // paused_left_x 120 starts at 90.
                    canvas.drawText("DST", paused_left_x - txtWidth, paused_line1_y, mSWWidgetsTextPaint);
                    // total distance on line 2, right aligned
                    txtWidth = mSWWidgetsTextPaint.measureText(mTotalDistanceTxt);
                    canvas.drawText(mTotalDistanceTxt, paused_left_x - txtWidth, paused_line2_y, mSWWidgetsTextPaint);
                    // "ELA" on line 1, left aligned
                    canvas.drawText("ELA", paused_right_x, paused_line1_y, mSWWidgetsTextPaint);
                    // time elapsed on line 2, left aligned
                    mElaSeconds = (int) (mTimeInMovement / 1000); // update time elapsed
                    // Whole seconds of movement, with milliseconds dropped by the int cast. Under
                    // a minute it shows seconds, under an hour minutes and seconds, otherwise
                    // hours and minutes. For example 45 s gives 45", 150 s gives 2'30", and 3725 s
                    // (62 min) gives 1h2'. Seconds are not zero-padded, so 125 s gives 2'5".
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
                    // Ambient mode uses separate navigate and resume icons.
                    canvas.drawBitmap(swIconNavigateAmbientScaled, sw_bottom_icon_x, sw_bottom_icon_y, mBackgroundPaint);
                } else {
                    // show resume button instead of the icon
                    canvas.drawBitmap(swIconResumeAmbientScaled, sw_bottom_icon_x, sw_bottom_icon_y, mBackgroundPaint);
                }
            }
        }

        /**
         * Ids outside 1 to 6 match no case and leave swWidgetIcon and swWidgetText as the last
         * widget set them.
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
                        // Steps since midnight are the stored last count minus the stored midnight
                        // count, each 0 when missing. For example 12500 - 10000 shows 2500.
                        swWidgetText = String.valueOf(mSettings.getInt("LastStepCount", 0 ) - mSettings.getInt("MidnightStepCount", 0 ));  // steps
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
         * The waypoint hint is cleared on every tap, before the ambient check, so even an ignored
         * ambient tap clears it. In ambient mode taps change nothing else.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Log.d("LoVisWatchFaceService", "--- Clearing Hint onTap ---");
            Data.reachedWptFinalHint = null; // clear hint
            // Check if ambient mode (in that case do nothing)
            if (!isInAmbientMode()) {
                // mStoppedWatchFace selects between the stopped layout's widgets and the
                // navigation buttons.
                if (mStoppedWatchFace) {
                    switch (tapType) {
                        case WatchFaceService.TAP_TYPE_TOUCH:
                            // The user has started touching the screen
                            if (swInLeftWidgetArea(x, y)) {
                                // Touch-down only sets highlight flags for the areas under the
                                // finger; the action itself waits for TAP_TYPE_TAP.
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
                        // A cancelled gesture drops all highlights without acting.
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
                            // Tapping a side widget cycles its id through 1 to 6, matching the
                            // cases in composeStoppedWatchFaceWidget, and wraps from 6 back to 1.
                            // A tap inside several areas advances each of them.
                            if (swInRightWidgetArea(x,y)) {  if (swRightWidget < 6 ) { swRightWidget++; } else { swRightWidget=1; } }
                            if (swInBottomWidgetArea(x,y)) {
                                // if moving, launch menu, otherwise resume navigation
                                if (!mIsPaused) {
                                    Intent i = new Intent(ActiveWatchFace.this, CommonMenuActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ActiveWatchFace.this.startActivity(i);
                                    // Each menu launch from the bottom widget flips swBottomWidget
                                    // between 0 and 1.
                                    if (swBottomWidget == 0) {
                                        swBottomWidget = 1;
                                    } else {
                                        swBottomWidget = 0;
                                    }
                                } else {
                                    // resume navigation manually
                                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                                    // Clearing the pause switches the bottom widget back to the
                                    // navigate icon on the next redraw.
                                    mIsPaused = false;
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.navigation_resumed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Pressed flags are cleared after every completed tap so no highlight
                            // stays on screen, and invalidate redraws without it.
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
                            // In navigation mode the pressed flags are assigned straight from the
                            // hit tests, so a touch outside a button clears its flag.
                            mMenuButtonPressed = swInMenuButtonArea(x, y);
                            mSetButtonPressed = swInRefreshButtonArea(x, y);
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
                                // While mIsPaused is set, the stopped layout shows distance,
                                // elapsed time and the resume icon instead of the navigate icon.
                                mIsPaused = true;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.navigation_paused), Toast.LENGTH_SHORT).show();
                            }
                            if (swInMenuButtonArea(x,y)) {
                                // The menu opened depends on whether a route is being followed.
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
                            // Cycles the widget set 1, 2, 3 and wraps back to 1. The label becomes
                            // e.g. "Set 2"; until the first press it reads "Tap".
                            if (swInRefreshButtonArea(x,y)) {
                                // limit number of possible values (for now to 3 sets)
                                if (mActiveWidgetsSet < 3) {
                                    mActiveWidgetsSet++;
                                } else {
                                    mActiveWidgetsSet = 1;
                                }
                                mSetTxt = "Set "+String.valueOf(mActiveWidgetsSet);
                            }
                            if (inWpButtonArea(x,y)) {
                                    Intent i = new Intent(
                                            ActiveWatchFace.this, // context
                                            DisplayRouteActivity.class); // class
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Coordinates are passed as strings, so the receiving activity
                                    // has to parse them. A fresh Location reports 0.0 for both
                                    // until a fix is stored in it.
                                    i.putExtra("current_lat", String.valueOf(here.getLatitude()));
                                    i.putExtra("current_lon",  String.valueOf(here.getLongitude()));
                                    ActiveWatchFace.this.startActivity(i);
                            }
                            // Every navigation button flag is reset after the tap, whichever
                            // button was hit.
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
         * Hit tests include both edges and compare the int touch point with float bounds. The
         * areas are tested independently, so a point on a shared edge counts for both.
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

        /**
         * The pause and menu buttons share one x range and are told apart only by their y ranges.
         */
        public boolean swInPauseButtonArea(int x, int y) {
            return (x >= lv_buttons_x1) && (x <= lv_buttons_x2) && (y >= lv_pause_y1) && (y <= lv_pause_y2);
        }
        public boolean swInMenuButtonArea(int x, int y) {
            return (x >= lv_buttons_x1) && (x <= lv_buttons_x2) && (y >= lv_menu_y1) && (y <= lv_menu_y2);
        }
        public boolean swInRefreshButtonArea(int x, int y) {
            return (x >= button_refresh_x1) && (x <= button_refresh_x2) && (y >= button_refresh_y1) && (y <= button_refresh_y2);
        }
        public boolean inWpButtonArea(int x, int y) {
            // Only true while a route is followed, so the waypoint button does nothing otherwise.
            return ((mFollowingRoute) && (x >= button_wp_x1) && (x <= button_wp_x2) && (y >= button_wp_y1) && (y <= button_wp_y2));
        }

        /**
         * When Data.mNavigateTo is 3 the ambient refresh is fixed at one minute; otherwise it
         * comes from settings. The change flag is cleared afterwards so the change is handled only
         * once.
         */
        private void targetChanged() {
            if (Data.mNavigateTo == 3) {
                // set ambient mode refresh rate to 1 minute
                mAmbientRefreshRateInUse = 60000;
                mGpsRefreshTxt="1'";
            } else {
                restoreRefreshRateFromSettings();
            }
            WatchFaceUtil.mTargetChanged = false;
        }
    }

}
