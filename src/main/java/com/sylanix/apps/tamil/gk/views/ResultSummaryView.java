/*
 * Draws a result summary: a title near the top and two labelled circles side by side. Each circle
 * shows a bold user value above a divider line and a smaller "out of" text below it. Callers store
 * the strings through setSummary and setTitle, and onDraw lays everything out as fractions of the
 * measured width and height. Both Paint objects are static and shared by every instance, so each
 * helper sets the colour, size, typeface and alignment it needs before drawing.
 */
package com.sylanix.apps.tamil.gk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.sylanix.apps.tamil.gk.R;

public class ResultSummaryView extends View {
    /**
     * Fill colours for the percentage circle and the mark circle, read from colour resources in
     * the constructors.
     */
    private final int circleColorPercentage;
    private final int circleColorMark;
    private final int normalSmallFontSize;
    private final int normalFontSize;

    /**
     * Opaque ARGB black, used for the title and circle borders, and opaque white, used for the
     * text inside the circles.
     */
    private final int black = 0xFF000000;
    private final int white = 0xFFFFFFFF;

    private String userPercentage;
    private String userMark;
    private String outOfPercentage;
    private String outOfMark;
    private String title;
    private String titleCircle1;
    private String titleCircle2;

    /**
     * Static, so all instances share these two paints and draw calls overwrite each other's
     * settings.
     */
    private static final Paint paint = new Paint();
    private static final Paint paintText = new Paint();

    /**
     * Both constructors load the same colours and font sizes from resources. Fonts are pixel sizes
     * taken from dimension resources.
     */
    public ResultSummaryView(Context context) {
        super(context);
        circleColorPercentage = getResources().getColor(R.color.colorPrimaryLight);
        circleColorMark = getResources().getColor(R.color.colorPrimaryDark);
        normalSmallFontSize = getResources().getDimensionPixelSize(R.dimen.custom_view_font_size_small);
        normalFontSize = getResources().getDimensionPixelSize(R.dimen.custom_view_font_size_medium);
    }

    public ResultSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleColorPercentage = getResources().getColor(R.color.colorPrimaryLight);
        circleColorMark = getResources().getColor(R.color.colorPrimaryDark);
        normalSmallFontSize = getResources().getDimensionPixelSize(R.dimen.custom_view_font_size_small);
        normalFontSize = getResources().getDimensionPixelSize(R.dimen.custom_view_font_size_medium);
    }

    /**
     * Call before invalidate is called.
     * Used for drawing the text.
     */
    public void setSummary(String titleCircle1,
                           String userPercentage,
                           String outOfPercentage,
                           String titleCircle2,
                           String userMark,
                           String outOfMark) {
        // Values are only read in onDraw. Null texts are skipped when drawing rather than rejected
        // here.
        this.userPercentage = userPercentage;
        this.userMark = userMark;
        this.outOfMark = outOfMark;
        this.outOfPercentage = outOfPercentage;
        this.titleCircle1 = titleCircle1;
        this.titleCircle2 = titleCircle2;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Accepts the size the parent offers, whatever the measure mode. With wrap_content the
        // view therefore takes all the space offered.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        // Draw texts:
        // Title
        drawText(paintText, canvas, title, viewWidth * 0.5f, viewHeight * 0.15f, normalFontSize, black, "center", true);
        // Titles of circles
        float xCenter = (float) (viewWidth * 0.2);
        // Each circle's left edge sits at 20% or 60% of the width, and its centre is one radius to
        // the right. For example, at 800x1000 the radius is 100, the centres are at x=260 and
        // x=580, and the circle titles sit at y=350.
        float yCenter = (float) (viewHeight * 0.35);
        // The radius is 12.5% of the width, truncated to a whole number by the int cast.
        float radius = (int) (0.25 * viewWidth * 0.5);
        drawText(paintText, canvas, titleCircle1, xCenter + radius, yCenter, normalSmallFontSize, black, "center", false);
        xCenter = (float) (viewWidth * 0.6);
        drawText(paintText, canvas, titleCircle2, xCenter + radius, yCenter, normalSmallFontSize, black, "center", false);

        // Draw circle 1 : percentage
        xCenter = (float) (viewWidth * 0.2) ;
        // The circles' top edge is at 40% of the height, so their centre is at y=400+100=500 in
        // the 800x1000 example.
        yCenter = (float) (viewHeight * 0.4) ;
        radius = (int) (0.25 * viewWidth * 0.5);
        drawCustomCircle(paint, canvas, circleColorPercentage, userPercentage, outOfPercentage, xCenter + radius, yCenter + radius, radius, white);

        // Draw circle 2 : mark
        xCenter = (float) (viewWidth * 0.6);
        yCenter = (float) (viewHeight * 0.4);
        radius = (int) (0.25 * viewWidth * 0.5);
        drawCustomCircle(paint, canvas ,circleColorMark, userMark, outOfMark, xCenter + radius, yCenter + radius, radius, white);
    }

    /**
     * Draws a black disc 5% larger than the circle as a border, the coloured disc over it,
     * userText with its baseline at the centre, a divider, and then the label. otherSize is a
     * tenth of the diameter. With radius 100 this gives a border radius of 105, a divider at y+20
     * from x-80 to x+80 that is 6 pixels thick, and a label baseline at y+80.
     */
    private void drawCustomCircle (Paint paint,
                                   Canvas canvas,
                                   int circleColor,
                                   String userText,
                                   String label,
                                   float xCenter,
                                   float yCenter,
                                   float radius,
                                   int labelColor) {

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        float otherSize = (2 * radius / 10);
        // draw border
        paint.setColor(black);
        canvas.drawCircle(xCenter, yCenter, (float) (radius + (0.05 * radius)), paint);

        // draw circle
        paint.setColor(circleColor);
        canvas.drawCircle(xCenter, yCenter, radius, paint);

        // draw text 1
        paint.setColor(labelColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(normalFontSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        if(userText != null)
            canvas.drawText(userText, xCenter, yCenter, paint);

        // draw line
        paint.setStrokeWidth((float) (otherSize * 0.3));
        // The divider uses the current label colour, because the paint colour was last set for the
        // text.
        canvas.drawLine(xCenter - radius + otherSize, yCenter + otherSize, xCenter + radius - otherSize, yCenter + otherSize , paint);

        // draw text 2
        paint.setTextSize(normalSmallFontSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        if(label != null)
            canvas.drawText(label, xCenter, yCenter + otherSize + (3 * otherSize), paint);

    }

    /**
     * Draw text
     */
    private void drawText (Paint paint,
                           Canvas canvas,
                           String text,
                           float xCenter,
                           float yCenter,
                           int fontSize,
                           int color,
                           String alignment,
                           boolean bold) {

        paint.setColor(circleColorMark);
        paint.setTextSize(fontSize);
        if(bold) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        else {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }

        // An unrecognised alignment string keeps whatever alignment the shared paint had from its
        // previous use.
        switch (alignment) {
            case "center" : paint.setTextAlign(Paint.Align.CENTER); break;
            case "left" : paint.setTextAlign(Paint.Align.LEFT); break;
            case "right" : paint.setTextAlign(Paint.Align.RIGHT); break;
            default : break;
        }

        // Null or empty text draws nothing.
        if(text != null && text.length() > 0)
            canvas.drawText(text, xCenter, yCenter, paint);
    }
}
