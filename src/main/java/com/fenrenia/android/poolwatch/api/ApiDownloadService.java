/*
 * Refreshes pool data in the background and turns it into alert notifications. Each start reads a
 * pool id, or -1 for every pool, and runs a worker thread that asks ApiProvider for each pool's
 * entries. The result callback stores the entries in graph history when that is enabled. It then
 * checks every alert of the pool with Verificator and either posts its notification or cancels it.
 * The thread then trims graph history to the configured length and stops the service.
 */
package com.fenrenia.android.poolwatch.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fenrenia.android.poolwatch.alert.Alert;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.alert.NotificationBuilder;
import com.fenrenia.android.poolwatch.alert.Verificator;
import com.fenrenia.android.poolwatch.graphs.DbHistory;
import com.fenrenia.android.poolwatch.pools.Pool;
import com.fenrenia.android.poolwatch.pools.PoolsManager;
import com.fenrenia.android.poolwatch.settings.Settings;

import java.util.List;

public class ApiDownloadService extends Service {
    public static final String EXTRA_POOLID = "PoolId";
    public static final String EXTRA_USE_CACHED_DATA = "UseCachedData";

    private static final String LOG_TAG = ApiDownloadService.class.getSimpleName();

    private PoolsManager upm;
    private NotificationBuilder notifBuilder;
    private AlertsManager alertsManager;

    /**
     * Binding is not offered; all work arrives through onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // init does nothing after the first call, so repeating it on every start is harmless; the
        // other fields are replaced on each start. The cache flag is kept per start, as an earlier
        // start's threads may still run.
        AlertsManager.init(getApplicationContext());
        alertsManager = AlertsManager.get();
        upm = new PoolsManager(this);
        notifBuilder = new NotificationBuilder(this);
        // A missing pool extra gives -1, which selects the branch that processes every pool.
        final int upId = intent.getIntExtra(EXTRA_POOLID, -1);
        final boolean useCachedData = intent.getBooleanExtra(EXTRA_USE_CACHED_DATA, false);

        Log.d(LOG_TAG, "Service started for pool " + upId);

        Thread thread;

        // Both branches trim old graph values to the set history length.
        if (upId != -1) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If this yields null, ApiProvider reports an error, which the listener below
                    // ignores because it acts only on a non-null result.
                    Pool pool = upm.getUserPoolById(upId);
                    processPoolApi(pool, useCachedData);
                    cleanOldValues();

                    // end service
                    stopSelf();
                }
            });
        } else {
            thread = new Thread(new Runnable() {
                public void run() {
                    List<Pool> pools = upm.getListOfUserPools();
                    for (Pool pool : pools) {
                        processPoolApi(pool, useCachedData);
                    }
                    cleanOldValues();

                    // end service
                    stopSelf();
                }
            });
        }

        thread.start();

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    private void cleanOldValues() {
        // clean old values in graphs
        DbHistory dbHistory = DbHistory.getInstance(getApplicationContext());
        int historyLen = Settings.getInstance(ApiDownloadService.this).getGraphHistoryLengthDays();
        dbHistory.cleanOldValues(historyLen);
    }

    private void processPoolApi(final Pool pool, boolean useCachedData) {
        ApiProvider provider = new ApiProvider(pool, this, new ApiProvider.OnResultListener() {
            @Override
            public void onResult(@Nullable GenericApiEntries result, @Nullable String error) {
                if (result != null) {
                    try {

                        // add values to historygraph db if graph history length is not 0
                        int graphHistoryDays = Settings.getInstance(ApiDownloadService.this).getGraphHistoryLengthDays();
                        // A history length of 0 days turns off storing entries for graphs.
                        if (graphHistoryDays != 0) {
                            DbHistory dbHistory = DbHistory.getInstance(getApplicationContext());
                            dbHistory.addEntries(pool.getId(), result);
                        }

                        // get alerts for this pool
                        List<Alert> alerts = alertsManager.getAlertsByPool(pool.getId());
                        // Each alert either posts or cancels. A triggered alert notifies only
                        // once, because NotificationBuilder skips tags it has already recorded. A
                        // failed check clears that record, so the same alert can notify again
                        // later.
                        for (Alert alert : alerts) {
                            Verificator verif = new Verificator(result, alert);
                            if (verif.isNotified()) {
                                notifBuilder.addNotification(pool, alert, verif.getActualValue());
                            } else {
                                notifBuilder.cancelNotificationIfExists(alert);
                            }
                        }
                    } catch (Exception e) {
                        // An exception here skips this pool's remaining alerts; other pools are
                        // handled in their own callbacks.
                        e.printStackTrace();
                    }
                }
            }
        });
        // The flag is inverted: useCachedData true means forceDownload false.
        provider.get(!useCachedData);
    }
}
