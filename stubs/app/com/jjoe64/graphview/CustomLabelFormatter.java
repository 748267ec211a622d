/*
 * Stand-in for the chart library's label formatter (see GraphView).
 */
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    /**
     * @return the label text for a value on the x axis (isValueX) or the y axis
     */
    String formatLabel(double value, boolean isValueX);
}
