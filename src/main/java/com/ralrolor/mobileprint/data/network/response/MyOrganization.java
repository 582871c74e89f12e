/*
 * Gson fills the fields from the portal's answer, and the getters return them unchanged.
 * Serializable lets the whole object go into a Bundle or an Intent extra, and every field type
 * (String, boolean, int and the ArrayList Gson builds for a List) can be serialized with it.
 */
package com.ralrolor.mobileprint.data.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user's organization and its payment settings.
 */
public class MyOrganization implements Serializable {
    /**
     * ISO 4217 code of the organization's currency.
     */
    @SerializedName("currency")
    @Expose
    private String currency;

    @SerializedName("creditProviderName")
    @Expose
    private String creditProviderName;

    @SerializedName("paymentProviderPublicKey")
    @Expose
    private String paymentProviderPublicKey;

    /**
     * Primitive booleans read false when their key is missing, so an absent flag means off.
     */
    @SerializedName("paymentServerSide")
    @Expose
    private boolean paymentServerSide;

    @SerializedName("requiresCreditCardForPayments")
    @Expose
    private boolean requiresCreditCardForPayments;

    @SerializedName("allowAddFunds")
    @Expose
    private boolean allowAddFunds;

    @SerializedName("allowAddFundsEntry")
    @Expose
    private boolean allowAddFundsEntry;

    /**
     * Preset amounts offered as buttons, in whole currency units.
     */
    @SerializedName("addFundsAmounts")
    @Expose
    private List<Integer> addFundsAmounts;

    /**
     * Also a primitive, so a missing key gives 0.
     */
    @SerializedName("minimumAmount")
    @Expose
    private int minimumAmount;

    public String getCreditProviderName() {
        return creditProviderName;
    }

    public String getPaymentProviderPublicKey() {
        return paymentProviderPublicKey;
    }

    public boolean isPaymentServerSide() {
        return paymentServerSide;
    }

    public boolean requiresCreditCardForPayments() {
        return requiresCreditCardForPayments;
    }

    public boolean allowAddFunds() {
        return allowAddFunds;
    }

    public boolean allowAddFundsEntry() {
        return allowAddFundsEntry;
    }

    /**
     * Null when the answer has no addFundsAmounts key, so check it before iterating.
     */
    public List<Integer> getAddFundsAmounts() {
        return addFundsAmounts;
    }

    public int getMinimumAmount() {
        return minimumAmount;
    }

    public String getCurrency() {
        return currency;
    }
}
