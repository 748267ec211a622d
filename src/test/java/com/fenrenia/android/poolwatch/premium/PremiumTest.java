/*
 * Covers buying premium through IabHelper and what the PremiumSettings flag unlocks. On an unpaid
 * store the buy button ends in a "not purchased" toast. A recorded purchase is picked up when the
 * pool list starts, which sets the flag and makes the list restart itself. A flag with no purchase
 * behind it is cleared on the same start. With premium, the go-pro menu item goes away, a fourth
 * pool and a repeated URL can be added, and a field can carry more than one notification.
 */
package com.fenrenia.android.poolwatch.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.fenrenia.android.poolwatch.AppTest;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.pools.DefinePoolActivity;
import com.fenrenia.android.poolwatch.pools.PoolActivity;
import com.fenrenia.android.poolwatch.pools.PoolsListActivity;
import com.fenrenia.android.poolwatch.pools.PoolsManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 12: going premium, and what premium lifts.
 */
public class PremiumTest extends AppTest {

    /**
     * Starts the pool list and lets its start-up work finish through await, where the purchase
     * check is expected to run.
     */
    private PoolsListActivity startList() {
        PoolsListActivity list = Robolectric.setupActivity(PoolsListActivity.class);
        await(() -> true);
        return list;
    }

    @Test
    public void buyButtonAnswersNotPurchasedFromTheUnpaidStore() {
        GoPremiumActivity activity = Robolectric.setupActivity(GoPremiumActivity.class);
        await(() -> true);
        // The unpaid store gives no price, so the price label stays empty while the buy button is
        // still enabled.
        assertEquals("", activity.<TextView>findViewById(R.id.tvPrice).getText().toString());
        View buy = activity.findViewById(R.id.btnGoPremium);
        assertTrue(buy.isEnabled());
        buy.performClick();
        await(() -> true);
        assertEquals("Item was not purchased", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumSettings.isPremium(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecordedPurchaseMakesTheAppPremiumWithItsMenuAndNoPoolCap() {
        for (int i = 0; i < 3; i++) addGenericPool("Pool " + i, "http://pool.example/" + i);
        // The purchase is recorded before the list starts, so the start-up check finds it.
        IabHelper.recordPurchase(PremiumSettings.SKU_PREMIUM);
        PoolsListActivity list = startList();
        assertTrue(PremiumSettings.isPremium(context));
        // On finding the purchase the list finishes and starts a new PoolsListActivity, which then
        // shows the premium menu.
        assertTrue(list.isFinishing());
        assertEquals(PoolsListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        PoolsListActivity restarted = startList();
        assertNull(shadowOf(restarted).getOptionsMenu().findItem(R.id.actionGoPro));
        assertNotNull(shadowOf(restarted).getOptionsMenu().findItem(R.id.actionSettings));
        shadowOf(restarted).clickMenuItem(R.id.actionAddNewUserPool);
        // With three pools stored, the add menu now shows the pool-type chooser instead of the
        // non-premium dialog.
        assertEquals("Select your pool", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        DefinePoolActivity define = Robolectric.setupActivity(DefinePoolActivity.class);
        ((EditText) define.findViewById(R.id.editDefinePoolName)).setText("Again");
        ((EditText) define.findViewById(R.id.editDefinePoolUrl)).setText("http://pool.example/0");
        define.findViewById(R.id.btnDefinePoolUrlContinue).performClick();
        assertEquals(4, new PoolsManager(context).getListOfUserPools().size());
    }

    @Test
    public void premiumAllowsMoreThanOneNotificationPerPool() throws Exception {
        // The flag is set directly, without starting the list, so no purchase check clears it
        // here.
        PremiumSettings.setPremium(context, true);
        int id = addGenericPool("Main", serveJson(new AtomicReference<>("{\"hashrate\": 1500}")));
        PoolActivity activity = openPool(id);
        View row = row(activity, "Hashrate");
        row.performClick();
        ViewGroup ext = row.findViewById(R.id.layoutFieldExt);
        // Ticks the first two comparisons of the expanded row, each with value 1000, giving two
        // alerts for the pool.
        for (int i = 0; i < 2; i++) {
            ViewGroup comparison = (ViewGroup) ext.getChildAt(i);
            ((CheckBox) comparison.getChildAt(0)).setChecked(true);
            ((EditText) comparison.getChildAt(1)).setText("1000");
        }
        row.findViewById(R.id.imageDone).performClick();
        assertEquals(2, AlertsManager.get().getAlertsByPool(id).size());
    }

    @Test
    public void billingCheckTakesPremiumAwayWhenTheStoreHoldsNoPurchase() {
        // Premium is set but the store holds no purchase, so the check at start clears the flag
        // and restarts the list.
        PremiumSettings.setPremium(context, true);
        PoolsListActivity list = startList();
        assertFalse(PremiumSettings.isPremium(context));
        assertTrue(list.isFinishing());
        // The list started afterwards shows the go-pro item again.
        assertNotNull(shadowOf(startList()).getOptionsMenu().findItem(R.id.actionGoPro));
    }
}
