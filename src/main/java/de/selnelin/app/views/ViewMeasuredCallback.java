package de.selnelin.app.views;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Calls onViewMeasured once, as soon as the view has a size: at once when it already has one,
 * otherwise after the layout pass that gives it one.
 */
public abstract class ViewMeasuredCallback implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View view;

    public ViewMeasuredCallback(View view) {
        this.view = view;
        if (isMeasured()) {
            onViewMeasured();
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    private boolean isMeasured() {
        return view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0;
    }

    @Override
    public void onGlobalLayout() {
        if (isMeasured()) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            onViewMeasured();
        }
    }

    protected abstract void onViewMeasured();
}
