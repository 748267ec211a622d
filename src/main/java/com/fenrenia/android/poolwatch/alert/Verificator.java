/*
 * Checks one alert against a downloaded set of API entries. isNotified looks up the alert's key,
 * picks a comparison by the entry's reported type and stores the value it found. getActualValue
 * then returns that value, so it is meaningful only after isNotified. Any exception on the way,
 * such as an unparsable number, is printed and the check counts as not triggered.
 */
package com.fenrenia.android.poolwatch.alert;

import com.fenrenia.android.poolwatch.api.GenericApiEntries;

public class Verificator {
    private GenericApiEntries apiEntries;
    private Alert alert;
    private Object actualValue;

    public Verificator(GenericApiEntries apiEntries, Alert alert) {
        this.apiEntries = apiEntries;
        this.alert = alert;
    }

    public boolean isNotified() {
        boolean result = false;

        try {
            actualValue = apiEntries.get(alert.key);
            if (actualValue != null) {
                GenericApiEntries.Type type = apiEntries.getType(alert.key);

                switch(type) {
                    case Integer:
                    case Double:
                        // Integer and Double entries are both compared as doubles: entry "12"
                        // against threshold "10.5" with CT_MOREOREQUAL gives 12.0 >= 10.5, which
                        // is true.
                        result = verifyNumber(Double.valueOf(actualValue.toString()));
                        break;
                    case String:
                        result = verifyString(actualValue.toString());
                        break;
                    case Boolean:
                        result = verifyBoolean(Boolean.valueOf(actualValue.toString()));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Only CT_LESSOREQUAL and CT_MOREOREQUAL apply to numbers; any other code gives false.
     */
    private boolean verifyNumber(Double entryVal) {
        boolean result = true;
        Double alertVal = Double.valueOf(alert.value);

        if (alert.comparisonType == Alert.CT_LESSOREQUAL) {
            if (!(entryVal <= alertVal)) {
                result = false;
            }
        } else if (alert.comparisonType == Alert.CT_MOREOREQUAL) {
            if (!(entryVal >= alertVal)) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    private boolean verifyString(String entryVal) {
        boolean result = true;
        String alertVal = alert.value;

        // compareTo gives exact, case-sensitive equality here.
        if (alert.comparisonType == Alert.CT_EQUAL) {
            if (alertVal.compareTo(entryVal) != 0) {
                result = false;
            }
        } else if (alert.comparisonType == Alert.CT_NOTEQUAL) {
            if (alertVal.compareTo(entryVal) == 0) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Boolean.valueOf returns the shared TRUE or FALSE instance, so == works here; any text other
     * than "true", ignoring case, reads as false.
     */
    private boolean verifyBoolean(Boolean entryVal) {
        return ((alert.comparisonType == Alert.CT_TRUE) && (entryVal == Boolean.TRUE)) ||
                ((alert.comparisonType == Alert.CT_FALSE) && (entryVal == Boolean.FALSE));
    }

    public Object getActualValue() {
        return actualValue;
    }
}
