/*
 * Observes the cover file upload started by WorkBookUpLoadActivity. selectedFiles is cleared on
 * completion and on error, so the next tap on complete starts from an empty list. On completion
 * the payload is parsed with Gson into UploadInfo. When result is "success" and the IMAGE list has
 * a non-empty first path, that path goes to uploadImage and loading stays visible for the
 * follow-up request. Every other parsed outcome toasts an upload failure and hides loading.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.google.gson.Gson;
import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.library.papercalculaterecognition.bean.UploadInfo;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.List;

/**
 * 上传反馈
 */
class UploadResultObserver implements GetResourcesObserver {

    final WorkBookUpLoadActivity activity;

    UploadResultObserver(WorkBookUpLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(int progress, String msg) {

    }

    @Override
    public void onResourcesCompleted(String url, CompletedResource completedResource) {
        if (activity.isFinishing()) {
            //这里防止界面已经消失的情况toast异常
            return;
        }
        activity.selectedFiles.clear();
        // With a null completedResource nothing runs beyond clearing the list.
        if (completedResource != null) {
            try {
                Gson gson = new Gson();
                UploadInfo info = gson.fromJson(completedResource.getData(), UploadInfo.class);
                if ("success".equals(info.getResult())) {
                    List<String> list = null;
                    if(info.getFiles() != null){
                        list = info.getFiles().get("IMAGE");
                    }
                    if (list != null && list.size() > 0) {
                        // Only the first entry is used; for ["a.jpg","b.jpg"] the cover request
                        // gets "a.jpg".
                        String path = list.get(0);
                        if (!Utils.isStringEmpty(path)) {
                            activity.uploadImage(path);
                        } else {
                            YQZYToast.getCustomToast("上传失败").show();
                            activity.loadingView.setVisibility(View.GONE);
                        }
                    } else {
                        YQZYToast.getCustomToast("上传失败").show();
                        activity.loadingView.setVisibility(View.GONE);
                    }
                } else {
                    YQZYToast.getCustomToast("上传失败").show();
                    activity.loadingView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                YQZYToast.getCustomToast("上传失败").show();
                activity.loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResourcesError(String s, StatusMessage statusMessage) {
        // The error string and StatusMessage are not shown; the user always sees the same failure
        // text.
        if (activity.isFinishing()) {
            //这里防止界面已经消失的情况toast异常
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        activity.selectedFiles.clear();
        YQZYToast.getCustomToast("上传失败").show();
    }
}
