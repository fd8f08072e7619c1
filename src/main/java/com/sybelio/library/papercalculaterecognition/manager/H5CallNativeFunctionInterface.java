/*
 * Exposes one method per script call to a web page through addJavascriptInterface and forwards
 * each call unchanged to the H5NativeBridge given at construction. Script can reach only methods
 * that carry @JavascriptInterface, so a new call needs both the annotation here and a matching
 * bridge method. Methods declared to return String hand the bridge's result straight back to the
 * calling script; void methods give the page nothing. The WebView runs these methods on its own
 * background thread, not the main thread, so any UI work the bridge does has to be posted to the
 * main thread.
 */
package com.sybelio.library.papercalculaterecognition.manager;

import android.webkit.JavascriptInterface;

/**
 * The object handed to a web view's addJavascriptInterface: each script call is passed on to
 * the bridge.
 */
public class H5CallNativeFunctionInterface {

    /**
     * Set once in the constructor and never replaced, so every call from a page using this object
     * reaches the same bridge.
     */
    private final H5NativeBridge bridge;

    public H5CallNativeFunctionInterface(H5NativeBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * No call parses or checks its JSON string here; the bridge receives it exactly as the page
     * passed it.
     */
    @JavascriptInterface
    public void commonJs(String jsonStr) {
        bridge.commonJs(jsonStr);
    }

    @JavascriptInterface
    public void setWebViewGoBack(String jsonStr) {
        bridge.setWebViewGoBack(jsonStr);
    }

    @JavascriptInterface
    public void showPhotoBrowser(String jsonStr) {
        bridge.showPhotoBrowser(jsonStr);
    }

    @JavascriptInterface
    public void externalConfig(String jsonStr) {
        bridge.externalConfig(jsonStr);
    }

    @JavascriptInterface
    public void loadAudio(String jsonStr) {
        bridge.loadAudio(jsonStr);
    }

    @JavascriptInterface
    public void playAudio(String jsonStr) {
        bridge.playAudio(jsonStr);
    }

    @JavascriptInterface
    public void pauseAudio(String jsonStr) {
        bridge.pauseAudio(jsonStr);
    }

    @JavascriptInterface
    public void stopAudio(String jsonStr) {
        bridge.stopAudio(jsonStr);
    }

    /**
     * The WebView converts the script's number to a float before this method runs; the string and
     * the volume reach the bridge in the same order.
     */
    @JavascriptInterface
    public void setAudioVolume(String jsonStr, float volume) {
        bridge.setAudioVolume(jsonStr, volume);
    }

    /**
     * Forwarded like setAudioVolume: a string first, then a number converted to float.
     */
    @JavascriptInterface
    public void seekAudio(String audio, float time) {
        bridge.seekAudio(audio, time);
    }

    @JavascriptInterface
    public void registerCallBackFunction(String jsonStr) {
        bridge.registerCallBackFunction(jsonStr);
    }

    @JavascriptInterface
    public void unregisterCallBackFunction(String jsonStr) {
        bridge.unregisterCallBackFunction(jsonStr);
    }

    @JavascriptInterface
    public void pageQueueRefresh(String jsonStr) {
        bridge.pageQueueRefresh(jsonStr);
    }

    /**
     * The page receives this method's String result as the synchronous return value of its call;
     * the other storage and memory getters below work the same way.
     */
    @JavascriptInterface
    public String localStorageClear(String jsonStr) {
        return bridge.localStorageClear(jsonStr);
    }

    @JavascriptInterface
    public String localStorageGet(String jsonStr) {
        return bridge.localStorageGet(jsonStr);
    }

    @JavascriptInterface
    public String localStorageRemove(String jsonStr) {
        return bridge.localStorageRemove(jsonStr);
    }

    @JavascriptInterface
    public String localStorageSet(String jsonStr) {
        return bridge.localStorageSet(jsonStr);
    }

    @JavascriptInterface
    public String memoryGet(String jsonStr) {
        return bridge.memoryGet(jsonStr);
    }

    /**
     * Unlike memoryGet just above, this setter returns nothing, so the page gets no confirmation
     * that the value was stored.
     */
    @JavascriptInterface
    public void memorySet(String jsonStr) {
        bridge.memorySet(jsonStr);
    }

    @JavascriptInterface
    public void openBrowser(String jsonStr) {
        bridge.openBrowser(jsonStr);
    }

    @JavascriptInterface
    public void openApp(String jsonStr) {
        bridge.openApp(jsonStr);
    }

    /**
     * Returns the bridge's answer as a String, not a boolean, so the page must interpret that text
     * itself.
     */
    @JavascriptInterface
    public String isExistApp(String jsonStr) {
        return bridge.isExistApp(jsonStr);
    }

    @JavascriptInterface
    public void openRoute(String jsonStr) {
        bridge.openRoute(jsonStr);
    }

    @JavascriptInterface
    public void uploadFileCloud(String jsonStr) {
        bridge.uploadFileCloud(jsonStr);
    }

    @JavascriptInterface
    public void uploadImageCloud(String jsonStr) {
        bridge.uploadImageCloud(jsonStr);
    }

    @JavascriptInterface
    public void openSecondWebview(String jsonStr) {
        bridge.openSecondWebview(jsonStr);
    }

    @JavascriptInterface
    public void playerVideo(String jsonStr) {
        bridge.playerVideo(jsonStr);
    }

    @JavascriptInterface
    public void pauseVideo(String jsonStr) {
        bridge.pauseVideo(jsonStr);
    }

    @JavascriptInterface
    public void closeVideo(String jsonStr) {
        bridge.closeVideo(jsonStr);
    }

    @JavascriptInterface
    public void pageQueueBack(String jsonStr) {
        bridge.pageQueueBack(jsonStr);
    }

    @JavascriptInterface
    public void timeStatistics(String jsonStr) {
        bridge.timeStatistics(jsonStr);
    }

    @JavascriptInterface
    public void openLiveStream(String jsonStr) {
        bridge.openLiveStream(jsonStr);
    }

    @JavascriptInterface
    public void showVoicePanel(String jsonStr) {
        bridge.showVoicePanel(jsonStr);
    }

    @JavascriptInterface
    public void oralCancelRecord(String jsonStr) {
        bridge.oralCancelRecord(jsonStr);
    }

    @JavascriptInterface
    public void oralStartRecord(String jsonStr) {
        bridge.oralStartRecord(jsonStr);
    }

    @JavascriptInterface
    public void oralStopRecord(String jsonStr) {
        bridge.oralStopRecord(jsonStr);
    }

    @JavascriptInterface
    public void oralStartPlayback(String jsonStr) {
        bridge.oralStartPlayback(jsonStr);
    }

    @JavascriptInterface
    public void oralStopPlayback(String jsonStr) {
        bridge.oralStopPlayback(jsonStr);
    }

    /**
     * Takes no argument; the page reads the login state from the returned String.
     */
    @JavascriptInterface
    public String getAppIsLogin() {
        return bridge.getAppIsLogin();
    }

    @JavascriptInterface
    public void redirectLogin(String jsonStr) {
        bridge.redirectLogin(jsonStr);
    }

    @JavascriptInterface
    public void showToast(String jsonStr) {
        bridge.showToast(jsonStr);
    }

    @JavascriptInterface
    public void showLoading(String jsonStr) {
        bridge.showLoading(jsonStr);
    }

    @JavascriptInterface
    public void closeLoading(String jsonStr) {
        bridge.closeLoading(jsonStr);
    }

    @JavascriptInterface
    public void jsLoadSucceed(String jsonStr) {
        bridge.jsLoadSucceed(jsonStr);
    }

    /**
     * Takes no argument, unlike setWebViewGoBack above, which passes a JSON string on to the
     * bridge.
     */
    @JavascriptInterface
    public void setCanGoBack() {
        bridge.setCanGoBack();
    }

    /**
     * Returns what the bridge holds for the page's start parameters; setInitParams just below
     * hands a new JSON string to the bridge.
     */
    @JavascriptInterface
    public String getInitParams() {
        return bridge.getInitParams();
    }

    @JavascriptInterface
    public void setInitParams(String jsonStr) {
        bridge.setInitParams(jsonStr);
    }

    @JavascriptInterface
    public void innerJump(String jsonStr) {
        bridge.innerJump(jsonStr);
    }

    @JavascriptInterface
    public void setScreenOrientation(String jsonStr) {
        bridge.setScreenOrientation(jsonStr);
    }

    /**
     * Takes no argument; pageQueueBack and pageQueueRefresh each pass a JSON string.
     */
    @JavascriptInterface
    public void pageQueueQuit() {
        bridge.pageQueueQuit();
    }

    @JavascriptInterface
    public void requestProxy(String jsonStr) {
        bridge.requestProxy(jsonStr);
    }

    /**
     * All three strings reach the bridge in the order the page gave them.
     */
    @JavascriptInterface
    public void updateTitle(String jsonStr, String title, String subtitle) {
        bridge.updateTitle(jsonStr, title, subtitle);
    }

    /**
     * log_b keeps its name as it stands; tag and message are passed through as two separate
     * strings.
     */
    @JavascriptInterface
    public void log_b(String tag, String message) {
        bridge.log_b(tag, message);
    }

    @JavascriptInterface
    public void showTakePhoto(String jsonStr) {
        // Returns nothing to the page, so from this call alone the page cannot tell whether the
        // photo screen opened.
        bridge.showTakePhoto(jsonStr);
    }
}
