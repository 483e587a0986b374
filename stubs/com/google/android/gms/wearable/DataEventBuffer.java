// Stand-in for Google Play services' DataEventBuffer: the events handed to one DataListener call.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    /** The events are plain objects here; there is no shared buffer to release. */
    public void close() {
    }
}
