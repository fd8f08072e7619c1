package com.sybelio.download;

import com.sybelio.statuscode.StatusMessage;

/** Stand-in for the maker's download library (not served by any registry): upload callbacks, on the main thread. */
public interface GetResourcesObserver {
    void onProgress(int percent, String id);

    void onResourcesCompleted(String id, CompletedResource resource);

    void onResourcesError(String id, StatusMessage status);
}
