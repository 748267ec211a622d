/*
 * Keeps the premium flag in shared preferences behind a static byte cache. Because of the cache,
 * isPremium reads storage at most once per process, and setPremium updates the cache and writes
 * through to storage. The class also supplies the billing key that GoPremiumActivity gives its
 * billing helper; the nested builder assembles that key from three pieces on each call.
 */
package com.fenrenia.android.poolwatch.premium;

import android.content.Context;
import android.content.SharedPreferences;

public class PremiumSettings {
    public static final boolean MANUAL_PREMIUM = false;
    private static final String PREFS_NAME = "ProjectSettings";
    private static final String KEY_PREMIUM = "Premium";
    public static final String SKU_PREMIUM = "premium";
    /**
     * Three-state cache: -1 means not read yet, 0 means not premium, 1 means premium.
     */
    private static byte premium = -1;

    public static boolean isPremium(Context context) {
        if (premium == -1) {
            // When no value is stored, the default MANUAL_PREMIUM applies, which is false here.
            premium = (byte) (context.getSharedPreferences(PREFS_NAME, 0).getBoolean(KEY_PREMIUM, MANUAL_PREMIUM) ? 1 : 0);
        }
        return premium == 1;
    }

    public static boolean setPremium(Context context, boolean prem) {
        // res is true when prem equals the value before this update; for example, setPremium(ctx,
        // true) for a user who is already premium returns true. Calling isPremium here also loads
        // the cache first.
        boolean res = isPremium(context) == prem;
        premium = (byte) (prem ? 1 : 0);

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0)
                .edit();
        editor.putBoolean(KEY_PREMIUM, prem);
        // commit writes synchronously, so the flag is stored before GoPremiumActivity calls
        // finish.
        editor.commit();
        return res;
    }

    public static String getInappKey() {
        return PublicKeyBuilder.getPublicKey();
    }

    private PremiumSettings() {
    }

    private static class PublicKeyBuilder {
        /**
         * Joins three pieces in order: the first literal reversed, the middle text unchanged, and
         * the last literal with each char raised by one.
         */
        static String getPublicKey() {
            return reverseString("IIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM")
                + getKeyMiddle()
                + shiftChars("8Qt.SA0UgHDh1W2ClRgQ/nNwOcNct1BEC*WvHC@P@A");
        }

        /**
         * Mirrors the array, so index i takes the char at length-1-i; "abc" becomes "cba", and an
         * empty string stays empty.
         */
        private static String reverseString(String value) {
            char[] resChars = new char[value.length()];
            char[] strChars = value.toCharArray();
            for (int i = 0; i < strChars.length; i++) {
                resChars[i] = strChars[strChars.length - 1 - i];
            }
            return new String(resChars);
        }

        /**
         * Adds one to each char value, so 'a' becomes 'b'.
         */
        private static String shiftChars(String value) {
            char[] resChars = new char[value.length()];
            char[] strChars = value.toCharArray();
            for (int i = 0; i < strChars.length; i++) {
                resChars[i] = (char) (strChars[i] + 1);
            }
            return new String(resChars);
        }

        private static String getKeyMiddle() {
            return new String("BCgKCAQEA2X+zJ3CyVYGXWTyKQb0FdhMTvk/yJCEGrp5kskLnY0ik"
                    + "dk09O7TEbAHlwI3lQUyfzZPpozzJepZYVys2b1FPPF/35cyrHCTlHZ5PQP/"
                    + "vElo1NyC2tto3JLo4eW7oaeS0RsYMX3Yu1dasI3+KWHoWorhXeaQxzmBxCL"
                    + "4GGt+yE57RviHgKce3vqCBXJuLPQnMLhJSWA2PV1EDmtdFSSQq5HNa68yML"
                    + "3rc9fyc5bRN6QdNUYlvY91Rc9yeKKcGQFtLyBzk/t1HXroB2r5fX8Yc8Rof"
                    + "ATGw1BLY4Xp/+Q/OcpWXSJ60Vu");
        }
    }
}
