/*
 * Base for fragments that show a Google Map whose own base layer is switched off, so every tile
 * comes from an overlay that reads stored tiles first and falls back to downloading them by URL.
 * The map arrives asynchronously after onActivityCreated; onMapReady stores it, installs the
 * overlay, places the camera and then calls the subclass's updateMap. Camera target and zoom are
 * saved in onPause and reapplied the next time onMapReady runs, and the my-location layer follows
 * the location permission on resume and is turned off on pause. Helpers build polyline, marker and
 * circle options for subclasses to add.
 */
package de.selnelin.app.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseMapFragment extends BaseFragment implements OnMapReadyCallback {

    private GoogleMap map;
    private TileOverlay tileOverlay;

    /**
     * Null until the first onPause, so the first onMapReady only zooms to 16 without setting a
     * target.
     */
    private LatLng cameraTarget;
    private float cameraZoom;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public final void onMapReady(final GoogleMap map) {
        this.map = map;

        // base map is hidden, all tiles come from the overlay
        getMap().setMapType(GoogleMap.MAP_TYPE_NONE);

        TileOverlayOptions tileOptions = new TileOverlayOptions().tileProvider(new OfflineTileProvider());
        tileOverlay = getMap().addTileOverlay(tileOptions);

        if (cameraTarget != null) {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget, cameraZoom));
        } else {
            getMap().moveCamera(CameraUpdateFactory.zoomTo(16.0f));
        }
        // Follows the permission check, and onResume repeats it in case the permission changed
        // while paused.
        getMap().setMyLocationEnabled(isLocationEnabled());
        getMap().getUiSettings().setMapToolbarEnabled(false);

        updateMap();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getMap() != null) {
            getMap().setMyLocationEnabled(isLocationEnabled());
        }
    }

    @Override
    public void onPause() {
        if (getMap() != null) {
            // Copies the target so the saved position can be reapplied in onMapReady with the
            // saved zoom.
            cameraTarget = new LatLng(getMap().getCameraPosition().target.latitude, getMap().getCameraPosition().target.longitude);
            cameraZoom = getMap().getCameraPosition().zoom;

            // Turned off while paused; onResume turns it on again only if the permission is
            // granted.
            getMap().setMyLocationEnabled(false);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops cached tiles and the overlay before clearing any shapes subclasses added.
        if (tileOverlay != null) {
            tileOverlay.clearTileCache();
            tileOverlay.remove();
        }
        if (map != null) {
            map.clear();
        }
        super.onDestroy();
    }

    protected final GoogleMap getMap() {
        return map;
    }

    /**
     * zIndex 1 keeps polylines below circles, which use 2.
     */
    protected final PolylineOptions createPolylineOptions(float strokeWidth, int color) {
        return new PolylineOptions()
                .zIndex(1)
                .width(strokeWidth)
                .color(color);
    }

    protected final MarkerOptions createCenteredMarkerOptions(int drawableResId) {
        return createMarkerOptions(drawableResId, 0.5f, 0.5f);
    }

    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB bitmap; the drawable needs a
     * positive intrinsic width and height, or createBitmap throws. Anchors are fractions of the
     * image, so 0.5, 0.5 puts the center on the position and 0.5, 1.0 the bottom middle.
     */
    protected final MarkerOptions createMarkerOptions(int drawableResId, float anchorX, float anchorY) {
        Drawable marker = AppUtils.getDrawableCompat(drawableResId, App.context);
        Bitmap bitmap = Bitmap.createBitmap(marker.getIntrinsicWidth(), marker.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        marker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        marker.draw(canvas);
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(anchorX, anchorY);
    }

    protected final CircleOptions createCircleOptions(double radiusMeters, float strokeWidth, int fillColor, int strokeColor) {
        return new CircleOptions()
                .zIndex(2)
                .radius(radiusMeters)
                .strokeWidth(strokeWidth)
                .fillColor(fillColor)
                .strokeColor(strokeColor);
    }

    /**
     * Called at the end of onMapReady, after the map and tile overlay are set, so getMap() is
     * non-null there.
     */
    protected abstract void updateMap();

    /**
     * The user's position is shown on the map only with the location permission, without which
     * the map refuses it.
     */
    protected boolean isLocationEnabled() {
        return ContextCompat.checkSelfPermission(App.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Serves stored tiles and falls back to the tile server when a tile is not available offline
    private static class OfflineTileProvider implements TileProvider {

        /**
         * 256 by 256 matches the size OsmTileProvider passes to UrlTileProvider, so stored and
         * downloaded tiles line up.
         */
        private final int tileWidth = 256;
        private final int tileHeight = 256;

        private TileProvider fallbackProvider;

        private OfflineTileProvider() {
            fallbackProvider = new OsmTileProvider();
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            try {
                // An IOException from Persistence means the tile is not stored; it is logged and
                // the fallback provider serves the same x, y and zoom. Other exceptions are not
                // caught here.
                return new Tile(tileWidth, tileHeight, Persistence.getTile(x, y, zoom));
            } catch (IOException e) {
                Logger.logDebug("Tile x=" + x + ", y=" + y + ", zoom=" + zoom + " not found offline");
            }
            return fallbackProvider.getTile(x, y, zoom);
        }
    }

    private static class OsmTileProvider extends UrlTileProvider {

        private final String baseUrl = "http://tiles.example/osm";
        private final String tileUrlFormat = baseUrl + "/%d/%d/%d.png";

        private OsmTileProvider() {
            super(256, 256);
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            URL url = null;
            try {
                // Arguments are zoom, x, y, for example zoom 15, x 17000, y 11000 gives
                // /15/17000/11000.png. On a malformed URL null is returned, which UrlTileProvider
                // treats as no tile.
                url = new URL(String.format(tileUrlFormat, zoom, x, y));
            } catch (MalformedURLException e) {
                Logger.logException(e);
            }
            return url;
        }
    }
}
