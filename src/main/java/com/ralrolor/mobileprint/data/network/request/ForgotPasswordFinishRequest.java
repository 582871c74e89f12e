package com.ralrolor.mobileprint.data.network.request;

/**
 * Second step of the password reset. Nothing in the app builds one yet, so it carries no fields.
 */
public class ForgotPasswordFinishRequest {
}
