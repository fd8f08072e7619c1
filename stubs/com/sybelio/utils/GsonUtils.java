package com.sybelio.utils;

import com.google.gson.Gson;

/** Stand-in for the maker's Gson holder (not served by any registry): one shared Gson. */
public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static Gson getGsson() {
        return GSON;
    }
}
