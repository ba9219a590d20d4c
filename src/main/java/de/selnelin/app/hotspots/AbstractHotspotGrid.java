/*
 * Shows hotspots as a three-column grid of thumbnails on top of the generic list fragment. The
 * base class supplies the list machinery. This class fixes the item layout and layout manager, and
 * binds each Hotspot through a view holder. The holder loads the small image, can tint published
 * items, and shows debug text. Subclasses turn tinting on by overriding highlightsPublished.
 */
package de.selnelin.app.hotspots;

import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.BaseListFragment;

import brimebex.Hotspot;

public abstract class AbstractHotspotGrid extends BaseListFragment<Hotspot> {
    @Override
    protected ItemViewHolder createViewHolder(View view) {
        return createHotspotViewHolder(view);
    }

    @Override
    protected final int getItemLayoutId() {
        return R.layout.item_hotspot;
    }

    @Override
    protected final RecyclerView.LayoutManager createLayoutManager() {
        // Three columns per row.
        return new GridLayoutManager(App.context, 3);
    }

    protected final HotspotViewHolder createHotspotViewHolder(View view) {
        return new HotspotViewHolder(view);
    }

    /**
     * Default off, so bindItem never touches the image background unless a subclass returns true.
     */
    protected boolean highlightsPublished() {
        return false;
    }

    private class HotspotViewHolder extends ItemViewHolder {
        private final TextView debugText;
        private ImageView image;

        private HotspotViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.Iv);
            debugText = (TextView) itemView.findViewById(R.id.TvDebug);
        }

        @Override
        protected void bindItem(int position, Hotspot item) {
            // Remote URL is the global base URL joined with the item's relative small-image path.
            Uri url = Uri.parse(AppGlobals.baseUrl + item.getImgS());
            // A downloaded local copy wins when its path is set; otherwise the remote URL is used.
            Uri localUrl = item.getImgSLocal() != null ? Uri.parse("file://" + item.getImgSLocal()) : url;

            Picasso.with(getContext()).load(localUrl).fit().centerCrop().noFade().into(image);

            if (highlightsPublished()) {
                // Unpublished items get a transparent background explicitly, so a recycled view
                // does not keep the accent color of a previous item.
                image.setBackgroundColor(item.getPublish() ? getContext().getResources().getColor(R.color.accent) : Color.TRANSPARENT);
            }

            // debug
            if (AppGlobals.debugEnabled) {
                debugText.setText("Route: " + item.getRouteId() + "\nHotspot " + item.getId() + "\n DB:" + item.getDb());
            } else {
                // With debugging off, the text view is collapsed so it takes no space in the cell.
                debugText.setVisibility(View.GONE);
            }
        }
    }
}
