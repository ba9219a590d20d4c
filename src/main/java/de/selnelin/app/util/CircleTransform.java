/*
 * A Picasso transformation that crops the incoming bitmap to a centred square and draws it as an
 * anti-aliased circle, recycling the intermediate bitmaps. Before cropping, it extracts a colour
 * swatch from the full source. It posts the swatch to the listener through a main-looper Handler,
 * because transform runs on a Picasso worker thread.
 */
package de.selnelin.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.graphics.Palette;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    private PaletteListener listener;

    public CircleTransform(PaletteListener listener) {
        this.listener = listener;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The swatch is taken before the crop because the source may be recycled below; reading it
        // afterwards could touch a recycled bitmap.
        final Palette.Swatch swatch = extractSwatch(source);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The swatch is null when the palette found none, so the listener must accept
                // null.
                listener.onSwatchReady(swatch);
            }
        });

        int size = Math.min(source.getWidth(), source.getHeight());

        // The offsets centre the square: a 300x200 source gives size 200, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can hand back the source itself when the crop covers all of it, and that
        // instance must not be recycled here.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The radius is half the side, so the circle spans the square edge to edge, and the area
        // outside it is never drawn.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The shader has already painted into bitmap, so the square copy is no longer needed.
        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Picasso skips transform for a cached result, so each listener gets its own key and its swatch.
        return "circle" + System.identityHashCode(listener);
    }

    public interface PaletteListener {
        void onSwatchReady(Palette.Swatch swatch);
    }

    /**
     * Tries four palette accessors in turn. It then falls back to the swatch whose getPopulation() is largest.
     * The result is null when the palette has no swatches.
     */
    private static Palette.Swatch extractSwatch(Bitmap bitmap) {
        Palette palette = new Palette.Builder(bitmap).generate();
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        if (swatch == null) {
            swatch = palette.getLightVibrantSwatch();
        }
        if (swatch == null) {
            swatch = palette.getMutedSwatch();
        }
        if (swatch == null) {
            swatch = palette.getVibrantSwatch();
        }
        if (swatch == null && palette.getSwatches() != null && !palette.getSwatches().isEmpty()) {
            swatch = palette.getSwatches().get(0);
            for (Palette.Swatch s : palette.getSwatches()) {
                if (s.getPopulation() > swatch.getPopulation()) {
                    swatch = s;
                }
            }
        }
        return swatch;
    }

}
