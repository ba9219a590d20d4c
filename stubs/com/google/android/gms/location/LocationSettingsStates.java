/*
 * Stand-in for Google Play services' LocationSettingsStates. fromIntent reads the state after the
 * settings screen from android.location.LocationManager, as the settings check did.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public final class LocationSettingsStates {
    /** The application context of the last settings check. */
    static Context context;

    private final boolean gpsUsable;

    LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }

    public static LocationSettingsStates fromIntent(Intent data) {
        return new LocationSettingsStates(context != null
                && FusedLocationProviderApi.locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }
}
