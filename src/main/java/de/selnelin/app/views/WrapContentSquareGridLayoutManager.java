package de.selnelin.app.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid of square cells (the width divided by the span count) for a RecyclerView that sits in a
 * scrolling screen: the list does not scroll itself and takes the height of all its rows.
 */
public class WrapContentSquareGridLayoutManager extends GridLayoutManager {

    public WrapContentSquareGridLayoutManager(Context context, int spanCount, RecyclerView recyclerView) {
        super(context, spanCount);
        // The surrounding screen scrolls, so the grid hands every scroll on to it.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Every row is as high as a cell is wide, once the list knows its width.
        int side = (getWidth() - getPaddingLeft() - getPaddingRight()) / getSpanCount();
        if (side > 0) {
            lp.height = side;
        }
        return super.checkLayoutParams(lp);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
