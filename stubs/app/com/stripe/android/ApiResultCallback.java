/*
 * Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependencies no registry
 * here serves. Billing is not rebuilt: see Stripe. Only the members the app calls.
 */
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
