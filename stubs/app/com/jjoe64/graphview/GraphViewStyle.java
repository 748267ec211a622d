/*
 * Stand-in for the chart library's style (see GraphView): grid colour, label counts, text size.
 */
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
    int gridColor = Color.GRAY;
    int numVerticalLabels = 5;
    int numHorizontalLabels = 5;
    float textSize = 20;

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setNumVerticalLabels(int numVerticalLabels) {
        this.numVerticalLabels = numVerticalLabels;
    }

    public void setNumHorizontalLabels(int numHorizontalLabels) {
        this.numHorizontalLabels = numHorizontalLabels;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
