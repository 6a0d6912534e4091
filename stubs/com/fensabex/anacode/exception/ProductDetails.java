package com.fensabex.anacode.exception;

/**
 * Stand-in for an in-app product's store listing (Play billing, not served here).
 */
public class ProductDetails {

    String title;
    String description;
    String price;

    public ProductDetails(String title, String description, String price) {
        this.title = title;
        this.description = description;
        this.price = price;
    }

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
