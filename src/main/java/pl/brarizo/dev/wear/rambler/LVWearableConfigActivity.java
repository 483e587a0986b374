/*
 * Lets the user choose between an analog and a digital layout and stores the choice. onCreate
 * reads the "analog" flag from the private "Rambler" preferences into Data.analogLayout and checks
 * the matching radio button, and the OK button writes the new value back and closes the activity.
 * A wearable-API client is connected in onStart and disconnected in onStop; its callbacks only
 * log.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class LVWearableConfigActivity extends Activity {
    private static final String TAG = "DigitalWatchFaceConfig";

    private GoogleApiClient mGoogleApiClient;
    SharedPreferences preferences;
    private RadioButton radioLayoutButton;
    private Button buttonOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lv_config);

        preferences = getSharedPreferences("Rambler", Context.MODE_PRIVATE);
        // A missing key reads as false, so the digital button starts checked.
        Data.analogLayout = preferences.getBoolean("analog", false);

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

        RadioButton analog = (RadioButton) findViewById(R.id.layout_analog);
        RadioButton digital = (RadioButton) findViewById(R.id.layout_digital);

        analog.setChecked(Data.analogLayout);
        digital.setChecked(!Data.analogLayout);

        addListenerOnButton();
    }

    public void addListenerOnButton() {

        // This field holds the analog button, so on OK the switch takes the analog case:
        // force_analog becomes 1 only when analog is checked and stays -1 otherwise.
        radioLayoutButton = (RadioButton) findViewById(R.id.layout_analog);

        buttonOK = (Button) findViewById(R.id.regularButtonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isButtonChecked = radioLayoutButton.isChecked();
                int force_analog = -1;

                // Check which layout is selected
                switch (radioLayoutButton.getId()) {
                    case R.id.layout_analog:
                        if (isButtonChecked)
                            force_analog = 1;
                        break;
                    case R.id.layout_digital:
                        if (isButtonChecked)
                            force_analog = 0;
                        break;
                }

                // Only 1 maps to true, so -1 and 0 both store the digital layout.
                Data.analogLayout = force_analog == 1;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("analog", Data.analogLayout);
                // apply writes the preference asynchronously, but the in-memory Data.analogLayout
                // is already updated before finish closes the activity.
                editor.apply();

                finish();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Connected on every start and paired with the disconnect in onStop.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnects only when the client reports that it is connected.
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }
}
