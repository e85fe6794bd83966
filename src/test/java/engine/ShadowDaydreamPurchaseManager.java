package engine;

import com.pelsavia.FnPS.DaydreamPurchaseManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: the engine's side of DaydreamPurchaseManager. It supplies the item keys and records the skus it
 * hears of through onPurchaseUpdated. Tests call reset() first.
 */
@Implements(DaydreamPurchaseManager.class)
public class ShadowDaydreamPurchaseManager {
    /**
     * Returned as is, so changes a caller makes to the returned list change keys.
     */
    public static List<String> keys = new ArrayList<>();
    public static final List<String> updated = new ArrayList<>();

    @Implementation
    protected List<String> getAllKeys() {
        return keys;
    }

    @Implementation
    protected void onPurchaseUpdated(String sku) {
        updated.add(sku);
    }

    public static void reset() {
        // Uses a new list rather than clear(), so a list an earlier test got from getAllKeys keeps
        // its contents.
        keys = new ArrayList<>();
        updated.clear();
    }
}
