package pl.brarizo.dev.wear.rambler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.Time;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataApi;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActiveWatchFace extends WatchFaceCommon {

    Location here = new Location("Here");
    Location previous = new Location("Previous");

    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener,
            SensorEventListener {
        float centerX;
        float centerY;
        Paint mBackgroundPaint;
        Bitmap mSAnalogBgAmbientScaled;
        Bitmap mSAnalogBgScaled;
        Bitmap mSAnalogBgSquareAmbientScaled;
        Bitmap mSAnalogBgSquareScaled;
        Bitmap mSAnalogHourAmbientScaled;
        Bitmap mSAnalogHourScaled;
        Bitmap mSAnalogMinuteAmbientScaled;
        Bitmap mSAnalogMinuteScaled;
        Bitmap mSAnalogSecondScaled;
        Bitmap mSDigitalBgAmbientScaled;
        Bitmap mSDigitalBgScaled;
        Bitmap mSDigitalSquareBgAmbientScaled;
        Bitmap mSDigitalSquareBgScaled;
        Time mTime;
        float sw_digital_time_y;
        Paint mDigitalTimePaint;
        Paint mDigitalSecondsPaint;
        float sw_digital_date_y;
        Paint mDigitalDatePaint;
        /**
         * "--" is shown until a distance is computed.
         */
        String mDistanceKmTxt = "--";
        String mDistanceMiTxt = "--";
        /**
         * Placeholder glyph shown until an ETE or ETA is available. navigationStart() sets it
         * back.
         */
        String mEteTxt = "\ua74f";
        String mEtaTxt = "\ua74f";
        int mNowInMinutes;
        int mToSunset;
        Boolean mSunriseSunsetDataInitiated = false;
        int mSunriseInMinutes;
        String mTimeZoneNew;
        String mLat;
        String mLon;
        String mSunriseTxt = "n/a";
        String mSunsetTxt = "n/a";
        String mToSunriseTxt = "n/a";
        String mToSunsetTxt = "n/a";
        int mToSunrise;
        int mSunsetInMinutes;
        String myDate;
        String myDay;
        String myDigitalTime;
        String myDigitalTime12h;
        String myDigitalDate;
        String mySeconds;
        String myAnalogDate;
        Paint mAnalogDatePaint;
        float sa_weekday_y;
        float sa_active_hands_x;
        float sa_ambient_minute_hand_x;
        float sa_ambient_hour_hand_x;
        float sa_second_hand_x;
        float sa_day_y;
        float sw_digital_seconds_y;

        /**
         * Resets every navigation statistic to a new trip. Start time, battery level and the
         * movement reference time are all taken from this moment, so elapsed and in-movement time
         * count from here.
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
            mStartTime = System.currentTimeMillis();
            mStartBatteryLevel = mBatteryLevel;
            mElaSeconds = 0;
            mTimeInMovement = 0;
            mPreviousTimeInMovement = System.currentTimeMillis();
        }

        /**
         * Any other target also clears odometer, speed figures and both stored locations. Every
         * target clears the speed-made-good history and blanks the distance text.
         */
        private void clearStats(int target) {
// target 3 keeps the odometer and speed statistics
            if (target != 3) {
                mOdoInitialized = false;
                mTotalDistance = 0;
                mMaxSpeed = 0.0;
                mASP = 0.0;
                Data.mDistance = -1;
                // Cleared so the next fix is not measured against a location from the earlier
                // session.
                here.reset();
                previous.reset();
            }
            clearSpeedMadeGoodHist();
            Data.mDistance = -1;
            mDistanceKmTxt = "  ";
            mDistanceMiTxt = "  ";
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The sensor value arrives as a float and is truncated to a whole step count.
            int curStepCount = (int) event.values[0]; // Get the current step count
            updateStepData(curStepCount);
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        private void UpdateSunriseSunsetData() {
            String[] SS;
            try {
                SS = SunriseSunset();
                String mSunrise = SS[0];
                String mSunset = SS[1];
                // Keeps only "HH:MM". Any exception while computing or cutting the strings falls
                // back to "n/a" for both values.
                mSunriseTxt = mSunrise.substring(0, 5);
                mSunsetTxt = mSunset.substring(0, 5);
            } catch (Exception exc) {
                mSunriseTxt = "n/a";
                mSunsetTxt = "n/a";
            }
            if (mSunriseSunsetDataInitiated) {
                // Minutes since midnight from the "HH:MM" text, e.g. "06:45" gives 6 * 60 + 45 =
                // 405. This runs only after SunriseSunset() has once had coordinates, and it needs
                // both texts to start with two digits, a separator and two digits.
                mSunriseInMinutes = Integer.valueOf(mSunriseTxt.substring(0, 2)) * 60 + Integer.valueOf(mSunriseTxt.substring(3, 5));
                mSunsetInMinutes = Integer.valueOf(mSunsetTxt.substring(0, 2)) * 60 + Integer.valueOf(mSunsetTxt.substring(3, 5));
                mNowInMinutes = mTime.hour * 60 + mTime.minute;
                // Wraps past midnight: at 20:00 (1200) with sunrise at 06:45 (405) this gives 1440
                // - 1200 + 405 = 645 minutes. When now equals the event minute, the result is 0.
                if (mNowInMinutes < mSunriseInMinutes)
                    mToSunrise = mSunriseInMinutes - mNowInMinutes;
                else if (mNowInMinutes > mSunriseInMinutes)
                    mToSunrise = 1440 - mNowInMinutes + mSunriseInMinutes;
                else
                    mToSunrise = 0;
                // Minutes are not zero-padded, so 645 reads "10h45'" and 65 reads "1h5'".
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

        public String[] SunriseSunset() {
            String[] result = new String[3];
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // Pattern "Z" gives the current offset such as "+0100", so the calculator gets a zone
            // id like "GMT+0100". It is fixed to the offset at this moment, including any daylight
            // saving shift.
            SimpleDateFormat sdf = new SimpleDateFormat("Z");
            mTimeZoneNew = sdf.format(cal.getTime());
            mTimeZoneNew = "GMT" + mTimeZoneNew;
            // Without both coordinates the placeholders are returned, and
            // mSunriseSunsetDataInitiated keeps its earlier value.
            if (mLat != null && mLon != null) {
                com.luckycatlabs.sunrisesunset.dto.Location ssLocation = new com.luckycatlabs.sunrisesunset.dto.Location(mLat, mLon);
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(ssLocation, mTimeZoneNew);
                String officialSunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance());
                String officialSunset = calculator.getOfficialSunsetForDate(Calendar.getInstance());
                Calendar civil_sunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());
                // Kept as epoch millis for comparison with other millisecond timestamps.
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

        private void drawStoppedAnalogWatchFace(Canvas canvas) {
            // The hour hand turns 0.5 degrees per minute (360 / 720). At 15:30 this is 930 / 2 =
            // 465, which rotate() draws the same as 105.
            final float hrRot = ((mTime.hour * 60) + mTime.minute) / 2.0f;
            // The minute hand turns 0.1 degrees per second (360 / 3600). At 30 minutes and 0
            // seconds it is 1800 / 10 = 180.
            final float minRot = ((mTime.minute * 60) + mTime.second) / 10.0f;
            // 6 degrees per second, so 15 seconds points at 90.
            final float secRot = mTime.second * 6;
            float txtWidth;
            if (!isInAmbientMode()) {
                if (Data.mIsRound)
                    canvas.drawBitmap(mSAnalogBgScaled, 0, 0, mBackgroundPaint);
                else
                    canvas.drawBitmap(mSAnalogBgSquareScaled, 0, 0, mBackgroundPaint);
                // Interactive colours are set on every draw because ambient mode overwrites the
                // same paints with white.
                mAnalogDatePaint.setARGB(255, 189, 254, 189);
                drawStoppedWatchFaceWidgets(canvas);
                // Text is centred by starting half its measured width left of centerX.
                txtWidth = mAnalogDatePaint.measureText(myDay);
                canvas.drawText(myDay, centerX - txtWidth / 2, sa_weekday_y, mAnalogDatePaint); // Day of week
                txtWidth = mAnalogDatePaint.measureText(myDate);
                canvas.drawText(myAnalogDate, centerX - txtWidth / 2, sa_day_y, mAnalogDatePaint); // Date
                // Each hand gets its own save/restore pair, so a rotation applies only to that
                // bitmap and the next hand starts from the unrotated canvas.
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
                txtWidth = mAnalogDatePaint.measureText(myDate);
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

        private void drawStoppedDigitalWatchFace(Canvas canvas) {
            float txtWidth, txtWidth1;
            if (!isInAmbientMode()) {
                if (Data.mIsRound)
                    canvas.drawBitmap(mSDigitalBgScaled, 0, 0, mBackgroundPaint);
                else
                    canvas.drawBitmap(mSDigitalSquareBgScaled, 0, 0, mBackgroundPaint);
                mDigitalTimePaint.setARGB(255, 189, 189, 69);
                mDigitalDatePaint.setARGB(255, 0, 255, 255);
                drawStoppedWatchFaceWidgets(canvas);
                // m12HoursClock picks which preformatted time string is drawn. Both must be kept
                // current by the caller.
                if (!m12HoursClock) {
                    txtWidth = mDigitalTimePaint.measureText(myDigitalTime);
                    canvas.drawText(myDigitalTime, centerX - txtWidth / 2, sw_digital_time_y, mDigitalTimePaint); // Time
                } else {
                    txtWidth1 = mDigitalTimePaint.measureText(myDigitalTime12h);
                    canvas.drawText(myDigitalTime12h, centerX - txtWidth1 / 2, sw_digital_time_y, mDigitalTimePaint); // Time
                }
                txtWidth = mDigitalDatePaint.measureText(myDigitalDate);
                canvas.drawText(myDigitalDate, centerX - txtWidth / 2, sw_digital_date_y, mDigitalDatePaint); // Date
                // Seconds are drawn only in interactive mode.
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
    }
}
