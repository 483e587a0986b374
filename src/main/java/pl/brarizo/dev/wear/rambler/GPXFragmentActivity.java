/*
 * Base activity that sends route and point-of-interest data to a paired wearable through the
 * Wearable Data Layer and keeps the watch configuration in a properties file. Each send helper
 * puts one string under one key at the /Rambler/routes data path on a new thread. When the Data
 * Layer reports a result, it posts a toast back through a Handler made on the calling thread.
 * setDefaultWatchConfig writes defaults into Data.watchConfig, stores them as RSON text in
 * Data.ramblerProperties and saves them through saveProperties. loadProperties reads the same
 * Data.propertiesFile back into Data.ramblerProperties.
 */
package pl.brarizo.dev.wear.rambler;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import pt.elvenex.geo.Units;
import pt.elvenex.rambler.json.RSON;

public class GPXFragmentActivity extends Activity {
    /** Sends a single item to the wearable in a separate thread. */
    protected void sendItemInBackground(final GoogleApiClient googleApiClient, final String key, final String value, final String name, final int type) {
        // The map is created on the caller's thread but filled only inside the worker thread.
        final DataMap dataMap = new DataMap();
        // A Handler made without a Looper argument binds to the calling thread's Looper, so this
        // method must be called from a thread that has one, such as the UI thread. The result
        // toast then runs on that thread.
        final Handler mSaveHandler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dataMap.putString(key, value);
                // Both send methods use this same path. A new put replaces the data item at that
                // path rather than adding another, and the key is what tells the contents apart.
                final PutDataMapRequest putDMR = PutDataMapRequest.create("/Rambler/routes");
                putDMR.getDataMap().putAll(dataMap);

                // setUrgent asks the Data Layer to deliver the item at once instead of batching it
                // for later sync.
                final PutDataRequest request = putDMR.asPutDataRequest().setUrgent();

                // putDataItem does not block. Its outcome arrives later through the callback set
                // below.
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);

                pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        // Runs when the Data Layer reports back. The toast reads this send's result.
                        final boolean sentSuccessfully = dataItemResult.getStatus().isSuccess();

