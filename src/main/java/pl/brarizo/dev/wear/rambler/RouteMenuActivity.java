/*
 * Offers two route actions from a menu: save and stop, and turning the route back. Each button
 * opens a confirmation dialog that cannot be dismissed without choosing a button. The answers
 * change shared state in Data and WatchFaceUtil and, except for the invert dialog's cancel, close
 * the activity. For the stop dialog, updateTarget sets WatchFaceUtil.mSaveStop on yes or sets
 * Data.mNavigateTo to 3 on no, and both answers unpause navigation and raise mTargetChanged. The
 * invert dialog reverses Data.rru and recomputes the distance to the route; a GoogleApiClient that
 * only logs is connected in onStart and disconnected in onStop.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

public class RouteMenuActivity extends Activity {

    private static final String TAG = "DigitalWatchFaceConfig";

    private GoogleApiClient mGoogleApiClient;
    DataMap configKeysToOverwrite = new DataMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_menu);

        Button saveStopButton = findViewById(R.id.route_save_stop_button);
        // The button is enabled explicitly and its background alpha is set to 0xFF, which is fully
        // opaque.
        saveStopButton.setEnabled(true);saveStopButton.getBackground().setAlpha(0xFF);
        Button invertButton = findViewById(R.id.route_invert_button);

        saveStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmStop();
            }
        });

        invertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmTurningBackDialog();
            }
        });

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
    }

    private void confirmStop() {
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        String stop_title = getResources().getString(R.string.confirm_stop_title);
        String dialog_no = getResources().getString(R.string.dialog_no);
        String dialog_yes = getResources().getString(R.string.dialog_yes);

        // setCancelable(false) means back or an outside tap cannot dismiss the dialog, so the user
        // must pick yes or no.
        builder.setTitle(stop_title)
                .setCancelable(false)
                .setPositiveButton(dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 100 is the value updateTarget reads as a save-and-stop request instead
                        // of a navigation target.
                        updateTarget(100);
                        finish();
                    }
                })
                .setNegativeButton(dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // Answering no still goes through updateTarget, with 3 as the new navigation
                    // target, so the pause flag is cleared and mTargetChanged is raised here too.
                    updateTarget(3);
                    finish();
                   }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void confirmCancellation() {
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        String title = getResources().getString(R.string.confirm_cancel_title);

        String message = getResources().getString(R.string.confirm_cancel_message);
        String no = getResources().getString(R.string.dialog_cancel);
        String yes = getResources().getString(R.string.dialog_ok);

        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateTarget(3);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.navigation_cancelled), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void confirmTurningBackDialog() {
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        String title = getResources().getString(R.string.route_invert_title);

        String no = getResources().getString(R.string.dialog_cancel);
        String yes = getResources().getString(R.string.dialog_ok);

        builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Data.rru and Data.currentLocation must both be set. The route is
                        // reversed first so that the distance is measured against the reversed
                        // route.
                        Data.rru.reverse();
                        Data.distanceToRouteResults = Data.rru.horizontalDistance(Data.currentLocation.getLatitude(), Data.currentLocation.getLongitude());
                        // Marks the route as inverted in shared state before the menu closes.
                        WatchFaceUtil.mRouteInverted = true;
                        finish();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; the menu stays open and nothing changes.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }



    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }


    @Override
    protected void onStop() {
        // Disconnects only when the client reports it is connected.
        if ((null != mGoogleApiClient) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    // 100 requests save & stop, any other value becomes the navigation target
    private void updateTarget(int newTarget) {
        // updateTarget(3) sets Data.mNavigateTo to 3 and leaves mSaveStop untouched, while
        // updateTarget(100) leaves mNavigateTo unchanged and sets mSaveStop.
        if (newTarget != 100) Data.mNavigateTo = newTarget;
        else WatchFaceUtil.mSaveStop = true;
        WatchFaceUtil.mIsPaused = false;
        // Both branches clear mIsPaused and raise mTargetChanged.
        WatchFaceUtil.mTargetChanged = true;
    }

}
