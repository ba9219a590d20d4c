/* Stand-in for Google Maps' Tile: an encoded image (PNG/JPEG) of one map tile. */
package com.google.android.gms.maps.model;

public final class Tile {
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.data = data;
    }
}
