package com.sybelio.utils;

/** Stand-in for the maker's native helper (not served by any registry): MD5 as in {@link Utils#md5}. */
public class NativeUtil {

    public static String md5(String s) {
        return Utils.md5(s);
    }
}
