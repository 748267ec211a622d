/*
 * Wraps a private preferences file behind a lazily created singleton. The file holds the
 * what's-new flag, the graph history length in days and a start counter. Each setter commits
 * synchronously, and each getter returns a default when its key is absent.
 */
package com.fenrenia.android.poolwatch.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    /**
     * Day counts for the graph history length: MONTH is 31 days and 3MONTHS is 92. UNLIMITED is
     * -1, which stands apart from any real day count.
     */
    public static final int LENGTH_ZERO = 0;
    public static final int LENGTH_DAY = 1;
    public static final int LENGTH_WEEK = 7;
    public static final int LENGTH_MONTH = 31;
    public static final int LENGTH_3MONTHS = 92;
    public static final int LENGTH_YEAR = 365;
    public static final int LENGTH_UNLIMITED = -1;

    private static final String PREFS = "Settings";

    private static final String SHOW_WHATS_NEW = "ShowWhatsNew";
    private static final String GRAPH_HISTORY_LENGTH = "GraphsHistorySize";
    private static final String NUMBER_OF_STARTS = "NumberOfStart";
    private static Settings instance = null;

    private SharedPreferences prefs;

    private Settings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's Context opens the preferences; later calls reuse that instance and ignore
     * their argument.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    public void setShowWhatsNew(boolean show) {
        prefs.edit().putBoolean(SHOW_WHATS_NEW, show).commit();
    }

    public boolean getShowWhatsNew() {
        return prefs.getBoolean(SHOW_WHATS_NEW, true);
    }

    public int getGraphHistoryLengthDays() {
        // Returns LENGTH_3MONTHS, 92 days, until a value has been saved.
        return prefs.getInt(GRAPH_HISTORY_LENGTH, LENGTH_3MONTHS);
    }

    public void setGraphHistoryLengthDays(int days) {
        prefs.edit().putInt(GRAPH_HISTORY_LENGTH, days).commit();
    }

    public int getNumberOfStarts() {
        return prefs.getInt(NUMBER_OF_STARTS, 0);
    }

    public void setNumberOfStarts(int noOfStarts) {
        prefs.edit().putInt(NUMBER_OF_STARTS, noOfStarts).commit();
    }
}
