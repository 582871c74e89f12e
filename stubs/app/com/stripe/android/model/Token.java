/*
 * Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependencies no registry
 * here serves. The stand-in Stripe never creates a token. Only the members the app calls.
 */
package com.stripe.android.model;

public class Token {
    private String id;

    public String getId() {
        return id;
    }
}
