package pl.brarizo.dev.wear.rambler;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.List;

/**
 * Watch-side shared state set by the menus and the config listener and read by the face, and the
 * helpers for the watch's own config data item.
 */
public final class WatchFaceUtil {

    // Menu requests polled by the face in onDraw
    static boolean mSaveStop = false;
    static boolean mTargetChanged = false;
    static boolean mRouteInverted = false;
    static boolean mRouteCalculated = false;
    static boolean mIsPaused = false;
    static int mRegularMode = -100;

    // Settings from the phone
    static boolean mProEnabled = false;
    static int mThresholdDistance = 50;
    static int mUnits = Utils.UNITS_METRIC;
    static String mPeerId;

    // Chosen POI
    static double poiLat, poiLon;
    static String poiName = "";

    private WatchFaceUtil() {
    }

    static String formattedDistanceTxt(float meters, boolean add_units) {
        return WatchFaceCommon.formattedDistanceTxt(meters, add_units);
    }

    static String formattedSpeedTxt(double meters_per_second, boolean add_units) {
        return WatchFaceCommon.formattedSpeedTxt(meters_per_second, add_units);
    }

    static BoundingBox findBoundingBox(List<GeoPoint> points) {
        return BoundingBox.fromGeoPoints(points);
    }

    interface FetchConfigDataMapCallback {
        void onConfigDataMapFetched(DataMap config);
    }

    /** Calls back with the DataMap of this node's config data item, or an empty one when there is none. */
    static void fetchConfigDataMap(GoogleApiClient client, final FetchConfigDataMapCallback callback) {
        Uri uri = new Uri.Builder().scheme("wear").path(Utils.PATH_WITH_FEATURE).build();
        Wearable.DataApi.getDataItem(client, uri).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                if (dataItemResult.getStatus().isSuccess() && dataItemResult.getDataItem() != null) {
                    callback.onConfigDataMapFetched(DataMapItem.fromDataItem(dataItemResult.getDataItem()).getDataMap());
                } else {
                    callback.onConfigDataMapFetched(new DataMap());
                }
            }
        });
    }

    /** Merges the given keys into this node's config data item; keys not given keep their values. */
    static void overwriteKeysInConfigDataMap(final GoogleApiClient client, final DataMap configKeysToOverwrite) {
        fetchConfigDataMap(client, new FetchConfigDataMapCallback() {
            @Override
            public void onConfigDataMapFetched(DataMap currentConfig) {
                DataMap overwrittenConfig = new DataMap();
                overwrittenConfig.putAll(currentConfig);
                overwrittenConfig.putAll(configKeysToOverwrite);
                putConfigDataItem(client, overwrittenConfig);
            }
        });
    }

    static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(Utils.PATH_WITH_FEATURE);
        putDataMapRequest.getDataMap().putAll(newConfig);
        Wearable.DataApi.putDataItem(client, putDataMapRequest.asPutDataRequest());
    }
}
