package com.fenrenia.android.poolwatch.graphs;

import static org.junit.Assert.assertEquals;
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

import java.time.Duration;
import java.util.Arrays;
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

    private static GenericApiEntries entries(int hashrate) {
        GenericApiEntries entries = new GenericApiEntries();
        entries.addInt(".hashrate", hashrate);
        entries.addDouble(".balance", 0.5);
        entries.addString(".name", "rig1");
        entries.addBool(".alive", true);
        return entries;
    }

    private void runService(Intent intent) {
        Robolectric.buildService(ApiDownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void alarmRunsTheServiceWhichRecordsHistoryAndNotifiesHoldingAlerts() throws Exception {
        AtomicReference<String> body = new AtomicReference<>("{\"hashrate\": 500, \"name\": \"rig1\"}");
        int id = addGenericPool("Main", serveJson(body));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.interval);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ApiDownloadService.class.getName(), alarmIntent.getComponent().getClassName());

        AlertsManager.init(context);
        AlertsManager.get().add(new Alert(id, ".hashrate", 1000, Alert.CT_LESSOREQUAL, GenericApiEntries.Type.Integer));
        AlertsManager.get().save();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        runService(alarmIntent);
        await(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PoolActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getIntExtra(PoolActivity.EXTRA_USERPOOLID, -1));
        assertEquals(Arrays.asList(".hashrate"), DbHistory.getInstance(context).getAvailableKeys(id));

        body.set("{\"hashrate\": 1500, \"name\": \"rig1\"}");
        runService(alarmIntent);
        await(() -> notifications.size() == 0);
    }

    @Test
    public void serviceForOnePoolDropsHistoryOlderThanTheSetLength() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>("{\"hashrate\": 500}")));
        Settings.getInstance(context).setGraphHistoryLengthDays(Settings.LENGTH_DAY);
        DbHistory history = DbHistory.getInstance(context);
        history.addEntries(id, entries(1));
        later(Duration.ofHours(23));
        history.addEntries(id, entries(2));
        later(Duration.ofHours(2));

        runService(new Intent(context, ApiDownloadService.class).putExtra(ApiDownloadService.EXTRA_POOLID, id));
        await(() -> history.getGraphHistoryData(id, ".hashrate").length == 2);
        assertEquals(2.0, history.getGraphHistoryData(id, ".hashrate")[0].getY(), 0);
        assertEquals(500.0, history.getGraphHistoryData(id, ".hashrate")[1].getY(), 0);
    }

    @Test
    public void noHistoryIsRecordedWhenItsLengthIsZero() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>("{\"hashrate\": 500}")));
        Settings.getInstance(context).setGraphHistoryLengthDays(Settings.LENGTH_ZERO);
        AlertsManager.init(context);
        AlertsManager.get().add(new Alert(id, ".hashrate", 1000, Alert.CT_LESSOREQUAL, GenericApiEntries.Type.Integer));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        runService(new Intent(context, ApiDownloadService.class));
        await(() -> notifications.size() == 1);
        assertTrue(DbHistory.getInstance(context).getAvailableKeys(id).isEmpty());
    }

    @Test
    public void onlyNumericFieldsAreSampledAtMostOncePer15Minutes() {
        DbHistory history = DbHistory.getInstance(context);
        history.addEntries(3, entries(1));
        later(Duration.ofMinutes(14));
        history.addEntries(3, entries(2));
        assertEquals(1, history.getGraphHistoryData(3, ".hashrate").length);
        later(Duration.ofMinutes(2));
        history.addEntries(3, entries(3));

        HistoryData.assertYs(history.getGraphHistoryData(3, ".hashrate"), 1, 3);
        assertEquals(2, history.getGraphHistoryData(3, ".balance").length);
        assertEquals(Arrays.asList(".balance", ".hashrate"), history.getAvailableKeys(3).stream().sorted().toList());
    }

    /** Samples hashrate 1, then 2 twenty-six hours later. */
    private DbHistory samples26HoursApart() {
        DbHistory history = DbHistory.getInstance(context);
        history.addEntries(3, entries(1));
        later(Duration.ofHours(26));
        history.addEntries(3, entries(2));
        return history;
    }

    @Test
    public void withoutPremiumOnlyTheLast25HoursAreShown() {
        HistoryData.assertYs(samples26HoursApart().getGraphHistoryData(3, ".hashrate"), 2);
    }

    @Test
    public void withPremiumTheWholeHistoryIsShown() {
        PremiumSettings.setPremium(context, true);
        HistoryData.assertYs(samples26HoursApart().getGraphHistoryData(3, ".hashrate"), 1, 2);
    }
}
