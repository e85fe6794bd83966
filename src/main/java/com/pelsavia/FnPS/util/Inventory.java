package com.pelsavia.FnPS.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store lists and the purchases the user owns, by sku.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
