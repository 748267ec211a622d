/*
 * Starts the app through the manifest's launch intent and checks the first screen. It expects the
 * pool list with both add buttons visible and the empty list hidden, a what's-new dialog whose
 * do-not-show box is stored, and no premium. It also checks that the rate dialog appears on the
 * thirteenth start and not again afterwards.
 */
package com.fenrenia.android.poolwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.fenrenia.android.poolwatch.pools.PoolsListActivity;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.fenrenia.android.poolwatch.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 1: the launcher's start.
 */
public class StartTest extends AppTest {

    /** Starts the manifest's launcher activity, as the README's start command does. */
    private Activity launch() {
        // The package manager builds this from the manifest's launcher filter; it is null if there
        // is none.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names no launcher", launch);
        Class<? extends Activity> launcher;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Drains the main looper once, so dialogs posted during start are shown.
        await(() -> true);
        return activity;
    }

    @Test
    public void launcherOpensPoolListWithAddButtonsWhatsNewAndUnpaidBilling() {
        Activity activity = launch();
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        assertTrue(activity instanceof PoolsListActivity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddPool).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddAntPool).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lvAllUserPoolsList).getVisibility());

        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new (3.4)", shadowOf(whatsNew).getTitle().toString());
        ((CheckBox) whatsNew.findViewById(R.id.cbDoNotShow)).setChecked(true);
        whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertFalse(Settings.getInstance(context).getShowWhatsNew());

        assertFalse(PremiumSettings.isPremium(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thirteenthStartOffersTheRateDialogOnce() {
        // Turns off what's-new so that only the rate dialog can appear.
        Settings.getInstance(context).setShowWhatsNew(false);
        // Settings is not reset between launches within a test, so the start count grows. None of
        // starts 1 to 12 shows a dialog.
        for (int start = 1; start <= 12; start++) {
            launch();
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        assertEquals("Do you like PoolWatch?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Clears the recorded dialog, so the null on the fourteenth start shows that no new dialog
        // appeared.
        ShadowAlertDialog.reset();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
