/*
 * Stand-in for Google Maps' GoogleMap: keeps its markers, lines, circles, tile overlays and camera
 * in memory; its MapView (while the fragment has one) draws them and reports marker taps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final List<TileOverlay> tileOverlays = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    boolean myLocationEnabled;
    MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    /** The stand-in has no base map of its own: every type shows only what is added. */
    public void setMapType(int type) {
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return changed(new TileOverlay(options, tileOverlays));
    }

    public Marker addMarker(MarkerOptions options) {
        return changed(new Marker(options, markers));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return changed(new Polyline(options, polylines));
    }

    public Circle addCircle(CircleOptions options) {
        return changed(new Circle(options, circles));
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        tileOverlays.clear();
        changed(null);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(), density());
        changed(null);
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(), density());
    }

    /** Shows the device's last known GPS fix as a dot. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed(null);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap on a marker: the listener has it, and unless it takes it the camera moves to it. */
    void onMarkerTapped(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    private float density() {
        return view == null ? 1 : view.getResources().getDisplayMetrics().density;
    }

    private <T> T changed(T added) {
        if (view != null) {
            view.invalidate();
        }
        return added;
    }
}
