/*
 * Keeps a pool of three OrcWebView instances that load the paper-tool page ahead of time, so a
 * screen can take a ready view by index. preloadWebViews fills the list, obtainWebView hands out
 * views detached from any parent, and release destroys them and drops the singleton, so the next
 * getInstance starts empty. The pool also serves as the H5NativeBridge for every pooled page.
 * jsLoadSucceed and log_b forward to EventCenterManager, and getInitParams defers to the bridge
 * from setNativeBridge. Other calls have empty bodies or return null.
 */
package com.sybelio.library.papercalculaterecognition.manager;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.view.OrcWebView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrcWebViewPool implements H5NativeBridge {
    /**
     * Number of pooled views. obtainWebView wraps indexes around this count and only hands out
     * views once the list holds exactly this many.
     */
    private static final int POOL_SIZE = 3;
    /**
     * Created lazily by getInstance and cleared by release.
     */
    private static OrcWebViewPool instance;
    /**
     * When non-empty, replaces the stored page path for every view built by the next
     * preloadWebViews.
     */
    private String customPath;
    public List<OrcWebView> webViews = new ArrayList<>();
    public void preloadWebViews(Context context) {
        // A full pool is left as it is, so repeated calls don't reload pages.
        if(webViews.size()==POOL_SIZE){
            return;
        }
        if(webViews.size()>POOL_SIZE){
            webViews.clear();
        }
        // Each pass builds a view, loads host plus page path, and binds an
        // H5CallNativeFunctionInterface pointing back at this pool so page calls arrive at the
        // bridge methods below.
        for (int i = 0; i < POOL_SIZE; i++) {
            // The page path comes from shared preferences, with the same path as the fallback;
            // customPath, when set, overrides it.
            String pagePath = SharedPreferencesManager.getString("shared_preferences_set",
                    "/resources/apps/student/student-practice/v3.0.0/paper-tool/indexPhoto.vhtml", "/resources/apps/student/student-practice/v3.0.0/paper-tool/indexPhoto.vhtml");
            OrcWebView webView = new OrcWebView(context, null);
            if(!Utils.isStringEmpty(customPath)){
                pagePath = customPath;
            }
            webView.loadUrl(Utils.changeWebviewHost(BaseAppInfoConfig.getHost() + pagePath));
            webView.addJavascriptInterface(new H5CallNativeFunctionInterface(this));
            webViews.add(webView);
        }
    }
    private OrcWebViewPool() {}

    public static OrcWebViewPool getInstance() {
        if (instance == null) {
            instance = new OrcWebViewPool();
        }
        return instance;
    }


    public OrcWebView obtainWebView(int index) {
        // Maps an index onto a slot, e.g. index 4 becomes 4 % 3 = 1. Callers must pass a
        // non-negative index, since a negative remainder is not a valid list position.
        index = index % POOL_SIZE;
        if(webViews.size()==POOL_SIZE){
            OrcWebView webView = webViews.get(index);
            // A View may have only one parent, so the view is detached from its previous container
            // before a caller adds it elsewhere.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(webView);
            }
            return webView;
        }
        // Null when preloading has not filled the pool.
        return null;
    }

    /**
     * Tears down each view in turn: detach, stop loading, clear history and content, then destroy.
     */
    public void release() {
        for (OrcWebView webView : webViews) {
            if (webView != null) {
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeView(webView);
                }
                webView.stopLoading();
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.destroy();
            }
        }
        // With the list and instance nulled, this object must not be used again. Callers get a
        // fresh pool from getInstance and must preload it.
        webViews.clear();
        webViews = null;
        instance = null;
        customPath = "";
    }

    /**
     * Host-supplied bridge; only getInitParams consults it.
     */
    private H5NativeBridge nativeBridge;
    public void setNativeBridge(H5NativeBridge nativeBridge) {
        this.nativeBridge = nativeBridge;
    }

    public void setCustomPath(String customPath) {
        this.customPath = customPath;
    }

    public String getCustomPath() {
        return customPath;
    }

    /**
     * Bridge callbacks with empty bodies ignore the page's call; those returning String give null.
     */
    @Override
    public void commonJs(String jsonStr) {

    }

    @Override
    public void setWebViewGoBack(String jsonStr) {

    }

    @Override
    public void showPhotoBrowser(String jsonStr) {

    }

    @Override
    public void externalConfig(String jsonStr) {

    }

    @Override
    public void loadAudio(String jsonStr) {

    }

    @Override
    public void playAudio(String jsonStr) {

    }

    @Override
    public void pauseAudio(String jsonStr) {

    }

    @Override
    public void stopAudio(String jsonStr) {

    }

    @Override
    public void setAudioVolume(String jsonStr, float volume) {

    }

    @Override
    public void seekAudio(String audio, float time) {

    }

    @Override
    public void registerCallBackFunction(String jsonStr) {

    }

    @Override
    public void unregisterCallBackFunction(String jsonStr) {

    }

    @Override
    public void pageQueueRefresh(String jsonStr) {

    }

    @Override
    public String localStorageClear(String jsonStr) {
        return null;
    }

    @Override
    public String localStorageGet(String jsonStr) {
        return null;
    }

    @Override
    public String localStorageRemove(String jsonStr) {
        return null;
    }

    @Override
    public String localStorageSet(String jsonStr) {
        return null;
    }

    @Override
    public String memoryGet(String jsonStr) {
        return null;
    }

    @Override
    public void memorySet(String jsonStr) {

    }

    @Override
    public void openBrowser(String jsonStr) {

    }

    @Override
    public void openApp(String jsonStr) {

    }

    @Override
    public String isExistApp(String jsonStr) {
        return null;
    }

    @Override
    public void openRoute(String jsonStr) {

    }

    @Override
    public void uploadFileCloud(String jsonStr) {

    }

    @Override
    public void uploadImageCloud(String jsonStr) {

    }

    @Override
    public void openSecondWebview(String jsonStr) {

    }

    @Override
    public void playerVideo(String jsonStr) {

    }

    @Override
    public void pauseVideo(String jsonStr) {

    }

    @Override
    public void closeVideo(String jsonStr) {

    }

    @Override
    public void pageQueueBack(String jsonStr) {

    }

    @Override
    public void timeStatistics(String jsonStr) {

    }

    @Override
    public void openLiveStream(String jsonStr) {

    }

    @Override
    public void showVoicePanel(String jsonStr) {

    }

    @Override
    public void oralCancelRecord(String jsonStr) {

    }

    @Override
    public void oralStartRecord(String jsonStr) {

    }

    @Override
    public void oralStopRecord(String jsonStr) {

    }

    @Override
    public void oralStartPlayback(String jsonStr) {

    }

    @Override
    public void oralStopPlayback(String jsonStr) {

    }

    @Override
    public String getAppIsLogin() {
        return null;
    }

    @Override
    public void redirectLogin(String jsonStr) {

    }

    @Override
    public void showToast(String jsonStr) {

    }

    @Override
    public void showLoading(String jsonStr) {

    }

    @Override
    public void closeLoading(String jsonStr) {

    }

    /**
     * Posts the page's payload synchronously as event 77038 through EventCenterManager.
     */
    @Override
    public void jsLoadSucceed(String jsonStr) {
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77038,jsonStr));
    }

    @Override
    public void setCanGoBack() {

    }

    @Override
    public String getInitParams() {
        // Without a host bridge the page receives null as its init params.
        if(nativeBridge!=null){
            return nativeBridge.getInitParams();
        }
        return null;
    }

    @Override
    public void setInitParams(String jsonStr) {

    }

    @Override
    public void innerJump(String jsonStr) {

    }

    @Override
    public void setScreenOrientation(String jsonStr) {

    }

    @Override
    public void pageQueueQuit() {

    }

    @Override
    public void requestProxy(String jsonStr) {

    }

    @Override
    public void updateTitle(String jsonStr, String title, String subtitle) {

    }

    @Override
    public void log_b(String tag, String message) {
        // Wraps tag under "s" and message under "s1" and posts it as event 77048; a JSONException
        // is only printed.
        JSONObject params = new JSONObject();
        try {
            params.put("s",tag);
            params.put("s1",message);
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77048,params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void playAudioControl(String jsonStr) {

    }

    public void goHome(String events) {


    }

    public String oralGetLocalRecord(String events) {
        return null;
    }

    public void send2Server(String events) {

    }

    public void setLongLinkConnection(String jsonStr) {

    }

    @Override
    public void showTakePhoto(String jsonStr) {

    }

    public void disMissView() {

    }

    public void takeVideo(String jsonStr) {

    }

    public void pageQueueNew(String jsonStr) {

    }

    public void send2Native(String jsonStr){}
}
