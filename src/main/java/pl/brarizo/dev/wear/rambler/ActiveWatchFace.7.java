package pl.brarizo.dev.wear.rambler;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import java.util.ArrayList;
import java.util.List;
import pt.elvenex.geo.Units;
import pt.elvenex.gpx.util.GpxUtils;

public class ActiveWatchFace extends WatchFaceCommon {
  Location here = new Location("Here");
  Location dest = new Location("Target1");
  Location previous = new Location("Previous");

  /**
   * Watch face engine that turns fused location fixes into navigation text: bearing, distance,
   * speed, odometer, ETA and speed made good.
   */
  private class Engine extends CanvasWatchFaceService.Engine implements
                                          DataApi.DataListener,
		                                      GoogleApiClient.ConnectionCallbacks,
		                                      GoogleApiClient.OnConnectionFailedListener,
                                          LocationListener,
                                          SensorEventListener {

    int mGPSAccuracyCurrent;
    double mCurrentAccuracy;
    int mGPSInterval;
    float mInitialDistance;
    String mAltTxt = "n/a";
    String mLocationGpsDisplay = "";
    String mLocationDegDisplay = "";
    String mLat;
    String mLon;
    String mDistanceKmTxt = "--";
    String mDistanceMiTxt = "--";
    String mDistanceNMiTxt = "--";
    String mLocHeadingTxt = " n/a ";
    int mTargetDeclination;
    String mTargetDeclinationTxt = "n/a";
    String mEteTxt = "\uA74F";
    String mEtaTxt = "\uA74F";
    String mRelativeBearingTxt = "n/a";
    String mDistanceTxt = "0.0";
    private int mSpeedMadeGoodHistIndex;
    private int mSpeedMadeGoodHistoryMaxLengthFromSettings = 25;
    private int smgMaxLenght = 1;
    private List<Double> mSpeedMadeGoodHist = new ArrayList<>();
    boolean mInMovement = false;
    int courseDeviationDeg = 0;
    int mHistoryMultiplier = 1;
    float mTargetBearing = 0;
    float mDistanceMade = 0;
    float mRelativeBearing = 0;
    Boolean mSunriseSunsetDataInitiated = false;

    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActiveWatchFace.this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Wearable.API)
        .addApi(LocationServices.API)
        .build();

		// Speed made good history collection
    private void setSpeedMadeGoodHist(double speed) {
      // Ring buffer of speed made good samples with a capacity of 25 times mHistoryMultiplier.
      // Once full, the entry at the write index (the oldest) is replaced. For example, with
      // capacity 3, [a,b,c] and index 0, adding d gives [d,b,c] and index 1.
      smgMaxLenght = mSpeedMadeGoodHistoryMaxLengthFromSettings * mHistoryMultiplier;
      if (mSpeedMadeGoodHist.size() == smgMaxLenght && mSpeedMadeGoodHist.size() > 0) {
        mSpeedMadeGoodHist.remove(mSpeedMadeGoodHistIndex);
      }
      mSpeedMadeGoodHist.add(mSpeedMadeGoodHistIndex++, speed);

      // A capacity of 0 skips the wrap, so the modulo never divides by zero.
      if (smgMaxLenght > 0) {
        mSpeedMadeGoodHistIndex %= smgMaxLenght;
      }
    }

    private double findAverageSpeedMadeGood() {
      return averageSpeedMadeGood(mSpeedMadeGoodHist);
    }

    public double averageSpeedMadeGood (List<Double> speed_list) {
      int i;
      double sum = 0;
      for (i = 0; i < speed_list.size(); i++) {
        sum += speed_list.get(i);
      }
      // An empty history averages to 0 rather than dividing by zero.
      if (speed_list.size() > 0) {
        sum /= speed_list.size();
      }
      return sum;
    }

