/*
 * Tracks the upload and recognition of one image and writes each outcome onto that image so the
 * upload list can redraw it. Progress marks the image as uploading. Completion parses the reply as
 * an AIResultBean and marks the image succeeded or unidentifiable, while an error marks it failed.
 * Finished outcomes clear the activity's sending flag, refresh the adapter and complete button,
 * and log timing and picture-size statistics. Every callback does nothing once the activity is
 * finishing.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.google.gson.Gson;
import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.library.papercalculaterecognition.bean.AIResultBean;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

/**
 * 作业图片上传进度观察者
 */
class UploadProgressObserver implements GetResourcesObserver {

    private final UpLoadPictureActivity mActivity;

    /**
     * The image of mActivity.allImages this upload belongs to, kept as the object so that deleting
     * another image meanwhile does not move the callbacks onto a different one.
     */
    private final Image image;

    UploadProgressObserver(UpLoadPictureActivity activity, Image image) {
        this.mActivity = activity;
        this.image = image;
    }

    @Override
    public void onProgress(int progress, String url) {
        if (mActivity.isFinishing()) {
            return;
        }
        image.uploadState = "upload_going";
        // While the upload is in progress, remotePath holds the progress value as text; for
        // example, 42 becomes "42".
        image.remotePath = progress + "";
        mActivity.pictureUploadAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResourcesCompleted(String url, CompletedResource res) {
        if (mActivity.isFinishing()) {
            return;
        }
        // The flag is cleared before the try, so it is reset even when parsing throws.
        mActivity.isSending = false;
        try {
            // Event 77015 with the image id is sent for every completed reply, before its content
            // is judged.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015, image.imageId));
            AIResultBean aiResultBean = new Gson().fromJson(res.getData(), AIResultBean.class);
            if (aiResultBean != null) {
                image.errorMessage = res.getData();
                if (aiResultBean.code == 0) {
                    // Counts forms whose judge is not 2; for example, judges 1, 2 and 0 give
                    // rightNumber 2.
                    int rightNumber = 0;
                    if (aiResultBean.forms != null) {
                        for (int i = 0; i < aiResultBean.forms.size(); i++) {
                            if(aiResultBean.forms.get(i).judge != 2){
                                rightNumber++;
                            }
                        }
                    }
                    // Succeeds only when the reply's number and the counted forms are both
                    // non-zero. The count becomes the image's quality, and the bean, tagged with
                    // the image id, goes out as event 77014.
                    if (aiResultBean.number != 0 && rightNumber != 0) {
                        aiResultBean.pictureId = image.imageId;
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77014, aiResultBean));
                        image.quality = rightNumber;
                        image.uploadState = "upload_succeed";
                    } else {
                        // No countable answers is handled like a non-zero code, a null bean or a
                        // thrown exception: event 77023 is sent and the image is marked
                        // unidentifiable.
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                        image.uploadState = "upload_unidentifiable";
                    }
                } else {
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                    image.uploadState = "upload_unidentifiable";
                }
            } else {
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                image.uploadState = "upload_unidentifiable";
            }
        } catch (Exception e) {
            // The exception text is also shown as a toast.
            e.printStackTrace();
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
            image.uploadState = "upload_unidentifiable";
            YQZYToast.getCustomToast(e.toString()).show();
        }
        // Runs after every branch of the try, including the catch, so the list and the complete
        // button reflect the new state.
        mActivity.pictureUploadAdapter.notifyDataSetChanged();
        mActivity.updateCompleteButton(mActivity.allImages);
        // Elapsed time is measured from the activity's startTime and logged with "true"; the size
        // is written as width*height, so 1080 and 1920 give "1080*1920".
        StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", System.currentTimeMillis() - mActivity.startTime + "", "true", mActivity.pictureWidth + "*" + mActivity.pictureHeight, mActivity.fileSize + "");

    }

    @Override
    public void onResourcesError(String url, StatusMessage error) {
        if (mActivity.isFinishing()) {
            return;
        }
        try {
            // There are three logging paths: "Other exception" logs the throwable's message (or
            // the status message if that is empty), status code 1003 logs under the no-network
            // event, and any other error logs its status message.
            if (Utils.isStringEquals(error.getStatusMessage(), "Other exception")) {
                String errorMessage = Utils.getMessageInfoFromThrowable(error.getException());
                if (!Utils.isStringEmpty(errorMessage)) {
                    // 超过150个字符时截断
                    StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", System.currentTimeMillis() - mActivity.startTime + "", "false", mActivity.pictureWidth + "*" + mActivity.pictureHeight, mActivity.fileSize + "", errorMessage.length() > 150 ? errorMessage.substring(0, 150) : errorMessage);
                } else {
                    StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", System.currentTimeMillis() - mActivity.startTime + "", "false", mActivity.pictureWidth + "*" + mActivity.pictureHeight, mActivity.fileSize + "", error.getStatusMessage());
                }
            } else if(error.getStatusCode() == 1003) {
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process_no_network", System.currentTimeMillis() - mActivity.startTime + "", "false", mActivity.pictureWidth + "*" + mActivity.pictureHeight, mActivity.fileSize + "", error.getStatusMessage());
            }else{
                StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", System.currentTimeMillis() - mActivity.startTime + "", "false", mActivity.pictureWidth + "*" + mActivity.pictureHeight, mActivity.fileSize + "", error.getStatusMessage());
            }
            // These updates follow the logging inside the same try, so they run only once logging
            // returns; any exception ends in the empty catch.
            mActivity.isSending = false;
            // An error sends both 77015 and 77016 with the image id, then marks the image failed.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015, image.imageId));
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77016, image.imageId));
            image.uploadState = "upload_failed";
            mActivity.pictureUploadAdapter.notifyDataSetChanged();
            mActivity.updateCompleteButton(mActivity.allImages);
        } catch (Exception e) {
        }
    }
}
