// Stand-in for Google Play services' LocationServices: the fused location provider, in-process. A
// request hands on to the platform LocationManager's GPS provider (the request's interval and
// smallest displacement, fixes on the calling thread's looper), and each fix goes on to the gms
// LocationListener until its updates are removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<?> API = new Api<>();
    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocation();

    private static final class PlatformFusedLocation implements FusedLocationProviderApi {
        /** One platform listener per gms listener, so a new request replaces the old one. */
        private final Map<LocationListener, android.location.LocationListener> mForwarders = new HashMap<>();

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, LocationListener listener) {
            android.location.LocationListener forwarder =
                    mForwarders.computeIfAbsent(listener, gms -> gms::onLocationChanged);
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                    request.mSmallestDisplacement, forwarder);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = mForwarders.remove(listener);
            if (forwarder != null) {
                manager(client).removeUpdates(forwarder);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
