/*
 * Guides the wearer of a Wear OS watch face along a GPX route. It loads and scales turn-hint
 * bitmaps, picks the next waypoint and tracks whether the wearer is on course. At the end of a
 * trip it posts a summary notification and saves cumulative statistics. Most state lives in the
 * static Data holder and in the protected fields here; setWayPoints must run before
 * selectNextWayPoint and refreshDisplayedWptInfo, which index Data.mWayPoints by
 * Data.mNextWaypointIdx. checkIfOnCourse and checkAutoSkip work from the latest route-distance
 * values in Data, and updateGpx merges routes and points received from the peer node into the
 * stored GPX file. Static helpers format distances, speeds and durations and send data to the
 * peer.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import pt.elvenex.commons.util.StringUtils;
import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.gpx.parser.GpxParserOptions;
import pt.elvenex.gpx.util.GpxUtils;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;
import pt.elvenex.rambler.json.RSON;
import pt.elvenex.rambler.types.Hint;

/**
 * Its fields are written by the navigation methods below; bitmaps such as mHintIcon and
 * mHintBitmap, and the formatted text fields, are only assigned in this class and never drawn
 * here.
 */
public class WatchFaceCommon extends CanvasWatchFaceService {
    private static final String TAG = "WatchFaceCommon";

    /**
     * Coordinates of the current target waypoint, set by refreshDisplayedWptInfo; both stay 0
     * until a target has been chosen.
     */
    protected double destLat = 0, destLon = 0;

    // Bitmaps to show for different hints
    protected Bitmap mIcoWptStraight, mIcoWptLeft, mIcoWptRight, mIcoWptStop, mIcoWptBack, mIcoWptvLeft, mIcoWptvRight, mIcoWptsRight, mIcoWptsLeft;
    /**
     * Ambient variants of the waypoint icons; like the normal set, they are never loaded or scaled
     * in this class, only picked by setNextWptIcon.
     */
    protected Bitmap mIcoWptStraightAmbient, mIcoWptLeftAmbient, mIcoWptRightAmbient, mIcoWptStopAmbient, mIcoWptBackAmbient, mIcoWptvLeftAmbient, mIcoWptvRightAmbient, mIcoWptsRightAmbient, mIcoWptsLeftAmbient;
    /**
     * The scaled icon sets are what setNextWptIcon assigns to mHintIcon and mHintIconAmbient, so
     * they must be prepared elsewhere before a target is refreshed, because this class never
     * assigns them.
     */
    protected Bitmap mIcoWptStraightScaled, mIcoWptLeftScaled, mIcoWptRightScaled, mIcoWptStopScaled, mIcoWptBackScaled, mIcoWptvLeftScaled, mIcoWptvRightScaled, mIcoWptsRightScaled, mIcoWptsLeftScaled;
    protected Bitmap mIcoWptStraightAmbientScaled, mIcoWptLeftAmbientScaled, mIcoWptRightAmbientScaled, mIcoWptStopAmbientScaled, mIcoWptBackAmbientScaled, mIcoWptvLeftAmbientScaled, mIcoWptvRightAmbientScaled, mIcoWptsRightAmbientScaled, mIcoWptsLeftAmbientScaled;

    /**
     * mShowTarget is raised by refreshDisplayedWptInfo and lowered on arrival, while
     * mTargetReached does the opposite; targetDescription holds the target's truncated name, or
     * "WP" plus its index when the waypoint is unnamed.
     */
    protected boolean mShowTarget = false, mTargetReached = false; protected String targetDescription = "?";
    protected boolean mFollowingRoute = false;
    /**
     * Trip timing in epoch milliseconds; navigationStopOnArrival derives mTripTimeMillis as stop
     * minus start, so mStartTime must be set when navigation begins.
     */
    protected long mStartTime = 0, mStopTime = 0, mTripTimeMillis = 0;
    /**
     * Boxed flags: navigationStopOnArrival unboxes mNaviStoppedOnDemand to choose the notification
     * title, so it must never be set to null.
     */
    protected Boolean mOdoInitialized = false, mNaviStoppedOnDemand = false, mNavigationJustStarted = false, mStartPointLeft = false;
    protected boolean mBatteryReceiverRegistered = false;
    protected float mLocSpeed = 0; protected long mPreviousTimeInMovement; protected boolean mNightArrival; protected long mCivilSunsetMillis;
    /**
     * Preformatted display strings that start at the values shown here; checkIfOnCourse refreshes
     * mDocTxt, and arrival resets mLocSpeedTxt to "0.0".
     */
    protected String mTotalDistanceTxt = "0.000", mMaxSpeedTxt="0.0", mElaTxt="0h 0'", mCurrentSMGTxt="0.0", mASPTxt="--",mLocSpeedTxt="0.0", mDocTxt ="--";
    /**
     * mElaSeconds feeds both the movement time in the summary and the saved trip time; a
     * mCurrentHeading of 0 is treated by the hint code as no usable heading, which forces the
     * static hint calculation.
     */
    protected float mTotalDistance; protected int mStartBatteryLevel, mBatteryLevel, mBatteryUsage, mElaSeconds; protected double mMaxSpeed = 0, mASMG; protected long mTimeInMovement = 0; protected double mASP = 0, mCurrentSMG = 0; protected Long mGpsAge; protected float mCurrentHeading = 0; protected boolean m12HoursClock, mBearingAvailable, mForceDateDisplay;
    /**
     * mHintBitmap and mHintBitmapAmbient hold the composed hint plus the name of the reached
     * waypoint, built by makeHintBitmap; mHintIcon and mHintIconAmbient hold the small icon for
     * the upcoming waypoint.
     */
    protected Bitmap mHintLeft, mHintLeftAmbient, mHintRight, mHintRightAmbient, mHintBack, mHintBackAmbient, mHintStop, mHintStopAmbient, mHintBlank, mHintBitmap, mHintBitmapAmbient, mHintGoStraight, mHintGoStraightAmbient, mHintVeerLeft, mHintVeerLeftAmbient, mHintVeerRight, mHintVeerRightAmbient, mHintSharpLeft, mHintSharpLeftAmbient, mHintSharpRight, mHintSharpRightAmbient, mHintIcon, mHintIconAmbient;
    /**
     * Scaled hint bitmaps at 62.5% of the face size, regenerated by scaleHintBitmaps only when the
     * size changes.
     */
    protected Bitmap mHintTurnLeftScaled, mHintTurnLeftAmbientScaled, mHintTurnRightScaled, mHintTurnRightAmbientScaled, mHintTurnBackScaled, mHintTurnBackAmbientScaled, mHintStopScaled, mHintStopAmbientScaled, mHintBlankScaled, mHintGoStraightScaled, mHintGoStraightAmbientScaled, mHintVeerLeftScaled, mHintVeerLeftAmbientScaled, mHintVeerRightScaled, mHintVeerRightAmbientScaled, mHintSharpLeftScaled, mHintSharpLeftAmbientScaled, mHintSharpRightScaled, mHintSharpRightAmbientScaled;
    /**
     * mIcoCourse and mIcoCourseAmbient hold the current course-state icons, chosen by
     * checkIfOnCourse from the on-course, diverging and converging sets; setNextWptIcon falls back
     * to them.
     */
    protected Bitmap mIcoCourseBlank, mIcoCourseBlankScaled, mIcoCourse, mIcoDivergingScaled, mIcoDivergingAmbientScaled, mIcoConvergingScaled, mIcoConvergingAmbientScaled, mIcoOnCourseScaled, mIcoOnCourseAmbientScaled, mIcoCourseAmbient;
    protected Bitmap mSwap, mSwapScaled;
    /**
     * Top-left offset of the scaled hints, set by scaleHintBitmaps to 18.75% of the face size.
     */
    protected int hintY, hintX;
    /**
     * Route length from the current target to the last waypoint, measured with
     * Data.rru.lengthOfSection.
     */
    protected float distanceSubTotal;
    /**
     * Index of the waypoint actually shown to the wearer, which can lie past
     * Data.mNextWaypointIdx.
     */
    protected int nextMeaningfulIdx;
    /**
     * Route length from the current target to the shown waypoint at nextMeaningfulIdx.
     */
    protected float nextToNextMeaningfulDst;
    protected String nextWptName;
    /**
     * Cumulative statistics copied from Data.stats and increased by one trip on each arrival.
     */
    protected int mStatsCounter, mStatsTimeTotal, mStatsDistanceTotal; protected double mStatsAvsTotal;
    /**
     * Colon-separated record built on arrival, in the order trip seconds, trip distance, trip
     * average, total seconds, total distance, total average and trip count.
     */
    String mStats;
    /**
     * Display name of the followed route, set by setWayPoints.
     */
    protected String routeName;
    /**
     * Closest distance seen to the current target; Float.MAX_VALUE means no reading yet, so the
     * first reading always becomes the minimum.
     */
    protected float minDstToNextWpt = Float.MAX_VALUE;

