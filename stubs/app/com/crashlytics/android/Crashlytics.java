/*
 * Stand-in for the crash-reporting library: crash reporting is a service not rebuilt here. It
 * keeps the last value set for each key, as a crash report would carry it.
 */
package com.crashlytics.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

    public static void setString(String key, String value) {
        values.put(key, value);
    }
}
