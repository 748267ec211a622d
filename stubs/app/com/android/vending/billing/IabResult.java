/*
 * Stand-in for the billing helper's result (see IabHelper): a response code, 0 for success.
 */
package com.android.vending.billing;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
