package com.fensabex.anacode.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the in-app billing helper (Play billing, not served here). There is no store: setup
 * and inventory queries answer at once with an unpaid inventory, and every purchase flow fails.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryReceived(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    Inventory inventory = new Inventory();

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventory(InventoryListener listener) {
        queryInventory(false, null, listener);
    }

    public void queryInventory(boolean withDetails, List<String> moreSkus, InventoryListener listener) {
        listener.onInventoryReceived(new BillingResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        listener.onPurchaseFinished(new BillingResult(3, "Billing unavailable: no store to buy " + sku + " from."), null);
    }

    /**
     * No purchase flow is ever started, so no activity result is a billing one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase, ConsumeListener listener) {
        inventory.purchases.remove(purchase.getSku());
        if (listener != null) {
            listener.onConsumeFinished(purchase, new BillingResult(0, "Successful consume of sku " + purchase.getSku()));
        }
    }

    public void endAsyncOperations() {
    }

    public void dispose() {
    }

}
