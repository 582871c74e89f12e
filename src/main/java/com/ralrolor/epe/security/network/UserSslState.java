package com.ralrolor.epe.security.network;

/**
 * Enum value for the state determining whether the server is trusted or untrusted.
 */
public enum UserSslState {
    user_allowed_always,
    user_allowed_once,
    user_denied_prompt,
    none
}
