// Stand-in for Google Play services' DataEvent: one change of a data item, as a DataListener hears it.
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;

    int getType();

    DataItem getDataItem();
}
