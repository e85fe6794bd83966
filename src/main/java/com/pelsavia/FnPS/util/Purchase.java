/*
 * Parses a purchase's JSON once, on construction, and keeps the raw JSON and the signature
 * alongside the parsed fields. A missing productId, purchaseState or purchaseToken throws
 * JSONException, which IabHelper turns into IABHELPER_BAD_RESPONSE.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    String mItemType;
    String mSku;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.getString("productId");
        mPurchaseState = o.getInt("purchaseState");
        // The token is what IabHelper.consumeAsync passes to the service to consume this purchase.
        mToken = o.getString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
