package com.fenrenia.android.poolwatch.alert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton holding all alerts in memory; add and clear change only the list, and nothing reaches
 * preferences until save() is called.
 */
public class AlertsManager {
    private final static String PREF_ALERTS = "Alerts";
    private final static String KEY_COUNT = "Count";
    private final static String KEY_ALERT = "Alert";

    private static AlertsManager instance = null;

    private SharedPreferences prefs;
    private List<Alert> alerts;
    /**
     * Mirrors the number of alerts and is the count save() writes; every add or remove must update
     * it together with the list.
     */
    private int count;

    /**
     * Private constructor, singleton pattern with static init/get methods
     * @param context Context
     */
    private AlertsManager(Context context) {
        prefs = context.getSharedPreferences(PREF_ALERTS, Context.MODE_PRIVATE);

        // read alerts settings
        loadAlerts();
    }

    /**
     * Init this manager
     * @param context context object
     */
    public static void init(Context context) {
        // Only the first call creates the instance; later calls and their contexts are ignored.
        if (instance == null) {
            instance = new AlertsManager(context);
        }
    }

    private void loadAlerts() {
        // Stored as "Count" plus one string per alert under "Alert0" to "Alert{Count-1}"; an
        // absent entry is skipped.
        count = prefs.getInt(KEY_COUNT, 0);
        alerts = new ArrayList<>(count);

        for(int i = 0; i < count; i++) {
            String salert = prefs.getString(KEY_ALERT + i, null);
            Alert alert = Alert.readFromString(salert);
            if (alert != null) {
                alerts.add(alert);
            }
        }
    }

    /**
     * Save alerts to preferences
     */
    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        int i;
        // The old count is read first so every previously stored key is removed. For example, with
        // 5 stored and 3 now, Alert3 and Alert4 are removed, and Alert0 to Alert2 are rewritten
        // because a later put on the same key in this editor replaces the removal.
        int oldCount = prefs.getInt(KEY_COUNT, 0);

        // remove all old alerts
        for(i = 0; i < oldCount; i++) {
            editor.remove(KEY_ALERT + i);
        }

        // write all new alerts
        editor.putInt(KEY_COUNT, count);
        for(i = 0; i < count; i++) {
            editor.putString(KEY_ALERT + i, alerts.get(i).writeToString());
        }

        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Returns instance of this manager
     * @return Manager
     */
    public static AlertsManager get() {
        if (instance == null) {
            throw new IllegalStateException("AlertsManager not initialized");
        }

        return instance;
    }

    /**
     * Adds new Alert
     * @param alert alert to add
     */
    public void add(Alert alert) {
        // contains uses Alert.equals, so an alert differing only in value is not added and the
        // existing one stays.
        if (!alerts.contains(alert)) {
            alerts.add(alert);
            count++;
        }
    }

    /**
     * Clears all alerts for specified user pool
     * @param userPoolId userPoolId to clear
     */
    public void clearUserPoolAlerts(int userPoolId) {
        // The iterator's remove is used so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<Alert> it = alerts.iterator();
        while(it.hasNext()) {
            if (it.next().userPoolId == userPoolId) {
                it.remove();
                count--;
            }
        }
    }

    /**
     * Removes alerts in list and saves the rest
     * @param list alerts to remove
     */
    public void removeAlerts(List<Alert> list) {
        if (list != null) {
            for(Alert a : list) {
                // Matching uses Alert.equals: pool, key and comparison type. Only a removed alert
                // lowers the count.
                if (alerts.remove(a))
                    count--;
            }
            save();
        }
    }

    /**
     * Return one specified alert, if exists
     * @param userPoolId
     * @param key
     * @param comparisonType
     * @return Alert or null (if N/A)
     */
    public Alert getAlert(int userPoolId, String key, int comparisonType) {
        Alert res = null;

        for(Alert a : alerts) {
            // The key argument must not be null, since compareTo is called with it.
            if ((a.userPoolId == userPoolId) && (0 == a.key.compareTo(key)) && (a.comparisonType == comparisonType)) {
                res = a;
                break;
            }
        }

        return res;
    }

    /**
     * Returns all Alerts by API entry key in specified user pool
     * @param userPoolId
     * @param key entry key
     * @return List of Alerts, empty if none
     */
    public List<Alert> getAlertsByKey(int userPoolId, String key) {
        List<Alert> result = new ArrayList<Alert>(2);
        for(Alert a : alerts) {
            if ((a.userPoolId == userPoolId) && (0 == a.key.compareTo(key)) ) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Returns user pool ids which have defined at least one alert
     * @return List poolIds
     */
    public Set<Integer> getUserPoolIds() {
        Set<Integer> res = new HashSet<>();
        for(Alert alert : alerts) {
            res.add(alert.userPoolId);
        }

        return res;
    }

    /**
     * Returns list of alerts in given user pool
     * @param userPoolId id of user pool
     * @return List of alerts
     */
    public List<Alert> getAlertsByPool(int userPoolId) {
        List<Alert> res = new ArrayList<>();
        for(Alert a : alerts) {
            if (a.userPoolId == userPoolId) {
                res.add(a);
            }
        }

        return res;
    }
}
