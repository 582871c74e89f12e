package com.ralrolor.epe.security.network;

/** Enum value for the server type reception. */
public enum  SslType {
    https_trusted,
    https_self_signed,
    https_hostname_does_not_match,
    https_certificate_invalid,
    http,
    could_not_connect,
    unknown
}
