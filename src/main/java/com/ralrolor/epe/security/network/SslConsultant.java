/*
 * Callback through which VerifySslTypeAsyncTask hands its final SslType to an activity.
 */
package com.ralrolor.epe.security.network;

public interface SslConsultant {
    void onPostSslVerification(SslType sslType);
}
