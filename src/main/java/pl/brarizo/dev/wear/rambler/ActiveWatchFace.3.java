package pl.brarizo.dev.wear.rambler;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataApi;
import pt.elvenex.rambler.gpx.io.RamblerGpxFileIo;

public class ActiveWatchFace extends WatchFaceCommon {

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            LocationListener, SensorEventListener {
        boolean mMute, mLowBitAmbient;

        Paint mClockPaint, mDatePaint, mDeclinationPaint, mBarsTextPaint;
        Paint mWidgetsDescriptionPaint;
        Paint mRoundWidgetsDescriptionPaint;
        Paint mBackgroundPaint, mRefreshTxtPaint;

        SensorManager mSensorManager = null;
        int mGPSAccuracyFromSettings;


        @Override
        public void onDestroy() {

            // The GPX data is saved only when storage permission is granted; without it a toast is
            // shown and the cleanup below still runs.
            if ((ActivityCompat.checkSelfPermission(ActiveWatchFace.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                try {
                    // A failed write only shows a toast, so the teardown below still runs.
                    RamblerGpxFileIo.parseOut(Data.mGpx, Data.defaultGpxFile);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_writing_rambler_gpx), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_missing_storage), Toast.LENGTH_SHORT).show();
            }

            // Pending handler messages are dropped so they do not fire after the engine is
            // destroyed.
            mUpdateTimeHandler.removeMessages(0);
            mUpdateAmbientScreenHandler.removeMessages(0);
            mSwapWidgetsScreenHandler.removeMessages(0);

            // The sensor manager may never have been set, so it is checked before unregistering.
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }

            recycleAllBitmaps();
            unregisterBattery();

            // The superclass teardown runs last, after this engine has released its own resources.
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Missing property means false, so normal anti-aliased drawing is kept.
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onTimeTick: ambient = " + isInAmbientMode());
            }
            UpdateSunriseSunsetData();

            // Skipped while navigation mode 3 is active
            if (Data.mNavigateTo != 3) {
                // Restore the configured GPS accuracy once the last fix is older than 10 seconds
                if (mGpsAge != null && (((System.currentTimeMillis() - mGpsAge) / 1000) > 10)) {
                    // The age is truncated to whole seconds, so 10999 ms gives 10 and does not
                    // pass; the accuracy is restored only once the fix is at least 11000 ms old.
                    ChangeLocationAccuracy(mGPSAccuracyFromSettings);
                }
            }
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable("LoVisWatchFaceService", Log.DEBUG)) {
                Log.d("LoVisWatchFaceService", "onAmbientModeChanged: " + inAmbientMode);
            }
            // On low-bit ambient screens, anti-aliasing and bitmap filtering are off while ambient
            // and back on when interactive.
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
                mWidgetsDescriptionPaint.setARGB(255, 255, 222, 100);
                mClockPaint.setARGB(255, 255, 222, 100);
                mDatePaint.setARGB(255, 100, 255, 255);
                mBarsTextPaint.setARGB(255, 0, 0, 0);
                mDeclinationPaint.setARGB(255, 255, 222, 100);
                mRefreshTxtPaint.setARGB(255, 153, 188, 225);
                Log.d("LoVisWatchFaceService", "--- Clearing Hint onAmbientModeChanged ---");
                // Leaving ambient mode clears the reached-waypoint hint.
                Data.reachedWptFinalHint = null;
            }
            invalidate();
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only INTERRUPTION_FILTER_NONE counts as mute, and a redraw happens only when the
            // state actually changes.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }


    }
}
