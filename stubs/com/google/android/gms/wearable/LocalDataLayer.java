// Stand-in for the Wearable data layer inside Google Play services: keeps the device's data items
// by path and tells every added DataListener of each put, on the main looper. Each application
// (each process, each Robolectric test) is its own device with its own items and listeners.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps data items by path and listeners per client Context (weak keys), and for each put posts a
 * one-event buffer on the main looper to every listener added under that Context.
 */
final class LocalDataLayer implements DataApi {
    private final Map<Context, Map<String, DataItem>> mItems = new WeakHashMap<>();
    private final Map<Context, Set<DataListener>> mListeners = new WeakHashMap<>();

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = item(request.mPath, request.mData);
        final DataEvent changed = new DataEvent() {
            @Override
            public int getType() {
                return TYPE_CHANGED;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        };
        List<DataListener> listeners;
        synchronized (this) {
            mItems.computeIfAbsent(client.getContext(), c -> new HashMap<>()).put(request.mPath, item);
            listeners = new ArrayList<>(listeners(client));
        }
        Handler main = new Handler(Looper.getMainLooper());
        // Every put notifies, even when it repeats the item's bytes, unlike the Wearable data
        // layer, which sends no event for a put that changes nothing.
        for (DataListener listener : listeners) {
            main.post(() -> listener.onDataChanged(new DataEventBuffer(Collections.singletonList(changed))));
        }
        return new PendingResult<>(result(item));
    }

    /** Found by the URI's path; the node part names this device either way. */
    @Override
    public synchronized PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        Map<String, DataItem> items = mItems.get(client.getContext());
        return new PendingResult<>(result(items == null ? null : items.get(uri.getPath())));
    }

    @Override
    public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        listeners(client).add(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        listeners(client).remove(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private Set<DataListener> listeners(GoogleApiClient client) {
        return mListeners.computeIfAbsent(client.getContext(), c -> new LinkedHashSet<>());
    }

    private static DataItem item(String path, final byte[] data) {
        final Uri uri = new Uri.Builder().scheme("wear").authority(Wearable.LOCAL_NODE).path(path).build();
        return new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }

    private static DataItemResult result(final DataItem item) {
        return new DataItemResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        };
    }
}
