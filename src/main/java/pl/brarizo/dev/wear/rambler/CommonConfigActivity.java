/*
 * Edits the Rambler watch configuration held in Data.watchConfig on the handset and pushes it to a
 * paired watch. onCreate makes sure the properties file exists, loads it, records the peer node id
 * and builds a Wearable API client. Once the client connects, the data item fetch and later data
 * change events lead to setUpAllPickers, which re-parses watchConfig from Data.ramblerProperties
 * and rebinds each button's label and listeners. Each value dialog writes into Data.watchConfig,
 * persists it through saveWatchConfig and calls setUpAllPickers again so the labels follow.
 * Settings reach the watch only as a message, sent by the send button or on Back, and only when a
 * peer id is known.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
 * Acts as its own connection, data and result listener, so the client built in onCreate reports
 * back to this activity.
 */
public class CommonConfigActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
		ResultCallback<DataApi.DataItemResult> {

	private static final String TAG = "DigitalWatchFaceConfig";
	/**
	 * Key of the single DataMap entry in each outgoing message; its value is the whole config as
	 * one string from RSON.
	 */
	private static final String KEY_SETTINGS = "SETTINGS";

	/**
	 * Node id of the watch. It is null when the launching intent carried neither extra, and then
	 * nothing is fetched or sent.
	 */
	private String mPeerId;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The same path serves three uses: the data item URI read in onConnected, the filter in
	 * onDataChanged, and the message path in sendConfigUpdateMessage.
	 */
	private static final String PATH_WITH_FEATURE = "/watch_face_config/Rambler177";
	SharedPreferences mPreferences;
	
    /**
     * Codes passed as the setting argument to the value dialogs, to choose which watchConfig field
     * a confirmed choice is written to.
     */
    final int SET_SWAP_RATE = 0;
    final int SET_REFRESH_RATE = 1;
    final int SET_UNITS = 2;
    final int SET_SPEED_HISTORY = 3;
    final int SET_TARGET_THRESHOLD = 4;

	/**
	 * Index last tapped in a single-choice dialog; -1 means no row was tapped since the dialog
	 * opened.
	 */
	int widgetsSettingsSelection;
	/**
	 * Last value scrolled to in the number picker. It is reset to 0 on each opening, which lies
	 * below every minimum used, so an untouched picker counts as no change.
	 */
	int numberPickerSelection;
	
	/**
	 * Labels of the three vibration options, filled from resources in onCreate. Their order must
	 * match indices 0 to 2 in advanced_settings_stored and in the multi-choice switch.
	 */
	final CharSequence[] myList = new CharSequence[3];
	/**
	 * Checked state for those options, sized to myList and handed to the multi-choice dialog as
	 * its initial state.
	 */
	boolean advanced_settings_stored[] = new boolean[myList.length]; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_config);
		
		ActionBar myActionBar = getActionBar();
		if (myActionBar != null) {
			myActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff00ffff")));
			myActionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#5500ffff")));
			}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Records this activity's simple class name in a shared static for other code to read.
		Utils.CALLED_FROM_ACTIVITY = 
		    	this.getClass().getSimpleName(); 

		// Check if properties file exists, get the stored configuration if it does.
		// If no file exists, then this might be the first run and we should create
		// and save to file default parameters from Data class
		
		Data.propertiesFile = new File(getExternalFilesDir(null), "Rambler.properties");
		// A failed create only shows a toast; loadProperties below still runs either way.
		if (!Data.propertiesFile.exists()) {
			try {
				Toast.makeText(getApplicationContext(),
					    getResources().getString(R.string.creating_properties),
					    Toast.LENGTH_SHORT).show();
				Data.propertiesFile.createNewFile();
				GPXFragmentActivity.setDefaultWatchConfig();
		    } catch (Exception e) {
		    	Toast.makeText(getApplicationContext(),
					    getResources().getString(R.string.error_creating_properties),
					    Toast.LENGTH_SHORT).show();
		    }
		}
		
		GPXFragmentActivity.loadProperties();			// this will reload ramblerProperties from file

		// Get the peer id from the watch face extra, or else from the "peer_id" extra

		mPeerId = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");
    	if (mPeerId == null) {
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			mPeerId = extras.getString("peer_id");
    		}
    	}

		// The peer id is saved under NODE even when it is null, so a later read sees the id from
		// the most recent launch. apply writes in the background, so the log line can run before
		// the write is done.
		mPreferences = this.getSharedPreferences("Rambler", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("NODE", mPeerId);
		Log.d(TAG, "SharedPreferences: "+mPeerId+" saved");
		editor.apply();

		// The array is final but its entries start empty, so they are filled here before any
		// dialog can open.
		myList[0] = getResources().getString(R.string.vibrate_on_hints);
		myList[1] = getResources().getString(R.string.vibrate_on_names);
		myList[2] = getResources().getString(R.string.vibrate_on_transitions);
				
		// Building the client does not connect it; that happens in onStart and onResume, with
		// results arriving in onConnected or onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Wearable.API)
				.build();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	     super.onCreateOptionsMenu(menu);
		// Inflate the menu items to action bar
		getMenuInflater().inflate(R.menu.main, menu);	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle item selection
	     switch (item.getItemId()) {
	     // Restore defaults asks for confirmation first: OK resets the config and rebuilds the
	     // buttons, Cancel does nothing.
	     case R.id.defaults:
	    	 
	      	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	 
	      	 String restore = getResources().getString(R.string.restore_defaults);
	      	 String confirmation_message = getResources().getString(R.string.restore_defaults_message);
	      	 String yes = getResources().getString(R.string.dialog_ok);
	      	 String no = getResources().getString(R.string.dialog_cancel);

	      	         builder.setMessage(confirmation_message)
	      	       	        .setIcon(R.drawable.map_warning)
	      	     		    .setTitle(restore)
	      	    		    .setCancelable(false)
	      	    		    .setPositiveButton(yes,
	      	    		    		new DialogInterface.OnClickListener() {
	      	    		    	public void onClick(DialogInterface dialog, int id) {
	      	    		    		GPXFragmentActivity.setDefaultWatchConfig();
	      	    		    		setUpAllPickers(null);	// watch DataMap not used
	      	    		    	}
	      	    		  })
	      	    		  .setNegativeButton(no,
	      	    		    		new DialogInterface.OnClickListener() {
	      	    		      	    public void onClick(DialogInterface dialog, int id) {
	      	    		      	    }
	      	    		      	  });
	      	    				     		    		
	      	    AlertDialog alert = builder.create();
	      	    alert.show();

	     	}
	     // Every item, including the defaults item after its dialog is shown, also goes to the
	     // superclass, whose result is returned.
	     return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Connection is also requested in onResume; each completed connection leads to
		// onConnected, which refreshes the screen.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		// Removing the listener needs a connected client, so it is done before disconnect and only
		// while connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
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
	    // The client is disconnected on pause as well; onResume reconnects it.
	    super.onPause();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Wearable.DataApi.removeListener(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	// Back pushes the current in-memory watchConfig to the watch before closing. With no
	    	// peer id the send does nothing and the activity still finishes.
	    	sendConfigUpdateMessage(KEY_SETTINGS, RSON.stringifyWatchConfig(Data.watchConfig));
	        finish();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onConnected: " + connectionHint);
		}
		// Registers for data item changes, so edits stored on the watch side refresh the buttons
		// through onDataChanged.
		Wearable.DataApi.addListener(mGoogleApiClient, this);
		
		if (mPeerId != null) {
			Uri.Builder builder = new Uri.Builder();
			Uri uri = builder.scheme("wear").path(PATH_WITH_FEATURE)
					.authority(mPeerId).build();
			Wearable.DataApi.getDataItem(mGoogleApiClient, uri)
					.setResultCallback(this);
		} else {
			// Without a peer id there is nothing to query, so the user is told and the buttons are
			// built from local properties only.
			displayNoConnectedDeviceDialog();
			setUpAllPickers(null);								// no watch, the local properties
		}
	}

	@Override
	public void onResult(DataApi.DataItemResult dataItemResult) {
		// Every outcome rebuilds the buttons, so the screen is set up even when the fetch fails or
		// the watch has stored nothing yet.
		if (dataItemResult.getStatus().isSuccess()) {
			if (dataItemResult.getDataItem() != null) {
				DataItem dataItem = dataItemResult.getDataItem();
				DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
				DataMap config = dataMapItem.getDataMap();
				setUpAllPickers(config);								// this will use Data.[properties]
				
			} else {
				setUpAllPickers(null);							// no config, default config
			}
		} else {
			setUpAllPickers(null);								// no config, default config
		}
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		try {
			for (DataEvent event : dataEvents) {
				// Deleted items are skipped, and only changes on this activity's path are taken;
				// other data items from the same API are ignored.
				if (event.getType() == DataEvent.TYPE_CHANGED) {
					DataItem dataItem = event.getDataItem();
					if (dataItem.getUri().getPath().equals(PATH_WITH_FEATURE)) {
						DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
						DataMap config = dataMapItem.getDataMap();
						setUpAllPickers(config);							// this will use Data.[properties]
					}
				}
			}
		} finally {
			// The buffer must be closed to release its data, even if setUpAllPickers throws.
			dataEvents.close();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onConnectionSuspended: " + cause);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onConnectionFailed: " + result);
		}

	}

	/**
	 * An information-only dialog. It cannot be cancelled, so the user must press OK, whose handler
	 * does nothing beyond dismissing it.
	 */
	private void displayNoConnectedDeviceDialog() {

   	AlertDialog.Builder builder = new AlertDialog.Builder(this);

   	 String no_device = getResources().getString(R.string.title_no_device_connected);
   	 String ok = getResources().getString(R.string.ok_no_device_connected);

   	         builder.setMessage(no_device)
   	    		    .setCancelable(false)
   	    		    .setPositiveButton(ok,
   	    		    		new DialogInterface.OnClickListener() {
   	    		    	public void onClick(DialogInterface dialog, int id) {
   	    		    	}
   	    		  });
   	    				     		    		
   	    		    			    	    	AlertDialog alert = builder.create();
   	    		    			    	    	alert.show();

		}

		private void displayVariousSettingsDialog() {

   	// Copies the current vibration flags into the checked array, so the dialog opens with the
   	// watchConfig state rather than whatever the array last held.
   	advanced_settings_stored[0] = Data.watchConfig.vibrateOnHintedWaypoints;
   	advanced_settings_stored[1] = Data.watchConfig.vibrateOnNamedWaypoints;
   	advanced_settings_stored[2] = Data.watchConfig.vibrateWhenOffcourseTransitions;

   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	 
   	 String title = getResources().getString(R.string.dialog_advanced);
   	 String yes = getResources().getString(R.string.dialog_ok);

   	         builder.setTitle(title)
   	    		    .setCancelable(true)
   	    		    .setPositiveButton(yes,
   	    		    		new DialogInterface.OnClickListener() {
   	    		    	// OK persists the flags toggled below and rebuilds the buttons. Because
   	    		    	// the dialog can be cancelled, dismissing it another way leaves the
   	    		    	// toggles in Data.watchConfig unsaved, until the next setUpAllPickers
   	    		    	// re-reads the persisted values.
   	    		    	public void onClick(DialogInterface dialog, int id) {
   	    		    		saveWatchConfig();
   	    		    		setUpAllPickers(null);
   	    		    	}
   	    		  });

   	         builder.setMultiChoiceItems(myList, advanced_settings_stored, new DialogInterface.OnMultiChoiceClickListener() {
   	    	 public void onClick(DialogInterface dialog, int which, boolean isChecked) {
   	    		 // which is the row index in myList; each toggle is written to Data.watchConfig at
   	    		 // once, not on OK.
   	    		 switch (which) {
   	    		 case 0:
   	    	    	 Data.watchConfig.vibrateOnHintedWaypoints = isChecked;
   	    			 break;
   	    		 case 1:
   	    	    	 Data.watchConfig.vibrateOnNamedWaypoints = isChecked;
   	    			 break;
   	    		 case 2:
   	    	    	 Data.watchConfig.vibrateWhenOffcourseTransitions = isChecked;
 	    			 break;
   	    		 default:
   	    		 break;
   	    		 }
   	    	 }
   	   
   	  });

   	    AlertDialog alert = builder.create();
   	    alert.show();
		}

		
		// This is the main "setup" method that loads the result of previous configuration
		// and loads values from loaded Rambler properties file
	
	private void setUpAllPickers(DataMap dataMap) {

		try {
		// Re-reads watchConfig from the properties string each time, so any unsaved in-memory edit
		// is replaced by the persisted one. On a parse error only a toast is shown, and the
		// previous Data.watchConfig stays in use.
		Data.watchConfig = RSON.parseWatchConfig(Data.ramblerProperties.getProperty("watchConfig"));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
				    getResources().getString(R.string.error_loading_properties) + e,
				    Toast.LENGTH_LONG).show();
		}

		// Vibration settings of the "more" dialog, with defaults if they can't be read

		try {
			// If watchConfig cannot be read here, the flags fall back to hinted and named on and
			// transitions off.
			advanced_settings_stored[0] = Data.watchConfig.vibrateOnHintedWaypoints;
			advanced_settings_stored[1] = Data.watchConfig.vibrateOnNamedWaypoints;
			advanced_settings_stored[2] = Data.watchConfig.vibrateWhenOffcourseTransitions;
		} catch (Exception e) {
			advanced_settings_stored[0] = true;
			advanced_settings_stored[1] = true;
			advanced_settings_stored[2] = false;
		}

		// Get pointers to stored Refresh rate from properties and set array values

			final Button set_refresh_rate_button = (Button) findViewById(R.id.button_refresh);
			String current_text = "";
			int refresh_rate;
				// refreshRate is used directly as an index into refresh_array, so it must stay
				// within that array's bounds.
				refresh_rate = Data.watchConfig.refreshRate;
			current_text = "" + getResources().getString(R.string.button_refresh) + 
			getResources().getStringArray(R.array.refresh_array)
			[refresh_rate];
			set_refresh_rate_button.setText(current_text);
			set_refresh_rate_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener reads Data.watchConfig when it is clicked, not the value in
						// force when the button was set up.
						displayValueDialogForOthers(Data.watchConfig.refreshRate, R.array.refresh_array, SET_REFRESH_RATE);
						}
					});
			
			// A long press on each button shows its help text instead of the editor; returning
			// true consumes the press.
			set_refresh_rate_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_refresh_lbl),
							getResources().getString(R.string.help_refresh));
					return true;
				}
			});
		
		
		// Get pointers to stored Clock Format from properties and set array values
		
			final Button set_clock_format_button = (Button) findViewById(R.id.button_clock);

			String twelve_lbl;
				// The label is fixed text here, while the editor maps 12-hour to row 0 and 24-hour
				// to row 1 of clock_array.
				twelve_lbl = Data.watchConfig.twelveHours ? "12h" : "24h";
			current_text = "" + getResources().getString(R.string.button_clock) + 
				twelve_lbl;
			set_clock_format_button.setText(current_text);
			set_clock_format_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						displayValueDialogForTimeFormat(Data.watchConfig.twelveHours, R.array.clock_array);

					}
				});
			
			set_clock_format_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_clock_lbl),
							getResources().getString(R.string.help_clock));
					return true;
				}
			});

			
		// Get pointers to Units and set array values

		
			final Button set_units_button = (Button) findViewById(R.id.button_units);

			int units;
			// The Units code doubles as the index into units_array, and Units.get maps a chosen
			// index back, so both orders must agree.
			units = Data.watchConfig.units.getCode();
			
			current_text = "" + getResources().getString(R.string.button_units) + 
			getResources().getStringArray(R.array.units_array)
			[units];
			set_units_button.setText(current_text);
			set_units_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						displayValueDialogForOthers(Data.watchConfig.units.getCode(), R.array.units_array, SET_UNITS);
						}
					});
			
			set_units_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_units_lbl),
							getResources().getString(R.string.help_units));
					return true;
				}
			});
		
		// Get pointer to Speed History and set array values

			
			final Button set_speed_history_button = (Button) findViewById(R.id.button_speed);

			int speed_history;
				speed_history = Data.watchConfig.speedHistory;
			current_text = "" + getResources().getString(R.string.button_speed) + 
					String.valueOf(speed_history) + " min";
			set_speed_history_button.setText(current_text);
			set_speed_history_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Speed history is picked between 1 and 10 minutes.
						displayNumberPickerDialog(Data.watchConfig.speedHistory, 1, 10, SET_SPEED_HISTORY);
					}
			});

			set_speed_history_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_history_lbl),
							getResources().getString(R.string.help_history));
					return true;
				}
			});

		// Get pointer to Target Threshold and set array values	
			
			final Button set_target_button = (Button) findViewById(R.id.button_threshold);
			int target_threshold;
				target_threshold = Data.watchConfig.proximityThreshold;
			current_text = "" + getResources().getString(R.string.button_threshold) + 
			String.valueOf(target_threshold) + " m";
			set_target_button.setText(current_text);
			set_target_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Target threshold is picked between 10 and 500 metres.
						displayNumberPickerDialog(Data.watchConfig.proximityThreshold, 10, 500, SET_TARGET_THRESHOLD);
						}
			});

			set_target_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_threshold_lbl),
							getResources().getString(R.string.help_threshold));
					return true;
				}
			});

			
		// Get pointer to "more" button with vibration settings for hints, names and transitions

			
			final Button more_button = (Button) findViewById(R.id.more_button);
			// The more button has no value label; it opens the vibration checklist.
			more_button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								displayVariousSettingsDialog();
								}
			});
			more_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_more_lbl),
							getResources().getString(R.string.help_more));
					return true;
				}
			});

			final Button send_settings_button = (Button) findViewById(R.id.send_settings_button);
			send_settings_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Sends whatever Data.watchConfig holds now. The toast appears even when no
					// peer id exists and nothing is sent.
					sendConfigUpdateMessage(KEY_SETTINGS, RSON.stringifyWatchConfig(Data.watchConfig));
					Toast.makeText(getApplicationContext(),
						    getResources().getString(R.string.sending_settings),
						    Toast.LENGTH_SHORT).show();
				}
			});


			send_settings_button.setOnLongClickListener(new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayHelp(
							getResources().getString(R.string.help_send_lbl),
							getResources().getString(R.string.help_send));
					return true;
				}
			});


		}

		
		
	/**
	 * Single-choice picker for index-valued settings. current_value preselects that row, and a
	 * confirmed index goes to the field named by setting.
	 */
	private void displayValueDialogForOthers(int current_value, int values_array, final int setting) {
		final int old_value = current_value;
		// -1 marks that no row was tapped, so OK without a tap keeps the old value.
		widgetsSettingsSelection = -1;
		
	  	 CharSequence[] myList = getResources().getStringArray(values_array);
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	 
	   	 String title = getResources().getString(R.string.dialog_widget_title);
	   	 String yes = getResources().getString(R.string.dialog_ok);
	   	 String no = getResources().getString(R.string.dialog_cancel);

	   	         builder.setTitle(title)
	   	    		    .setCancelable(true)
	   	    		    .setPositiveButton(yes,
	   	    		    		new DialogInterface.OnClickListener() {
	   	    		    	public void onClick(DialogInterface dialog, int id) {
	   	    		    		// The value is written only when a row was tapped and it differs
	   	    		    		// from the old index; for example, refresh rate 2 with row 2
	   	    		    		// tapped changes nothing. Saving and the rebuild still run on
	   	    		    		// every OK.
	   	    		    		if (widgetsSettingsSelection > -1) {
	   	    		    			if (widgetsSettingsSelection != old_value) {
	   	    		    				switch (setting) {
	   	    		    					case SET_SWAP_RATE:
	   	    		    						Data.watchConfig.swapRate = widgetsSettingsSelection;
	   	    		    						break;
	   	    		    					case SET_REFRESH_RATE:
	   	    		    						Data.watchConfig.refreshRate = widgetsSettingsSelection;
	   	    		    						break;
	   	    		    					case SET_UNITS:
	   	    		    						Data.watchConfig.units = Units.get(widgetsSettingsSelection);
	   	    		    						break;
	   	    		    					default:
	   	    		    					break;
	   	    		    				}	   	    		    				
	   	    		    			}
	   	    		    		}
	   	    		    		saveWatchConfig();
	   	    		    		setUpAllPickers(null);
	   	    		    	}
	   	    		  })
	   	    		  .setNegativeButton(no,
	   	    		    		new DialogInterface.OnClickListener() {
	   	    		      	    public void onClick(DialogInterface dialog, int id) {
	   	    		      	    }
	   	    		      	  });
	   	      	    	      	         // This listener only records the tap; nothing is applied
	   	      	    	      	         // until OK.
	   	      	    	      	         builder.setSingleChoiceItems(myList, current_value, new
	    		      	        	      	  DialogInterface.OnClickListener(){
	    		      	             @Override
	    		      	             public void onClick(DialogInterface dialog, int which) {
	    		      	            	 widgetsSettingsSelection = which;
	    		      	              	 }
	    		      	        	      	 });
	    		      	        	      	    				     		    		
	    		      	        	      	    AlertDialog alert = builder.create();
	    		      	        	      	    alert.show();
		}
	
	/**
	 * Two-row picker for the clock format: row 0 means 12-hour and row 1 means 24-hour.
	 */
	private void displayValueDialogForTimeFormat(boolean twelveHours, int values_array) {
	
  	 CharSequence[] myList = getResources().getStringArray(values_array);

  	 // Starts from the current format, so OK without a tap writes back the same value.
  	 widgetsSettingsSelection = twelveHours ? 0 : 1;
  	 
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 
	 String title = getResources().getString(R.string.dialog_widget_title);
	 String yes = getResources().getString(R.string.dialog_ok);
	 String no = getResources().getString(R.string.dialog_cancel);

	         builder.setTitle(title)
	    		    .setCancelable(true)
	    		    .setPositiveButton(yes,
	    		    		new DialogInterface.OnClickListener() {
	    		    	public void onClick(DialogInterface dialog, int id) {
	    		    		Data.watchConfig.twelveHours = 
	    		    				widgetsSettingsSelection == 0 ? true : false;
	    		    		saveWatchConfig();
	    		    		setUpAllPickers(null);
	    		    	}
	    		  })
	    		  .setNegativeButton(no,
	    		    		new DialogInterface.OnClickListener() {
	    		      	    public void onClick(DialogInterface dialog, int id) {
	    		      	    }
	    		      	  });
	    				     		    		
	    		    			    	    	builder.setSingleChoiceItems(myList, widgetsSettingsSelection, new
	    		    			    	              	  DialogInterface.OnClickListener(){
	    		    			    	             @Override
	    		    			    	             public void onClick(DialogInterface dialog, int which) {
	    		    			    	            	 widgetsSettingsSelection = which;
	    		    			    	              	 }
	    		    			    	        	      	 });
	    		    			    	    	 
    		      	    AlertDialog alert = builder.create();
    		      	    alert.show();
		}

	/**
	 * Number picker dialog for integer settings within min_value to max_value inclusive; the
	 * result goes to the field chosen by setting.
	 */
	private void displayNumberPickerDialog(int current_value, final int min_value, int max_value, final int setting) {
		numberPickerSelection = 0;
		
  	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	    View dialogLayout = getLayoutInflater().inflate(R.layout.number_picker, null);

  	    final NumberPicker np = (NumberPicker) dialogLayout.findViewById(R.id.my_number_picker);
  	    np.setMinValue(min_value);
  	    np.setMaxValue(max_value);
  		np.setValue(current_value);
  		// With wrapping on, scrolling past max_value continues at min_value.
  		np.setWrapSelectorWheel(true);
  		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

  			@Override
  			public void onValueChange(NumberPicker numberPicker, int oldVal,
  					int newVal) {
  				numberPickerSelection = newVal;
  			}

  		});

            String title = getResources().getString(R.string.dialog_widget_title);
          	String yes = getResources().getString(R.string.dialog_ok);
   	         String no = getResources().getString(R.string.dialog_cancel);

  	         builder.setTitle(title)
  	        		.setView(dialogLayout)
                    .setCancelable(true)
                    .setPositiveButton(yes,
  		    		new DialogInterface.OnClickListener() {
  		    	public void onClick(DialogInterface dialog, int id) {
  		    		// numberPickerSelection stays 0 until the wheel moves, and 0 is below both
  		    		// minimums used here (1 and 10), so OK on an untouched picker changes nothing.
  		    		// Unlike the list dialogs, saving and the rebuild happen only when the value
  		    		// actually changed.
  		    		if (numberPickerSelection >= min_value) {
  		    			if (numberPickerSelection != current_value) {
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
  		    	    		setUpAllPickers(null);
  		    			}
  		    		}
  		    	}
  		  })
  		  .setNegativeButton(no,
  		    		new DialogInterface.OnClickListener() {
  		      	    public void onClick(DialogInterface dialog, int id) {
  		      	    }
  		      	  });
	    				     		    		
	    		    			    	    	AlertDialog alert = builder.create();
	    		    			    	    	alert.show();
	}
	
	/**
	 * Sends one key and value as a serialized DataMap message to the peer on PATH_WITH_FEATURE. It
	 * does nothing when mPeerId is null.
	 */
	private void sendConfigUpdateMessage(String configKey, String value) {
		if (mPeerId != null) {
			DataMap config = new DataMap();
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, ">>>>> Sending config message: " + configKey + " -> " + value);
			}
			config.putString(configKey, value);
			byte[] rawData = config.toByteArray();
			Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Sent watch face config message: " + configKey + " -> " + value);
			}

		}
	}

	private void saveWatchConfig() {
		// Stores the config as a string property and writes the whole property set to the file
		// chosen in onCreate; setUpAllPickers later reads back this same property.
		Data.ramblerProperties.setProperty("watchConfig", RSON.stringifyWatchConfig(Data.watchConfig));
        GPXFragmentActivity.saveProperties(Data.ramblerProperties, Data.propertiesFile.toString(),
        		"Watch configuration");
	}
	
	/**
	 * Help popup shared by every long press; OK only dismisses it.
	 */
	private void displayHelp(String title, String help) {

	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	 
	   	 String yes = getResources().getString(R.string.dialog_ok);

	   	         builder.setCancelable(true)
	   	        		.setIcon(R.drawable.ic_help)
	   	        		.setTitle(title)
	                    .setMessage(help)
	    		  		.setPositiveButton(yes,
	    		    		new DialogInterface.OnClickListener() {
	    		      	    public void onClick(DialogInterface dialog, int id) {
	    		      	    }
	    		      	  });

	      	    AlertDialog alert = builder.create();
	      	    alert.show();
		
	}	
}
