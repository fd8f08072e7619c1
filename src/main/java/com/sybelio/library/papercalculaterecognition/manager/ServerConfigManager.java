package com.sybelio.library.papercalculaterecognition.manager;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.utils.SharedPreferencesManager;

/**
 * Where the homework server is and which app keys the recognition service is called with. Both
 * come from settings in {@code shared_preferences_set}; there is no fixed address.
 */
public class ServerConfigManager {
    private static final String PREFS = "shared_preferences_set";
    /** Path of the photo recognition upload under the base url. */
    private static final String UPLOAD_PATH = "/ocr/recognize";

    private static final ServerConfigManager INSTANCE = new ServerConfigManager();

    private ServerConfigManager() {
    }

    public static ServerConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Base url of the homework server (setting {@code paper_server_url}), without a trailing
     * slash. Request paths are appended to it.
     */
    public String getBaseUrl() {
        String url = SharedPreferencesManager.getString(PREFS, "paper_server_url", "");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Url the photos are uploaded to for recognition. */
    public String getUploadUrl() {
        return getBaseUrl() + UPLOAD_PATH;
    }

    /** App key of the arithmetic recognition. */
    public String getAppKey() {
        return getAppKey(true);
    }

    /**
     * App key of the arithmetic recognition (isMath) or of the text recognition (English and
     * Chinese homework): settings {@code paper_app_key_math} / {@code paper_app_key_text}, else the
     * host app's own key.
     */
    public String getAppKey(boolean isMath) {
        return SharedPreferencesManager.getString(PREFS, isMath ? "paper_app_key_math" : "paper_app_key_text",
                BaseAppInfoConfig.getAppKey());
    }
}