                        // The callback may run on a thread other than the caller's, so the toast
                        // is posted back through the Handler captured at the start.
                        mSaveHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (sentSuccessfully) {
                                    // Only TYPE_ROUTE and TYPE_POI have cases, so any other type
                                    // value shows no toast, whether the send succeeded or failed.
                                    switch (type) {
                                        case TYPE_ROUTE:
                                            // The route_sent resource is used as a format string
                                            // with the item name as its argument.
                                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.route_sent), name), Toast.LENGTH_SHORT).show();
                                            break;
                                        case TYPE_POI:
                                            Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.poi_x_sent), name), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                } else {
                                    switch (type) {
                                        case TYPE_ROUTE:
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.route_sending_error), Toast.LENGTH_LONG).show();
                                            break;
                                        case TYPE_POI:
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.poi_sending_error), Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            }
                        });
                    }

                });
            }
        };

        // The send runs on a new thread at the highest priority, and this method returns without
        // waiting for it.
        Thread t = new Thread(r);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /** Sends several items to the wearable in a separate thread. */
    protected void sendItemsInBackground(final GoogleApiClient googleApiClient, final String key, final String value, final int type) {
        final DataMap dataMap = new DataMap();
        // Same Handler rule as the single-item send: the caller's thread must have a Looper, and
        // the toasts run on that thread.
        final Handler mSaveHandler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dataMap.putString(key, value);
                final PutDataMapRequest putDMR = PutDataMapRequest.create("/Rambler/routes");
                putDMR.getDataMap().putAll(dataMap);
                final PutDataRequest request = putDMR.asPutDataRequest().setUrgent();
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);

                pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        final boolean sentSuccessfully = dataItemResult.getStatus().isSuccess();

                        mSaveHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (sentSuccessfully) {
                                    switch (type) {
                                        case TYPE_ROUTE:
                                            // itemsToSend is read when this toast runs, not when
                                            // the send began, so it shows the field's value at
                                            // that later moment.
                                            Toast.makeText(getApplicationContext(), itemsToSend + " " + getString(R.string.routes_sent), Toast.LENGTH_SHORT).show();
                                            break;
                                        case TYPE_POI:
                                            Toast.makeText(getApplicationContext(), itemsToSend + " " + getString(R.string.poi_sent), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                } else {
                                    switch (type) {
                                        case TYPE_ROUTE:
                                            Toast.makeText(getApplicationContext(), getString(R.string.route_sending_error), Toast.LENGTH_LONG).show();
                                            break;
                                        case TYPE_POI:
                                            Toast.makeText(getApplicationContext(), getString(R.string.poi_sending_error), Toast.LENGTH_LONG).show();
                                            break;
                                    }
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
     * These are final fields with constant initializers, so they are compile-time constants and
     * can serve as case labels even though they are not static.
     */
    protected final int TYPE_ROUTE = 0;
    protected final int TYPE_POI = 1;
    protected File defaultTracksFile;
    protected File defaultRoutesFile;
    protected File defaultPoiFile;
    protected String externalGpxFile;
    /**
     * Not assigned in this class. The bulk-send success toast prints whatever count it holds at
     * that moment.
     */
    protected int itemsToSend;

    /**
     * Set default WatchConfig. Does NOT broadcast.
     */
    protected static void setDefaultWatchConfig() {
        // Overwrites every field of the shared Data.watchConfig in place, so any holder of that
        // object sees the defaults right away.
        Data.watchConfig.trueNorth = true;
        Data.watchConfig.clStatus = 3;
        Data.watchConfig.twelveHours = false;
        Data.watchConfig.forceDate = false;
        Data.watchConfig.layoutAnalog = false;
        Data.watchConfig.vibrateOnHintedWaypoints = true;
        Data.watchConfig.vibrateOnNamedWaypoints = true;
        Data.watchConfig.vibrateWhenOffcourseTransitions = false;
        Data.watchConfig.use3D = false;
        Data.watchConfig.units = Units.METRIC;
        Data.watchConfig.proximityThreshold = 50;
        Data.watchConfig.speedHistory = 3;
        Data.watchConfig.swapRate = 2;
        Data.watchConfig.refreshRate = 1;
        // The set and setC fields each get a numeric code for each corner. This method assigns the
        // codes but does not interpret them.
        Data.watchConfig.set1.topLeft = 0;
        Data.watchConfig.set1.topRight = 4;
        Data.watchConfig.set1.bottomLeft = 6;
        Data.watchConfig.set1.bottomRight = 7;
        Data.watchConfig.set2.topLeft = 0;
        Data.watchConfig.set2.topRight = 5;
        Data.watchConfig.set2.bottomLeft = 1;
        Data.watchConfig.set2.bottomRight = 8;
        Data.watchConfig.set3.topLeft = 0;
        Data.watchConfig.set3.topRight = 9;
        Data.watchConfig.set3.bottomLeft = 2;
        Data.watchConfig.set3.bottomRight = 17;
        Data.watchConfig.setC1.topLeft = 7;
        Data.watchConfig.setC1.topRight = 11;
        Data.watchConfig.setC1.bottomLeft = 14;
        Data.watchConfig.setC1.bottomRight = 13;
        Data.watchConfig.setC2.topLeft = 7;
        Data.watchConfig.setC2.topRight = 12;
        Data.watchConfig.setC2.bottomLeft = 14;
        Data.watchConfig.setC2.bottomRight = 13;
        Data.watchConfig.setC3.topLeft = 6;
        Data.watchConfig.setC3.topRight = 15;
        Data.watchConfig.setC3.bottomLeft = 8;
        Data.watchConfig.setC3.bottomRight = 9;

        // Store the new configuration.
        Data.ramblerProperties.setProperty("watchConfig", RSON.stringifyWatchConfig(Data.watchConfig));
        // The whole property set is written, not only the watchConfig key. Data.propertiesFile
        // must be non-null here, or toString throws a NullPointerException.
        saveProperties(Data.ramblerProperties, Data.propertiesFile.toString(), "Watch configuration");
    }

    /**
     * Failures are only printed as stack traces and never reach the caller. If the file cannot be
     * opened, nothing is written.
     */
    protected static void saveProperties(Properties properties, String absoluteFilename, String comment
    ) {
        FileOutputStream fileOut = null;
        try {
            // Opening a FileOutputStream this way truncates any existing file before the new
            // contents are stored.
            fileOut = new FileOutputStream(new File(absoluteFilename));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileOut != null) {
            try {
                // Properties.store writes the comment as a header line, then a date line, then the
                // key-value pairs.
                properties.store(fileOut, comment);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A close is still tried after a store that failed with an IOException.
            try {
                fileOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected static void loadProperties() {
        FileInputStream fileIn = null;
        try {
            // String.valueOf turns a null file into the path "null". A missing propertiesFile
            // therefore ends in the FileNotFoundException branch, not a NullPointerException.
            fileIn = new FileInputStream(String.valueOf(Data.propertiesFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileIn != null) {
            try {
                // load merges into the existing Data.ramblerProperties. Keys in the file replace
                // same-named entries, and other entries are kept.
                Data.ramblerProperties.load(fileIn);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text in 1024-char chunks. A null stream yields an empty
     * string rather than an exception.
     */
    protected static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8")
                        , 1024);
                int n;
                // read returns the number of chars filled, or -1 at end of stream. Only the first
                // n chars of the buffer are copied.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // The given stream is closed even when reading fails, so the caller must not use
                // it afterwards.
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
}
