/*
 * Redraws one pool widget per start request. onStartCommand reads the widget and layout ids,
 * builds fresh RemoteViews with a tap handler, and updateWidget resolves the widget's pool through
 * WidgetPrefs and PoolsManager before asking ApiProvider for statistics. The result is handled on
 * mHandler, which fills up to four value slots, the pool name and the time. It then pushes the
 * views to AppWidgetManager, starts ApiDownloadService for the pool and stops the service.
 */
package com.fenrenia.android.poolwatch.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.api.ApiDownloadService;
import com.fenrenia.android.poolwatch.api.ApiProvider;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.pools.Pool;
import com.fenrenia.android.poolwatch.pools.PoolsManager;
import com.fenrenia.android.poolwatch.utils.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UpdateWidgetService extends Service {

    /**
     * Created in onStartCommand, which runs on the main thread, so the API callback's view work
     * and toasts run there; each start request replaces it.
     */
    private Handler mHandler;

    /**
     * Action carried by widget taps; it marks the update as user-triggered, which enables toasts
     * and is passed to ApiProvider.get.
     */
    public static final String ACTION_APPWIDGET_UPDATE_SHOWTOAST = "ACTION_APPWIDGET_UPDATE_SHOWTOAST";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests without a widget id are dropped; START_NOT_STICKY means a killed service is not
        // recreated just to receive a null Intent.
        if (intent == null || !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) return START_NOT_STICKY;

        int widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int layoutId = intent.getExtras().getInt(PoolWidget.EXTRA_APPWIDGET_LAYOUTID, 0);
        // Updates fired by PoolWidget use ACTION_APPWIDGET_UPDATE, so only taps show toasts.
        boolean triggeredByUser = intent.getAction().equals(ACTION_APPWIDGET_UPDATE_SHOWTOAST);

        final WidgetPrefs widgetPrefs = new WidgetPrefs(getApplicationContext(), widgetID);
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), layoutId);
        mHandler = new Handler();

        // The tap handler is set on every redraw because updateAppWidget replaces the widget's
        // views with these RemoteViews, which would otherwise carry no tap action.
        registerClickListener(widgetID, remoteViews, layoutId);
        updateWidget(widgetID, widgetPrefs, remoteViews, triggeredByUser);

        return START_NOT_STICKY;
    }

    private void updateWidget(final int widgetID, final WidgetPrefs widgetPrefs, final RemoteViews remoteViews, final boolean forceUpdate) {
        PoolsManager upm = new PoolsManager(this);
        final int poolID = widgetPrefs.getPoolId();
        // -1 is the WidgetPrefs default, meaning no pool has been chosen yet. In that case the
        // widget is not redrawn and the service stops.
        if (poolID < 0) {
            stopSelf();
            return;
        }

        // A stored pool id that no longer resolves to a pool also leaves the widget untouched.
        final Pool pool = upm.getUserPoolById(poolID);
        if (pool == null) {
            stopSelf();
            return;
        }

        if (forceUpdate) showToast("Updating...");

        ApiProvider api = new ApiProvider(pool, this, new ApiProvider.OnResultListener() {
            @Override
            public void onResult(@Nullable final GenericApiEntries result, @Nullable final String error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The finally block runs on every path, including an error or a null
                        // result. The views are then still pushed with at least the tap handler,
                        // the alert service starts and the service stops.
                        try {
                            if (error != null) {
                                if (forceUpdate) showToast(error);
                                return;
                            }

                            if (result == null) {
                                if (forceUpdate) showToast("Failed to get pool statistics");
                                return;
                            }

                            // Slots 0 to 3 map to fixed view ids. A slot with no stored field
                            // hides both its views. Otherwise the value is formatted by type, so
                            // an Integer goes through FormatUtil.getShortenedInt, and a missing
                            // value shows NO_VALUE.
                            for (int i = 0; i < 4; i++) {
                                int textViewId = getTextViewId(i);
                                int imageViewId = getImageViewId(i);
                                String field = widgetPrefs.getField(i);
                                if (field == null) {
                                    remoteViews.setViewVisibility(textViewId, View.GONE);
                                    remoteViews.setViewVisibility(imageViewId, View.GONE);
                                } else {
                                    Object value = result.get(field);
                                    String sval;
                                    if (value == null) {
                                        sval = getApplicationContext().getString(R.string.NO_VALUE);
                                    } else {
                                        GenericApiEntries.Type type = result.getType(field);
                                        if (type == GenericApiEntries.Type.Integer)
                                            sval = FormatUtil.getShortenedInt((Integer) value);
                                        else if (type == GenericApiEntries.Type.Double)
                                            sval = FormatUtil.getShortenedDouble((Double) value);
                                        else sval = value.toString();
                                    }

                                    remoteViews.setTextViewText(textViewId, sval);
                                    IconList.Icon icon = IconList.getById(widgetPrefs.getIcon(i));
                                    // An unknown icon id makes the ImageView INVISIBLE rather than
                                    // GONE, so the slot keeps its space.
                                    if (icon != null)
                                        remoteViews.setImageViewResource(imageViewId, icon.small);
                                    else remoteViews.setViewVisibility(imageViewId, View.INVISIBLE);
                                }
                            }


                            if (pool.getName() != null)
                                remoteViews.setTextViewText(R.id.tvWidgetPool_PoolName, pool.getName());

                            //update date
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            // Time of this redraw as 24-hour hours and minutes in the default time
                            // zone.
                            String time = sdf.format(Calendar.getInstance().getTimeInMillis());
                            remoteViews.setTextViewText(R.id.tvWidgetUpdateDate, time);
                        } finally {
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            appWidgetManager.updateAppWidget(widgetID, remoteViews);
                            startAlertService(poolID);
                            stopSelf();
                        }
                    }
                });
            }
        });
        // The service stops only in the callback's finally block, not after this call.
        api.get(forceUpdate);
    }

    private void startAlertService(int poolId) {
        Intent i = new Intent(this, ApiDownloadService.class);
        i.putExtra(ApiDownloadService.EXTRA_POOLID, poolId);
        startService(i);
    }

    /**
     * Item 0 and any value outside 1 to 3 fall to the default, the first slot.
     */
    private int getTextViewId(int item) {
        switch (item) {
            case 1:  return R.id.tvWidgetItem1;
            case 2:  return R.id.tvWidgetItem2;
            case 3:  return R.id.tvWidgetItem3;
            default: return R.id.tvWidgetItem0;
        }
    }

    private int getImageViewId(int item) {
        switch (item) {
            case 1:  return R.id.imgItem1;
            case 2:  return R.id.imgItem2;
            case 3:  return R.id.imgItem3;
            default: return R.id.imgItem0;
        }
    }

    private void registerClickListener(int widgetID, RemoteViews remoteViews, int layoutID) {
        // Same PendingIntent route as PoolWidget, but with the toast action and the current
        // layout, so a tap redraws with the same layout.
        remoteViews.setOnClickPendingIntent(R.id.layoutWidgetBackground, PoolWidget.makeUpdatePendingIntent(this.getApplicationContext(), widgetID, ACTION_APPWIDGET_UPDATE_SHOWTOAST, layoutID));
    }

    private void showToast(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }
}
