/*
 * Stand-in for the chart library's line chart (see GraphView): joins each series' points with a
 * line.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Points are joined in array order, so unsorted x values draw back and forth.
 */
public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries series, Paint paint) {
        Path path = new Path();
        for (int i = 0; i < series.values.length; i++) {
            float x = toScreenX(series.values[i].getX());
            float y = toScreenY(series.values[i].getY());
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }
}
