/*
 * Home-screen widget provider that draws nothing itself. On update it fires a PendingIntent that
 * starts UpdateWidgetService with the widget id and the layout to inflate, and on deletion it
 * wipes that widget's stored settings. Subclasses change only the layout returned by getLayoutID.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrenia.android.poolwatch.R;

public class PoolWidget extends AppWidgetProvider {

    public static final String EXTRA_APPWIDGET_LAYOUTID = "appWidgetLayoutId";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i=0; i<appWidgetIds.length; i++)
            try {
                // Sending at once starts the service for this widget; a cancelled intent is only
                // logged, and the remaining ids are still handled.
                makeUpdatePendingIntent(context, appWidgetIds[i], AppWidgetManager.ACTION_APPWIDGET_UPDATE, getLayoutID()).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            WidgetPrefs prefs = new WidgetPrefs(context, appWidgetId);
            prefs.clear();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    protected int getLayoutID() {
        return R.layout.widget_custompool;
    }

    public static PendingIntent makeUpdatePendingIntent(Context context, int appWidgetId, String action, int layoutId) {
        Intent active = new Intent(context, UpdateWidgetService.class);
        active.setAction(action);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        active.putExtra(EXTRA_APPWIDGET_LAYOUTID, layoutId);

        // The widget id in the data URI makes each widget's Intent distinct for PendingIntent
        // matching, so widgets sharing request code 0 do not overwrite each other's extras.
        Uri data = Uri.withAppendedPath(Uri.parse("countdownwidget" + "://widget/id/#"+appWidgetId), String.valueOf(appWidgetId));
        active.setData(data);

        return(PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
