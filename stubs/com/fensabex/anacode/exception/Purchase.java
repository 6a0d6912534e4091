package com.fensabex.anacode.exception;

/**
 * Stand-in for an in-app purchase (Play billing, not served here): only its SKU. Nothing here makes
 * one but a test's own call.
 */
public class Purchase {

    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

}
