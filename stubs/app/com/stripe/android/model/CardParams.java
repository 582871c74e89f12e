/*
 * Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependencies no registry
 * here serves. The card entered in CardMultilineWidget. Only the members the app calls.
 */
package com.stripe.android.model;

public class CardParams {
    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public CardParams(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }
}
