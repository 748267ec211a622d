/*
 * Drives the graph screen opened from the pool list over stored history. A checked field is drawn
 * in the next free colour, and the choice and colours come back on the next visit. The nonpremium
 * warning opens the premium screen. A screen without a pool, a field with no data in view or only
 * one point, and a field beyond the free colours are refused with toasts.
 */
package com.fenrenia.android.poolwatch.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.api.GenericApiEntries;
import com.fenrenia.android.poolwatch.pools.PoolsListActivity;
import com.fenrenia.android.poolwatch.premium.GoPremiumActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 10: graphs of a pool's history.
 */
public class GraphTest extends AppTest {
    private int poolId;

    /**
     * History: "old" only in a sample older than 25 hours, f1 to f6 in 11 recent samples, "one"
     * only in the last.
     */
    @Before
    public void recordHistory() {
        // The test only stores history directly through DbHistory, and never starts a download
        // service.
        poolId = addGenericPool("Main", "http://pool.example/api");
        DbHistory history = DbHistory.getInstance(context);
        GenericApiEntries old = new GenericApiEntries();
        old.addInt(".old", 1);
        history.addEntries(poolId, old);
        // Aging 26 hours puts the old sample outside the 25-hour window shown without premium.
        HistoryData.age(history, Duration.ofHours(26));
        // Sample i holds fN = i × N, for example f3 = 30 in the last one. After the loop the
        // eleven samples lie 16 to 176 minutes back, and the old one about 29 hours back.
        for (int i = 0; i < 11; i++) {
            GenericApiEntries entries = new GenericApiEntries();
            for (int f = 1; f <= 6; f++) entries.addInt(".f" + f, i * f);
            if (i == 10) entries.addInt(".one", 1);
            history.addEntries(poolId, entries);
            // The 16-minute step is longer than DbHistory's 15-minute minimum gap, so no sample is
            // dropped; HistoryTest shows a 14-minute gap being dropped.
            HistoryData.age(history, Duration.ofMinutes(16));
        }
    }

    private ActivityController<GraphActivity> openFromList() {
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        ListView pools = list.findViewById(R.id.lvAllUserPoolsList);
        // Builds the row for the first pool and taps its graph icon. The started intent is then
        // used to build GraphActivity, because Robolectric does not run the started activity
        // itself.
        pools.getAdapter().getView(0, null, pools).findViewById(R.id.imgGraph).performClick();
        Intent graph = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(GraphActivity.class, graph).setup();
    }

    private static CheckBox field(GraphActivity activity, String name) {
        ViewGroup fields = activity.findViewById(R.id.layoutFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            CheckBox cb = (CheckBox) fields.getChildAt(i);
            if (cb.getText().toString().equals(name)) return cb;
        }
        throw new AssertionError("no field " + name);
    }

    private static int color(View view) {
        // 0 stands for a box with no background, that is, one without a colour.
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void checkedFieldIsDrawnInTheNextColourAndComesBackOnTheNextVisit() {
        GraphActivity activity = openFromList().get();
        ViewGroup graph = activity.findViewById(R.id.layoutGraph);
        // The graph stays invisible until a field is checked.
        assertEquals(View.INVISIBLE, graph.getChildAt(0).getVisibility());

        field(activity, "F1").performClick();
        assertEquals(View.VISIBLE, graph.getChildAt(0).getVisibility());
        assertEquals(Color.BLUE, color(field(activity, "F1")));
        View warning = activity.findViewById(R.id.tvNonpremiumWarn);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        // Tapping the warning starts the premium screen.
        assertEquals(GoPremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        field(activity, "F2").performClick();
        assertEquals(Color.RED, color(field(activity, "F2")));

        // A second visit builds a new activity from a new tap on the list. The checked fields and
        // their colours must come back from storage.
        ActivityController<GraphActivity> again = openFromList();
        GraphActivity next = again.get();
        assertTrue(field(next, "F1").isChecked());
        assertEquals(Color.BLUE, color(field(next, "F1")));
        assertEquals(Color.RED, color(field(next, "F2")));
        // After the pause and resume, tapping F1 unchecks it, so only F2's series remains in the
        // drawn graph.
        again.pause().resume();
        field(next, "F1").performClick();
        View drawn = ((ViewGroup) next.findViewById(R.id.layoutGraph)).getChildAt(0);
        // The graph view's private series list is read by reflection to count the drawn lines.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(drawn, "series")).size());
    }

    @Test
    public void screenWithoutAPoolAndFieldsWithoutTwoPointsOrAFreeColourAreRefused() {
        // Started without the pool extra, the screen shows a toast and finishes.
        GraphActivity noPool = Robolectric.buildActivity(GraphActivity.class).create().get();
        assertTrue(noPool.isFinishing());
        // a device throws unless onCreate went through Activity.onCreate
        assertTrue(ReflectionHelpers.<Boolean>getField(noPool, "mCalled"));
        assertEquals("Failed to display graphs for this pool :(", ShadowToast.getTextOfLatestToast());
        GraphActivity activity = openFromList().get();
        // Old exists only in the sample more than 25 hours back, so without premium there is no
        // data to show.
        field(activity, "Old").performClick();
        assertEquals("There is currently no data for this field.", ShadowToast.getTextOfLatestToast());
        assertFalse(field(activity, "Old").isChecked());
        // One has a single sample, so there are not two points to draw.
        field(activity, "One").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is not enought data"));
        assertFalse(field(activity, "One").isChecked());

        // F1 to F5 take all free colours, so F6 is refused and stays unchecked.
        for (int f = 1; f <= 5; f++) field(activity, "F" + f).performClick();
        field(activity, "F6").performClick();
        assertEquals("Cannot display more fields in graph", ShadowToast.getTextOfLatestToast());
        assertFalse(field(activity, "F6").isChecked());

        // Unchecking F2 frees red, and F6 then gets red.
        field(activity, "F2").performClick();
        assertFalse(field(activity, "F2").isChecked());
        field(activity, "F6").performClick();
        assertEquals(Color.RED, color(field(activity, "F6")));
    }
}
