package com.sybelio.download;

import org.json.JSONException;

/** Stand-in for the maker's download library (not served by any registry): the reply body of a finished upload. */
public class CompletedResource {
    private final String data;

    public CompletedResource(String data) {
        this.data = data;
    }

    public String getData() throws JSONException {
        return data;
    }
}
