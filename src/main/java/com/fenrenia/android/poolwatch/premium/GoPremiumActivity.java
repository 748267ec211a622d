/*
 * Shows the premium purchase screen. onCreate disables the buy button and starts the billing
 * helper setup; when setup calls back, the button is enabled and the helper is asked for details
 * of the premium SKU, so onQueryInventoryFinished can show its price. A click launches the
 * purchase flow. Its outcome reaches onActivityResult, which must pass it to the helper first, and
 * the helper then calls the purchase listener, which stores the premium flag and closes the screen
 * on success. onDestroy disposes the helper that onCreate created.
 */
package com.fenrenia.android.poolwatch.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.R;

import java.util.ArrayList;

public class GoPremiumActivity extends AdActivity implements IabHelper.QueryInventoryFinishedListener {
    IabHelper iabHelper;
    /**
     * Product list for the inventory query; it holds only the premium SKU, so only that price can
     * be shown.
     */
    private static final ArrayList<String> SKUS = new ArrayList<String>();
    static {
        SKUS.add(PremiumSettings.SKU_PREMIUM);
    }

    private IabHelper.OnIabPurchaseFinishedListener iabPurchasedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Success is not enough on its own: the returned purchase must also be the premium SKU
            // before the flag is stored. Any other outcome only shows a toast and leaves the
            // screen open.
            if (result.isSuccess() && info.getSku().equals(PremiumSettings.SKU_PREMIUM)) {
                PremiumSettings.setPremium(GoPremiumActivity.this, true);
                finish();
            } else {
                Toast.makeText(GoPremiumActivity.this, "Item was not purchased", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gopro);
        final Button btnGoPremium = (Button)findViewById(R.id.btnGoPremium);
        // Stays disabled until billing setup calls back, so a click cannot reach
        // launchPurchaseFlow before the helper has started.
        btnGoPremium.setEnabled(false);

        iabHelper = new IabHelper(this, PremiumSettings.getInappKey());
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                btnGoPremium.setEnabled(true);
                iabHelper.queryInventoryAsync(true, SKUS, GoPremiumActivity.this);
            }
        });

        btnGoPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The result of this flow comes back through onActivityResult, which hands it
                    // to the helper, and the helper then calls iabPurchasedListener.
                    iabHelper.launchPurchaseFlow(GoPremiumActivity.this, PremiumSettings.SKU_PREMIUM, 0, iabPurchasedListener);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs after setContentView, so the base class's onCreate works with this layout already
        // set.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        iabHelper.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true when it has handled the result of its own purchase flow; only
        // other results reach the base class.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // The price is set only when the query succeeded and details for the premium SKU exist;
        // otherwise tvPrice keeps the text from the layout.
        if (result.isSuccess() && inv != null) {
            if (inv.hasDetails(PremiumSettings.SKU_PREMIUM)) {
                SkuDetails sku = inv.getSkuDetails(PremiumSettings.SKU_PREMIUM);
                if (sku != null) {
                    TextView tvPrice = (TextView)findViewById(R.id.tvPrice);
                    tvPrice.setText(sku.getPrice());
                }
            }
        }
    }
}
