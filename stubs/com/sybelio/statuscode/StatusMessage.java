package com.sybelio.statuscode;

/** Stand-in for the maker's status holder (not served by any registry): code, message and cause of a failure. */
public class StatusMessage {
    private final int statusCode;
    private final String statusMessage;
    private final Throwable exception;

    public StatusMessage(int statusCode, String statusMessage, Throwable exception) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Throwable getException() {
        return exception;
    }
}
