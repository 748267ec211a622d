/*
 * Turns numbers into short strings with a K, M, G, T or P suffix in steps of 1000. It shows more
 * decimals when fewer integer digits are left, so the output stays at about three or four
 * significant digits.
 */
package com.fenrenia.android.poolwatch.utils;

public class FormatUtil {

    private static final double KILO = 1000.;
    private static final double MEGA = 1000 * KILO;
    private static final double GIGA = 1000 * MEGA;
    private static final double TERA = 1000 * GIGA;
    private static final double PETA = 1000 * TERA;


    private FormatUtil() {
    }

    /**
     * Values below 10000, negatives included, are printed in full; larger ones go through
     * getShortenedDouble, so 12300 becomes 12.30K.
     */
    public static String getShortenedInt(Integer val) {
        if (val >= 10000) {
            return getShortenedDouble((double)val);
        }
        return val.toString();
    }

    public static String getShortenedDouble(Double val) {
        // Thresholds are checked from the top down and the first match wins. For example, 2.5e7
        // falls through to the 1e7 branch and gives 25.0M, while 1500 is printed as the truncated
        // int 1500. Negative values land in the last branch, and String.format uses the default
        // locale's decimal separator.
        return val >= 1e18 ? String.format("%dP", Math.round(val / (PETA)))
                : val >= 1e17 ? String.format("%.1fP", val / (PETA))
                : val >= 1e15 ? String.format("%.2fP", val / (PETA))
                : val >= 1e14 ? String.format("%.1fT", val / (TERA))
                : val >= 1e12 ? String.format("%.2fT", val / (TERA))
                : val >= 1e11 ? String.format("%.1fG", val / (GIGA))
                : val >= 1e9  ? String.format("%.2fG", val / (GIGA))
                : val >= 1e8  ? String.format("%dM", Math.round(val / (MEGA)))
                : val >= 1e7  ? String.format("%.1fM", val / (MEGA))
                : val >= 1e6  ? String.format("%.2fM", val / (MEGA))
                : val >= 1e5  ? String.format("%.1fK", val / (KILO))
                : val >= 1e4  ? String.format("%.2fK", val / (KILO))
                : val >= 1e3  ? String.valueOf(val.intValue())
                : val >= 1e2  ? String.format("%.2f", val)
                : String.format("%.3f", val);
    }
}
