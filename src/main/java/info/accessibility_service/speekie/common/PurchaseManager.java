/*
 * Wraps the Checkout billing library to sell and detect one in-app product that unlocks unlimited
 * transmitting. init builds the Billing object once from the Application. connect then binds a
 * checkout to an Activity and loads the inventory, and the result fills the unlimited flag, the
 * owned purchase and the product's SKU. The caller must call connect before disconnect,
 * onActivityResult, purchaseUnlimited or loadPurchases, because each of those uses the checkout
 * that connect creates.
 */
package info.accessibility_service.speekie.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class PurchaseManager {

    private static PurchaseManager instance;

    /**
     * Later calls are ignored, so the first Application passed in is kept; getInstance returns
     * null until this runs.
     */
    public static void init(final Application app) {
        if (instance == null) {
            instance = new PurchaseManager(app);
        }
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    private final Billing billing;
    private ActivityCheckout checkout;

    private boolean unlimited = false;
    private Purchase unlimitedPurchase;
    private Sku unlimitedSku;

    private PurchaseManager(final Application app) {
        billing = new Billing(app, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return "PLAY_LICENSE_PUBLIC_KEY_PLACEHOLDER";
            }
        });
    }

    /**
     * Each call replaces the checkout with one bound to the given Activity, then starts an
     * inventory load for it.
     */
    public void connect(final Activity activity) {
        checkout = Checkout.forActivity(activity, billing);
        checkout.start();

        loadPurchases();
    }

    public void disconnect() {
        checkout.stop();
    }

    /**
     * The Activity must forward its results here so the purchase flow started by purchaseUnlimited
     * can finish and reach its listener.
     */
    public void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        checkout.onActivityResult(requestCode, responseCode, intent);
    }

    public void purchaseUnlimited(final RequestListener<Purchase> listener) {
        checkout.startPurchaseFlow("inapp", "speekie.unlimitedtransmitting", null, listener);
    }

    /**
     * The load is asynchronous; the fields below change only when onPurchasesLoaded runs.
     */
    public void loadPurchases() {
        checkout.loadInventory(Inventory.Request.create().loadAllPurchases(), inventory -> PurchaseManager.this.onPurchasesLoaded(inventory));
    }

    private void onPurchasesLoaded(final Inventory.Products inventory) {
        // When the in-app product type is unsupported, the flag is cleared and any purchase or SKU
        // found by an earlier load is kept.
        Inventory.Product products = inventory.get("inapp");
        if (!products.supported) {
            unlimited = false;

            return;
        }

        unlimited = true;

        // Null when no purchase of the product is in the PURCHASED state; hasPurchase reports on
        // this.
        unlimitedPurchase = products.getPurchaseInState("speekie.unlimitedtransmitting", Purchase.State.PURCHASED);
        unlimitedSku = products.getSku("speekie.unlimitedtransmitting");
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public boolean hasPurchase() {
        return unlimitedPurchase != null;
    }

    /**
     * Returns the SKU's price string, or null until an inventory load has found the SKU.
     */
    public String getSkuToken() {
        return unlimitedSku == null ? null : unlimitedSku.price;
    }
}
