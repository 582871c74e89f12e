package com.ralrolor.mobileprint.data.prefs;

import com.ralrolor.mobileprint.data.network.response.models.User;

/**
 * Values kept on the device between runs: the session, the portal address, the signed-in user and
 * the consents given.
 */
public interface Storage {
    String getAuthToken();
    void setAuthToken(String authToken);
    String getBaseUrl();
    void setBaseUrl(String baseUrl);
    String getUserEmail();
    void setUserEmail(String userEmail);
    String getUserOrganization();
    void setUserOrganization(String userOrganization);
    User getUser();
    void setUser(User user);
    /**
     * Logs out: drops the auth token, the user and the e-mail. The portal address and the
     * organization stay, so the organization screen can prefill it.
     */
    void clearUser();
    void setAccountConsentAccepted(boolean accepted);
    void setPrivacyTermsAccepted(boolean accepted);
}
