/*
 * Test helpers for DbHistory: move stored times back to stand in for elapsed time, and compare the
 * y values of graph points.
 */
package com.fenrenia.android.poolwatch.graphs;

import static org.junit.Assert.assertArrayEquals;

import com.jjoe64.graphview.GraphView;

import java.time.Duration;

final class HistoryData {
    /** Moves every stored time back by the duration, as if that much time had passed. */
    static void age(DbHistory history, Duration duration) {
        // Both tables are moved back by the same milliseconds, so sample times and last-update
        // times stay consistent with each other.
        Object[] ms = {duration.toMillis()};
        history.getWritableDatabase().execSQL("UPDATE History SET DateTime = DateTime - ?", ms);
        history.getWritableDatabase().execSQL("UPDATE Pools SET LastUpdate = LastUpdate - ?", ms);
    }

    static void assertYs(GraphView.GraphViewData[] data, double... ys) {
        double[] actual = new double[data.length];
        for (int i = 0; i < data.length; i++) actual[i] = data[i].getY();
        // A delta of 0 demands exact equality of every y.
        assertArrayEquals(ys, actual, 0);
    }
}
