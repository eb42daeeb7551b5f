/*
 * Draws a countdown ring: a faint full circle as a track and a darker arc that grows clockwise
 * from the top, with the time shown as m:ss. Set the total seconds first, then call setTimeText on
 * each tick. Each call advances the arc by a fixed step of 360 divided by the total, independent
 * of the milliseconds passed. Once the text falls below 0:30, the ring and text turn red and stay
 * red.
 */
package com.sylanix.apps.tamil.gk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sylanix.apps.tamil.gk.R;

public class TimerView extends View {
    private Paint paintCircle;
    private Paint paintText;
    private RectF oval;

    /**
     * Degrees of arc drawn so far. Only setTimeText changes it, and it is never reset or capped.
     */
    private float sweepAngle;
    private float totalProgressTimeInSeconds;

    private final int appBaseColorDark = getResources().getColor(R.color.colorPrimaryDark);
    private final int appBaseColorDarkTrasparent = getResources().getColor(R.color.colorPrimaryTranparentDark);
    private String timeText = "0:00";
    private final float circleMeasure = 360f;
    private boolean isAlert = false;

    public TimerView (Context context) {
        super(context);
        init();
    }

    public TimerView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setTotalProgressTimeInSeconds (float seconds) {
        this.totalProgressTimeInSeconds = seconds;
    }

    public void setTimeText (long mills) {
        // For example, 65000 ms gives 1 minute and 5 seconds, shown as 1:05. Minutes wrap at 60,
        // so hours are dropped.
        int seconds = (int) ((mills / 1000) % 60);
        int minutes = (int) ((mills / (1000 * 60)) % 60);

        String secondText = String.valueOf(seconds);
        if(seconds < 10) {
            // 01, 02, 03 ....
            secondText = "0"+seconds;
        }
        // The alert is latched: nothing sets it back to false.
        if(seconds < 30 && minutes == 0) {
            isAlert = true;
        }
        timeText = minutes + ":" + secondText;

        // With a total of 60, each call adds 6 degrees. If the total is left at zero, the step is
        // infinite.
        sweepAngle += circleMeasure/ totalProgressTimeInSeconds;
        invalidate();
    }

    private void init () {

        this.paintCircle = new Paint();
        this.paintCircle.setStyle(Paint.Style.STROKE);
        this.paintCircle.setAntiAlias(true);
        this.paintCircle.setStrokeWidth(5);

        this.paintText = new Paint();
        this.paintText.setStyle(Paint.Style.FILL);
        this.paintText.setAntiAlias(true);
        this.paintText.setStrokeWidth(3);

        this.oval = new RectF();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw (canvas);

        float halfHeight = getMeasuredHeight() * 0.5f;
        float width = getMeasuredWidth();

        float scaleWidth = width * 0.05f;

        paintCircle.setColor(appBaseColorDarkTrasparent);
        // The ring's bounds form a square inset 5% of the width on each side, sized only from the
        // width.
        oval.set(scaleWidth, scaleWidth, width - scaleWidth, width - scaleWidth);

        // A start angle of -90 is the top of the circle, and a sweep of 360 draws the whole track.
        canvas.drawArc(oval, -90 , circleMeasure, false, paintCircle);

        if(isAlert) {
            paintCircle.setColor(Color.RED);
            paintText.setColor(Color.RED);
        }
        else {
            paintCircle.setColor(appBaseColorDark);
            paintText.setColor(appBaseColorDark);
        }
        oval.set(scaleWidth, scaleWidth, width - scaleWidth, width - scaleWidth);

        canvas.drawArc(oval, -90 , sweepAngle, false, paintCircle);
        paintText.setTextAlign(Paint.Align.CENTER);
        // The text height is 35% of the view's height, and its baseline sits 15% of the height
        // below the middle.
        paintText.setTextSize(halfHeight * 0.7f);
        canvas.drawText(timeText, halfHeight, halfHeight + (halfHeight * 0.3f),
                paintText);
    }


}
