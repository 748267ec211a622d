/*
 * Opens pool screens and checks what they show and store. The pools' statistics come from local
 * JSON served by serveJson, or from an Antpool API stub. Rows are compared as a map from label to
 * value through rows, and row finds one row's view by its label. Other tests cover error texts in
 * tvInfo, cached data until refresh, the edit screen's result, deletion with history and alarms,
 * and per-field renames and hiding. For notifications, a test expands a row by clicking it, looks
 * up a comparison by its sign, ticks it, enters a value and confirms with imageDone. It then
 * counts alerts through AlertsManager.
 */
package com.fenrenia.android.poolwatch.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.graphs.DbHistory;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import poolwatch.stubs.AntpoolApiServer;

/**
 * Jobs 4 to 8 on the pool screen, and its downloads (job 6).
 */
public class PoolScreenTest extends AppTest {
    /**
     * The nested worker object becomes the "Worker: name" and "Worker: alive" rows. Top-level
     * "hashrate" becomes "Hashrate", so labels start with a capital and nested levels are joined
     * with ": ".
     */
    private static final String STATS = "{\"hashrate\": 1500, \"worker\": {\"name\": \"rig1\", \"alive\": true}}";

    /**
     * tvInfo is where download failures are reported, as "Error downloading pool statistics"
     * followed by a newline and the reason.
     */
    private static String info(PoolActivity activity) {
        return activity.<android.widget.TextView>findViewById(R.id.tvInfo).getText().toString();
    }

    /**
     * Only works while the row's background is a ColorDrawable; any other drawable fails the cast.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** The comparison (checkbox and value) with the given sign in an expanded row. */
    private static ViewGroup comparison(View row, String sign) {
        // Each child of layoutFieldExt is a group whose first child is the CheckBox labelled with
        // the sign and whose second is the EditText holding the value. The search stops at the
        // first label that matches.
        ViewGroup ext = row.findViewById(R.id.layoutFieldExt);
        for (int i = 0; i < ext.getChildCount(); i++) {
            ViewGroup comp = (ViewGroup) ext.getChildAt(i);
            if (((CheckBox) comp.getChildAt(0)).getText().toString().equals(sign)) return comp;
        }
        // Also serves as an assertion: a call whose result is ignored still fails the test when
        // the row does not offer that sign.
        throw new AssertionError("no comparison " + sign);
    }

    @Test
    public void poolScreenShowsOneRowPerFlattenedField() throws Exception {
        // The pool screen's title is the pool's name.
        PoolActivity activity = openPool(addGenericPool("Main", serveJson(new AtomicReference<>(STATS))));
        assertEquals("Main", activity.getTitle().toString());
        // Map.of ignores order, so only labels and values count, not the row order.
        assertEquals(Map.of("Hashrate", "1500", "Worker: alive", "true", "Worker: name", "rig1"), rows(activity));
    }

