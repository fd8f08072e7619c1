package com.sybelio.network.api;

/** Stand-in for the maker's network library (not served by any registry): result of an {@link ApiRequest}, on the main thread. */
public interface ResponseListener {
    void onApiCompleted(NetworkResponse response);

    void onApiError(NetworkError error);
}
