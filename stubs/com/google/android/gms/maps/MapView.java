/*
 * Part of the Google Maps stand-in: the plain view of a GoogleMap. It paints the tile overlays,
 * lines and circles (by z-index), markers and the my-location dot through the map's projection,
 * and hands a tap on a marker to the map.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ViewConstructor")
final class MapView extends View {
    private static final int DOT_RADIUS = 8;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        // Tile overlays always lie under every line and circle here; the real map orders them by
        // z-index along with the shapes.
        for (TileOverlay overlay : new ArrayList<>(map.tileOverlays)) {
            drawTiles(canvas, projection, overlay);
        }
        List<Object> shapes = new ArrayList<>(map.polylines);
        shapes.addAll(map.circles);
        Collections.sort(shapes, (a, b) -> Float.compare(zIndex(a), zIndex(b)));
        for (Object shape : shapes) {
            if (shape instanceof Polyline) {
                drawPolyline(canvas, projection, (Polyline) shape);
            } else {
                drawCircle(canvas, projection, (Circle) shape);
            }
        }
        // Markers are drawn in the order they were added, with a red dot where no icon is set; the
        // real map shows a default pin and honours marker z-index.
        for (Marker marker : map.markers) {
            RectF bounds = markerBounds(projection, marker);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, null, bounds, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawOval(bounds, paint);
            }
        }
        if (map.myLocationEnabled) {
            // The dot comes only from the GPS provider's last known fix, read again at each
            // redraw; the real layer follows location changes and redraws itself.
            Location location = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                Point point = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLUE);
                canvas.drawCircle(point.x, point.y, DOT_RADIUS, paint);
            }
        }
    }

    /**
     * Only taps on markers are handled; the real map also pans and zooms on drags and pinches.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = map.getProjection();
            for (int i = map.markers.size() - 1; i >= 0; i--) {
                Marker marker = map.markers.get(i);
                if (markerBounds(projection, marker).contains(event.getX(), event.getY())) {
                    map.onMarkerTapped(marker);
                    break;
                }
            }
        }
        return true;
    }

    private void drawTiles(Canvas canvas, Projection projection, TileOverlay overlay) {
        int zoom = (int) map.getCameraPosition().zoom;
        int count = 1 << zoom;
        double size = projection.worldSize / count;
        double left = projection.screenX(0);
        double top = projection.screenY(0);
        // Only one copy of the world is tiled, whereas the real map repeats it east and west.
        for (int x = Math.max(0, (int) (-left / size)); x < count && left + x * size < getWidth(); x++) {
            for (int y = Math.max(0, (int) (-top / size)); y < count && top + y * size < getHeight(); y++) {
                Bitmap tile = overlay.getTileBitmap(x, y, zoom, this::postInvalidate);
                if (tile != null) {
                    RectF rect = new RectF((float) (left + x * size), (float) (top + y * size),
                            (float) (left + (x + 1) * size), (float) (top + (y + 1) * size));
                    canvas.drawBitmap(tile, null, rect, null);
                }
            }
        }
    }

    private void drawPolyline(Canvas canvas, Projection projection, Polyline polyline) {
        Path path = new Path();
        for (LatLng point : polyline.getPoints()) {
            Point p = projection.toScreenLocation(point);
            if (path.isEmpty()) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(polyline.getWidth());
        paint.setColor(polyline.getColor());
        canvas.drawPath(path, paint);
    }

    private void drawCircle(Canvas canvas, Projection projection, Circle circle) {
        Point center = projection.toScreenLocation(circle.getCenter());
        float radius = projection.metersToPixels(circle.getRadius(), circle.getCenter().latitude);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.getFillColor());
        canvas.drawCircle(center.x, center.y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circle.getStrokeWidth());
        paint.setColor(circle.getStrokeColor());
        canvas.drawCircle(center.x, center.y, radius, paint);
    }

    /** Where the marker's image lies, its anchor at the marker's position. */
    private RectF markerBounds(Projection projection, Marker marker) {
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
        int width = icon != null ? icon.getWidth() : 2 * DOT_RADIUS;
        int height = icon != null ? icon.getHeight() : 2 * DOT_RADIUS;
        Point p = projection.toScreenLocation(marker.getPosition());
        float left = p.x - marker.getAnchorU() * width;
        float top = p.y - marker.getAnchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    private static float zIndex(Object shape) {
        return shape instanceof Polyline ? ((Polyline) shape).getZIndex() : ((Circle) shape).getZIndex();
    }
}
