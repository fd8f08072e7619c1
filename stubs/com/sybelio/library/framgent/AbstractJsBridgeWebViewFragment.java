package com.sybelio.library.framgent;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sybelio.webkit.hydra.IHydraWebView;

/**
 * Stand-in for the maker's JS-bridge fragment library (not served by any registry): once the
 * subclass's view exists, puts the web view from {@link #getWebView(String)} into the container
 * {@link #getWebViewGroupId()} and loads the "url" argument. It also declares every JS bridge call
 * publicly; the calls that need the host app (audio, video, routes, login, storage, ...) do nothing
 * here and those that return text return null.
 */
public abstract class AbstractJsBridgeWebViewFragment extends Fragment {

    /** Id of the ViewGroup in this fragment's view that holds the web view. */
    protected abstract int getWebViewGroupId();

    /** Id of the container for fragments opened from the page (0: none). */
    protected abstract int getBindFragmentId();

    /** The web view for url, with its bridge attached. */
    protected abstract IHydraWebView getWebView(String url);

    /** The fragment to open for a link clicked in the page, or null. */
    protected abstract AbstractJsBridgeWebViewFragment choiceFragment(String clickUrl);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getArguments() != null ? getArguments().getString("url") : null;
        WebView webView = (WebView) getWebView(url);
        ViewGroup group = view.findViewById(getWebViewGroupId());
        group.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    public void commonJs(String jsonStr) {}

    public void setWebViewGoBack(String jsonStr) {}

    public void showPhotoBrowser(String jsonStr) {}

    public void externalConfig(String jsonStr) {}

    public void loadAudio(String jsonStr) {}

    public void playAudio(String jsonStr) {}

    public void pauseAudio(String jsonStr) {}

    public void stopAudio(String jsonStr) {}

    public void setAudioVolume(String jsonStr, float volume) {}

    public void seekAudio(String audio, float time) {}

    public void registerCallBackFunction(String jsonStr) {}

    public void unregisterCallBackFunction(String jsonStr) {}

    public void pageQueueRefresh(String jsonStr) {}

    public String localStorageClear(String jsonStr) {
        return null;
    }

    public String localStorageGet(String jsonStr) {
        return null;
    }

    public String localStorageRemove(String jsonStr) {
        return null;
    }

    public String localStorageSet(String jsonStr) {
        return null;
    }

    public String memoryGet(String jsonStr) {
        return null;
    }

    public void memorySet(String jsonStr) {}

    public void openBrowser(String jsonStr) {}

    public void openApp(String jsonStr) {}

    public String isExistApp(String jsonStr) {
        return null;
    }

    public void openRoute(String jsonStr) {}

    public void uploadFileCloud(String jsonStr) {}

    public void uploadImageCloud(String jsonStr) {}

    public void openSecondWebview(String jsonStr) {}

    public void playerVideo(String jsonStr) {}

    public void pauseVideo(String jsonStr) {}

    public void closeVideo(String jsonStr) {}

    public void pageQueueBack(String jsonStr) {}

    public void timeStatistics(String jsonStr) {}

    public void openLiveStream(String jsonStr) {}

    public void showVoicePanel(String jsonStr) {}

    public void oralCancelRecord(String jsonStr) {}

    public void oralStartRecord(String jsonStr) {}

    public void oralStopRecord(String jsonStr) {}

    public void oralStartPlayback(String jsonStr) {}

    public void oralStopPlayback(String jsonStr) {}

    public String getAppIsLogin() {
        return null;
    }

    public void redirectLogin(String jsonStr) {}

    public void showToast(String jsonStr) {}

    public void showLoading(String jsonStr) {}

    public void closeLoading(String jsonStr) {}

    public void jsLoadSucceed(String jsonStr) {}

    public void setCanGoBack() {}

    public String getInitParams() {
        return null;
    }

    public void setInitParams(String jsonStr) {}

    public void innerJump(String jsonStr) {}

    public void setScreenOrientation(String jsonStr) {}

    public void pageQueueQuit() {}

    public void requestProxy(String jsonStr) {}

    public void updateTitle(String jsonStr, String title, String subtitle) {}

    public void log_b(String tag, String message) {}

    public void showTakePhoto(String jsonStr) {}
}
