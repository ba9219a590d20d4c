/*
 * Stand-in for Google Maps' TileOverlay: asks its provider for tiles on a background thread, as
 * the map shows them, and keeps the decoded images until clearTileCache().
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TileOverlay {
    private static final Executor LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TileOverlay");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object NONE = new Object();

    private final Collection<TileOverlay> map;
    private final TileProvider provider;
    private final Map<String, Object> tiles = new ConcurrentHashMap<>();

    /** Called by the stand-in map: puts the overlay on the map's list. */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> map) {
        this.map = map;
        provider = options.getTileProvider();
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public void clearTileCache() {
        tiles.clear();
    }

    /**
     * Called by the stand-in map: the tile's image once loaded, else null; a tile not asked for yet
     * is loaded, and whenLoaded runs on the loader thread once it is.
     */
    public Bitmap getTileBitmap(final int x, final int y, final int zoom, final Runnable whenLoaded) {
        final String key = zoom + "/" + x + "/" + y;
        Object tile = tiles.putIfAbsent(key, NONE);
        if (tile == null) {
            LOADER.execute(() -> {
                try {
                    // No tile, or none for now, stays blank until clearTileCache().
                    Tile t = provider.getTile(x, y, zoom);
                    Bitmap image = t == null || t.data == null ? null : BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
                    if (image != null) {
                        tiles.put(key, image);
                        whenLoaded.run();
                    }
                } catch (RuntimeException e) {
                    Log.w("TileOverlay", "tile " + key + " failed", e);
                }
            });
        }
        return tile instanceof Bitmap ? (Bitmap) tile : null;
    }
}
