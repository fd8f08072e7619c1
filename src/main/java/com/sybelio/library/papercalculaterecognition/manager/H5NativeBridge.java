/*
 * Declares every native operation the H5 pages can call, and an implementation must supply all of
 * them. Most operations take the page's payload as one JSON string. The ones declared to return a
 * String give their reply straight back to the calling script, and the void ones return nothing to
 * it. A few operations take typed arguments beside the payload or in its place, such as a volume,
 * a seek time, a title and subtitle, or a log tag and message, and four take no argument at all.
 */
package com.sybelio.library.papercalculaterecognition.manager;

/**
 * Native side of the H5 result pages: the calls their scripts make through
 * {@link H5CallNativeFunctionInterface}. Payloads are JSON strings.
 */
public interface H5NativeBridge {

    void commonJs(String jsonStr);

    void setWebViewGoBack(String jsonStr);

    void showPhotoBrowser(String jsonStr);

    void externalConfig(String jsonStr);

    void loadAudio(String jsonStr);

    void playAudio(String jsonStr);

    void pauseAudio(String jsonStr);

    void stopAudio(String jsonStr);

    /**
     * The volume comes as a separate float next to the payload, not inside the JSON.
     */
    void setAudioVolume(String jsonStr, float volume);

    /**
     * The first parameter is named audio rather than jsonStr, and the seek position comes as a
     * separate float.
     */
    void seekAudio(String audio, float time);

    void registerCallBackFunction(String jsonStr);

    void unregisterCallBackFunction(String jsonStr);

    void pageQueueRefresh(String jsonStr);

    /**
     * The four localStorage operations and memoryGet return a String, so their result goes back to
     * the script synchronously.
     */
    String localStorageClear(String jsonStr);

    String localStorageGet(String jsonStr);

    String localStorageRemove(String jsonStr);

    String localStorageSet(String jsonStr);

    String memoryGet(String jsonStr);

    void memorySet(String jsonStr);

    void openBrowser(String jsonStr);

    void openApp(String jsonStr);

    String isExistApp(String jsonStr);

    void openRoute(String jsonStr);

    void uploadFileCloud(String jsonStr);

    void uploadImageCloud(String jsonStr);

    void openSecondWebview(String jsonStr);

    void playerVideo(String jsonStr);

    void pauseVideo(String jsonStr);

    void closeVideo(String jsonStr);

    void pageQueueBack(String jsonStr);

    void timeStatistics(String jsonStr);

    void openLiveStream(String jsonStr);

    void showVoicePanel(String jsonStr);

    void oralCancelRecord(String jsonStr);

    void oralStartRecord(String jsonStr);

    void oralStopRecord(String jsonStr);

    void oralStartPlayback(String jsonStr);

    void oralStopPlayback(String jsonStr);

    /**
     * Takes no payload; the login state is returned to the page as a String.
     */
    String getAppIsLogin();

    void redirectLogin(String jsonStr);

    void showToast(String jsonStr);

    void showLoading(String jsonStr);

    void closeLoading(String jsonStr);

    void jsLoadSucceed(String jsonStr);

    /**
     * Unlike setWebViewGoBack, which takes a payload, this variant takes no argument.
     */
    void setCanGoBack();

    /**
     * Read counterpart of setInitParams: one returns the init parameters as a String, the other
     * takes them as JSON.
     */
    String getInitParams();

    void setInitParams(String jsonStr);

    void innerJump(String jsonStr);

    void setScreenOrientation(String jsonStr);

    /**
     * Takes no payload, unlike pageQueueBack and pageQueueRefresh.
     */
    void pageQueueQuit();

    void requestProxy(String jsonStr);

    void updateTitle(String jsonStr, String title, String subtitle);

    void log_b(String tag, String message);

    void showTakePhoto(String jsonStr);
}
