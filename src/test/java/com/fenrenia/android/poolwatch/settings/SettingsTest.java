/*
 * Opens settings from the pool list's menu and checks the graph-history length radio group: it has
 * seven choices and "3 months" is ticked when nothing is stored. A click stores its length at once
 * through Settings, and a newly opened settings screen reads back the stored choice.
 */
package com.fenrenia.android.poolwatch.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.pools.PoolsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 11: how long graph history is kept.
 */
public class SettingsTest extends AppTest {

    /**
     * Returns the label of the ticked radio button; it needs one button ticked, since no ticked id
     * finds no view.
     */
    private static String checked(SettingsActivity activity) {
        RadioGroup group = activity.findViewById(R.id.radioHistoryLength);
        return ((RadioButton) activity.findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }

    @Test
    public void menuSettingsShowsTheStoredHistoryLengthAndStoresAChoice() {
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        shadowOf(list).clickMenuItem(R.id.actionSettings);
        Intent intent = shadowOf(list).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        RadioGroup group = activity.findViewById(R.id.radioHistoryLength);
        // The default shown before any choice is stored is "3 months".
        assertEquals(7, group.getChildCount());
        assertEquals("3 months", checked(activity));
        ((RadioButton) group.getChildAt(2)).performClick();
        assertEquals(Settings.LENGTH_WEEK, Settings.getInstance(context).getGraphHistoryLengthDays());
        ((RadioButton) group.getChildAt(6)).performClick();
        assertEquals(Settings.LENGTH_UNLIMITED, Settings.getInstance(context).getGraphHistoryLengthDays());

        // A new settings screen ticks "Unlimited", so the choice was stored and not just shown.
        assertEquals("Unlimited", checked(Robolectric.setupActivity(SettingsActivity.class)));
    }
}
