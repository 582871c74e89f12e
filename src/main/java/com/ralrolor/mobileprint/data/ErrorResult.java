/*
 * Checked exception carrying a failure message plus an optional numeric code and error string,
 * which only the package-private constructor sets.
 */
package com.ralrolor.mobileprint.data;

public class ErrorResult extends Exception {

    /**
     * Stays 0, and error stays null, when a public constructor built the exception.
     */
    private int errorCode;
    private String error;

    ErrorResult(int errorCode, String error, String message) {
        super(message);
        this.errorCode = errorCode;
        this.error = error;
    }

    public ErrorResult(String message) {
        super(message);
    }

    public ErrorResult(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorResult(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getError() {
        return this.error;
    }
}
