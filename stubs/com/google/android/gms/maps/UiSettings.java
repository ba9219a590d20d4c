/* Stand-in for Google Maps' UiSettings. The stand-in map shows no toolbar, so there is nothing to switch. */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