    private void clearSpeedMadeGoodHist() {
      mSpeedMadeGoodHist.clear();
      mSpeedMadeGoodHistIndex = 0;
    }

//-- Location
    private void ChangeLocationAccuracy(int accuracy) {
      if (!mGoogleApiClient.isConnected()) {
        mGoogleApiClient.connect();
      }

      // mGPSAccuracyCurrent changes only when a request was attempted on a connected client.
      if (mGoogleApiClient.isConnected()) {
        if (accuracy==0) {
          // Updates for this listener are removed first, so only the new request stays active.
          LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
          LocationRequest locationRequest = LocationRequest
              .create()
              .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          // Low-power mode asks for hourly fixes (3600000 ms) but accepts them as often as once a
          // minute (60000 ms).
          locationRequest.setInterval(3600000);
          locationRequest.setFastestInterval(60000);
          locationRequest.setSmallestDisplacement(0);

          // Without fine location permission, no updates are requested and the old ones stay
          // removed.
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
          locationRequest.setInterval(mGPSInterval);
          // Max wait equal to the interval keeps fixes from being delivered in batches.
          locationRequest.setMaxWaitTime(mGPSInterval);
          locationRequest.setSmallestDisplacement(0);

          if (ActivityCompat.checkSelfPermission(ActiveWatchFace.this,
              Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            Log.d("LoVisWatchFaceService", "*** Location updates requested " + locationRequest.getInterval());
          }
        }
        mGPSAccuracyCurrent = accuracy;
      }
    }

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
        mGpsAge = location.getTime();

        if (location.hasBearing()) {                  // relative bearing to selected navigation target
          mTargetBearing = here.bearingTo(dest);
          // This uses mCurrentHeading from the previous fix, because the heading is only updated
          // further down. For example, heading 10 and target 50 gives 40, and heading 350 and
          // target 10 gives 20.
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

        Data.mDistance = location.distanceTo(dest);
								
        if (mFollowingRoute && !WatchFaceUtil.mRouteCalculated) {
          WatchFaceUtil.mRouteCalculated = true;
        }
      }
      catch (Exception e) {
        // A failed fix leaves distance at 0. Arrival detection below requires a distance above 0,
        // so it cannot trigger on this value.
        Data.mDistance = 0;
      }

      //-- Check if we left starting point/area (distance greater than twice threshold) --------------------------------------------------------
      if (!mStartPointLeft) {
        // The start area counts as left at twice the threshold, for example 100 m for a 50 m
        // threshold. The flag makes the vibration fire once per navigation.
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

      // A fix without speed, or with zero speed, counts as not moving. Route checks, the odometer
      // and the speed made good history then pause.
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
                Data.distanceToRouteResults = Data.rru.horizontalDistance(location.getLatitude(), location.getLongitude());
		    checkIfOnCourse();
		    checkAutoSkip(location);
	      }
      }
                
      // Auto-off navigation at target:
      if (mStartPointLeft) {                                                                  // using threshold distance adjusted to current speed
        double PT = Units.speedAdjustedDistance(WatchFaceUtil.mThresholdDistance, 5., mLocSpeed);
        // Distance 0 (failed fix) and -1 (set after arrival) are both excluded. mTargetReached
        // stops a second arrival.
        if (Data.mDistance <= PT && Data.mDistance > 0 && !mTargetReached) {                // arrival detection
          if (mFollowingRoute) {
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
            // -1 marks an arrived simple navigation, so the arrival test above fails on later
            // fixes.
            Data.mDistance = (float) -1;
          }
        }
      }

