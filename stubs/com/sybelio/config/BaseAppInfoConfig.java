package com.sybelio.config;

/**
 * Stand-in for the host app's info config (not served by any registry): the host's app key (it
 * decides the role, see AppStyleManager, set by the host; default the student app) and the web
 * host prefix (none).
 */
public class BaseAppInfoConfig {
    private static String appKey = "17Student";
    private static String host = "";

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getHost() {
        return host;
    }
}
