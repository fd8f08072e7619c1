package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sybelio.library.framgent.AbstractJsBridgeWebViewFragment;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.manager.H5NativeBridge;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.manager.OrcWebViewPool;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.webkit.hydra.IHydraWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One question's H5 detail page of a result screen, in a web view of {@link OrcWebViewPool}
 * (preloaded with the detail page). The page reads its question through getInitParams: the key,
 * the result of the photo (ImageCacheManager) and the analysis of the image.
 */
public class H5PageFragment extends AbstractJsBridgeWebViewFragment implements H5NativeBridge {

    private int position;
    private String key;
    private Image image;

    void setData(int position, String key, Image image) {
        this.position = position;
        this.key = key;
        this.image = image;
    }

    /**
     * Makes this page the one the pool's bridge asks for its parameters.
     */
    void bindBridge() {
        OrcWebViewPool.getInstance().setNativeBridge(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.orc_h5_page_layout, container, false);
    }

    @Override
    protected int getWebViewGroupId() {
        return R.id.web_layout;
    }

    @Override
    protected int getBindFragmentId() {
        return 0;
    }

    @Override
    protected IHydraWebView getWebView(String url) {
        OrcWebViewPool pool = OrcWebViewPool.getInstance();
        // The cameras preload the pool; a screen reached otherwise gets it here.
        pool.preloadWebViews(getActivity());
        return pool.obtainWebView(position);
    }

    @Override
    protected AbstractJsBridgeWebViewFragment choiceFragment(String clickUrl) {
        return null;
    }

    @Override
    public String getInitParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("key", key);
            params.put("index", position);
            String result = ImageCacheManager.getInstance().getResultJson();
            if (result != null) {
                params.put("detail", new JSONObject(result));
            }
            if (image != null) {
                if (position < image.indexList.size()) {
                    params.put("questionType", image.indexList.get(position));
                }
                params.put("results", new JSONObject(image.resultMap));
                params.put("answers", new JSONObject(image.answerMap));
                params.put("score", image.score);
                params.put("answerText", image.answerText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }
}
