/*
 * Stand-in for Google Maps' Marker: a copy of the options it was added with, on its map's list
 * until remove().
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    /** Called by the stand-in map: copies the options and puts the marker on the map's list. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /** Read by the stand-in map to draw the marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Read by the stand-in map to draw the marker. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Read by the stand-in map to draw the marker. */
    public float getAnchorV() {
        return anchorV;
    }
}
