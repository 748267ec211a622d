/*
 * Stand-in for the chart library's data series (see GraphView): a description, a line style and
 * the points in ascending x.
 */
package com.jjoe64.graphview;

public class GraphViewSeries {
    final String description;
    final GraphViewSeriesStyle style;
    final GraphView.GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.values = values;
    }

    public static class GraphViewSeriesStyle {
        final int color;
        final int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }
}
