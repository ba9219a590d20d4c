/*
 * Stand-in for Google Play services' Api: names a service (LocationServices.API, Plus.API) that a
 * GoogleApiClient is built with. The stand-in services need nothing from it.
 */
package com.google.android.gms.common.api;

public final class Api {
}
