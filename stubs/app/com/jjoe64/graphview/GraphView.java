/*
 * Stand-in for the chart library: the registry serves only a later major version, whose API
 * differs. A plain chart view that draws each added series in its colour and thickness within the
 * viewport (all the data until one is set), with a grid and the formatter's labels; it can be
 * dragged when scrollable and pinched when scalable.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * On each draw, onDraw takes the x range from the viewport, or from all points while the viewport
 * size is 0, and the y range from the points inside it. It keeps both ranges and the drawing area
 * in fields, so toScreenX and toScreenY map values into the clipped area when a subclass's
 * drawSeries calls them during that draw. A touch while the size is 0 fixes the viewport to the
 * last drawn x range. A one-finger drag then shifts it by the dragged fraction of the width, and a
 * pinch rescales it about its centre.
 */
public abstract class GraphView extends View {

    public static class GraphViewData {
        private final double x;
        private final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

    private final String title;
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private CustomLabelFormatter labelFormatter;
    private boolean scrollable, scalable;
    private double viewportStart, viewportSize;  // a size of 0 shows all the data
    private float lastTouchX;
    // the drawing area and the value ranges of the last draw
    private float left, top, width, height;
    private double minX, maxX, minY, maxY;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                double center = viewportStart + viewportSize / 2;
                viewportSize /= detector.getScaleFactor();
                viewportStart = center - viewportSize / 2;
                invalidate();
                return true;
            }
        });
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewSeries series, Paint paint);

    public void setCustomLabelFormatter(CustomLabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public void addSeries(GraphViewSeries gvs) {
        series.add(gvs);
        invalidate();
    }

    public void removeSeries(GraphViewSeries gvs) {
        series.remove(gvs);
        invalidate();
    }

    protected float toScreenX(double x) {
        return left + (float) ((x - minX) / (maxX - minX) * width);
    }

    protected float toScreenY(double y) {
        return top + height - (float) ((y - minY) / (maxY - minY) * height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollable && !scalable || series.isEmpty())
            return super.onTouchEvent(event);
        if (viewportSize == 0)
            setViewPort(minX, maxX - minX);
        if (scalable)
            scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        } else if (scrollable && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            viewportStart -= (event.getX() - lastTouchX) / width * viewportSize;
            lastTouchX = event.getX();
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (series.isEmpty())
            return;

        // value ranges: the viewport (or all the data) on x, the points within it on y
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                minX = Math.min(minX, d.getX());
                maxX = Math.max(maxX, d.getX());
            }
        }
        if (viewportSize != 0) {
            minX = viewportStart;
            maxX = viewportStart + viewportSize;
        }
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                if (d.getX() >= minX && d.getX() <= maxX) {
                    minY = Math.min(minY, d.getY());
                    maxY = Math.max(maxY, d.getY());
                }
            }
        }
        if (minY > maxY) {
            minY = 0;
            maxY = 1;
        }
        if (minY == maxY) {
            minY -= 1;
            maxY += 1;
        }
        if (minX == maxX) {
            maxX = minX + 1;
        }

        float textSize = style.textSize;
        paint.setTextSize(textSize);
        left = textSize * 4;
        top = title.length() > 0 ? textSize * 2 : textSize;
        width = getWidth() - left - textSize;
        height = getHeight() - top - textSize * 3;
        if (width <= 0 || height <= 0)
            return;

        if (title.length() > 0)
            canvas.drawText(title, left, textSize * 1.5f, paint);

        // grid and labels
        paint.setStrokeWidth(1);
        for (int i = 0; i < style.numVerticalLabels; i++) {
            double value = minY + (maxY - minY) * i / Math.max(1, style.numVerticalLabels - 1);
            float y = toScreenY(value);
            paint.setColor(style.gridColor);
            canvas.drawLine(left, y, left + width, y, paint);
            canvas.drawText(label(value, false), 0, y, paint);
        }
        for (int i = 0; i < style.numHorizontalLabels; i++) {
            double value = minX + (maxX - minX) * i / Math.max(1, style.numHorizontalLabels - 1);
            float x = toScreenX(value);
            paint.setColor(style.gridColor);
            canvas.drawLine(x, top, x, top + height, paint);
            String[] lines = label(value, true).split("\n");
            for (int l = 0; l < lines.length; l++)
                canvas.drawText(lines[l], x - paint.measureText(lines[l]) / 2, top + height + textSize * (l + 1), paint);
        }

        // the series, kept within the drawing area
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        for (GraphViewSeries s : series) {
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            drawSeries(canvas, s, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }

    private String label(double value, boolean isValueX) {
        return labelFormatter != null ? labelFormatter.formatLabel(value, isValueX) : String.valueOf(value);
    }
}
