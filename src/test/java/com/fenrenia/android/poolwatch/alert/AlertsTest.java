/*
 * Checks when Verificator finds an alert's condition holds for typed entries, and how
 * AlertsManager keeps alerts through save, reload and removal.
 */
package com.fenrenia.android.poolwatch.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.api.GenericApiEntries.Type;

import java.util.Collections;

import org.junit.Test;

/**
 * When a notification's condition holds, and how notifications are stored.
 */
public class AlertsTest extends AppTest {

    /**
     * The alert's type is taken from the entries, so the missing key gets whatever getType gives
     * for an absent key.
     */
    private static boolean holds(String key, Object value, int comparison) {
        GenericApiEntries entries = new GenericApiEntries();
        entries.addInt(".n", 100);
        entries.addDouble(".d", 2.5);
        entries.addString(".s", "ok");
        entries.addBool(".b", true);
        return new Verificator(entries, new Alert(1, key, value, comparison, entries.getType(key))).isNotified();
    }

    @Test
    public void eachComparisonHoldsOnlyForItsType() {
        assertTrue(holds(".n", 100, Alert.CT_LESSOREQUAL));
        assertFalse(holds(".n", 99, Alert.CT_LESSOREQUAL));
        assertTrue(holds(".d", 2.5, Alert.CT_MOREOREQUAL));
        assertFalse(holds(".d", 2.6, Alert.CT_MOREOREQUAL));
        // An integer field never holds under CT_EQUAL, even when the value matches. Equal and
        // not-equal apply to strings here.
        assertFalse(holds(".n", 100, Alert.CT_EQUAL));

        assertTrue(holds(".s", "ok", Alert.CT_EQUAL));
        assertFalse(holds(".s", "OK", Alert.CT_EQUAL));
        assertTrue(holds(".s", "no", Alert.CT_NOTEQUAL));
        assertFalse(holds(".s", "ok", Alert.CT_NOTEQUAL));

        // Boolean comparisons take no value, so null is passed.
        assertTrue(holds(".b", null, Alert.CT_TRUE));
        assertFalse(holds(".b", null, Alert.CT_FALSE));
        // A key absent from the entries never notifies.
        assertFalse(holds(".missing", 1, Alert.CT_MOREOREQUAL));
    }

    /**
     * Nulling the singleton makes init read the stored alerts again, not the ones in memory.
     */
    private AlertsManager reload() throws Exception {
        setStatic(AlertsManager.class, "instance", null);
        AlertsManager.init(context);
        return AlertsManager.get();
    }

    @Test
    public void alertsAreKeptThroughSaveReloadAndRemoval() throws Exception {
        AlertsManager.init(context);
        AlertsManager alerts = AlertsManager.get();
        alerts.add(new Alert(0, ".n", 100, Alert.CT_LESSOREQUAL, Type.Integer));
        alerts.add(new Alert(0, ".n", 200, Alert.CT_LESSOREQUAL, Type.Integer));
        alerts.add(new Alert(0, ".s", "ok", Alert.CT_EQUAL, Type.String));
        alerts.add(new Alert(1, ".b", null, Alert.CT_TRUE, Type.Boolean));
        alerts.save();

        alerts = reload();
        // Three alerts were added for pool 0, but only 2 remain. The second .n alert has the same
        // key and comparison as the first and did not replace it, since the value read back is
        // still 100.
        assertEquals(2, alerts.getAlertsByPool(0).size());
        Alert n = alerts.getAlert(0, ".n", Alert.CT_LESSOREQUAL);
        // Values come back as text, for example the int 100 as "100".
        assertEquals("100", n.value);
        assertEquals(Type.Integer, n.valueType);
        // A null value is stored as an empty string.
        assertEquals("", alerts.getAlert(1, ".b", Alert.CT_TRUE).value);

        alerts.removeAlerts(alerts.getAlertsByKey(0, ".n"));
        // This alert equals one already removed on the line above, so removing it changes nothing.
        alerts.removeAlerts(Collections.singletonList(new Alert(0, ".n", 100, Alert.CT_LESSOREQUAL, Type.Integer)));
        alerts.clearUserPoolAlerts(1);
        alerts.save();
        alerts = reload();
        // After pool 1's alerts are cleared, pool 1 no longer appears among the ids.
        assertEquals(Collections.singleton(0), alerts.getUserPoolIds());
        assertEquals(1, alerts.getAlertsByPool(0).size());
    }
}
