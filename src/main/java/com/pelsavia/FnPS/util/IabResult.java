package com.pelsavia.FnPS.util;

/**
 * The result of a billing operation: the billing service's response code, or one of IabHelper's own.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
