/*
 * Keeps each widget's settings in one private SharedPreferences file, separated by appending the
 * widget id to every key: a pool id, and a field name and icon id for slots 0 to 3.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetPrefs {

    SharedPreferences prefs;
    int widgetId;

    public WidgetPrefs(Context context, int widgetId) {
        this.widgetId = widgetId;
        prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
    }

    public void setPoolId(int id) {
        prefs.edit().putInt("PoolId" + widgetId, id).commit();
    }

    public void setItem(int item, String field, int icon) {
        // For item 2 of widget 17 the keys are "Icon2_17" and "Field2_17".
        String keySuff = item + "_" + widgetId;
        prefs.edit().putInt("Icon" + keySuff, icon).putString("Field"+keySuff, field).commit();
    }

    /**
     * Unset values read as -1 for the pool, 1 for an icon and null for a field.
     */
    public int getPoolId() { return prefs.getInt("PoolId" + widgetId, -1); }
    public int getIcon(int item) { return prefs.getInt("Icon" + item + "_" + widgetId, 1); }
    public String getField(int item) { return prefs.getString("Field" + item + "_" + widgetId, null); }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("PoolId" + widgetId);
        for (int i=0; i<4; i++) editor.remove("Icon" + i + "_" + widgetId).remove("Field" + i + "_" + widgetId);
        editor.commit();
    }

}
