/*
 * Handles the server reply to a workbook image upload and does nothing once the activity is
 * finishing. Otherwise it hides the loading view. A failure or empty JSON shows "反馈失败", and a
 * first result whose code is not 1 shows "图片不合法". An accepted result passes backCoverImgUrl to
 * moveToCache and then shows the thanks dialog with the raw JSON. A null response, an empty or
 * missing results list, or a null first entry ends with no message.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.UploadResponse;
import com.sybelio.library.papercalculaterecognition.bean.UploadInfoResult;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.List;

import app.common.util.json.JsonUtils;

class UploadResultCallback implements RequestCallback {
    final WorkBookUpLoadActivity activity;

    UploadResultCallback(WorkBookUpLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailed(int errCode, String errInfo) {
        if (!this.activity.isFinishing()) {
            // The loading view is hidden on failure and on success alike.
            this.activity.loadingView.setVisibility(View.GONE);
            YQZYToast.getCustomToast("反馈失败").show();
        }
    }

    @Override
    public void onSuccess(ApiResponseData response) {
        if (!this.activity.isFinishing()) {
            this.activity.loadingView.setVisibility(View.GONE);
            if (response != null) {
                // The response is cast to UploadResponse; any other type would throw
                // ClassCastException here.
                String json = ((UploadResponse) response).getJson();
                if (Utils.isStringEmpty(json)) {
                    YQZYToast.getCustomToast("反馈失败").show();
                    return;
                }
                // Only the first entry of results is inspected; any further entries are ignored.
                List<UploadInfoResult.ResultsBean> resultList = JsonUtils.fromJson(json, UploadInfoResult.class).results;
                if (resultList != null && resultList.size() > 0) {
                    UploadInfoResult.ResultsBean bean = resultList.get(0);
                    if (bean != null) {
                        // code 1 means the uploaded image was accepted
                        if (bean.code != 1) {
                            YQZYToast.getCustomToast("图片不合法").show();
                        } else {
                            // moveToCache runs before the thanks dialog is shown.
                            this.activity.moveToCache(bean.backCoverImgUrl);
                            this.activity.showThanksDialog(json);
                        }
                    }
                }
            }
        }
    }
}
