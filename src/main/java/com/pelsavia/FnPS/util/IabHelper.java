/*
 * Connects to the in-app billing service, queries it, buys through it and consumes purchases,
 * checking every signed purchase against the app's public key. startSetup binds and stores the
 * service, and every other operation first checks through checkSetupDone that it is present.
 * queryInventoryAsync fills an Inventory with owned purchases and, when asked, item details.
 * launchPurchaseFlow stores the request code and listener, then passes the service's answer to
 * handleActivityResult, which clears them and reports the verified purchase. consumeAsync consumes
 * purchases by token. All operations call their listeners synchronously. dispose unbinds and
 * clears the service and any pending purchase listener.
 */
package com.pelsavia.FnPS.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.pelsavia.FnPS.FnPLog;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service: binds to it, lists its items and the purchases the user owns,
 * runs the purchase flow and consumes purchases. The service answers in process, so each listener hears its
 * result before the call returns. Every purchase is checked against the app's base64 RSA public key
 * (SHA1withRSA): a purchase that fails the check is not taken.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, so they cannot be confused with the service's codes,
     * which are 0 and above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private Context mContext;
    private String mSignatureBase64;
    private ServiceConnection mServiceConn;
    /**
     * This is set once the service connects. It goes back to null on disconnect or dispose, after
     * which checkSetupDone throws.
     */
    private InAppBillingService mService;
    /**
     * This field and mPurchaseListener describe the one pending purchase; a new launchPurchaseFlow
     * replaces them.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void setPublicKey(String key) {
        mSignatureBase64 = key;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the local InAppBillingService binder is accepted. Any other binder, or
                // null, leaves mService null and reports BILLING_UNAVAILABLE (3).
                mService = service instanceof InAppBillingService ? (InAppBillingService) service : null;
                if (mService == null) {
                    FnPLog.e(TAG, "Billing service unavailable");
                }
                listener.onIabSetupFinished(new IabResult(mService != null ?
                        BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = serviceConn;
        } else {
            // When bindService fails, the callback is called directly with null, so the listener
            // still hears exactly once, with code 3. mServiceConn stays null, so dispose does not
            // unbind.
            serviceConn.onServiceConnected(null, null);
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) {
        // This throws IllegalStateException before the listener is called if setup has not
        // succeeded.
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        IabResult result = queryItems(inv, ITEM_TYPE_INAPP, querySkuDetails ? moreSkus : null);
        if (result.isSuccess() && moreSubsSkus != null) {
            // Subscriptions are queried only if the in-app query succeeded and moreSubsSkus is
            // non-null, so a null list skips owned subscriptions too. With querySkuDetails false,
            // only purchases are read.
            result = queryItems(inv, ITEM_TYPE_SUBS, querySkuDetails ? moreSubsSkus : null);
        }
        listener.onQueryInventoryFinished(result, inv);
    }

    private IabResult queryItems(Inventory inv, String itemType, List<String> skus) {
        try {
            for (String[] owned : mService.getPurchases(itemType)) {
                // Purchases that fail the signature check are skipped, and a later purchase with
                // the same sku replaces an earlier one in the map.
                if (verifyPurchase(owned[0], owned[1])) {
                    Purchase purchase = new Purchase(itemType, owned[0], owned[1]);
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                }
            }
            if (skus != null) {
                for (String json : mService.getSkuDetails(itemType, skus)) {
                    SkuDetails details = new SkuDetails(json);
                    inv.mSkuMap.put(details.getSku(), details);
                }
            }
        } catch (JSONException e) {
            FnPLog.e(TAG, "Bad response from billing service: " + e.getMessage());
            // Whatever was added to inv before the bad JSON stays there, so callers should check
            // the result before trusting the inventory.
            return new IabResult(IABHELPER_BAD_RESPONSE);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK);
    }

    /**
     * The store's answer comes back as the buy screen's result would, through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws GeneralSecurityException, JSONException {
        checkSetupDone("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The service's Intent is treated as a successful activity result, so the listener is
        // called before this method returns.
        handleActivityResult(requestCode, Activity.RESULT_OK, mService.buy(sku, ITEM_TYPE_INAPP, extraData));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return lets the caller route other activity results elsewhere; a result that
        // arrives when no purchase is pending is also refused.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so a repeated delivery of the same result
        // is ignored and the listener can start another purchase.
        mPurchaseListener = null;
        int response = resultCode == Activity.RESULT_OK ?
                data.getIntExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE) : BILLING_RESPONSE_RESULT_USER_CANCELED;
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (verifyPurchase(json, signature)) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                } else {
                    // When the signature does not match, the purchase is reported as null with
                    // code -1003.
                    response = IABHELPER_VERIFICATION_FAILED;
                }
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            // Results line up with purchases by index; each uses the purchase's token.
            results.add(new IabResult(mService.consumePurchase(purchase.mToken)));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    private void checkSetupDone(String operation) {
        if (mService == null) {
            throw new IllegalStateException("Billing is not set up, cannot " + operation);
        }
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every check. A bad key, bad base64, null data or bad signature
            // throws, is logged and leads to false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
        } catch (Exception e) {
            FnPLog.e(TAG, "Purchase signature check failed: " + e.getMessage());
        }
        FnPLog.w(TAG, "Purchase signature does not match, purchase not taken: " + signedData);
        return false;
    }
}
