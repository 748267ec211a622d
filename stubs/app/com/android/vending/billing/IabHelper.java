/*
 * Stand-in for the in-app billing helper: the store's billing service is not rebuilt here.
 * Setup succeeds, the inventory holds only the purchases that a test's own call to
 * recordPurchase recorded, the store gives no item details, and the purchase flow always answers
 * "not purchased". Answers arrive later on the main thread, as the store's would.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Set<String> purchasedSkus = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Records a purchase of the item as the store would after a payment; only tests call it.
     */
    public static void recordPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : purchasedSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        answer(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
            }
        });
    }

    /**
     * No purchase flow ever waits for an activity result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}
