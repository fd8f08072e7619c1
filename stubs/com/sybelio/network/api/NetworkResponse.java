package com.sybelio.network.api;

/** Stand-in for the maker's network library (not served by any registry): the body text of a successful reply. */
public class NetworkResponse {
    private final String data;

    public NetworkResponse(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
