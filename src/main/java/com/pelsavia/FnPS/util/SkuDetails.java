/*
 * Parses an item's JSON once, on construction. productId, type, price and price_amount_micros must
 * all be present, or JSONException is thrown and the whole inventory query fails.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item as the store lists it.
 */
public class SkuDetails {
    String mSku;
    String mType;
    String mPrice;
    long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mType = o.getString("type");
        mPrice = o.getString("price");
        // There are 1,000,000 micros to a currency unit, so 990000 means 0.99.
        mPriceAmountMicros = o.getLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
