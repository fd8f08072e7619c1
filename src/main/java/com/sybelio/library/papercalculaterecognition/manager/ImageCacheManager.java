package com.sybelio.library.papercalculaterecognition.manager;

import com.google.gson.Gson;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the result the H5 question detail pages show (they read it through the bridge's
 * getInitParams) and the local files of downloaded page images.
 */
public class ImageCacheManager {

    private static final ImageCacheManager INSTANCE = new ImageCacheManager();

    private String resultJson;
    private final Map<String, String> paths = new HashMap<>();

    private ImageCacheManager() {
    }

    public static ImageCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the recognition result of the current photo (the raw JSON the server returned).
     */
    public void cache(String json) {
        resultJson = json;
    }

    /**
     * Keeps the current result as a parsed bean (record and preview screens).
     */
    public void setDetailBean(OcrMentalImageDetailBean bean) {
        resultJson = bean == null ? null : new Gson().toJson(bean);
    }

    /**
     * Remembers the local file a page image url was downloaded to.
     */
    public void savePath(String url, String localPath) {
        paths.put(url, localPath);
    }

    /**
     * The current result as JSON, whichever way it was given last; null when none.
     */
    public String getResultJson() {
        return resultJson;
    }

    /**
     * The local file of a downloaded page image, or null.
     */
    public String getPath(String url) {
        return paths.get(url);
    }
}
