/*
 * Lets the phone user choose what each of the twelve watch face slots shows (three sets of four)
 * and a swap rate, then pushes that configuration to the paired watch. The configuration lives in
 * Data.watchConfig, which is parsed from and written back to a properties file under the key
 * watchConfig. Every accepted dialog saves it first and then calls setUpAllPickers, which parses
 * the file again and relabels and rewires all buttons. A Wearable GoogleApiClient connects on
 * start and resume; once it connects, the activity listens for data changes and, when a peer id
 * came with the intent, fetches that node's data item before the buttons are built. Settings reach
 * the watch as a message holding a serialized DataMap, sent from the send button or when Back is
 * pressed.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;

import pt.elvenex.geo.Units;
import pt.elvenex.rambler.json.RSON;

/**
 * Configuration screen for the watch face widgets. The settings are stored in the properties file
 * and sent to the paired watch with the Wearable {@link com.google.android.gms.wearable.MessageApi}.
 */
public class ActiveConfigActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener, ResultCallback<DataApi.DataItemResult> {
    /**
     * Log tag; the debug lines guarded by Log.isLoggable are written only when this tag is
     * loggable at DEBUG level.
     */
    private static final String TAG = "DigitalWatchFaceConfig";
    /**
     * Shared path that links three places: the data item URI requested in onConnected, the filter
     * in onDataChanged and the message path in sendConfigUpdateMessage. Changing it in one place
     * alone would break the match with the watch side.
     */
    private static final String PATH_WITH_FEATURE = "/watch_face_config/Rambler177";
    /**
     * Single DataMap key under which the whole serialized watch configuration is sent.
     */
    private static final String KEY_SETTINGS = "SETTINGS";
    /**
     * App-private "Rambler" preferences, used here only to record the peer id under "NODE".
     */
    SharedPreferences mPreferences;
    /**
     * Built in onCreate, connected in onStart and onResume, and disconnected in onPause and
     * onStop; it stays non-null for the activity's lifetime.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Node id of the watch taken from the launching intent; null means no watch is known, so
     * nothing is fetched and sendConfigUpdateMessage sends nothing.
     */
    private String mPeerId;
    /**
     * Setting codes switched on by displayValueDialogForOthers (0 to 2) and
     * displayNumberPickerDialog (3 and 4) to choose which Data.watchConfig field gets the chosen
     * value.
     */
    final int SET_SWAP_RATE = 0;
    final int SET_REFRESH_RATE = 1;
    final int SET_UNITS = 2;
    final int SET_SPEED_HISTORY = 3;
    final int SET_TARGET_THRESHOLD = 4;
    /**
     * Index tapped in the currently open list dialog; both list dialogs share it and reset it to
     * -1, which means no item was tapped.
     */
    int widgetsSettingsSelection;
    /**
     * Value last reported by the number picker's change listener; it starts at 0 each time that
     * dialog opens.
     */
    int numberPickerSelection;
    boolean settingsSent = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setUpAllPickers runs, because that method looks up every
        // button with findViewById and would get null otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lv_watch_face_config);


        ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example with a theme that has no action bar, so
        // styling is skipped in that case.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff00ffff")));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#5500ffff")));
        }
        // Keeps the soft keyboard hidden when the window opens, since the screen uses only buttons
        // and dialogs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Records which screen is active in a shared static; for this class the value is
        // "ActiveConfigActivity".
        Utils.CALLED_FROM_ACTIVITY = getClass().getSimpleName();
        // Check if properties file exists, if not create a new one
        Data.propertiesFile = new File(getExternalFilesDir(null), "Rambler.properties");
        // A missing file is created empty and then filled by setDefaultWatchConfig, so the
        // loadProperties call below finds a configuration. If creation throws, only a toast is
        // shown and loading still goes ahead.
        if (!Data.propertiesFile.exists()) {
            try {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.creating_properties), Toast.LENGTH_SHORT).show();
                Data.propertiesFile.createNewFile();
                GPXFragmentActivity.setDefaultWatchConfig();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_creating_properties), Toast.LENGTH_SHORT).show();
            }

        }
        // This runs on every create, after the existence check, so Data.ramblerProperties holds
        // the file's contents before any button is built.
        GPXFragmentActivity.loadProperties();
        // The watch face framework extra is tried first; the plain "peer_id" extra is the fallback
        // when that extra is absent.
        mPeerId = this.getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");
        if (mPeerId == null) {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                mPeerId = extras.getString("peer_id");
            }
        }
        // Storing a null peer id with putString removes the "NODE" entry instead of storing a
        // value.
        mPreferences = getSharedPreferences("Rambler", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        // Written on every create, so "NODE" always reflects the intent that started this screen;
        // apply saves asynchronously without blocking onCreate.
        editor.putString("NODE", mPeerId);
        Log.d(TAG, "SharedPreferences: " + mPeerId + " saved");
        editor.apply();
        // The activity serves as both connection callbacks and failure listener, so onConnected or
        // onConnectionFailed runs after connect is called in onStart or onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu); // this puts the menu items into the action menu
        return true; // without returning true menu will not show
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the restore-defaults item is handled here; every item, that one included, is still
        // passed to super.
        int id = item.getItemId();

        switch (id) {
            case R.id.defaults: {

                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String dialogTitle = (getResources().getString(R.string.restore_defaults));
                String dialogMessage = (getResources().getString(R.string.restore_defaults_message));
                String dialogOk = (getResources().getString(R.string.dialog_ok));
                String dialogCancel = (getResources().getString(R.string.dialog_cancel));
                // The dialog cannot be cancelled by Back or by tapping outside, so the user must
                // choose OK or Cancel.
                builder.setMessage(dialogMessage)
                        .setIcon(R.drawable.map_warning)
                        .setTitle(dialogTitle)
                        .setCancelable(false)
                        .setPositiveButton(dialogOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK resets the configuration and then rebuilds the buttons.
                                // setUpAllPickers reads from Data.ramblerProperties, so the
                                // buttons show whatever setDefaultWatchConfig left there.
                                GPXFragmentActivity.setDefaultWatchConfig();
                                setUpAllPickers();
                            }
                        })
                        .setNegativeButton(dialogCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and again in onResume pairs with the disconnects in onPause and onStop,
        // so the client comes back up after either stop point.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // The listener is removed before disconnecting so no data events reach a stopped activity.
        // The check skips both calls when the client never connected or already went down in
        // onPause.
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same teardown as onStop. Because of it, onResume must reconnect, and that in turn runs
        // onConnected again and rebuilds the buttons.
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back sends the current configuration to the watch before closing. Returning true stops
        // the default Back handling, so finish is the only exit path here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sends the in-memory Data.watchConfig, which every accepted dialog has already saved,
            // so the watch gets the same values as the file.
            sendConfigUpdateMessage(KEY_SETTINGS, RSON.stringifyWatchConfig(Data.watchConfig));
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }
        // The listener is added on every connect because onPause and onStop remove it.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        // With a peer id, the buttons are built only after the data item request returns in
        // onResult. Without one, they are built right away below.
        if (mPeerId != null) {
            Uri.Builder builder = new Uri.Builder();
            Uri uri = builder.scheme("wear")
                    .path(PATH_WITH_FEATURE)
                    .authority(mPeerId)
                    .build();
            Wearable.DataApi.getDataItem(mGoogleApiClient, uri).setResultCallback(this);
        } else {
            // This branch makes no data item request, so onResult is not reached from here, and
            // the buttons are set up from the local properties.
            displayNoConnectedDeviceDialog();
            setUpAllPickers();
        }
    }

    @Override // ResultCallback<DataItemResult>
    public void onResult(DataApi.DataItemResult dataItemResult) {
        // Both outcomes, success or failure, end in setUpAllPickers, so the buttons are built from
        // local properties either way; a failed fetch only means the data item is not read.
        if (dataItemResult.getStatus().isSuccess() && dataItemResult.getDataItem() != null) {
            DataItem dataItem = dataItemResult.getDataItem();
            DataMapItem.fromDataItem(dataItem);
            setUpAllPickers();
        } else {
            setUpAllPickers();
        }
    }

    @Override // DataApi.DataListener
    public void onDataChanged(DataEventBuffer dataEvents) {
        try {
            // Each changed event at the shared path rebuilds all buttons, so a buffer holding two
            // matching events rebuilds them twice.
            for (DataEvent dataEvent : dataEvents) {
                // Deleted items and other event types are skipped.
                if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                    continue;
                }

                DataItem dataItem = dataEvent.getDataItem();
                // Items at any other path, such as those of other features, are ignored.
                if (!dataItem.getUri().getPath().equals(PATH_WITH_FEATURE)) {
                    continue;
                }

                setUpAllPickers();
            }
        } finally {
            // The buffer is closed in finally so it is released even if rebuilding the buttons
            // throws partway through.
            dataEvents.close();
        }
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }


    /**
     * Informs the user that no watch is known; the OK handler is empty because closing the dialog
     * is all that is needed.
     */
    private void displayNoConnectedDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogTitle = (getResources().getString(R.string.title_no_device_connected));
        String dialogOk = (getResources().getString(R.string.ok_no_device_connected));
        // The title resource is used as the message body; the dialog has no separate title.
        builder.setMessage(dialogTitle)
                .setCancelable(false)
                .setPositiveButton(dialogOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets up the widget set buttons and the other setting buttons of the watch face.
     */
    @SuppressWarnings("ConstantConditions")
    private void setUpAllPickers() {
        // The configuration is reparsed from the properties on every call. This is why callers
        // must save before they call this: otherwise the reparse would bring back the old value.
        // If parsing throws, a toast shows the exception and the previous Data.watchConfig is
        // kept.
        try {
            Data.watchConfig = RSON.parseWatchConfig(Data.ramblerProperties.getProperty("watchConfig"));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_loading_properties) + ex, Toast.LENGTH_LONG).show();
        }
        // Each slot button is labelled with the first three characters of the lo_vis_active_array
        // entry at the stored index. Each stored index must therefore lie within that array, and
        // each entry must be at least three characters long, or substring throws. For example, a
        // stored topLeft of 2 shows the first three characters of entry 2.
        Button setSetting = (Button) findViewById(R.id.set1_tl);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set1.topLeft].substring(0, 3));
        // Setting a listener replaces the one from the previous call, so repeated rebuilds do not
        // stack handlers. The listener reads Data.watchConfig when clicked, not when it was
        // attached, so it always opens on the current value.
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last two arguments identify the slot: set number 1 to 3, then widget 1 to 4
                // in the order top-left, top-right, bottom-left, bottom-right. The dialog's OK
                // handler switches on that order.
                displayValueDialogForWidgetSets(Data.watchConfig.set1.topLeft, R.array.lo_vis_active_array, 1, 1);
            }
        });
        setSetting = (Button) findViewById(R.id.set1_tr);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set1.topRight].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set1.topRight, R.array.lo_vis_active_array, 1, 2);
            }
        });
        setSetting = (Button) findViewById(R.id.set1_bl);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set1.bottomLeft].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set1.bottomLeft, R.array.lo_vis_active_array, 1, 3);
            }
        });
        setSetting = (Button) findViewById(R.id.set1_br);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set1.bottomRight].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set1.bottomRight, R.array.lo_vis_active_array, 1, 4);
            }
        });

        // Set 2 uses the same widget numbering as set 1; only the set argument changes to 2.
        setSetting = (Button) findViewById(R.id.set2_tl);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set2.topLeft].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set2.topLeft, R.array.lo_vis_active_array, 2, 1);
            }
        });
        setSetting = (Button) findViewById(R.id.set2_tr);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set2.topRight].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set2.topRight, R.array.lo_vis_active_array, 2, 2);
            }
        });
        setSetting = (Button) findViewById(R.id.set2_bl);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set2.bottomLeft].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set2.bottomLeft, R.array.lo_vis_active_array, 2, 3);
            }
        });
        setSetting = (Button) findViewById(R.id.set2_br);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set2.bottomRight].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set2.bottomRight, R.array.lo_vis_active_array, 2, 4);
            }
        });
        // Set 3 follows the same pattern with set argument 3.
        setSetting = (Button) findViewById(R.id.set3_tl);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set3.topLeft].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set3.topLeft, R.array.lo_vis_active_array, 3, 1);
            }
        });
        setSetting = (Button) findViewById(R.id.set3_tr);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set3.topRight].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set3.topRight, R.array.lo_vis_active_array, 3, 2);
            }
        });
        setSetting = (Button) findViewById(R.id.set3_bl);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set3.bottomLeft].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set3.bottomLeft, R.array.lo_vis_active_array, 3, 3);
            }
        });
        setSetting = (Button) findViewById(R.id.set3_br);
        setSetting.setText(getResources().getStringArray(R.array.lo_vis_active_array)[Data.watchConfig.set3.bottomRight].substring(0, 3));
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayValueDialogForWidgetSets(Data.watchConfig.set3.bottomRight, R.array.lo_vis_active_array, 3, 4);
            }
        });
        setSetting = (Button) findViewById(R.id.button_swap);
        // The swap label is the button_swap text followed directly by the swap_array entry at
        // swapRate, so swapRate must be a valid index into that array.
        String current_text = "";
        current_text += getResources().getString(R.string.button_swap);
        current_text += getResources().getStringArray(R.array.swap_array)[Data.watchConfig.swapRate];
        setSetting.setText(current_text);
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SET_SWAP_RATE tells the shared list dialog to write the choice into swapRate.
                displayValueDialogForOthers(Data.watchConfig.swapRate, R.array.swap_array, SET_SWAP_RATE);
            }
        });
        // A long press opens the help text in place of the picker.
        setSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                displayHelp(getResources().getString(R.string.help_swap_lbl),
                        getResources().getString(R.string.help_swap));
                // The long press is consumed, so lifting the finger fires no click.
                return true;
            }
        });

        // This button only shows help and keeps no state, so it needs no label update.
        setSetting = (Button) findViewById(R.id.widgets_help);
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayHelp(getResources().getString(R.string.help_widgets_lbl),
                        getResources().getString(R.string.help_widgets));
            }
        });

        // The configuration is sent as it stands in memory. The toast appears even when mPeerId is
        // null and sendConfigUpdateMessage sends nothing.
        setSetting = (Button) findViewById(R.id.send_settings_button);
        setSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendConfigUpdateMessage(KEY_SETTINGS, RSON.stringifyWatchConfig(Data.watchConfig));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending_settings), Toast.LENGTH_SHORT).show();
            }
        });
        setSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                displayHelp(getResources().getString(R.string.help_send_lbl),
                        getResources().getString(R.string.help_send));
                // As above, lifting the finger sends nothing.
                return true;
            }
        });
    }

    /**
     * The dialog opens with currentValue preselected, but widgetsSettingsSelection changes only
     * when an item is tapped. OK with no tap leaves it at -1, so no field changes, and choosing
     * the already stored index is ignored too. For example, set 2 with widget 3 and a tapped index
     * 5 sets set2.bottomLeft to 5.
     */
    private void displayValueDialogForWidgetSets(int currentValue, int values_array, int set, int widget) {
        final CharSequence[] myList = getResources().getStringArray(values_array);
        final int old_value = currentValue;
        // Reset on each opening so that a tap from an earlier dialog cannot carry over into this
        // one.
        widgetsSettingsSelection = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogTitle = (getResources().getString(R.string.dialog_widget_title));
        String dialogOk = (getResources().getString(R.string.dialog_ok));
        String dialogCancel = (getResources().getString(R.string.dialog_cancel));
        // Cancelable, so Back or an outside tap closes the dialog just like Cancel, with no
        // change.
        builder.setTitle(dialogTitle)
                .setCancelable(true)
                .setPositiveButton(dialogOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set and widget values outside 1 to 3 and 1 to 4 fall to the default
                        // branches and change nothing.
                        if ((widgetsSettingsSelection > -1) && (widgetsSettingsSelection != old_value)) {
                            switch (set) {
                                case 1:
                                    switch (widget) {
                                        case 1:
                                            Data.watchConfig.set1.topLeft = widgetsSettingsSelection;
                                            break;
                                        case 2:
                                            Data.watchConfig.set1.topRight = widgetsSettingsSelection;
                                            break;
                                        case 3:
                                            Data.watchConfig.set1.bottomLeft = widgetsSettingsSelection;
                                            break;
                                        case 4:
                                            Data.watchConfig.set1.bottomRight = widgetsSettingsSelection;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (widget) {
                                        case 1:
                                            Data.watchConfig.set2.topLeft = widgetsSettingsSelection;
                                            break;
                                        case 2:
                                            Data.watchConfig.set2.topRight = widgetsSettingsSelection;
                                            break;
                                        case 3:
                                            Data.watchConfig.set2.bottomLeft = widgetsSettingsSelection;
                                            break;
                                        case 4:
                                            Data.watchConfig.set2.bottomRight = widgetsSettingsSelection;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (widget) {
                                        case 1:
                                            Data.watchConfig.set3.topLeft = widgetsSettingsSelection;
                                            break;
                                        case 2:
                                            Data.watchConfig.set3.topRight = widgetsSettingsSelection;
                                            break;
                                        case 3:
                                            Data.watchConfig.set3.bottomLeft = widgetsSettingsSelection;
                                            break;
                                        case 4:
                                            Data.watchConfig.set3.bottomRight = widgetsSettingsSelection;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;

                            }
                        }
                        // Saving and rebuilding run on every OK, even when nothing changed. Saving
                        // must come before setUpAllPickers, which reparses the stored properties.
                        saveWatchConfig();
                        setUpAllPickers();
                    }
                })
                .setNegativeButton(dialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Each tap only records the index; nothing is applied until OK is pressed, so Cancel drops
        // the tap.
        builder.setSingleChoiceItems(myList, currentValue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        widgetsSettingsSelection = which;
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works like the widget dialog but picks the target field by setting code. SET_UNITS turns the
     * chosen index into a value through Units.get, and codes outside 0 to 2 change nothing.
     */
    private void displayValueDialogForOthers(int currentValue, int values_array, int setting) {
        final CharSequence[] myList = getResources().getStringArray(values_array);
        final int old_value = currentValue;
        // This dialog shares the selection field with the widget dialog; the -1 reset keeps one
        // dialog's tap out of the other.
        widgetsSettingsSelection = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogTitle = (getResources().getString(R.string.dialog_widget_title));
        String dialogOk = (getResources().getString(R.string.dialog_ok));
        String dialogCancel = (getResources().getString(R.string.dialog_cancel));
        builder.setTitle(dialogTitle)
                .setCancelable(true)
                .setPositiveButton(dialogOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if ((widgetsSettingsSelection > -1) && (widgetsSettingsSelection != old_value)) {
                            switch (setting) {
                                case SET_SWAP_RATE:
                                    Data.watchConfig.swapRate = widgetsSettingsSelection;
                                    break;
                                case SET_REFRESH_RATE:
                                    Data.watchConfig.refreshRate = widgetsSettingsSelection;
                                    break;
                                case SET_UNITS:
                                    // Units are stored as the value Units.get returns for the
                                    // index, not as the raw index.
                                    Data.watchConfig.units = Units.get(widgetsSettingsSelection);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // As in the widget dialog, saving comes before rebuilding, and both run
                        // even when the choice did not change.
                        saveWatchConfig();
                        setUpAllPickers();
                    }
                })
                .setNegativeButton(dialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // The list entries come from the array passed in, so a stored value such as swapRate must
        // index that same array for the preselection to match.
        builder.setSingleChoiceItems(myList, currentValue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        widgetsSettingsSelection = which;
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a wheel from min_value to max_value that starts at current_value; the result goes to
     * speedHistory or proximityThreshold according to the setting code.
     */
    private void displayNumberPickerDialog(int current_value, int min_value, int max_value, int setting) {
        // The selection comes only from wheel change events. It starts at 0, so if the wheel is
        // never moved and min_value is 1, the check below fails and nothing changes.
        numberPickerSelection = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogLayout = this.getLayoutInflater().inflate(R.layout.number_picker, null);
        NumberPicker picker = (NumberPicker) dialogLayout.findViewById(R.id.my_number_picker);
        picker.setMinValue(min_value);
        picker.setMaxValue(max_value);
        picker.setValue(current_value);
        // Wrapping lets the wheel go from max_value straight back to min_value.
        picker.setWrapSelectorWheel(true);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                numberPickerSelection = newVal;
            }
        });
        String dialogTitle = (getResources().getString(R.string.dialog_widget_title));
        String dialogOk = (getResources().getString(R.string.dialog_ok));
        final String dialogCancel = (getResources().getString(R.string.dialog_cancel));
        builder.setTitle(dialogTitle)
                .setView(dialogLayout)
                .setCancelable(true)
                .setPositiveButton(dialogOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Unlike the list dialogs, saving and rebuilding happen here only when a
                        // value is actually applied. For example, with min 1, a current value of
                        // 10 and the wheel moved to 15, the check passes and 15 is stored.
                        if ((numberPickerSelection >= min_value) && (numberPickerSelection != current_value)) {
                            switch (setting) {
                                case SET_SPEED_HISTORY:
                                    Data.watchConfig.speedHistory = numberPickerSelection;
                                    break;
                                case SET_TARGET_THRESHOLD:
                                    Data.watchConfig.proximityThreshold = numberPickerSelection;
                                    break;
                                default:
                                    break;
                            }
                            saveWatchConfig();
                            setUpAllPickers();
                        }
                    }
                })
                .setNegativeButton(dialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendConfigUpdateMessage(String configKey, String value) {
        // Nothing is sent when no peer id came with the intent; callers get no sign of that.
        if (mPeerId != null) {
            DataMap config = new DataMap();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ">>>>> Sending config message: " + configKey + " -> " + value);
            }
            // The whole configuration travels as one string under the given key, serialized to
            // bytes so it fits a message payload.
            config.putString(configKey, value);
            byte[] rawData = config.toByteArray();
            // The message goes to the one peer node on the shared path. The PendingResult is not
            // awaited, so this method returns without knowing whether the watch received it.
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Sent watch face config message: " + configKey + " -> " + value);
            }
        }
    }

    private void saveWatchConfig() {
        // The configuration is stored as one serialized string under watchConfig, the same key
        // setUpAllPickers parses. The whole properties set is then written to the file, with
        // "Watch configuration" as the save label.
        Data.ramblerProperties.setProperty("watchConfig", RSON.stringifyWatchConfig(Data.watchConfig));
        GPXFragmentActivity.saveProperties(Data.ramblerProperties, Data.propertiesFile.toString(), "Watch configuration");
    }

    /**
     * Shows a help dialog with the given title and text; it has a single OK button that only
     * closes it.
     */
    private void displayHelp(String helpTitle, String helpText) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogOk = (getResources().getString(R.string.dialog_ok));
        // Cancelable, so Back also closes the help dialog.
        builder.setCancelable(true)
                .setIcon(R.drawable.ic_help)
                .setTitle(helpTitle)
                .setMessage(helpText)
                .setPositiveButton(dialogOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }
}
