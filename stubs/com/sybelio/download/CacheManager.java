package com.sybelio.download;

import com.sybelio.utils.SharedPreferencesManager;

import java.io.File;

/** Stand-in for the maker's download library (not served by any registry): the app's temp folder. */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /** &lt;app cache dir&gt;/tmp, created when missing. */
    public File getTmpDirectory() {
        File dir = new File(SharedPreferencesManager.getContext().getCacheDir(), "tmp");
        dir.mkdirs();
        return dir;
    }
}
