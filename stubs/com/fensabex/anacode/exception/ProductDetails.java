package com.fensabex.anacode.exception;

/**
 * Stand-in for an in-app product's store listing (Play billing, not served here). The billing stand-in
 * lists no products, so none is ever made.
 */
public class ProductDetails {

    String title;
    String description;
    String price;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

}
