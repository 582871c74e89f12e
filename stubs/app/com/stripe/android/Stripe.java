/*
 * Stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose dependencies no registry
 * here serves. Billing is not rebuilt: this client answers unpaid, so every card token request is
 * refused through the callback and no card ever reaches the payment server.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    public void createCardToken(CardParams cardParams, ApiResultCallback<Token> callback) {
        callback.onError(new Exception("Card payments are not available in this build"));
    }
}
