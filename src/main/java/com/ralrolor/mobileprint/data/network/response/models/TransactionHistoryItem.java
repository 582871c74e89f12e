package com.ralrolor.mobileprint.data.network.response.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One payment into the user's print account.
 */
public class TransactionHistoryItem {
    /**
     * Same pattern as the job lists: two-digit month and day, four-digit year.
     */
    private static final String DATE_PATTERN = "MM/dd/yyyy";

    @SerializedName("transactionNumber")
    @Expose
    private String transactionNumber;

    @SerializedName("transactionDate")
    @Expose
    private Date transactionDate;

    @SerializedName("amount")
    @Expose
    private double amount;

    @SerializedName("paymentRecordId")
    @Expose
    private long paymentRecordId;

    @SerializedName("paymentSource")
    @Expose
    private String paymentSource;

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public double getAmount() {
        return amount;
    }

    public long getPaymentRecordId() {
        return paymentRecordId;
    }

    public String getPaymentSource() {
        return paymentSource;
    }

    /**
     * Formats in the device's default time zone, with Locale.US digits.
     */
    public String getPrettyDate() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(transactionDate);
    }
}
