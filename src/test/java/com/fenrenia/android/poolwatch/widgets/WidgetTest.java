/*
 * Covers home-screen widgets from setup to display. The setup screen adds a pool through
 * DefinePoolActivity, then lists the pool's fields to choose from and asks for one icon per chosen
 * field. It finishes with RESULT_OK and stores the choices in WidgetPrefs. UpdateWidgetService
 * starts are run by hand to fill the widget view and request a download for its pool. Deleting a
 * widget through the provider drops its WidgetPrefs.
 */
package com.fenrenia.android.poolwatch.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.api.ApiDownloadService;
import com.fenrenia.android.poolwatch.pools.DefinePoolActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 13: home-screen widgets.
 */
public class WidgetTest extends AppTest {
    /**
     * Three top-level fields; "big" (25000) is shown on the widget as "25.00K".
     */
    private static final String STATS = "{\"hashrate\": 1500, \"big\": 25000, \"name\": \"rig1\"}";

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    /** Runs the widget updates that were sent (the system sends one when a widget is placed). */
    private void runWidgetUpdate() {
        // Runs queued starts one by one, only while the next one is for UpdateWidgetService. Any
        // other service left first in the queue stops the loop, so callers clear such starts
        // beforehand. At least one update must have run.
        ShadowApplication app = shadowOf((Application) context);
        int updates = 0;
        while (app.peekNextStartedService() != null
                && app.peekNextStartedService().getComponent().getClassName().equals(UpdateWidgetService.class.getName())) {
            Robolectric.buildService(UpdateWidgetService.class, app.getNextStartedService()).create().startCommand(0, 1);
            updates++;
        }
        assertTrue(updates > 0);
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first child whose text equals name; the children are assumed to be TextViews,
     * and a missing name fails the test.
     */
    private static View fieldNamed(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) return list.getChildAt(i);
        throw new AssertionError("no field " + name);
    }

    @Test
    public void setupAddsAPoolChoosesFieldsAndIconsAndTheWidgetShowsThem() throws Exception {
        String url = serveJson(new AtomicReference<>(STATS));
        // createWidget places a widget; its id goes to the setup screen in the standard appwidget
        // extra.
        int widgetId = widgets().createWidget(PoolWidget.class, R.layout.widget_custompool);
        Intent configure = new Intent(context, NewWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        NewWidgetActivity activity = Robolectric.buildActivity(NewWidgetActivity.class, configure).setup().get();
        // The add button appears only after the setup screen has loaded, so the test waits for it.
        await(() -> activity.findViewById(R.id.btnAdd) != null);

        activity.findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        DefinePoolActivity define = Robolectric.buildActivity(DefinePoolActivity.class, add).setup().get();
        ((EditText) define.findViewById(R.id.editDefinePoolName)).setText("Main");
        ((EditText) define.findViewById(R.id.editDefinePoolUrl)).setText(url);
        define.findViewById(R.id.btnDefinePoolUrlContinue).performClick();
        // The define screen's own result code is handed back, since the two activities are not
        // linked.
        shadowOf(activity).receiveResult(add, shadowOf(define).getResultCode(), null);

        ListView pools = activity.findViewById(R.id.listPools);
        assertEquals(1, pools.getAdapter().getCount());
        // Once a pool exists it is listed and the add button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btnAdd).getVisibility());
        pools.performItemClick(null, 0, 0);
        // Choosing the pool downloads its fields; the wait ends when all three fields are listed.
        await(() -> activity.findViewById(R.id.listAll) != null && ((ViewGroup) activity.findViewById(R.id.listAll)).getChildCount() == 3);

        ViewGroup all = activity.findViewById(R.id.listAll);
        // Next stays disabled until at least one field is chosen.
        assertTrue(!activity.findViewById(R.id.btnNext).isEnabled());
        fieldNamed(all, "Hashrate").performClick();
        fieldNamed(all, "Big").performClick();
        activity.findViewById(R.id.btnNext).performClick();
        // One icon page is shown per chosen field, in the order picked; choosing the icon at index
        // 1 moves to the next, and after the last one the screen finishes.
        for (String field : new String[]{"Hashrate", "Big"}) {
            await(() -> activity.findViewById(R.id.tvFieldName) != null && text(activity.getWindow().getDecorView(), R.id.tvFieldName).equals(field));
            ((ViewGroup) activity.findViewById(R.id.gridIcons)).getChildAt(1).performClick();
        }
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        runWidgetUpdate();
        await(() -> text(widgets().getViewFor(widgetId), R.id.tvWidgetPool_PoolName).equals("Main"));
        View widget = widgets().getViewFor(widgetId);
        assertEquals("1500", text(widget, R.id.tvWidgetItem0));
        assertEquals("25.00K", text(widget, R.id.tvWidgetItem1));
        // Only two fields were chosen, so the third text and the fourth image are hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.tvWidgetItem2).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.imgItem3).getVisibility());
        // The update time is shown as two digits, a colon and two digits.
        assertTrue(text(widget, R.id.tvWidgetUpdateDate).matches("\\d\\d:\\d\\d"));
        ShadowApplication app = shadowOf((Application) context);
        // Updating the widget also starts ApiDownloadService for the widget's pool; clearing the
        // queue afterwards lets runWidgetUpdate find the next update first.
        await(() -> app.peekNextStartedService() != null);
        Intent check = app.getNextStartedService();
        assertEquals(ApiDownloadService.class.getName(), check.getComponent().getClassName());
        assertEquals(new WidgetPrefs(context, widgetId).getPoolId(), check.getIntExtra(ApiDownloadService.EXTRA_POOLID, -1));
        app.clearStartedServices();

        // Tapping the widget sends another update, which shows "Updating...".
        widget.findViewById(R.id.layoutWidgetBackground).performClick();
        runWidgetUpdate();
        assertEquals("Updating...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerUpdatesEachWidgetAndRemovingOneDropsItsSettings() throws Exception {
        int poolId = addGenericPool("Small", serveJson(new AtomicReference<>(STATS)));
        int widgetId = widgets().createWidget(PoolWidget2x1.class, R.layout.widget_custompool_2x1);
        // Prefs are written directly instead of through the setup screen: pool id and one item for
        // ".name", whose third argument is the value getIcon returns.
        WidgetPrefs prefs = new WidgetPrefs(context, widgetId);
        prefs.setPoolId(poolId);
        prefs.setItem(0, ".name", 3);

        // Calling onUpdate directly is enough to queue an update for the given widget.
        new PoolWidget2x1().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
        runWidgetUpdate();
        await(() -> text(widgets().getViewFor(widgetId), R.id.tvWidgetItem0).equals("rig1"));

        new PoolWidget2x1().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // After deletion the prefs give -1 for the pool and 1 for icon 0, the values read when
        // nothing is stored.
        assertEquals(-1, new WidgetPrefs(context, widgetId).getPoolId());
        assertEquals(1, new WidgetPrefs(context, widgetId).getIcon(0));
    }
}
