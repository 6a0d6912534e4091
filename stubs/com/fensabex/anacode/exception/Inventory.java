package com.fensabex.anacode.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing inventory (Play billing, not served here). It starts unpaid and
 * lists no products: there is no store to describe them.
 */
public class Inventory {

    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public ProductDetails getProductDetails(String sku) {
        return null;
    }

    /**
     * Whether this inventory holds a purchase of sku.
     */
    public boolean handleString(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * For tests only: nothing in the app calls this, so the app never holds a purchase.
     */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

}
