/*
 * Lets the user choose the watch face's regular mode, stored in WatchFaceUtil.mRegularMode as
 * compass (0), location (1) or auto (2). onCreate builds a GoogleApiClient whose callbacks only
 * log. When Data.mIsMagnetometerAvailable is false it disables the compass and auto options, and
 * it checks the radio button that matches the current mode. The OK button, wired by
 * addListenerOnButton, writes the chosen mode and its related Data fields and then closes the
 * activity. The client is connected in onStart and disconnected in onStop.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class RegularWearableConfigActivity extends Activity   {

    private static final String TAG = "DigitalWatchFaceConfig";
    private Button buttonOK;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regular_config);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnected: " + connectionHint);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnectionSuspended: " + cause);
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnectionFailed: " + result);
                        }
                    }
                })
                .addApi(Wearable.API)
                .build();

        //
        // Showing the current regular mode
        //
        RadioButton rbCompass, rbLocation, rbAuto;
        rbCompass =  findViewById(R.id.mode_compass);
        rbLocation = findViewById(R.id.mode_location);
        rbAuto =  findViewById(R.id.mode_auto);

        // Without a magnetometer, a toast explains why compass and auto are disabled; location is
        // the only option left enabled.
        if (!Data.mIsMagnetometerAvailable) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.magnetic_sensor_unavailable), Toast.LENGTH_SHORT).show();
            rbCompass.setEnabled(false);
            rbAuto.setEnabled(false);
        }


        // A mode value other than 0, 1 or 2 leaves every radio button in the checked state the
        // layout gives it.
        switch (WatchFaceUtil.mRegularMode) {
            case 0:
                rbCompass.setChecked(true);
                rbLocation.setChecked(false);
                rbAuto.setChecked(false);
                break;
            case 1:
                rbCompass.setChecked(false);
                rbLocation.setChecked(true);
                rbAuto.setChecked(false);
                break;
            case 2:
                rbCompass.setChecked(false);
                rbLocation.setChecked(false);
                rbAuto.setChecked(true);
                break;
        }

        addListenerOnButton();
    }

    public void addListenerOnButton() {
        buttonOK = (Button) findViewById(R.id.regularButtonOK);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RadioButton rbCompass, rbLocation, rbAuto;
                rbCompass =  findViewById(R.id.mode_compass);
                rbLocation = findViewById(R.id.mode_location);
                rbAuto =  findViewById(R.id.mode_auto);

                // The checks run in order compass, location, auto, and the first checked button
                // decides the mode.
                if (rbCompass.isChecked()) {
                    WatchFaceUtil.mRegularMode = 0;
                    Data.mNaviModeTxt = "COMP";
                    Data.mShowCompass = true;
                    Data.mAutoMode = false;
                    Data.mClModeSelection = 0;
                } else
                if (rbLocation.isChecked()) {
                    WatchFaceUtil.mRegularMode = 1;
                    // Location mode blanks the azimuth text and turns the compass display off.
                    Data.mAzimuthTxt = "  n/a ";
                    Data.mNaviModeTxt = "LOCB";
                    Data.mShowCompass = false;
                    Data.mAutoMode = false;
                    Data.mClModeSelection = 1;
                } else
                if (rbAuto.isChecked()) {
                    // Auto changes only the mode text and mAutoMode; mShowCompass,
                    // mClModeSelection and mAzimuthTxt keep whatever values an earlier choice
                    // left.
                    WatchFaceUtil.mRegularMode = 2;
                    Data.mNaviModeTxt = "AUTO";
                    Data.mAutoMode = true;
                } else {
                    // With no option checked the mode becomes -100, which is not one of the 0 to 2
                    // values that the switch in onCreate recognises.
                    WatchFaceUtil.mRegularMode = -100;
                }

                finish();
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }


    @Override
    protected void onStop() {
        // Also drops a connection that is still coming up.
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

}
