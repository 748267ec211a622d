/*
 * Checks the download service run by the repeating alarm, and the history rules of DbHistory. The
 * service stores numeric fields as history, posts one notification per pool whose alert holds, and
 * removes it once the alert stops holding. It trims history older than the set length and stores
 * nothing when that length is zero. DbHistory keeps at most one sample per 15 minutes, and without
 * premium shows only the last 25 hours.
 */
package com.fenrenia.android.poolwatch.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.alert.Alert;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.api.ApiDownloadService;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.pools.PoolActivity;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.fenrenia.android.poolwatch.settings.Settings;
import com.jjoe64.graphview.GraphView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 9, the background check, and the history rules it records by.
 */
public class HistoryTest extends AppTest {

    /** Lets time pass for the history: every stored time moves back by the duration. */
    private void later(Duration duration) {
        HistoryData.age(DbHistory.getInstance(context), duration);
    }

    /**
     * Only .hashrate and .balance are numeric; the string and boolean are there to show they are
     * not recorded.
     */
    private static GenericApiEntries entries(int hashrate) {
        GenericApiEntries entries = new GenericApiEntries();
        entries.addInt(".hashrate", hashrate);
        entries.addDouble(".balance", 0.5);
        entries.addString(".name", "rig1");
        entries.addBool(".alive", true);
        return entries;
    }

    private void runService(Intent intent) {
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ApiDownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void alarmRunsTheServiceWhichRecordsHistoryAndNotifiesHoldingAlerts() throws Exception {
        AtomicReference<String> body = new AtomicReference<>("{\"hashrate\": 500, \"name\": \"rig1\"}");
        int id = addGenericPool("Main", serveJson(body));
        int second = addGenericPool("Second", serveJson(body));
        // Adding pools schedules the repeating alarm; its interval is 30 × 60 × 1000 = 1,800,000
        // ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.interval);
        // The PendingIntent's saved intent is what the alarm would send, so running the service
        // with it matches an alarm firing.
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ApiDownloadService.class.getName(), alarmIntent.getComponent().getClassName());

        AlertsManager.init(context);
        // Both pools get an alert for hashrate ≤ 1000, and the served 500 makes both hold.
        for (int pool : new int[] {id, second})
            AlertsManager.get().add(new Alert(pool, ".hashrate", 1000, Alert.CT_LESSOREQUAL, GenericApiEntries.Type.Integer));
        AlertsManager.get().save();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        runService(alarmIntent);
        await(() -> notifications.size() == 2);
        Set<Integer> opened = new HashSet<>();
        for (Notification shown : notifications.getAllNotifications()) {
            assertFalse(shadowOf(shown.contentIntent).isCanceled());
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(PoolActivity.class.getName(), tap.getComponent().getClassName());
            // Collecting the ids shows the two notifications open PoolActivity for different
            // pools, so their intents are not merged into one.
            opened.add(tap.getIntExtra(PoolActivity.EXTRA_USERPOOLID, -1));
        }
        assertEquals(Set.of(id, second), opened);
        // Only .hashrate is stored; the .name string from the same response is not.
        assertEquals(Arrays.asList(".hashrate"), DbHistory.getInstance(context).getAvailableKeys(id));

        // With 1500 above 1000 the alerts no longer hold, and the next run removes both
        // notifications.
        body.set("{\"hashrate\": 1500, \"name\": \"rig1\"}");
        runService(alarmIntent);
        await(() -> notifications.size() == 0);
    }

    @Test
    public void checksOfOneAndOfAllPoolsDropHistoryOlderThanTheSetLength() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        int id = addGenericPool("Main", serveJson(body));
        Settings.getInstance(context).setGraphHistoryLengthDays(Settings.LENGTH_DAY);
        DbHistory history = DbHistory.getInstance(context);
        history.addEntries(id, entries(1));
        // The first check names one pool by id; the second names none and covers all pools.
        Intent[] checks = {new Intent(context, ApiDownloadService.class).putExtra(ApiDownloadService.EXTRA_POOLID, id),
                new Intent(context, ApiDownloadService.class)};
        for (int i = 0; i < checks.length; i++) {
            int hashrate = 500 + i;
            body.set("{\"hashrate\": " + hashrate + "}");
            // Each round moves history back 24 h 30 min, past one day. Round 0 drops entries(1)
            // and keeps 500; round 1 drops 500 and keeps 501.
            later(Duration.ofMinutes(24 * 60 + 30));
            runService(checks[i]);
            await(() -> {
                GraphView.GraphViewData[] data = history.getGraphHistoryData(id, ".hashrate");
                // hashrate is a fresh variable in each round, so the lambda compares with that
                // round's value.
                return data.length == 1 && data[0].getY() == hashrate;
            });
        }
    }

    @Test
    public void noHistoryIsRecordedWhenItsLengthIsZero() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>("{\"hashrate\": 500}")));
        Settings.getInstance(context).setGraphHistoryLengthDays(Settings.LENGTH_ZERO);
        AlertsManager.init(context);
        // The alert is never saved, yet the service sees it through the shared AlertsManager. The
        // posted notification shows the service did run.
        AlertsManager.get().add(new Alert(id, ".hashrate", 1000, Alert.CT_LESSOREQUAL, GenericApiEntries.Type.Integer));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        runService(new Intent(context, ApiDownloadService.class));
        await(() -> notifications.size() == 1);
        assertTrue(DbHistory.getInstance(context).getAvailableKeys(id).isEmpty());
    }

    @Test
    public void onlyNumericFieldsAreSampledAtMostOncePer15Minutes() {
        DbHistory history = DbHistory.getInstance(context);
        // Pool id 3 was never added; DbHistory stores history for it anyway.
        history.addEntries(3, entries(1));
        later(Duration.ofMinutes(14));
        history.addEntries(3, entries(2));
        // The second sample came only 14 minutes after the first, so it was dropped.
        assertEquals(1, history.getGraphHistoryData(3, ".hashrate").length);
        later(Duration.ofMinutes(2));
        // This comes 16 minutes after the first stored sample, so it is kept, giving ys 1 and 3.
        history.addEntries(3, entries(3));

        HistoryData.assertYs(history.getGraphHistoryData(3, ".hashrate"), 1, 3);
        assertEquals(2, history.getGraphHistoryData(3, ".balance").length);
        // The key order is not relied on, so the keys are sorted. The .name and .alive fields are
        // missing because they are not numeric.
        assertEquals(Arrays.asList(".balance", ".hashrate"), history.getAvailableKeys(3).stream().sorted().toList());
    }

    @Test
    public void withoutPremiumOnlyTheLast25HoursAreShownAndOncePremiumTheWholeHistory() {
        DbHistory history = DbHistory.getInstance(context);
        history.addEntries(3, entries(1));
        later(Duration.ofHours(26));
        history.addEntries(3, entries(2));
        // The first sample is 26 hours old, outside the 25-hour window, so only 2 is shown.
        HistoryData.assertYs(history.getGraphHistoryData(3, ".hashrate"), 2);
        PremiumSettings.setPremium(context, true);
        // Once premium is set, the same query returns the whole history, so the premium state is
        // read at query time.
        HistoryData.assertYs(history.getGraphHistoryData(3, ".hashrate"), 1, 2);
    }
}
