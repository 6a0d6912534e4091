/*
 * Checked exception carrying a BillingResult whose message becomes the exception message; every
 * constructor ends in the one taking an optional cause.
 */
package com.fensabex.anacode.exception;

public class InfoException extends Exception {

    BillingResult info;

    public InfoException(BillingResult info) {
        this(info, null);
    }

    public InfoException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * info must not be null, since its message is read first.
     */
    public InfoException(BillingResult info, Exception cause) {
        super(info.getMessage(), cause);
        this.info = info;
    }

    public InfoException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getInfo() {
        return info;
    }

}
