/*
 * Robolectric tests of DaydreamPurchaseManager against an in-memory InAppBillingService, which is
 * bound under the Play store's component name. Purchases are signed with a fresh RSA key pair, and
 * the manager receives the public half in Base64. ShadowDaydreamPurchaseManager.keys lists the
 * skus to query. The tests count the entries in its updated list, one per reported inventory
 * change. A Handler on the main looper delivers purchase results back to the manager, so each
 * purchase completes only when that looper is idled.
 */
package com.pelsavia.FnPS;

import static com.pelsavia.FnPS.InventoryInfo.InventoryStatus.AVAILABLE;
import static com.pelsavia.FnPS.InventoryInfo.InventoryStatus.BOUGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import engine.ShadowDaydreamPurchaseManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDaydreamPurchaseManager.class)
public class DaydreamPurchaseManagerTest {
    /**
     * One store per test, shared by every start() call, so a payment made before a restart is
     * still listed by the next manager.
     */
    private final InAppBillingService store = new InAppBillingService();
    private KeyPair keys;
    private DaydreamPurchaseManager manager;

    @Before
    public void setUp() throws Exception {
        // A new key per test. Only signatures made with its private half pass the manager's check.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The price is listed as "1,99 €" and as 1990000 micros, which the manager turns into
        // mPrice 1.99 (1990000 / 1000000).
        store.addItem("gold", "inapp", "1,99 €", 1990000L);
        ShadowDaydreamPurchaseManager.reset();
        ShadowDaydreamPurchaseManager.keys = Arrays.asList("gold");
    }

    /** Starts the manager as the engine does, with the store bound or not, and initializes it. */
    private DaydreamPurchaseManager start(boolean bound) {
        // Without this registration the bind fails, which is the setup failure case.
        if (bound) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        }
        // Routes a purchase result back as the activity would: msg.arg1 is the request code,
        // msg.obj the result intent, always with RESULT_OK.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            manager.handleActivityResult(msg.arg1, Activity.RESULT_OK, (Intent) msg.obj);
            return true;
        });
        manager = new DaydreamPurchaseManager(Robolectric.setupActivity(Activity.class),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), handler);
        // Lets the service connection complete before initialize queries the store.
        shadowOf(Looper.getMainLooper()).idle();
        manager.initialize();
        return manager;
    }

    private boolean buy(String sku) {
        manager.purchase(sku);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.purchased(sku);
    }

    private boolean loggedError() {
        return ShadowLog.getLogsForTag(DaydreamPurchaseManager.class.getName()).stream().anyMatch(l -> l.type == Log.ERROR);
    }

    @Test
    public void initializeListsItemsWithPriceAndUnpaidPurchaseStaysAvailable() {
        InventoryInfo gold = start(true).getInventoryInfo("gold");
        assertEquals(AVAILABLE, gold.mStatus);
        assertEquals("1,99 €", gold.mPriceString);
        assertEquals(1.99f, gold.mPrice, 1e-6);
        assertEquals("inapp", gold.mType);
        assertEquals(Arrays.asList("gold"), ShadowDaydreamPurchaseManager.updated);

        // The store was not paid, so the result holds no purchase: the sku stays AVAILABLE and no
        // update is added.
        assertFalse(buy("gold"));
        assertEquals(AVAILABLE, gold.mStatus);
        assertEquals(1, ShadowDaydreamPurchaseManager.updated.size());
    }

    @Test
    public void paidPurchaseIsBoughtAndListedBoughtOnNextStartThenConsumed() {
        start(true);
        // Signed with the matching private key, so the purchase passes the check.
        store.pay("gold", keys.getPrivate());
        assertTrue(buy("gold"));
        // One update comes from initialize and one from the accepted purchase.
        assertEquals(Arrays.asList("gold", "gold"), ShadowDaydreamPurchaseManager.updated);
        InventoryInfo bought = manager.getInventoryInfo("gold");

        // A new manager on the same store lists the owned purchase as BOUGHT, with the JSON and
        // signature the purchase gave.
        InventoryInfo listed = start(true).getInventoryInfo("gold");
        assertEquals(BOUGHT, listed.mStatus);
        assertEquals(bought.mJsonPurchaseInfo, listed.mJsonPurchaseInfo);
        assertEquals(bought.mPurchaseSignature, listed.mPurchaseSignature);

        manager.consume_purchases(Arrays.asList("gold"));
        // Four updates in all: the first initialize, the purchase, the second initialize and the
        // consume.
        assertEquals(4, ShadowDaydreamPurchaseManager.updated.size());
        manager.initialize();
        assertFalse(manager.purchased("gold"));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsNotTaken() throws Exception {
        start(true);
        // A signature from an unrelated key is refused both when buying and when listing on a
        // later start.
        store.pay("gold", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        assertFalse(buy("gold"));
        assertFalse(start(true).purchased("gold"));
    }

    @Test
    public void setupFailureIsLoggedAndLeavesInventoryEmpty() {
        // Without a bound store, setup fails: nothing is listed, and an error is logged under the
        // manager's class name.
        assertTrue(start(false).getInventory().isEmpty());
        assertTrue(loggedError());
    }

    @Test
    public void closeUnbindsStoreAndLaterQueryLeavesInventory() {
        // Closing unbinds exactly one connection. After that, purchase and query fail with a
        // logged error, while the entry listed before stays AVAILABLE.
        start(true).close();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        store.pay("gold", keys.getPrivate());
        assertFalse(buy("gold"));
        manager.initialize();
        assertEquals(AVAILABLE, manager.getInventoryInfo("gold").mStatus);
        assertTrue(loggedError());
    }
}
