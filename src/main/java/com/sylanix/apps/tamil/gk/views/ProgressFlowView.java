/*
 * Draws a horizontal bar across the view's vertical centre whose length follows an accumulated
 * progress value, read as a percentage of the view's width. Callers change that value with
 * addProgress and removeProgress, and each call triggers a redraw. onSizeChanged sets the bar's
 * thickness from the view's height.
 */
package com.sylanix.apps.tamil.gk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sylanix.apps.tamil.gk.R;

public class ProgressFlowView extends View {

    private Paint paint;
    /**
     * Running total in percent of the width. It is not clamped, so totals above 100 reach past the
     * right edge.
     */
    private float progress;

    public ProgressFlowView (Context context) {
        super(context);
        init();
    }

    public ProgressFlowView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressFlowView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Adds the delta, schedules a redraw and returns the new total. removeProgress mirrors this
     * with subtraction.
     */
    public float addProgress(float progress) {
        this.progress += progress;
        invalidate();
        return this.progress;
    }

    public float removeProgress(float progress) {
        this.progress -= progress;
        invalidate();
        return this.progress;
    }

    private void init () {
        progress = 0f;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.colorPrimaryLight));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw (canvas);

        float centerLineY = getMeasuredHeight() * 0.5f;
        float width = getMeasuredWidth();
        // The line runs from 1% to progress% of the width. For example, width 400 and progress 50
        // draw from x=4 to x=200.
        canvas.drawLine( 1 * (width/100f), centerLineY,
                progress * (width/100),
                centerLineY, paint);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bar is half the view's height thick. Until the first size change, the paint keeps
        // its default stroke width.
        this.paint.setStrokeWidth((float) (h * 0.5));
    }
}
