package com.sybelio.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the maker's download library (not served by any registry): what one upload sends. */
public class UploadResourceParams {
    Map<String, String> headers = new HashMap<>();
    String mUrl;
    final List<String[]> stringPairs = new ArrayList<>();
    final List<String[]> filePairs = new ArrayList<>();

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setmUrl(String url) {
        this.mUrl = url;
    }

    public void addStringPair(String name, String value) {
        stringPairs.add(new String[]{name, value});
    }

    /** A form field name and the path of the file sent under it. */
    public void addFilePair(String name, String path) {
        filePairs.add(new String[]{name, path});
    }
}
