/*
 * Stand-in for Google Play services' location settings check: answers from
 * android.location.LocationManager. High accuracy needs GPS and the network provider, other
 * requests either; otherwise the system's location settings screen resolves it.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    /**
     * The answer is worked out at once from the two providers' on/off states, without checking the
     * client is connected; Play services runs the check itself and delivers the result later.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationSettingsStates.context = client.getContext().getApplicationContext();
        LocationManager locationManager = FusedLocationProviderApi.locationManager(client.getContext());
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = true;
        for (LocationRequest locationRequest : request.requests) {
            satisfied &= locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps && network : gps || network;
        }
        Status status = satisfied ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(gps)));
    }
}
