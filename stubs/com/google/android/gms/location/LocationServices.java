/*
 * Stand-in for Google Play services' LocationServices: the fused provider and the settings check,
 * both handing on to android.location.LocationManager (the device's GPS and network providers).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
