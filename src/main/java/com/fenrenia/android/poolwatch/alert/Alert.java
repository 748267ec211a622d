/*
 * Holds one alert rule for a pool: the entry key to watch, a threshold kept as text, a comparison
 * code and the value type. writeToString and readFromString turn it into a single
 * semicolon-separated line and back. equals matches on pool, key and comparison type alone, so two
 * alerts that differ only in threshold or value type count as the same.
 */
package com.fenrenia.android.poolwatch.alert;

import com.fenrenia.android.poolwatch.api.GenericApiEntries;

public class Alert {
    /**
     * Comparison codes stored in comparisonType and written as plain numbers into the saved line.
     */
    public final static int CT_EQUAL = 0;
    public final static int CT_NOTEQUAL = 1;
    public final static int CT_LESSOREQUAL = 2;
    public final static int CT_MOREOREQUAL = 3;
    public final static int CT_TRUE = 4;
    public final static int CT_FALSE = 5;

    public int userPoolId;
    public String key;
    public String value;
    public int comparisonType;
    public GenericApiEntries.Type valueType;

    /**
     * Constructs new Alert
     * @param userPoolId
     */
    public Alert(int userPoolId, String key, Object value, int comparisonType, GenericApiEntries.Type valueType) {
        this.userPoolId = userPoolId;
        this.key = key;
        // Any value object is kept as its toString text, and null becomes an empty string, which
        // is written as an empty field and read back as "".
        this.value = value == null ? "" : value.toString();
        this.comparisonType = comparisonType;
        this.valueType = valueType;
    }

    /**
     * Constructs new empty alert - used by readFromString()
     */
    private Alert() {

    }

    /**
     * Writes Alert to string. Format: userPoolId;key;value;comparisonType;valueType
     *
     * @return Alert as string
     */
    public String writeToString() {
        return userPoolId + ";" + key + ";" + value + ";" + comparisonType + ";" + valueType.toInt();
    }

    /**
     * Constructs new Alert from string. Format: userPoolId;key;value;comparisonType;valueType
     *
     * @param s
     * @return New instance of Alert
     */
    public static Alert readFromString(String s) {
        if (s == null) {
            return null;
        }

        // parse string to values
        String[] vals = s.split(";");
        Alert alert = new Alert();
        // Fields are read by position, so fewer than five fields throw
        // ArrayIndexOutOfBoundsException, and a non-numeric id or code throws
        // NumberFormatException.
        alert.userPoolId = Integer.valueOf(vals[0]);
        alert.key = vals[1];
        alert.value = vals[2];
        alert.comparisonType = Integer.valueOf(vals[3]);
        alert.valueType = GenericApiEntries.Type.fromInt(Integer.valueOf(vals[4]));

        return alert;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Alert) {
            Alert a = (Alert) o;
            // The key test also treats two null keys as equal, so it does not throw on a null key.
            if ((a.userPoolId == this.userPoolId)
                    && (a.key == this.key || (a.key != null && a.key.equals(this.key)))
                    && (a.comparisonType == this.comparisonType)) {
                result = true;
            }
        }

        return result;
    }
}
