package com.sybelio.library.papercalculaterecognition.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleActivity;

/**
 * Bridge to the host app: its web pages and routes, video player, share sheet, download page,
 * customer service and analytics. No host app runs here, so urls, videos and shares go to
 * Android's own Intents, the rest is logged; the last request is kept so the host's part can be
 * seen.
 */
public class ComposeSessionManager {

    private static final String TAG = "ComposeSessionManager";

    private static final ComposeSessionManager INSTANCE = new ComposeSessionManager();

    private String lastRequest;

    private ComposeSessionManager() {
    }

    public static ComposeSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The last request handed to the host, as "method argument".
     */
    public String getLastRequest() {
        return lastRequest;
    }

    /** Opens a web page; a path such as /resources/... is taken relative to the web host. */
    public void openUrl(Activity activity, String url) {
        remember("openUrl", url);
        view(activity, Uri.parse(absolute(url)), null);
    }

    /** Opens a web page with its start parameters (JSON), which the page reads on load. */
    public void openUrlWithParams(Activity activity, String url, String json) {
        remember("openUrlWithParams", url + " " + json);
        view(activity, Uri.parse(absolute(url)), null);
    }

    /** Opens a host page described by a route JSON (tab_key, renderType, studentId...). */
    public void openPage(Activity activity, String routeJson) {
        remember("openPage", routeJson);
    }

    /** Plays a video: key_play_url, key_play_orientation, center_indicate. */
    public void open(Activity activity, Bundle bundle) {
        String url = bundle.getString("key_play_url");
        remember("open", url);
        view(activity, Uri.parse(url), "video/*");
    }

    /** Opens the download page of the companion app. */
    public void openDownloadPage(Activity activity, String url) {
        remember("openDownloadPage", url);
        view(activity, Uri.parse(absolute(url)), null);
    }

    /** Shares a page: title, content, url, desc (a reward hint), key_share_from. */
    public void share(Activity activity, Bundle bundle) {
        String title = bundle.getString("title");
        String url = bundle.getString("url");
        remember("share", bundle.getString("key_share_from") + " " + url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        String content = bundle.getString("content");
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(content) ? url : content + "\n" + url);
        start(activity, Intent.createChooser(intent, title));
    }

    /**
     * Shows the photo-check sample: the try-it guide, given the opening camera as its "load_params"
     * so that its back only closes and returns to that camera.
     */
    public void openSample(Activity activity) {
        remember("openSample", activity.getClass().getSimpleName());
        start(activity, new Intent(activity, OcrToolsExampleActivity.class)
                .putExtra("load_params", activity.getClass().getSimpleName()));
    }

    /** Analytics event for the host. */
    public void logEvent(String event) {
        remember("logEvent", event);
    }

    /** Tells the host that a homework submit succeeded. */
    public void onSubmitSuccess(Activity activity) {
        remember("onSubmitSuccess", activity.getClass().getSimpleName());
    }

    /** Opens the host's customer service. */
    public void contactCustomerService(Activity activity) {
        remember("contactCustomerService", activity.getClass().getSimpleName());
    }

    /** Hands a feedback (JSON) to the host. */
    public void submitFeedback(String json) {
        remember("submitFeedback", json);
    }

    private void remember(String method, String argument) {
        lastRequest = method + " " + argument;
        Log.i(TAG, lastRequest);
    }

    private static String absolute(String url) {
        if (url != null && url.startsWith("/")) {
            return BaseAppInfoConfig.getHost() + url;
        }
        return url;
    }

    private static void view(Activity activity, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type == null) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, type);
        }
        start(activity, intent);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + intent, e);
        }
    }
}