    /**
     * Decodes every hint drawable in a normal and an ambient version. The blank hint has only one
     * version, which is used for both modes. Must run before scaleHintBitmaps, which scales these
     * sources.
     */
    protected void initializeHints( Resources resources ) {
        mHintLeft = BitmapFactory.decodeResource(resources, R.drawable.hint_left);
        mHintLeftAmbient =  BitmapFactory.decodeResource(resources, R.drawable.hint_left_ambient);
        mHintRight = BitmapFactory.decodeResource( resources, R.drawable.hint_right );
        mHintRightAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_right_ambient);
        mHintBack = BitmapFactory.decodeResource( resources, R.drawable.hint_back );
        mHintBackAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_back_ambient);
        mHintStop = BitmapFactory.decodeResource( resources, R.drawable.hint_stop );
        mHintStopAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_stop_ambient);
        mHintBlank = BitmapFactory.decodeResource( resources, R.drawable.hint_blank );
        mHintGoStraight = BitmapFactory.decodeResource( resources, R.drawable.hint_go_straight );
        mHintGoStraightAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_go_straight_ambient);
        mHintVeerLeft = BitmapFactory.decodeResource( resources, R.drawable.hint_veer_left );
        mHintVeerLeftAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_veer_left_ambient);
        mHintVeerRight = BitmapFactory.decodeResource( resources, R.drawable.hint_veer_right );
        mHintVeerRightAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_veer_right_ambient);
        mHintSharpLeft = BitmapFactory.decodeResource( resources, R.drawable.hint_sharp_left );
        mHintSharpLeftAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_sharp_left_ambient);
        mHintSharpRight = BitmapFactory.decodeResource( resources, R.drawable.hint_sharp_right );
        mHintSharpRightAmbient = BitmapFactory.decodeResource( resources, R.drawable.hint_sharp_right_ambient);
    }

    /**
     * Produces face-sized copies of the hint sources and their drawing position; needs
     * initializeHints to have run first.
     */
    protected void scaleHintBitmaps( int width, int height ) {
        // Hints take 62.5% of the width and height, and the 18.75% offsets on both sides center
        // them, since 0.1875 + 0.625 + 0.1875 = 1. For a 400 x 400 face this gives a 250 x 250
        // hint drawn at (75, 75).
        int h_width = (int) (width * 0.625); int h_heigth = (int) (height * 0.625);
        hintX = (int) (width * 0.1875);
        hintY = (int) (height * 0.1875);
        // Each scaled bitmap is rebuilt only when it is missing or has a different size, so
        // repeating the call with an unchanged size does no work; the final true asks for
        // filtered, smoother scaling.
        if ( ( mHintTurnLeftScaled == null ) || ( mHintTurnLeftScaled.getWidth() != h_width ) || ( mHintTurnLeftScaled.getHeight() != h_heigth ) ) mHintTurnLeftScaled = Bitmap.createScaledBitmap( mHintLeft, h_width, h_heigth, true );
        if ( ( mHintTurnLeftAmbientScaled == null ) || ( mHintTurnLeftAmbientScaled.getWidth() != h_width ) || ( mHintTurnLeftAmbientScaled.getHeight() != h_heigth ) ) mHintTurnLeftAmbientScaled = Bitmap.createScaledBitmap( mHintLeftAmbient, h_width, h_heigth, true );
        if ( ( mHintTurnRightScaled == null ) || ( mHintTurnRightScaled.getWidth() != h_width ) || ( mHintTurnRightScaled.getHeight() != h_heigth ) ) mHintTurnRightScaled = Bitmap.createScaledBitmap( mHintRight, h_width, h_heigth, true );
        if ( ( mHintTurnRightAmbientScaled == null ) || ( mHintTurnRightAmbientScaled.getWidth() != h_width ) || ( mHintTurnRightAmbientScaled.getHeight() != h_heigth ) ) mHintTurnRightAmbientScaled = Bitmap.createScaledBitmap( mHintRightAmbient, h_width, h_heigth, true );
        if ( ( mHintTurnBackScaled == null ) || ( mHintTurnBackScaled.getWidth() != h_width ) || ( mHintTurnBackScaled.getHeight() != h_heigth ) ) mHintTurnBackScaled = Bitmap.createScaledBitmap( mHintBack, h_width, h_heigth, true );
        if ( ( mHintTurnBackAmbientScaled == null ) || ( mHintTurnBackAmbientScaled.getWidth() != h_width ) || ( mHintTurnBackAmbientScaled.getHeight() != h_heigth ) ) mHintTurnBackAmbientScaled = Bitmap.createScaledBitmap( mHintBackAmbient, h_width, h_heigth, true );
        if ( ( mHintStopScaled == null ) || ( mHintStopScaled.getWidth() != h_width ) || ( mHintStopScaled.getHeight() != h_heigth ) ) mHintStopScaled = Bitmap.createScaledBitmap( mHintStop, h_width, h_heigth, true );
        if ( ( mHintStopAmbientScaled == null ) || ( mHintStopAmbientScaled.getWidth() != h_width ) || ( mHintStopAmbientScaled.getHeight() != h_heigth ) ) mHintStopAmbientScaled = Bitmap.createScaledBitmap( mHintStopAmbient, h_width, h_heigth, true );
        if ( ( mHintBlankScaled == null ) || ( mHintBlankScaled.getWidth() != h_width ) || ( mHintBlankScaled.getHeight() != h_heigth ) ) mHintBlankScaled = Bitmap.createScaledBitmap( mHintBlank, h_width, h_heigth, true );
        if ( ( mHintGoStraightScaled == null ) || ( mHintGoStraightScaled.getWidth() != h_width ) || ( mHintGoStraightScaled.getHeight() != h_heigth ) ) mHintGoStraightScaled = Bitmap.createScaledBitmap( mHintGoStraight, h_width, h_heigth, true );
        if ( ( mHintGoStraightAmbientScaled == null ) || ( mHintGoStraightAmbientScaled.getWidth() != h_width ) || ( mHintGoStraightAmbientScaled.getHeight() != h_heigth ) ) mHintGoStraightAmbientScaled = Bitmap.createScaledBitmap( mHintGoStraightAmbient, h_width, h_heigth, true );
        if ( ( mHintVeerLeftScaled == null ) || ( mHintVeerLeftScaled.getWidth() != h_width ) || ( mHintVeerLeftScaled.getHeight() != h_heigth ) ) mHintVeerLeftScaled = Bitmap.createScaledBitmap( mHintVeerLeft, h_width, h_heigth, true );
        if ( ( mHintVeerLeftAmbientScaled == null ) || ( mHintVeerLeftAmbientScaled.getWidth() != h_width ) || ( mHintVeerLeftAmbientScaled.getHeight() != h_heigth ) ) mHintVeerLeftAmbientScaled = Bitmap.createScaledBitmap( mHintVeerLeftAmbient, h_width, h_heigth, true );
        if ( ( mHintVeerRightScaled == null ) || ( mHintVeerRightScaled.getWidth() != h_width ) || ( mHintVeerRightScaled.getHeight() != h_heigth ) ) mHintVeerRightScaled = Bitmap.createScaledBitmap( mHintVeerRight, h_width, h_heigth, true );
        if ( ( mHintVeerRightAmbientScaled == null ) || ( mHintVeerRightAmbientScaled.getWidth() != h_width ) || ( mHintVeerRightAmbientScaled.getHeight() != h_heigth ) ) mHintVeerRightAmbientScaled = Bitmap.createScaledBitmap( mHintVeerRightAmbient, h_width, h_heigth, true );
        if ( ( mHintSharpLeftScaled == null ) || ( mHintSharpLeftScaled.getWidth() != h_width ) || ( mHintSharpLeftScaled.getHeight() != h_heigth ) ) mHintSharpLeftScaled = Bitmap.createScaledBitmap( mHintSharpLeft, h_width, h_heigth, true );
        if ( ( mHintSharpLeftAmbientScaled == null ) || ( mHintSharpLeftAmbientScaled.getWidth() != h_width ) || ( mHintSharpLeftAmbientScaled.getHeight() != h_heigth ) ) mHintSharpLeftAmbientScaled = Bitmap.createScaledBitmap( mHintSharpLeftAmbient, h_width, h_heigth, true );
        if ( ( mHintSharpRightScaled == null ) || ( mHintSharpRightScaled.getWidth() != h_width ) || ( mHintSharpRightScaled.getHeight() != h_heigth ) ) mHintSharpRightScaled = Bitmap.createScaledBitmap( mHintSharpRight, h_width, h_heigth, true );
        if ( ( mHintSharpRightAmbientScaled == null ) || ( mHintSharpRightAmbientScaled.getWidth() != h_width ) || ( mHintSharpRightAmbientScaled.getHeight() != h_heigth ) ) mHintSharpRightAmbientScaled = Bitmap.createScaledBitmap( mHintSharpRightAmbient, h_width, h_heigth, true );
    }

    /**
     * Releases the source hints, their scaled copies and the last composed hint. None of them may
     * be drawn afterwards, and initializeHints and then scaleHintBitmaps must run again before any
     * hint is used.
     */
    protected void recycleHintBitmaps() {
        mHintLeft.recycle(); mHintTurnLeftScaled.recycle();
        mHintLeftAmbient.recycle(); mHintTurnLeftAmbientScaled.recycle();
        mHintRight.recycle(); mHintTurnRightScaled.recycle();
        mHintRightAmbient.recycle(); mHintTurnRightAmbientScaled.recycle();
        mHintBack.recycle(); mHintTurnBackScaled.recycle();
        mHintBackAmbient.recycle(); mHintTurnBackAmbientScaled.recycle();
        mHintStop.recycle(); mHintStopScaled.recycle();
        mHintStopAmbient.recycle(); mHintStopAmbientScaled.recycle();
        mHintBlank.recycle(); mHintBlankScaled.recycle();
        // mHintBitmap stays null until the first waypoint is reached, hence the check.
        if ( mHintBitmap != null ) mHintBitmap.recycle();
        mHintGoStraight.recycle(); mHintGoStraightScaled.recycle();
        mHintGoStraightAmbient.recycle(); mHintGoStraightAmbientScaled.recycle();
        mHintVeerLeft.recycle(); mHintVeerLeftScaled.recycle();
        mHintVeerLeftAmbient.recycle(); mHintVeerLeftAmbientScaled.recycle();
        mHintVeerRight.recycle(); mHintVeerRightScaled.recycle();
        mHintVeerRightAmbient.recycle(); mHintVeerRightAmbientScaled.recycle();
        mHintSharpLeft.recycle(); mHintSharpLeftScaled.recycle();
        mHintSharpLeftAmbient.recycle(); mHintSharpLeftAmbientScaled.recycle();
        mHintSharpRight.recycle(); mHintSharpRightScaled.recycle();
        mHintSharpRightAmbient.recycle(); mHintSharpRightAmbientScaled.recycle();
    }

    /**
     * Prepares a route for following: it announces the route, chooses the starting target from the
     * latest route-distance result, picks a display name and copies the route points into
     * Data.mWayPoints. Requires Data.mRouteToFollow to hold at least one point and
     * Data.distanceToRouteResults to be computed already.
     */
    protected void setWayPoints() {
        // Clearing first keeps waypoints of an earlier route from mixing with the new ones.
        Data.mWayPoints.clear();
        Data.mNextWaypointIdx = 0;

        // The branches differ only in the unit used for the annotated route name; an unknown unit
        // code falls back to metric.
        switch ( Data.watchConfig.units.getCode() ) {
            case Utils.UNITS_METRIC:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.following_route)+ " " + GpxUtils.getRouteNameAnnotated(Data.mRouteToFollow, Units.METRIC ), Toast.LENGTH_SHORT).show();
                break;
            case Utils.UNITS_IMPERIAL:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.following_route)+ " " + GpxUtils.getRouteNameAnnotated(Data.mRouteToFollow, Units.IMPERIAL ), Toast.LENGTH_SHORT).show();
                break;
            case Utils.UNITS_NAUTICAL:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.following_route)+ " " + GpxUtils.getRouteNameAnnotated(Data.mRouteToFollow, Units.NAUTICAL ), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.following_route)+ " " + GpxUtils.getRouteNameAnnotated(Data.mRouteToFollow, Units.METRIC ), Toast.LENGTH_SHORT).show();
                break;
        }

        // Element 1 of the distance result is a route point index, and a positive element 2 moves
        // the target one point further along. For example, the values {12.0, 4, 1} make index 5
        // the target.
        Data.mNextWaypointIdx = (int) Data.distanceToRouteResults[1];
        if ( Data.distanceToRouteResults[ 2 ] > 0 ) {
            // Heading towards the next point, not the last one
            Data.mNextWaypointIdx ++;
        }
        // When the route is judged looped and the chosen target is its last point, the target
        // restarts at index 0 so that the whole loop is followed.
        if ( GpxUtils.isRouteLooped( Data.mSelectedRoute, WatchFaceUtil.mThresholdDistance ) && ( Data.mNextWaypointIdx == Data.rru.lastPointIdx ) ) {
            // Last point is closer but the route is a loop
            Data.mNextWaypointIdx = 0;
        }

        // The route name is lowercased and cut to 11 characters; without a name, a localized
        // placeholder is used instead.
        if (Data.mRouteToFollow.getName() != null) {
            routeName = Data.mRouteToFollow.getName().toLowerCase();
            if (routeName.length() > 11) {
                routeName = routeName.substring(0, 11);
            }
        } else {
            routeName = getResources().getString(R.string.stats_total_dst);
        }

        // Each route point is cast to Waypoint, so the route must hold Waypoint instances; any
        // other RoutePoint would throw ClassCastException.
        for ( RoutePoint rtePt : Data.mRouteToFollow.getRoutePoints() ) {
            Data.mWayPoints.add( (Waypoint) rtePt );
        }

        // A named final waypoint overrides the route name, lowercased but not truncated.
        if ( Data.mWayPoints.get( Data.mWayPoints.size() - 1 ).getName() != null ) {
            routeName = Data.mWayPoints.get(Data.mWayPoints.size() - 1).getName().toLowerCase();
        }
    }

    /**
     * Advances the target when previousWptReached is true, and otherwise only refreshes the shown
     * target. For a reached point it records the time, resolves the hint, vibrates and composes
     * the hint bitmaps, then moves Data.mNextWaypointIdx on by one. refreshDisplayedWptInfo then
     * runs only if the new index is still inside the list, so nothing is refreshed after the last
     * point.
     */
    protected void selectNextWayPoint(boolean previousWptReached) {
        // Resets per-target state: tracking of the closest approach restarts, and the small icon
        // is blanked until refreshDisplayedWptInfo picks a new one.
        minDstToNextWpt = Float.MAX_VALUE;
        Data.reachedWptOriginalHint = null;
        Data.autoHint = null;
        mHintIcon = mIcoCourseBlank;
        mHintIconAmbient = mIcoCourseBlank;
        String reachedWptName = "";
        if (previousWptReached) {
            if (Data.mNextWaypointIdx < Data.mWayPoints.size()) {
                Waypoint reachedWaypoint = Data.mWayPoints.get(Data.mNextWaypointIdx);
                reachedWaypoint.wasReached = true;
                reachedWaypoint.setTime(new Date());
                if (reachedWaypoint.getName() != null) {
                    reachedWptName = reachedWaypoint.getName();
                }
                Data.reachedWptOriginalHint = reachedWaypoint.getHint();
                // A fixed (non-AUTO) hint is kept as is unless checkNextHint is set, which
                // checkIfOnCourse raises whenever the wearer strays; in that case even a fixed
                // hint is recomputed.
                if (Data.reachedWptOriginalHint != Hint.AUTO && !Data.checkNextHint) {
                    Data.reachedWptFinalHint = Data.reachedWptOriginalHint;
                } else {
                    if (Data.checkNextHint) {
                        // The dynamic hint needs a non-zero heading and is never computed for STOP
                        // waypoints; when it is skipped or returns null, the waypoint's stored
                        // hint is used unchanged.
                        if (mCurrentHeading != 0 && Data.reachedWptOriginalHint != Hint.STOP)
                            Data.autoHint = Data.rru.hintDynamic(mCurrentHeading, Data.mNextWaypointIdx);
                    } else {
                        // When the wearer has not strayed, an AUTO hint is derived from the route
                        // alone by hintStatic.
                        if (Data.reachedWptOriginalHint != Hint.STOP)
                            Data.autoHint = Data.rru.hintStatic(Data.mNextWaypointIdx, 0);
                    }
                    if (Data.autoHint != null) {
                        Data.reachedWptFinalHint = Data.autoHint;
                    } else {
                        // If auto hint failed, use the last one set in the waypoint, no matter its value
                        Data.reachedWptFinalHint = Data.reachedWptOriginalHint;
                    }
                    // Cleared once used, so only the waypoint reached right after straying gets a
                    // recomputed hint, until checkIfOnCourse raises the flag again.
                    Data.checkNextHint = false;
                }
            }
            if (Data.mNextWaypointIdx > 0) { // New target is not 'starting point', so it's an actual waypoint
                // Vibrate device if needed and set hint to be displayed
                if (Data.reachedWptFinalHint != null && Data.watchConfig.vibrateOnHintedWaypoints) {
                    // Vibrate device
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Start without a delay, then alternate vibration and pause durations
                    long[] pattern = {0, 200, 100, 100, 50, 100};
                    // Only perform this pattern one time (-1 means "do not repeat")
                    v.vibrate(pattern, -1);
                    // Marks when this hint started; clearHintAfter clears Data.reachedWptFinalHint
                    // once 5000 ms have passed since this moment.
                    Data.sHintStartedAt = System.currentTimeMillis();
                    new clearHintAfter().execute();
                }
                // Named waypoints without a hint get a shorter pattern; a hinted waypoint never
                // gets both patterns, because this branch requires the final hint to be null.
                if (Data.reachedWptFinalHint == null && Data.watchConfig.vibrateOnNamedWaypoints && !reachedWptName.equals("")) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    long[] pattern = {0, 100, 50, 100};
                    v.vibrate(pattern, -1);
                }
                // Determine bitmap to use
                if ( Data.reachedWptFinalHint != null ) {
                    // Each case composes the scaled hint with the waypoint name in a normal and an
                    // ambient version. A null hint, or a hint with no case here such as AUTO,
                    // leaves the previous mHintBitmap in place.
                    switch (Data.reachedWptFinalHint) {
                        case TURN_LEFT:
                            mHintBitmap = makeHintBitmap(mHintTurnLeftScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintTurnLeftAmbientScaled, reachedWptName);
                            break;
                        case TURN_RIGHT:
                            mHintBitmap = makeHintBitmap(mHintTurnRightScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintTurnRightAmbientScaled, reachedWptName);
                            break;
                        case STOP:
                            mHintBitmap = makeHintBitmap(mHintStopScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintStopAmbientScaled, reachedWptName);
                            break;
                        case TURN_BACK:
                            mHintBitmap = makeHintBitmap(mHintTurnBackScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintTurnBackAmbientScaled, reachedWptName);
                            break;
                        case VEER_RIGHT:
                            mHintBitmap = makeHintBitmap(mHintVeerRightScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintVeerRightAmbientScaled, reachedWptName);
                            break;
                        case SHARP_RIGHT:
                            mHintBitmap = makeHintBitmap(mHintSharpRightScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintSharpRightAmbientScaled, reachedWptName);
                            break;
                        case VEER_LEFT:
                            mHintBitmap = makeHintBitmap(mHintVeerLeftScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintVeerLeftAmbientScaled, reachedWptName);
                            break;
                        case SHARP_LEFT:
                            mHintBitmap = makeHintBitmap(mHintSharpLeftScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintSharpLeftAmbientScaled, reachedWptName);
                            break;
                        case GO_STRAIGHT:
                            mHintBitmap = makeHintBitmap(mHintGoStraightScaled, reachedWptName);
                            mHintBitmapAmbient = makeHintBitmap(mHintGoStraightAmbientScaled, reachedWptName);
                            break;
                    }
                }
            } else { // First waypoint is StartingPoint, so we don't need to show hints
                // Both modes use the same blank bitmap, because the blank hint has no ambient
                // version.
                mHintBitmap = makeHintBitmap(mHintBlankScaled, reachedWptName);
                mHintBitmapAmbient = makeHintBitmap(mHintBlankScaled, reachedWptName);
            }
            // The following point becomes the target; the bounds check below keeps
            // refreshDisplayedWptInfo from reading past the end of the list.
            Data.mNextWaypointIdx++;
        }
        // refresh target info
        if ( Data.mNextWaypointIdx <= Data.mWayPoints.size() - 1 ) {
            refreshDisplayedWptInfo();
        }
    }

    /**
     * Loads the current target from Data.mWayPoints, whose index must be valid, and derives what
     * the face shows: coordinates, the next meaningful waypoint, remaining lengths, its hint and
     * icon, and a short name. Called when a new target is picked and when checkAutoSkip jumps
     * ahead.
     */
    protected void refreshDisplayedWptInfo() {
        minDstToNextWpt = Float.MAX_VALUE;
        Waypoint nextWpt = Data.mWayPoints.get(Data.mNextWaypointIdx);
        destLat = nextWpt.getLatitude();
        destLon = nextWpt.getLongitude();
        // The shown waypoint may lie beyond the immediate target. getFirstMeaningfulWaypointIndex
        // picks it, and the length to it is measured along the route section between the two
        // indices.
        nextMeaningfulIdx = Data.rru.getFirstMeaningfulWaypointIndex(Data.mNextWaypointIdx);
        nextToNextMeaningfulDst = (float) Data.rru.lengthOfSection(Data.mNextWaypointIdx, nextMeaningfulIdx);
        distanceSubTotal = (float) Data.rru.lengthOfSection(Data.mNextWaypointIdx, Data.mWayPoints.size() - 1);
        Data.nextShownWpt = Data.mWayPoints.get(nextMeaningfulIdx);
        // Uses the same rule as selectNextWayPoint: the stored hint is kept unless it is AUTO or
        // the wearer has strayed since the last waypoint.
        if ( ( ! Data.checkNextHint ) && ( Data.nextShownWpt.getHint() != Hint.AUTO ) ) {
            // Fixed hint waypoint
            Data.nextWptHint = Data.nextShownWpt.getHint();
        } else {
            // Auto hint waypoint
            if ( Data.mNextWaypointIdx == nextMeaningfulIdx ) {
                // Short hop, use the most accurate hint calculation
                Data.nextWptHint = ( mCurrentHeading != 0 ) ? Data.rru.hintDynamic( mCurrentHeading, Data.mNextWaypointIdx ) : Data.rru.hintStatic( nextMeaningfulIdx, 0 );
            } else {
                // Long hop, use the static hint calculation to reduce spurious hints
                Data.nextWptHint = Data.rru.hintStatic( nextMeaningfulIdx, 0 );
            }
        }
        // Must follow the hint choice above, because setNextWptIcon reads Data.nextWptHint.
        setNextWptIcon();
        if (Data.nextShownWpt.getName() != null) {
            nextWptName = Data.nextShownWpt.getName().toLowerCase(); // truncating full name displayed on small watch screens
            if (nextWptName.length() > 11) {
                nextWptName = nextWptName.substring(0, 11);
            }
        } else {
            nextWptName = "";
        }

        mShowTarget = true;
        mTargetReached = false;
        // Unnamed waypoints are shown by index; for example, a meaningful index of 7 gives "WP7".
        if ( ! StringUtils.hasText( nextWptName ) ) {
            targetDescription = "WP" + String.valueOf( nextMeaningfulIdx );
        } else {
            targetDescription = nextWptName;
        }

        distanceSubTotal = (float) Data.rru.lengthOfSection(Data.mNextWaypointIdx, Data.mWayPoints.size() - 1);
    }

    /**
     * Maps the upcoming hint to its scaled icon pair; a null hint, or one without an icon such as
     * AUTO, shows the current course icon instead. Only the reference is copied, so a later change
     * of mIcoCourse by checkIfOnCourse does not reach mHintIcon until this runs again.
     */
    private void setNextWptIcon() {
        if ( Data.nextWptHint != null ) {
            switch (Data.nextWptHint) {
                case TURN_LEFT:
                    mHintIcon = mIcoWptLeftScaled;
                    mHintIconAmbient = mIcoWptLeftAmbientScaled;
                    break;
                case TURN_RIGHT:
                    mHintIcon = mIcoWptRightScaled;
                    mHintIconAmbient = mIcoWptRightAmbientScaled;
                    break;
                case STOP:
                    mHintIcon = mIcoWptStopScaled;
                    mHintIconAmbient = mIcoWptStopAmbientScaled;
                    break;
                case TURN_BACK:
                    mHintIcon = mIcoWptBackScaled;
                    mHintIconAmbient = mIcoWptBackAmbientScaled;
                    break;
                case VEER_RIGHT:
                    mHintIcon = mIcoWptvRightScaled;
                    mHintIconAmbient = mIcoWptvRightAmbientScaled;
                    break;
                case SHARP_RIGHT:
                    mHintIcon = mIcoWptsRightScaled;
                    mHintIconAmbient = mIcoWptsRightAmbientScaled;
                    break;
                case VEER_LEFT:
                    mHintIcon = mIcoWptvLeftScaled;
                    mHintIconAmbient = mIcoWptvLeftAmbientScaled;
                    break;
                case SHARP_LEFT:
                    mHintIcon = mIcoWptsLeftScaled;
                    mHintIconAmbient = mIcoWptsLeftAmbientScaled;
                    break;
                case GO_STRAIGHT:
                    mHintIcon = mIcoWptStraightScaled;
                    mHintIconAmbient = mIcoWptStraightAmbientScaled;
                    break;
                default:
                    mHintIcon = mIcoCourse;
                    mHintIconAmbient = mIcoCourseAmbient;
                    break;
            }
        } else {
            mHintIcon = mIcoCourse;
            mHintIconAmbient = mIcoCourseAmbient;
        }
   }

    /**
     * Skips ahead when the wearer passes a waypoint without reaching it. Data.mDistance is tracked
     * for its minimum, and once it grows more than 20 past that minimum the closest approach is
     * taken as over. Example: a minimum of 15 followed by readings of 30 and 36; 36 is above 35,
     * so the check runs. The first unreached waypoint from the nearest route point on then becomes
     * the target if it differs from the current one.
     */
    protected void checkAutoSkip( Location location ) {
        if ( Data.mDistance < minDstToNextWpt ) {
            minDstToNextWpt = Data.mDistance;
        } else if ( Data.mDistance > minDstToNextWpt + 20 ) { // Moving away for at least 20m
            // Actual minimum reached
            minDstToNextWpt = Float.MAX_VALUE;
            // Compute the distance to route here if no results are available yet
            if (Data.distanceToRouteResults== null) {
                // Computed here from this fix when no route-distance result exists yet, and left
                // in Data for later readers.
                Data.distanceToRouteResults = Data.rru.horizontalDistance( location.getLatitude(), location.getLongitude() );
            }
            int nearestWptIdx = (int) Data.distanceToRouteResults[ 1 ];
            if ( Data.distanceToRouteResults[ 2 ] > 0 ) {
                // The other point of the segment is the closest one
                nearestWptIdx++;
            }
            // A null result keeps the current target unchanged.
            Integer autoSkipWaypointCandidateIdx = Data.rru.getFirstUnreachedWaypointIndex( nearestWptIdx );
            if ( autoSkipWaypointCandidateIdx != null ) {
                // Comparing the Integer with an int unboxes it, so this is a numeric comparison
                // and not a reference comparison.
                if (autoSkipWaypointCandidateIdx != Data.mNextWaypointIdx) {
                    // Jump to next unattended waypoint
                    Data.mNextWaypointIdx = autoSkipWaypointCandidateIdx;
                    refreshDisplayedWptInfo();
                }
            }
        }
    }

    /**
     * Classifies the position against the route using element 0 of Data.distanceToRouteResults,
     * which must already be set. Below WatchFaceUtil.mThresholdDistance the wearer is on course;
     * otherwise the icon shows diverging or converging by comparison with the previous off-course
     * distance. A change between the two states vibrates once when enabled, and mWasOffCourse and
     * mWasOnCourse keep repeated fixes in the same state silent.
     */
    protected void checkIfOnCourse() {

        Data.mDistanceOffCourse = Data.distanceToRouteResults[0];
        Data.autoHint=null;
        // mDocTxt keeps its previous text when formatting returns null.
        String [] formattedDoc = Units.formatDistance( Data.mDistanceOffCourse, Data.watchConfig.units );
        if ( formattedDoc != null ) {
            mDocTxt = formattedDoc[ 0 ];
        }
        Data.mOnCourse = Data.mDistanceOffCourse < WatchFaceUtil.mThresholdDistance ;

        if (Data.mDistanceOffCourse < WatchFaceUtil.mThresholdDistance ) {
            if ( Data.mWasOffCourse ) {
                // Recently reached the course
                Data.mWasOffCourse = false;
                if ( Data.watchConfig.vibrateWhenOffcourseTransitions ) {
                    //Vibrate the watch to notify the user
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    long[] pattern = {0, 100};
                    v.vibrate(pattern, -1);
                }
            }
            Data.mWasOnCourse = true;
            mIcoCourse = mIcoOnCourseScaled;
            mIcoCourseAmbient = mIcoOnCourseAmbientScaled;
        } else {
            // Every off-course fix raises checkNextHint, so the next reached waypoint gets a
            // recomputed hint in selectNextWayPoint even when its hint is fixed.
            Data.mWasOffCourse = true;
            Data.checkNextHint = true;
            if ( Data.mWasOnCourse ) {
                // Recently abandoned the course
                Data.mWasOnCourse = false;
                if ( Data.watchConfig.vibrateWhenOffcourseTransitions ) {
                    //Vibrate the watch to notify the user
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    long[] pattern = {0, 100};
                    v.vibrate(pattern, -1);
                }
            }
            // The previous distance is stored only while off course and only when the value
            // changes; equal readings keep the current icon. Example: previous 40, now 55 shows
            // diverging and stores 55; a following 50 then shows converging.
            if ( Data.mDistanceOffCourse > Data.mPreviousDistanceOffCourse ) {
                // Diverging
                mIcoCourse = mIcoDivergingScaled;
                mIcoCourseAmbient = mIcoDivergingAmbientScaled;
                Data.mPreviousDistanceOffCourse = Data.mDistanceOffCourse;
            } else if ( Data.mDistanceOffCourse < Data.mPreviousDistanceOffCourse ) {
                // Converging
                mIcoCourse = mIcoConvergingScaled;
                mIcoCourseAmbient = mIcoConvergingAmbientScaled;
                Data.mPreviousDistanceOffCourse = Data.mDistanceOffCourse;
            }
        }
    }

    /**
     * Ends the trip: it computes trip time and battery use, posts a summary notification, updates
     * the cumulative stats, sends and saves them, and resets the navigation state. mStartTime,
     * mStartBatteryLevel and mBatteryLevel must already hold this trip's values.
     */
    protected void navigationStopOnArrival( GoogleApiClient googleApiClient ) {
        WatchFaceUtil.mSaveStop = false;
        mStopTime = System.currentTimeMillis();
        mGpsAge = null;
        mTripTimeMillis = mStopTime - mStartTime;
        mBatteryUsage = mStartBatteryLevel - mBatteryLevel;
        // Minutes come from milliseconds divided by 60000; for example, 5,400,000 ms gives 90
        // minutes, shown as 1h 30'.
        int tripTimeInMinutes = (int) mTripTimeMillis / 60000;
        int tripTimeHours = tripTimeInMinutes / 60;
        int tripTimeMinutes = tripTimeInMinutes % 60;

        String notification_message, notification_title; String distanceUnits, speedUnits;

        // navigation is stopped when target is reached or on demand, reflect that in the notifications
        if ( ! mNaviStoppedOnDemand ) {
            notification_title = getString( R.string.target_reached );
        } else {
            notification_title = getString( R.string.stopped_on_demand );
        }

        // Add units to the distance in the notification
        switch ( WatchFaceUtil.mUnits ) {
            // WatchFaceUtil.mUnits picks the unit suffixes; any code other than imperial or
            // nautical uses kilometres.
            case Utils.UNITS_IMPERIAL:
                distanceUnits = " " + getResources().getString(R.string.units_mi);
                speedUnits = " " + getResources().getString(R.string.units_mph);
                break;
            case Utils.UNITS_NAUTICAL:
                distanceUnits = " " + getResources().getString(R.string.units_nmi);
                speedUnits = " " + getResources().getString(R.string.units_kn);
                break;
            default:
                distanceUnits = " " + getResources().getString(R.string.units_km);
                speedUnits = " " + getResources().getString(R.string.units_kmph);
                break;
        }

        // Movement time comes from mElaSeconds; for example, 4000 s gives 66 minutes, shown as 1h
        // 6.
        int movementTimeInMinutes = mElaSeconds / 60;
        int movementTimeHours = movementTimeInMinutes / 60;
        int movementTimeMinutes = movementTimeInMinutes % 60;

        // Battery use is shown as a negative percentage; for example, a start level of 80 and a
        // current level of 65 give "-15%".
        notification_message = getResources().getString(R.string.stats_dst) + ": " + this.mTotalDistanceTxt + distanceUnits + "\n" +
                getResources().getString(R.string.stats_time) + ": " + tripTimeHours + "h " + tripTimeMinutes + "'" + "\n" +
                getResources().getString(R.string.stats_movement_time) + ": " + movementTimeHours + "h " + movementTimeMinutes + "\n" +
                getResources().getString(R.string.stats_avs) + ": " + this.mASPTxt + speedUnits + "\n" +
                getResources().getString(R.string.stats_msp) + ": " + this.mMaxSpeedTxt + speedUnits + "\n" +
                getResources().getString(R.string.stats_battery) + ": -" + String.valueOf(mBatteryUsage) + "%";

        targetReachedNotification( notification_message, notification_title );

        // Save trip stats
        int timeToSave = mElaSeconds;
        // mStats is rebuilt from empty, with one field appended at each step below, and Data.stats
        // receives the same values.
        this.mStats = "";
        this.mStats = this.mStats + String.valueOf(timeToSave)+":";

        Data.stats.tripTimeSec = timeToSave;

        this.mStats = this.mStats + String.valueOf( (int) this.mTotalDistance )+":";
        Data.stats.tripDST = this.mTotalDistance;

        this.mStats = this.mStats + String.valueOf(this.mASP)+":";
        Data.stats.tripAVS = this.mASP;

        // Totals are read from Data.stats, increased by this trip and written back, so each call
        // adds exactly one trip. Example: totals of 3600 s and 10000 plus a trip of 1800 s and
        // 5000 give 5400 s and 15000.
        mStatsCounter = Data.stats.counter;
        mStatsTimeTotal = (int) Data.stats.totalTimeSec;
        mStatsDistanceTotal = (int) Data.stats.totalDST;
        mStatsAvsTotal = Data.stats.totalAVS;

        mStatsTimeTotal = mStatsTimeTotal + timeToSave;
        this.mStats = this.mStats + String.valueOf(mStatsTimeTotal)+":";
        Data.stats.totalTimeSec = mStatsTimeTotal;

        mStatsDistanceTotal = mStatsDistanceTotal + (int) this.mTotalDistance;
        this.mStats = this.mStats + String.valueOf(mStatsDistanceTotal)+":";
        Data.stats.totalDST = mStatsDistanceTotal;

        // The total average is total distance divided by total seconds, set to 0 when the total
        // time is zero; 15000 / 5400 gives about 2.78.
        if (mStatsTimeTotal != 0) { mStatsAvsTotal = (double) mStatsDistanceTotal / mStatsTimeTotal; }
        else mStatsAvsTotal = 0;

        this.mStats = this.mStats + String.valueOf(mStatsAvsTotal)+":";
        Data.stats.totalAVS = mStatsAvsTotal;

        mStatsCounter++;
        this.mStats = this.mStats + String.valueOf(mStatsCounter);
        Data.stats.counter = mStatsCounter;

        // The stats are sent to the peer as a message, which sendString drops with only a log line
        // when no peer is known, and are also stored in Data.ramblerProperties and written to the
        // stats file.
        sendString( googleApiClient, "STATISTICS", RSON.stringifyStats( Data.stats ) );
        // Store in ramblerProperties also, so they get restored on next run
        Data.ramblerProperties.setProperty("Statistics", RSON.stringifyStats( Data.stats ) );
        saveProperties( Data.ramblerProperties, Data.defaultStatsFile.toString(), "Statistics" );

        // stop navigation and restore target info
        Data.mNextWaypointIdx = 0;
        Data.mNavigateTo = 3;
        mShowTarget = false;
        mFollowingRoute = false;
        mTargetReached = true;

        Data.mDistance = -1;
        mLocSpeed = 0;
        mLocSpeedTxt = "0.0";

    }

    /**
     * Posts a local-only notification with the trip summary; it is dismissed when tapped and
     * vibrates in steps of 250 ms.
     */
    protected void targetReachedNotification(String message, String title) {
        // Get an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        Notification notification = new Notification.Builder( this )
                .setSmallIcon( R.drawable.checkered_flag )
                .setContentTitle( title )
                .setContentText( message )
                .setWhen( System.currentTimeMillis() )
                // Keep the notification on this device only
                .setLocalOnly(true)
                .setAutoCancel(true)
                .setVibrate( new long[]{ 250, 250, 250, 250 } )
                .setPriority( Notification.PRIORITY_DEFAULT )
                .build();

        // Post the notification with a fixed id
        int path_notification_id = 2;
        // Posting under the fixed id 2 replaces any earlier summary that is still shown, so no
        // second one is added.
        notifyMgr.notify( path_notification_id, notification );

    }

    /**
     * Resets Data.watchConfig to built-in defaults: metric units, true north, 24-hour clock,
     * non-analog layout, all three vibration options on and a proximity threshold of 50. It also
     * sets fixed choices for the four corner slots of each of the six sets. Fields not assigned
     * here keep their previous values.
     */
    protected void setDefaultWatchConfig() {
        Data.watchConfig.trueNorth=true; Data.watchConfig.clStatus=3; Data.watchConfig.twelveHours = false; Data.watchConfig.forceDate = false; Data.watchConfig.layoutAnalog = false;
        Data.watchConfig.vibrateOnHintedWaypoints = true; Data.watchConfig.vibrateOnNamedWaypoints = true; Data.watchConfig.vibrateWhenOffcourseTransitions = true; Data.watchConfig.use3D = false;
        Data.watchConfig.units = Units.METRIC; Data.watchConfig.proximityThreshold = 50; Data.watchConfig.speedHistory = 3; Data.watchConfig.swapRate = 2; Data.watchConfig.refreshRate = 2;
        Data.watchConfig.set1.topLeft = 0; Data.watchConfig.set1.topRight = 4; Data.watchConfig.set1.bottomLeft = 6; Data.watchConfig.set1.bottomRight = 7;
        Data.watchConfig.set2.topLeft = 0; Data.watchConfig.set2.topRight = 5; Data.watchConfig.set2.bottomLeft = 1; Data.watchConfig.set2.bottomRight = 8;
        Data.watchConfig.set3.topLeft = 0; Data.watchConfig.set3.topRight = 9; Data.watchConfig.set3.bottomLeft = 2; Data.watchConfig.set3.bottomRight = 17;
        Data.watchConfig.setC1.topLeft = 7; Data.watchConfig.setC1.topRight = 11; Data.watchConfig.setC1.bottomLeft = 14; Data.watchConfig.setC1.bottomRight = 13;
        Data.watchConfig.setC2.topLeft = 7; Data.watchConfig.setC2.topRight = 12; Data.watchConfig.setC2.bottomLeft = 14; Data.watchConfig.setC2.bottomRight = 13;
        Data.watchConfig.setC3.topLeft = 16; Data.watchConfig.setC3.topRight = 15; Data.watchConfig.setC3.bottomLeft = 8; Data.watchConfig.setC3.bottomRight = 9;
    }

    /**
     * Wraps one key and value in a DataMap, serializes it and sends it as a message to the known
     * peer on Utils.PATH_WITH_FEATURE; without a peer id it only logs. The pending result of the
     * send is not checked.
     */
    public static void sendString(GoogleApiClient googleApiClient, String configKey, String value) {
        if (WatchFaceUtil.mPeerId != null) {
            DataMap config = new DataMap();
            config.putString(configKey, value);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(googleApiClient, WatchFaceUtil.mPeerId, Utils.PATH_WITH_FEATURE, rawData);

            Log.d(TAG, "WatchFaceCommon -> sendString: " + configKey + " -> " + value);
        } else {
            Log.d(TAG, "WatchFaceUtil.mPeerId == null");
        }
    }

    /**
     * Publishes the value as an urgent data item at /Rambler/w3wData from a new maximum-priority
     * thread. The result callback hops back to the caller's thread through a Handler to log the
     * outcome, and because the Handler is created on the calling thread, that thread needs a
     * Looper.
     */
    public static void sendW3wInBackground(final GoogleApiClient googleApiClient, final String value) {
        final DataMap dataMap = new DataMap();
        final Handler mSaveHandler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                dataMap.putString("W3WDATA", value);
                // Putting to the same path again replaces the earlier item; setUrgent asks for
                // prompt delivery instead of batching.
                PutDataMapRequest putDMR = PutDataMapRequest.create("/Rambler/w3wData");
                putDMR.getDataMap().putAll(dataMap);
                PutDataRequest request = putDMR.asPutDataRequest().setUrgent();
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                        .putDataItem(googleApiClient, request);
                pendingResult.setResultCallback( new ResultCallback<DataApi.DataItemResult>() {

                    @Override
                    public void onResult(final DataApi.DataItemResult dataItemResult) {
                        // The log line reads this send's result.
                        final boolean sentSuccessfully = dataItemResult.getStatus().isSuccess();

                        mSaveHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (sentSuccessfully) {
                                    Log.d("w3w_async", "w3wdata sent");
                                } else {
                                    Log.d("w3w_async", "w3wdata NOT sent");
                                }
                            }
                        });
                    }
                });
            }
        };

        Thread t = new Thread(r);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Writes the properties to fileName and replaces its contents. Failures to open, write or
     * close are only printed, so callers cannot tell whether the file was saved; if opening fails,
     * nothing is written.
     */
    protected static void saveProperties(Properties properties, String fileName, String comment) {
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(new File(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fileOut != null) {
            try {
                properties.store(fileOut, comment);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Closing is attempted even when store failed, so the stream is not left open.
            try {
                fileOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats meters as a five-character value in the configured unit, or "0.000" below 1 meter.
     * Values from 1000 to 9999 units keep four characters, the integer part; all others keep five,
     * padded with zeros. Examples in metric: 1500 m gives "1.500", 25000 m gives "25.00" and
     * 1234567 m gives "1234". If the slicing throws, "-.---" remains; an unknown unit gives
     * "?.???" without a unit suffix.
     */
    protected static String formattedDistanceTxt(float meters, boolean add_units) {
        String string_to_return = "0.000";
        switch (Data.watchConfig.units.getCode()) {
            case Utils.UNITS_METRIC:
                if (meters >= 1) {
                    string_to_return = "-.---";
                    try {
                        if ( meters >= 1000000 && meters <= 9999999 ) {
                            string_to_return = String.valueOf(meters / 1000).substring(0, 4);
                        }
                        else {
                            // Appending "000" guarantees at least five characters; for example,
                            // "1.5" becomes "1.5000" and is cut to "1.500".
                            string_to_return = (String.valueOf(meters / 1000) + "000").substring(0, 5);
                        }
                    } catch (Exception e) {
                        // Defensive code, just in case the result from String.valueOf() (Float) is weird
                    }
                }
                if (add_units) string_to_return += " "+"km";
                break;
            case Utils.UNITS_IMPERIAL:
                if ( meters >= 1 ) {
                    string_to_return = "-.---";
                    try {
                        if ( meters >= 1609344f && meters <= 16091830f ) {
                            string_to_return = String.valueOf(meters / (float) Units.METERS_PER_MILE).substring(0, 4);
                        } else {
                            string_to_return = (String.valueOf(meters / (float) Units.METERS_PER_MILE) + "000").substring(0, 5);
                        }
                    } catch (Exception e) {
                        // Defensive code, just in case the result from String.valueOf() (Float) is weird
                    }
                }
                if (add_units) string_to_return+=" "+"mi";
                break;
            case Utils.UNITS_NAUTICAL:
                if ( meters >= 1 ) {
                    string_to_return = "-.---";
                    try {
                        // The nautical bounds are 1000 and 9999 nautical miles, written as
                        // multiples of 1852 m.
                        if ( meters >= 1852 * 1000 && meters <= 1852 * 9999 ) {
                            string_to_return = String.valueOf(meters / (float) Units.METERS_PER_NAUTICAL_MILE).substring(0, 4);
                        } else {
                            string_to_return = (String.valueOf(meters / (float) Units.METERS_PER_NAUTICAL_MILE) + "000").substring(0, 5);
                        }
                    } catch (Exception e) {
                        // Defensive code, just in case the result from String.valueOf() (Float) is weird
                    }
                }
                if (add_units) string_to_return+=" "+"nmi";
                break;
            default:
                string_to_return = "?.???";
                break;
        }
        return string_to_return;
    }

    /**
     * Formats m/s as the integer part plus one decimal, truncated rather than rounded, in the
     * configured unit. The decimal is sliced from the text of the fractional part: 1.5 m/s × 3.6 =
     * 5.4 km/h, which gives 5 and "0.4000…", then ".4", then "5.4". If the slicing throws, "0.0"
     * remains; an unknown unit gives "?.?".
     */
    protected static String formattedSpeedTxt(double meters_per_second, boolean add_units) {
        String string_to_return;
        switch (Data.watchConfig.units.getCode()) {
            case Utils.UNITS_METRIC:
                double mAvsInKmph = meters_per_second * 3.6;
                string_to_return = "0.0";
                try {
                    string_to_return = String.valueOf((int)mAvsInKmph)+String.valueOf(mAvsInKmph-(int)mAvsInKmph).substring(1, 3);
                } catch (Exception e) {
                    // Defensive code, just in case the result from String.valueOf() (Float) is weird
                }
                if (add_units) { string_to_return += " "+"kph"; }
                break;
            case Utils.UNITS_IMPERIAL:
                double mAvsInMph = meters_per_second * 2.23693629;
                string_to_return = "0.0";
                try {
                    string_to_return = String.valueOf((int)mAvsInMph)+String.valueOf(mAvsInMph-(int)mAvsInMph).substring(1, 3);
                } catch (Exception e) {
                    // Defensive code, just in case the result from String.valueOf() (Float) is weird
                }
                if (add_units) { string_to_return += " "+"mph"; }
                break;
            case Utils.UNITS_NAUTICAL:
                double mAvsInKnots = meters_per_second * 1.9438461718;
                string_to_return = "0.0";
                try {
                    string_to_return = String.valueOf((int)mAvsInKnots)+String.valueOf(mAvsInKnots-(int)mAvsInKnots).substring(1, 3);
                } catch (Exception e) {
                    // Defensive code, just in case the result from String.valueOf() (Float) is weird
                }
                if (add_units) { string_to_return += " "+"kn"; }
                break;
            default:
                string_to_return = "?.?";
                break;
        }
        return string_to_return;
    }

    /**
     * Formats milliseconds as HH:MM:SS, with a day count in front once a full day is reached; each
     * part is the total in its own unit minus what the larger unit already covers. Example:
     * 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, which gives "1d01:01:01"; 3,661,000 ms gives
     * "01:01:01".
     */
    protected static String formattedTimeTxt(long duration ) {
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));

        String res;
        if (days == 0) {
            res = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            res = String.format("%dd%02d:%02d:%02d", days, hours, minutes, seconds);
        }
        return res;
    }

    /**
     * Returns a mutable ARGB_8888 copy of src_bitmap with name written on a white band along the
     * bottom, and leaves src_bitmap untouched; an empty name returns the plain copy. Text size is
     * 24 multiplied by the display density, so it is 48 px at density 2.
     */
    public Bitmap makeHintBitmap( Bitmap src_bitmap, String name ) {
        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = src_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24 * scale);
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(Color.WHITE);
        if (!name.equals("")) {
            Rect txtBounds = new Rect();
            paint.getTextBounds(name, 0 , name.length(), txtBounds);
            // Draw the text centered
            int x = (bitmap.getWidth() - txtBounds.width())/2;
            if (x < 0) {
                x = 0;
            }
            // The band is as tall as the text and ends at the bottom edge; the black rectangle
            // starts 2 px higher than the white one, which leaves a thin black line above the
            // band.
            int y = bitmap.getHeight()-txtBounds.height();
            canvas.drawRect( 0, y - 10, bitmap.getWidth() + x, txtBounds.height() + y, paint );
            canvas.drawRect( 0, y - 8, bitmap.getWidth() + x, txtBounds.height() + y, rectPaint );
            // The baseline sits 5 px above the bottom of the bitmap.
            canvas.drawText( name, x, (txtBounds.height()+y) - 5, paint );
        }
        return bitmap;
    }

    /**
     * Waits on a background thread until 5000 ms have passed since Data.sHintStartedAt, then
     * clears Data.reachedWptFinalHint on the main thread.
     */
    private class clearHintAfter extends AsyncTask<Void, Boolean, Void> {
        @Override
        protected Void doInBackground(Void... args){
            boolean finished = false;
            while (! finished) {
                // The start time is read again on each pass, so a newer hint started meanwhile
                // pushes the end back.
                if ((System.currentTimeMillis() - Data.sHintStartedAt) >= 5000) {
                    finished = true;
                } else {
                    finished = false;
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Void res) {
            // onPostExecute runs on the main thread, so the hint is cleared there.
            Log.d(TAG, "--- Clearing Hint ---");
            Data.reachedWptFinalHint = null;
        }
    }

    /**
     * Merges routes and points received from the peer into Data.mGpx and rewrites the GPX file.
     * Each payload is RSON text followed by a "tMsTmP:" marker, and only the part before the
     * marker is parsed. Pro mode appends everything, while otherwise routes are capped at 3 and
     * points at 5. Overlaps are purged and a toast reports the outcome; a parse or write failure
     * is only logged and leaves the file as it was.
     */
    protected void updateGpx( DataMap config ) {
        for (String configKey : config.keySet()) {
            if (!config.containsKey(configKey)) {
                continue;
            }

            if ( configKey.equals(Data.KEY_ROUTE) ) {
                // All data returned in rson format, followed by a "tMsTmP:" suffix
                // Splitting to read and verify before writing to Gpx
                String jsonString = config.getString(Data.KEY_ROUTE).split("tMsTmP:")[0];
                // Nothing is stored when the part before the marker has no text.
                if (StringUtils.hasText(jsonString)) {
                    try {
                        Route receivedRoute = RSON.parseRoute(jsonString);
                        if (WatchFaceUtil.mProEnabled) {
                            Data.mGpx.addRoute(receivedRoute);
                        } else {
                            // Free mode puts the received route first and keeps at most three
                            // routes, so the oldest are dropped: stored A, B, C plus a received D
                            // become D, A, B.
                            List<Route> freeRoutes = new ArrayList<>();
                            freeRoutes.addAll(Data.mGpx.getRoutes());
                            Data.mGpx.clearRoutes();
                            freeRoutes.add(0, receivedRoute);
                            for (int i = 0; i < freeRoutes.size() && i < 3; i++) {
                                Data.mGpx.addRoute(freeRoutes.get(i));
                            }
                        }
                        // The purge returns the number of removed entries, and a positive count
                        // selects the message that mentions the removal.
                        int ovl = GpxUtils.purgeRoutesOverlapping(Data.mGpx);
                        if (ovl > 0) {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_a_route_removed_ovl), receivedRoute.getName()), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_a_route), receivedRoute.getName()), Toast.LENGTH_SHORT).show();
                        }
                        // The route branches write with GpxParserOptions.SKIP_POINTS and the point
                        // branches with SKIP_ROUTES.
                        RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile, GpxParserOptions.SKIP_POINTS);
                    } catch (Exception e) {
                        Log.d(TAG, "Error parsing a single route: " + e);
                    }
                }
            }

            if ( configKey.equals(Data.KEY_ROUTES) ) {
                // All data returned in rson format, followed by a "tMsTmP:" suffix
                // Splitting to read and verify before writing to Gpx
                String jsonString = config.getString(Data.KEY_ROUTES).split("tMsTmP:")[0];
                if (StringUtils.hasText(jsonString)) {
                    try {
                        List<Route> receivedRoutes = RSON.parseRoutes(jsonString);
                        if (WatchFaceUtil.mProEnabled) {
                            Data.mGpx.addRoutes(receivedRoutes);
                        } else {
                            // In free mode a batch replaces all stored routes with its first
                            // three; the toast still reports the full received count.
                            Data.mGpx.clearRoutes();
                            for (int i = 0; i < receivedRoutes.size() && i < 3; i++) {
                                Data.mGpx.addRoute(receivedRoutes.get(i));
                            }
                        }
                        int ovl = GpxUtils.purgeRoutesOverlapping(Data.mGpx);
                        if (ovl > 0) {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_routes_removed_ovl), receivedRoutes.size(), ovl), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_x_routes), receivedRoutes.size()), Toast.LENGTH_SHORT).show();
                        }
                        RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile, GpxParserOptions.SKIP_POINTS);
                    } catch (Exception e) {
                        Log.d(TAG, "Error parsing multiple routes: " + e);
                    }
                }
            }

            if ( configKey.equals(Data.KEY_POI) ) {
                // All data returned in rson format, followed by a "tMsTmP:" suffix
                // Splitting to read and verify before writing to Gpx
                String jsonString = config.getString(Data.KEY_POI).split("tMsTmP:")[0];
                if (StringUtils.hasText(jsonString)) {
                    try {
                        Point receivedPoi = RSON.parsePoint(jsonString);
                        if (WatchFaceUtil.mProEnabled) {
                            Data.mGpx.addPoint( receivedPoi );
                        } else {
                            // Free mode puts the received point first and keeps at most five
                            // points, dropping the oldest.
                            List<Point> freePoints = new ArrayList<>();
                            freePoints.addAll(Data.mGpx.getPoints());
                            Data.mGpx.clearPoints();
                            freePoints.add(0, receivedPoi);
                            for ( int i = 0; i < freePoints.size() && i < 5; i ++) {
                                Data.mGpx.addPoint(freePoints.get(i));
                            }
                        }
                        String name;
                        // Unnamed points are reported in the toast with a localized placeholder
                        // name.
                        if (receivedPoi.getName() != null) {
                            name = receivedPoi.getName();
                        } else {
                            name = getResources().getString(R.string.info_unnamed);
                        }
                        int ovl = GpxUtils.purgePointsOverlapping(Data.mGpx);
                        if (ovl > 0) {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_poi_removed_ovl), name), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_poi), name), Toast.LENGTH_SHORT).show();
                        }
                        RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile, GpxParserOptions.SKIP_ROUTES);
                    } catch (Exception e) {
                        Log.d(TAG, "Error parsing POI: " + e);
                        e.printStackTrace();
                    }
                }
            }

            if ( configKey.equals(Data.KEY_POIS) ) {
                // All data returned in rson format, followed by a "tMsTmP:" suffix
                // Splitting to read and verify before writing to Gpx
                String jsonString = config.getString(Data.KEY_POIS).split("tMsTmP:")[0];
                if (StringUtils.hasText(jsonString)) {
                    try {
                        List<Point> receivedPois = RSON.parsePoints(jsonString);
                        if (WatchFaceUtil.mProEnabled) {
                            Data.mGpx.addPoints(receivedPois);
                        } else {
                            // In free mode a batch replaces all stored points with its first five.
                            Data.mGpx.clearPoints();
                            for ( int i = 0; i < receivedPois.size() && i < 5; i ++) {
                                Data.mGpx.addPoint(receivedPois.get(i));
                            }
                        }
                        int ovl = GpxUtils.purgePointsOverlapping(Data.mGpx);
                        if (ovl > 0) {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_pois_removed_ovl), receivedPois.size(), ovl), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.received_x_poi), receivedPois.size()), Toast.LENGTH_SHORT).show();
                        }
                        RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile, GpxParserOptions.SKIP_ROUTES);
                    } catch (Exception e) {
                        Log.d(TAG, "Error writing mGpx: " + e);
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
