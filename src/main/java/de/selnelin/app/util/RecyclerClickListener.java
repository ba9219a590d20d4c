/*
 * Turns taps on RecyclerView rows into onItemClick and onItemLongClick calls with the row view and
 * its adapter position. Every touch goes to a gesture detector in onInterceptTouchEvent. That
 * method returns false, so scrolling and child views still get the events. The detector calls back
 * the confirmed single-tap and long-press handlers here.
 */
package de.selnelin.app.util;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class RecyclerClickListener extends GestureDetector.SimpleOnGestureListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final GestureDetectorCompat gestureDetector;

    public RecyclerClickListener(RecyclerView recyclerView, Activity activity) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetectorCompat(activity, this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // findChildViewUnder takes the event's coordinates in the RecyclerView's own space; taps
        // on empty space find no child and are ignored.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

        if (child != null) {
            // The position can be RecyclerView.NO_POSITION while an adapter update is still
            // pending, so implementations should check it.
            onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }

        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

        if (child != null) {
            onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
        }

        super.onLongPress(e);
    }

    protected abstract void onItemClick(View view, int position);

    protected abstract void onItemLongClick(View view, int position);

}
