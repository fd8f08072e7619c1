/*
 * Hosts an H5 report page in a JS-bridge web view fragment whose base class calls these hooks.
 * getWebView builds an OrcWebView with a native-call interface bound to this fragment, so page
 * scripts reach it as an H5NativeBridge.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sybelio.library.framgent.AbstractJsBridgeWebViewFragment;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.H5CallNativeFunctionInterface;
import com.sybelio.library.papercalculaterecognition.manager.H5NativeBridge;
import com.sybelio.library.papercalculaterecognition.view.OrcWebView;
import com.sybelio.webkit.BaseWebView;
import com.sybelio.webkit.hydra.IHydraWebView;

/** h5 实现原生功能 */
public class ReportWebviewFragment extends AbstractJsBridgeWebViewFragment implements H5NativeBridge {

    @Override
    protected int getWebViewGroupId() {
        // Layout container, from the layout inflated below, that the base class fills with the web
        // view.
        return R.id.webview_report;
    }

    @Override
    protected int getBindFragmentId() {
        return 0;
    }

    @Override
    protected IHydraWebView getWebView(String url) {
        BaseWebView webView = new OrcWebView(getActivity(), null);
        // The interface gets this fragment, so calls from the page land on the H5NativeBridge
        // methods here.
        webView.addJavascriptInterface(new H5CallNativeFunctionInterface(this));
        return webView;
    }

    @Override
    protected AbstractJsBridgeWebViewFragment choiceFragment(String clickUrl) {
        return null;
    }

    @Override
    public void jsLoadSucceed(String url) {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Logged each time the view is created, before the layout is inflated.
        StatisticsLogger.logEvent("m_XIw7xod77W", "TeacherReport_Overall_load", "list");
        return inflater.inflate(R.layout.fragment_h5_report_page, container, false);
    }
}
