package de.selnelin.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * A tab button: its label, and under it a bar in the text colour that marks the selected tab.
 */
public class Tab extends TextView {

    private final Paint indicatorPaint = new Paint();
    private final float indicatorHeight;
    private int indicatorVisibility = View.INVISIBLE;

    public Tab(Context context) {
        this(context, null);
    }

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * View.VISIBLE shows the selection bar, View.INVISIBLE hides it.
     */
    public void setIndicator(int visibility) {
        indicatorVisibility = visibility;
        invalidate();
    }

    /**
     * Moves the selection from the tab at oldIndex in tabs to this one.
     */
    public void selectTab(int oldIndex, List<Tab> tabs) {
        tabs.get(oldIndex).setIndicator(View.INVISIBLE);
        setIndicator(View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicatorVisibility == View.VISIBLE) {
            indicatorPaint.setColor(getCurrentTextColor());
            canvas.drawRect(0, getHeight() - indicatorHeight, getWidth(), getHeight(), indicatorPaint);
        }
    }
}
