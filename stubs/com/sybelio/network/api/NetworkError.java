package com.sybelio.network.api;

/** Stand-in for the maker's network library (not served by any registry): the HTTP code of a failed request, or 1003 for no connection. */
public class NetworkError {
    private final int errorCode;

    public NetworkError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