      // Calculating distance made according to travel distance from route start or navigation start
      try {
        // Both coordinates are checked, so a target with zero latitude or zero longitude skips
        // progress and distance text.
        if (((dest.getLatitude() != 0) & (dest.getLongitude() != 0))) {
          // First distance reading receiving:
          if (mNavigationJustStarted) {                                           // First record of navigation events
            if (!mFollowingRoute) {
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
              mDistanceMade = mInitialDistance - Data.mDistance;
            }
            else { 																									// following route
              // On a route, the remaining distance is the distance to the next waypoint plus
              // distanceSubTotal.
              mDistanceMade = mInitialDistance - (Data.mDistance+distanceSubTotal);
            }

            // Negative or sub-metre progress, for example from moving away from the target, is
            // shown as 0.
            if (mDistanceMade < 1) {
              mDistanceMade = 0;
            }
          }
					
          if (mFollowingRoute) {
            mDistanceTxt = WatchFaceUtil.formattedDistanceTxt(Data.mDistance + nextToNextMeaningfulDst, false);
          }
          else {
            mDistanceTxt = WatchFaceUtil.formattedDistanceTxt(Data.mDistance, false);
          }
        }

        // Odometer initiation and update
        if (!mOdoInitialized) {
          if (mInMovement) {
            // Starting from the current point makes the first odometer step 0 m.
            previous.set(here);
            mTotalDistance = 0;
            mOdoInitialized = true;
          }
        }

        mLocSpeedTxt = WatchFaceUtil.formattedSpeedTxt(mLocSpeed, false);

        // Maximum speed update
        if (mLocSpeed > mMaxSpeed) {
          mMaxSpeed = mLocSpeed;
        }
        mMaxSpeedTxt = WatchFaceUtil.formattedSpeedTxt(mMaxSpeed, false);


        // Calculate Travelled distance (odometer):
        if (Data.mNavigateTo != 3 & mInMovement & mOdoInitialized) {
          float last_distance_made = here.distanceTo(previous);
          mTotalDistance += last_distance_made;
          previous.setLatitude(location.getLatitude());
          previous.setLongitude(location.getLongitude());
          mTotalDistanceTxt = WatchFaceUtil.formattedDistanceTxt(mTotalDistance, false);
        }

	      // Calculate ETE & ETA
        if (Data.mNavigateTo != 3) {
          calculateEte();
          calculateEta();
        }
        else {
          mEteTxt = "n/a";
          mEtaTxt = "n/a";
        }

        switch (WatchFaceUtil.mUnits) {					// scaling distance according to units
          case 0:
            // For example, 12345 m gives "12.3 km", with the tenth truncated. Exactly 1000 m falls
            // to the last branch and shows "1 km".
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
          case 1:
            miles = (int) (Data.mDistance / 1609.344F);
            decimals = (Data.mDistance / 1609.344F) - (float) miles;
            // Dropping the leading "0." keeps the fractional digits, which are truncated to two.
            // For example, 2414 m gives 1.4999, which shows as "1.49 mi".
            decimalsTxt = String.valueOf(decimals).substring(2);
            if (decimalsTxt.length() > 2) {
              decimalsTxt = decimalsTxt.substring(0, 2);
            }
            feet = (int) (Data.mDistance / 0.3048F);
            // Below about half a mile (805 m) the distance is shown in feet. Up to 160773 m (99.9
            // mi) it keeps two decimals.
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
          case 2:
            nmiles = (int) (Data.mDistance / 1852F);
            decimals = (Data.mDistance / 1852F) - (float) nmiles;
            decimalsTxt = String.valueOf(decimals).substring(2);
            if (decimalsTxt.length() > 2) {
              decimalsTxt = decimalsTxt.substring(0, 2);
            }
            // Decimals are shown up to 100 nmi (185200 m).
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
        if (WatchFaceUtil.mUnits == 0) {
          mAltTxt = String.valueOf((int) location.getAltitude());
        }
        else {
          // 3.2808399 is feet per metre.
          mAltTxt = String.valueOf((int) (location.getAltitude() * 3.2808399));
        }

        mCurrentAccuracy = location.getAccuracy();

        if (location.hasBearing()) {			      // current course (in degrees) and declination from navigation target
          mCurrentHeading = location.getBearing();

          mLocHeadingTxt = String.valueOf((int) mCurrentHeading) + "\u00b0";
          // This is the absolute difference, wrapped into ±180 and then negated when the heading
          // is right of the target. Positive means turn right. For example, heading 100 and target
          // 40 gives "←60°", and heading 350 and target 10 gives "20°→".
          if (mCurrentHeading > mTargetBearing) {
            mTargetDeclination = (int) (mCurrentHeading - mTargetBearing);
          } else if (mCurrentHeading < mTargetBearing) {
            mTargetDeclination = -(int) (mCurrentHeading - mTargetBearing);
          } else {
            mTargetDeclination = (int) 0;
          }
          if (mTargetDeclination > 180) {
            mTargetDeclination = mTargetDeclination - 360;
          } else if (mTargetDeclination < -180) {
            mTargetDeclination = mTargetDeclination + 360;
          }
          if (mCurrentHeading > mTargetBearing) {
            mTargetDeclination = -mTargetDeclination;
          }
          // At exactly 0 the previous declination text is kept.
          if (mTargetDeclination > 0) {
            mTargetDeclinationTxt = String.valueOf(mTargetDeclination) + "\u00b0\u2192";
          }
          else if (mTargetDeclination < 0) {
            mTargetDeclinationTxt = "\u2190" + String.valueOf(Math.abs(mTargetDeclination)) + "\u00b0";
          }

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

      // The result is folded into 0..180. For example, 350 against 10 gives 20. mTargetBearing
      // keeps its last value when a fix has no bearing.
      courseDeviationDeg = (int)Math.abs(mTargetBearing - mCurrentHeading);                // computing course deviation angle
      if (courseDeviationDeg > 180) {
        courseDeviationDeg = 360-courseDeviationDeg;
      }

		  // Speed Made Good Calculation
      if (courseDeviationDeg < 90) {
        mCurrentSMG = mLocSpeed * cos(courseDeviationDeg);		// Current Speed Made Good
        mCurrentSMGTxt = WatchFaceUtil.formattedSpeedTxt(mCurrentSMG, false);
      }
      else {
        mCurrentSMGTxt = "0.0";
        mCurrentSMG = 0;
      }

      // Only moving fixes enter the history, so stopping leaves the average unchanged.
      if (mInMovement) {
        setSpeedMadeGoodHist(mCurrentSMG);																			// filling history
        mASMG = findAverageSpeedMadeGood();
      }
      if (!mInMovement) {
        mIcoCourse = mIcoCourseBlankScaled;
        mIcoCourseAmbient = mIcoCourseBlankScaled;
      }

      // This runs on every fix while mSunriseSunsetDataInitiated stays false.
      if (!mSunriseSunsetDataInitiated) {
        UpdateSunriseSunsetData();
      }
    }
  }
}
