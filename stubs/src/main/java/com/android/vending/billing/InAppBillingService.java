package com.android.vending.billing;

import android.content.Intent;
import android.os.Binder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (bound through the action
 * "com.android.vending.billing.InAppBillingService.BIND"), which is not rebuilt: a plain store handed to
 * bindService as a local binder. It lists the items its caller puts in its catalogue, owns nothing and answers
 * every purchase unpaid (cancelled), unless its caller's pay() makes an item paid: then the purchase JSON is
 * signed (SHA1withRSA) with the private key given to pay() and the item is owned until it is consumed.
 */
public class InAppBillingService extends Binder {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> catalogue = new HashMap<>();
    private final Map<String, PrivateKey> paid = new HashMap<>();
    // purchase token -> item type, purchase JSON, signature
    private final Map<String, String[]> owned = new HashMap<>();

    public void addItem(String sku, String type, String price, long priceMicros) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceMicros));
    }

    public void pay(String sku, PrivateKey key) {
        paid.put(sku, key);
    }

    /** The JSON details of the catalogue's items of this type among skus. */
    public List<String> getSkuDetails(String type, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject item = catalogue.get(sku);
            if (item != null && type.equals(item.optString("type"))) {
                details.add(item.toString());
            }
        }
        return details;
    }

    /** The owned purchases of this type: {purchase JSON, signature}. */
    public List<String[]> getPurchases(String type) {
        List<String[]> purchases = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                purchases.add(new String[] {purchase[1], purchase[2]});
            }
        }
        return purchases;
    }

    /** What the buy screen hands back to the activity: RESPONSE_CODE, and the signed purchase when paid. */
    public Intent buy(String sku, String type, String developerPayload) throws GeneralSecurityException, JSONException {
        PrivateKey key = paid.get(sku);
        if (key == null) {
            return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("productId", sku).put("purchaseState", 0).put("purchaseToken", token)
                .put("developerPayload", developerPayload).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] {type, json, signature});
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    public int consumePurchase(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