    @Test
    public void antpoolFiguresComeFromTheSignedApiAndAWrongSecretGetsNone() throws Exception {
        // The stub answers for one account with a balance object, a hashrate object and two worker
        // rows.
        AntpoolApiServer api = new AntpoolApiServer();
        api.addAccount("miner", "KEY1", "SECRET1", "{\"balance\": 0.5}", "{\"last10m\": 7000}",
                Arrays.asList("{\"worker\": \"rig1\"}", "{\"worker\": \"rig2\"}"));
        // The system property points the app at the stub's address; the finally block stops the
        // stub even when an assertion fails.
        System.setProperty("poolwatch.antpool.api", api.start());
        try {
            PoolsManager upm = new PoolsManager(context);
            PoolAnt good = new PoolAnt(0, "miner", "KEY1", "SECRET1");
            good.setName("Good");
            // Same username and key as the good pool, with only the secret changed.
            PoolAnt wrong = new PoolAnt(0, "miner", "KEY1", "SECRET2");
            wrong.setName("Wrong");
            int goodId = upm.addUserPool(good);
            int wrongId = upm.addUserPool(wrong);

            // The worker list becomes one row per element, with its index, for example "Workers:
            // rows #1: worker" for the second worker.
            assertEquals(Map.of("Balance: balance", "0.5", "Hashrate: last10m", "7000",
                    "Workers: rows #0: worker", "rig1", "Workers: rows #1: worker", "rig2"), rows(openPool(goodId)));
            // For the wrong secret the test checks only that no balance or worker figure appears,
            // not that the screen is empty.
            Map<String, String> none = rows(openPool(wrongId));
            assertFalse(none.containsKey("Balance: balance"));
            assertFalse(none.containsValue("rig1"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void downloadErrorsShowTheirReason() throws Exception {
        // Each pair is a response body and the reason expected for it; the pool is named after the
        // reason so each case has its own pool and server.
        String[][] cases = {
                {"hello, no JSON here", "Invalid API format"},
                {"", "Empty result"},
        };
        for (String[] c : cases) {
            PoolActivity activity = openPool(addGenericPool(c[1], serveJson(new AtomicReference<>(c[0]))));
            assertEquals("Error downloading pool statistics\n" + c[1], info(activity));
        }
        // Nothing is expected to listen on port 1 of the loopback address, so the connection fails
        // and "Network error" is shown.
        assertEquals("Error downloading pool statistics\nNetwork error", info(openPool(addGenericPool("closed", "http://127.0.0.1:1/"))));
        // The space in the host name makes the address unparseable, which is reported as "Invalid
        // URI" rather than a network error.
        assertEquals("Error downloading pool statistics\nInvalid URI", info(openPool(addGenericPool("bad", "http://bad host/"))));
    }

    @Test
    public void cachedDataIsShownUntilRefresh() throws Exception {
        // Holding the body in an AtomicReference lets the test change what the server returns
        // after the first download.
        AtomicReference<String> body = new AtomicReference<>("{\"hashrate\": 1}");
        int id = addGenericPool("Main", serveJson(body));
        openPool(id);
        body.set("{\"hashrate\": 2}");
        // The second screen still shows 1 though the server now serves 2, so opening a pool reuses
        // the saved statistics.
        PoolActivity again = openPool(id);
        assertEquals("1", rows(again).get("Hashrate"));

        // Only the refresh menu item downloads again, after which the new value 2 appears.
        shadowOf(again).clickMenuItem(R.id.actionRefresh);
        awaitPoolScreen(again);
        assertEquals("2", rows(again).get("Hashrate"));
    }

    @Test
    public void editSavesAndThePoolScreenReloads() throws Exception {
        int id = addGenericPool("Old", serveJson(new AtomicReference<>("{\"hashrate\": 1}")));
        // A second server with a different key, so rows reading "Speed" prove that the edited URL
        // is the one used.
        String newUrl = serveJson(new AtomicReference<>("{\"speed\": 2}"));
        PoolActivity activity = openPool(id);

        shadowOf(activity).clickMenuItem(R.id.actionEdit);
        // The edit screen is started for a result, which is what makes the pool screen reload.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        DefinePoolActivity define = Robolectric.buildActivity(DefinePoolActivity.class, edit).setup().get();
        assertEquals("Old", ((EditText) define.findViewById(R.id.editDefinePoolName)).getText().toString());
        ((EditText) define.findViewById(R.id.editDefinePoolName)).setText("New");
        ((EditText) define.findViewById(R.id.editDefinePoolUrl)).setText(newUrl);
        define.findViewById(R.id.btnDefinePoolUrlContinue).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(define).getResultCode());

        // The two activities are built separately, so the edit result is handed back by hand with
        // receiveResult.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        awaitPoolScreen(activity);
        assertEquals("New", activity.getTitle().toString());
        assertEquals(Map.of("Speed", "2"), rows(activity));
        // The edit replaces the pool instead of adding a second one.
        assertEquals(1, new PoolsManager(context).getListOfUserPools().size());
    }

    @Test
    public void deleteRemovesThePoolAndItsHistory() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>(STATS)));
        // History is saved under the ".hashrate" key for this pool id, so deleting must clear it
        // as well.
        GenericApiEntries entries = new GenericApiEntries();
        entries.addInt(".hashrate", 1500);
        DbHistory.getInstance(context).addEntries(id, entries);
        PoolActivity activity = openPool(id);

        shadowOf(activity).clickMenuItem(R.id.actionDeleteUserPool);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes once the confirmed delete is done.
        await(activity::isFinishing);

        assertTrue(new PoolsManager(context).getListOfUserPools().isEmpty());
        // No alarm remains scheduled after the only pool is deleted.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(DbHistory.getInstance(context).getAvailableKeys(id).isEmpty());
        assertEquals(0, DbHistory.getInstance(context).getGraphHistoryData(id, ".hashrate").length);
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        // With no pools left, the list shows its add button.
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnAddPool).getVisibility());
    }

    @Test
    public void renamedAndHiddenFieldsAreKeptForTheNextVisit() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>(STATS)));
        PoolActivity activity = openPool(id);

        View hashrate = row(activity, "Hashrate");
        // Clicking a row expands it; the new name typed into editKey is applied with imageDone.
        hashrate.performClick();
        ((EditText) hashrate.findViewById(R.id.editKey)).setText("Speed");
        hashrate.findViewById(R.id.imageDone).performClick();
        // imageVisible hides the field, which drops it from the rows shown.
        row(activity, "Worker: name").findViewById(R.id.imageVisible).performClick();
        assertEquals(Map.of("Speed", "1500", "Worker: alive", "true"), rows(activity));

        ((CheckBox) activity.findViewById(R.id.cbShowHidden)).setChecked(true);
        assertEquals("rig1", rows(activity).get("Worker: name"));

        // A newly opened screen keeps the rename and the hidden field, and starts with hidden rows
        // not shown.
        assertEquals(Map.of("Speed", "1500", "Worker: alive", "true"), rows(openPool(id)));
    }

    @Test
    public void aNotificationOnAFieldTurnsItsRowRedWhenItHolds() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>(STATS)));
        PoolActivity activity = openPool(id);

        View hashrate = row(activity, "Hashrate");
        hashrate.performClick();
        ViewGroup atLeast = comparison(hashrate, "\u2265");
        // Only asserts that a numeric field offers this second comparison.
        comparison(hashrate, "\u2264");
        ((CheckBox) atLeast.getChildAt(0)).setChecked(true);
        ((EditText) atLeast.getChildAt(1)).setText("1000");
        hashrate.findViewById(R.id.imageDone).performClick();

        assertEquals(1, AlertsManager.get().getAlertsByPool(id).size());
        assertEquals(View.VISIBLE, hashrate.findViewById(R.id.imageAlert).getVisibility());
        // 1500 meets the condition set with 1000, so the row turns the ltred colour and shows its
        // alert icon.
        assertEquals(context.getColor(R.color.ltred), background(hashrate));
    }

    @Test
    public void notificationValuesMustParseAndOnlyOnePerPoolWithoutPremium() throws Exception {
        int id = addGenericPool("Main", serveJson(new AtomicReference<>(STATS)));
        PoolActivity activity = openPool(id);

        View hashrate = row(activity, "Hashrate");
        hashrate.performClick();
        ViewGroup atMost = comparison(hashrate, "\u2264");
        ((CheckBox) atMost.getChildAt(0)).setChecked(true);
        ((EditText) atMost.getChildAt(1)).setText("lots");
        hashrate.findViewById(R.id.imageDone).performClick();
        // A value that is not a number gives a toast naming the field's key path, and imageDone
        // stays visible, so the row stays open for correction.
        assertEquals("Value of .hashrate cannot be resolved.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, hashrate.findViewById(R.id.imageDone).getVisibility());
        ((EditText) atMost.getChildAt(1)).setText("2000");
        hashrate.findViewById(R.id.imageDone).performClick();
        assertEquals(1, AlertsManager.get().getAlertsByPool(id).size());

        View alive = row(activity, "Worker: alive");
        alive.performClick();
        // A true/false field offers "is false" and "is true" instead of the numeric signs.
        comparison(alive, "is false");
        ((CheckBox) comparison(alive, "is true").getChildAt(0)).setChecked(true);
        alive.findViewById(R.id.imageDone).performClick();
        // The pool already has its one notification, so a second one on another field brings up
        // the non-premium dialog and nothing is added.
        assertEquals("Non-premium account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, AlertsManager.get().getAlertsByPool(id).size());

        ((CheckBox) comparison(alive, "is true").getChildAt(0)).setChecked(false);
        alive.findViewById(R.id.imageDone).performClick();
        View name = row(activity, "Worker: name");
        name.performClick();
        // A text field offers its own pair of comparisons; the lookups only assert that they
        // exist.
        comparison(name, "=");
        comparison(name, "\u2260");

        hashrate.performClick();
        ((CheckBox) comparison(hashrate, "\u2265").getChildAt(0)).setChecked(true);
        hashrate.findViewById(R.id.imageDone).performClick();
        assertEquals(1, AlertsManager.get().getAlertsByKey(id, ".hashrate").size());
    }
}
