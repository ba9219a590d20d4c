/*
 * Stand-in for Google Play services' fused location provider: hands each request on to
 * android.location.LocationManager (GPS for high accuracy, else the network provider) and passes
 * its fixes to the app's listener on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new WeakHashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, whereas Play services returns a PendingResult of Status.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        final WeakReference<LocationListener> target = new WeakReference<>(listener);
        android.location.LocationListener forward = location -> {
            LocationListener l = target.get();
            if (l != null) {
                l.onLocationChanged(location);
            }
        };
        registered.put(listener, forward);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // A minimum time of 0 passes fixes as often as the provider reports them, whereas the
        // fused provider keeps to the request's interval.
        locationManager(client.getContext()).requestLocationUpdates(provider, 0, request.getSmallestDisplacement(),
                forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            locationManager(client.getContext()).removeUpdates(forward);
        }
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
