/*
 * Gson nests the sender's address object under From; a missing EmailAddress key leaves it null, so
 * reading the sender's name must check for null first.
 */
package com.ralrolor.mobileprint.data.network.response.models.getAllMail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sender of an Outlook mail message.
 */
public class FromResponse {
    @SerializedName("EmailAddress")
    @Expose
    private EmailAddressResponse emailAddress;

    public EmailAddressResponse getEmailAddress() {
        return emailAddress;
    }
}
