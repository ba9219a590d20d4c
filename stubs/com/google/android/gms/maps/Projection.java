/*
 * Stand-in for Google Maps' Projection: Web Mercator between the world and the map view's pixels,
 * for the camera and view size it was made with (the world is 256 dp wide at zoom 0).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int TILE_SIZE = 256;
    private static final double EARTH_RADIUS = 6378137;

    private final double centerX;
    private final double centerY;
    /** Pixels across the whole world at the camera's zoom. */
    final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        centerX = unitX(camera.target.longitude);
        centerY = unitY(camera.target.latitude);
        worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(screenX(unitX(location.longitude))), (int) Math.round(screenY(unitY(location.latitude))));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(centerY + (point.y - height / 2.0) / worldSize), longitude(centerX + (point.x - width / 2.0) / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }

    double screenX(double unitX) {
        return (unitX - centerX) * worldSize + width / 2.0;
    }

    double screenY(double unitY) {
        return (unitY - centerY) * worldSize + height / 2.0;
    }

    float metersToPixels(double meters, double latitude) {
        return (float) (meters * worldSize / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }

    /** Longitude as a fraction of the world's width, 0 at 180° W. */
    static double unitX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top (about 85° N). */
    static double unitY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double unitX) {
        return unitX * 360 - 180;
    }

    static double latitude(double unitY) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((unitY - 0.5) * 2 * Math.PI)));
    }
}
