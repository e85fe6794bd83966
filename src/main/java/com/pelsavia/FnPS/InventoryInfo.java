package com.pelsavia.FnPS;

/**
 * Represents an item listed in the Inventory.
 *
 */
public class InventoryInfo {
    public static enum InventoryStatus {
        AVAILABLE,
        BOUGHT,
    };

    public String mType;
    public String mPriceString;
    public float mPrice;
    public String mPurchaseSignature;
    public String mJsonPurchaseInfo; // The raw JSON representation of the purchase details.
    public InventoryStatus mStatus;
}
