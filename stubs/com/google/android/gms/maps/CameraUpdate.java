/* Stand-in for Google Maps' CameraUpdate: a camera move, worked out against the map's view size. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** A null target or a NaN zoom keeps the camera's; bounds, when given, decide both. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition camera, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : camera.target, clamp(Float.isNaN(zoom) ? camera.zoom : zoom));
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.unitX(bounds.southwest.longitude);
        double east = Projection.unitX(bounds.northeast.longitude);
        double north = Projection.unitY(bounds.northeast.latitude);
        double south = Projection.unitY(bounds.southwest.latitude);
        double worldSize = Math.min(Math.max(1, width - 2 * padding) / (east - west), Math.max(1, height - 2 * padding) / (south - north));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(center, clamp((float) (Math.log(worldSize / (Projection.TILE_SIZE * density)) / Math.log(2))));
    }

    /**
     * Zoom is held to 2 through 21 here, while the real map's limits vary with map type, place and
     * view size.
     */
    private static float clamp(float zoom) {
        return Math.max(2, Math.min(21, zoom));
    }
}
