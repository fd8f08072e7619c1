/*
 * Runs the teacher-tools result screen: it uploads each queued photo, turns the recognition JSON
 * into per-question keys and counts, and shows them page by page. The shared images list comes
 * from the base activity. buildUploadParams sends the photo at uploadIndex, and
 * onRecognitionResult stores the returned JSON on that photo, splits its questions into
 * non-correct keys (imagePaths) and correct keys (tagList), saves counts in reused Image fields,
 * then calls uploadNextImage. When the queue ends, onUploadFinished shows share and award views
 * and either offers a retry or submits results through TeachManager. Taps on a question key go
 * through jumpToItem, which opens the detail pager, and events from elsewhere deliver share images
 * and teacher re-judgements.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import app.base.ui.util.screen.ScreenUtils;
import app.common.util.json.JsonUtils;

import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.CenterLayoutManager;
import com.sybelio.library.papercalculaterecognition.adapter.PictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.TeacherOcrResultAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.TeacherPicToolsUploadAdapter;
import com.sybelio.library.papercalculaterecognition.base.BaseOcrUpLoadActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.manager.RewardManager;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.TeacheToolsH5viewPagerAdapter;
import com.sybelio.library.papercalculaterecognition.teach.TeachManager;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses state inherited from the base upload activity, including images, currentPage,
 * uploadIndex, patternMode, the pagers and their adapters, so every method here reads and writes
 * that same list.
 */
public class TeacherToolsResultActivity extends BaseOcrUpLoadActivity {
    public TextView share, shareHeader, award, awardHeader, feedback, indexTop;
    private LinearLayout relSola;
    public TextView lookTopic;
    public TextView ocrNumber;
    public TextView again;
    /**
     * Becomes true only in onUploadFinished; until then share taps do nothing, and afterwards a
     * page that did not succeed gets a toast instead.
     */
    private boolean resultReady = false;
    /**
     * Blocks repeated share taps; set just before the share request starts and cleared when event
     * 77041 returns a path.
     */
    boolean shareInProgress = false;
    private View shareLayout;
    /**
     * Award number from preferences; zero hides both award badges in onUploadFinished.
     */
    private int awardCount;
    private boolean shareAwardShow;
    /**
     * True when the key opened by jumpToItem was found only in tagList, the list of correct keys;
     * getCurrentItemKeys then returns tagList instead of the base list.
     */
    private boolean showingWrong = false;
    /**
     * Preference flag; with srv_type and page_info it decides whether updateCounts shows the
     * mistakes-book button and text.
     */
    public boolean showMistakesBook;

    @Override
    public void onBackPressed() {
        // Any photo still waiting, uploading or in recognition means leaving now loses results, so
        // the user must confirm first.
        boolean noFinish = false;
        for (int i = 0; i < images.size(); i++) {
            if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState) || "upload_orc_going".equals
                    (images.get(i).uploadState)) {
                noFinish = true;
            }
        }
        if (noFinish) {
            CommonDialog.create(this, "", "此时返回将不会保存识别结果,确定要返回么？", new TeacherResultFinishListener(
                    this), new EmptyTeacherDialogListener(this), false, "", "").show();
        } else {
            // Sent with no payload, unlike the "again" button, which sends the cleared images list
            // with the same event code.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The base class handles the click first, then this routes by view id.
        int id = v.getId();
        if (R.id.tv_feedback == id) {
            Intent feedbackIntent = new Intent(this, OcrReportErrorActivity.class);
            // errorMessage holds the raw recognition JSON for the page, not error text; the null
            // check covers pages with no parsed result, which then get no urlPath extra.
            OcrMentalImageDetailBean beanCurrent = parseBean(images.get(currentPage).errorMessage);
            if (beanCurrent != null) {
                feedbackIntent.putExtra("urlPath", beanCurrent.img_url);
            }
            feedbackIntent.putExtra("intent_data_report_key",
                    "intent_data_feedback");
            startActivity(feedbackIntent);
            trackFeedbackClick();
        } else if (R.id.tv_again == id) {
            // Outside pattern mode only the first photo is checked, and the button is ignored
            // while that photo is still in flight.
            if (!patternMode) {
                if (images.size() == 0) return;
                if ("upload_going".equals(images.get(0).uploadState) || "upload_waiting".equals(images.get(0).uploadState) ||
                        "upload_orc_going".equals(images.get(0).uploadState)) {
                    return;
                }
            }
            StatisticsLogger.logEvent("", "ocr_tool_another_click");
            // The list is cleared and the pager told before the event is sent, so listeners get an
            // empty list just before the screen closes.
            images.clear();
            pagerAdapter.notifyDataSetChanged();
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034, images));
            finish();
        } else if (R.id.tv_share == id || R.id.tv_share_header == id) {
            if (shareInProgress) return;
            // Needs both the whole queue finished and the current page succeeded; if only the
            // queue is finished, a toast is shown instead.
            if (resultReady && "upload_succeed".equals(images.get(currentPage).uploadState)) {
                StatisticsLogger.logEvent("", "btn_ocr_tool_result_share");
                String jsonResult = images.get(currentPage).errorMessage;
                if (!Utils.isStringEmpty(jsonResult)) {
                    OcrMentalImageDetailBean bean = parseBean(jsonResult);
                    // Set before the asynchronous request and cleared in the 77041 handler, so a
                    // second tap during the request does nothing.
                    shareInProgress = true;
                    loadingView.setVisibility(View.VISIBLE);
                    RewardManager.requestShare(bean, new TeacherResultCallback(this));
                }
            } else if (resultReady) {
                YQZYToast.getCustomToast("").show();
            }
        } else if (R.id.tv_look_topic == id) {
            openMistakesBook();
        }
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage msg) {
        super.onHandleEvent(msg);
        switch (msg.mEvent) {
            case 77041:
                // Event 77041 carries the path of the generated share image; an empty path means
                // creating the file failed, and the flag is cleared either way.
                final String shareImagePath = (String) msg.mObject;
                if (Utils.isStringEmpty(shareImagePath)) {
                    YQZYToast.getCustomToast("创建文件异常").show();
                } else {
                    Intent i = new Intent(this, PaperShareActivity.class);
                    i.putExtra("filePath", shareImagePath);
                    // The page counts as all correct when it has no non-correct keys; quality
                    // holds the recognised question count set in onRecognitionResult.
                    i.putExtra("isAllCorrect", images.get(currentPage)
                            .imagePaths.size() == 0);
                    i.putExtra("ocrNumber", images
                            .get(currentPage).quality);
                    startActivity(i);
                }
                shareInProgress = false;
                break;
            case 77044:
                // Event 77044 carries a JSON string with questionId and teaJudge; the current
                // page's img_url is added before the update runs on the UI thread.
                String key = (String) msg.mObject;
                try {
                    JSONObject json = new JSONObject(key);
                    String questionId = json.optString("questionId");
                    String teaJudge = json.optString("teaJudge");
                    String jsonResult = images.get(currentPage).errorMessage;
                    JSONObject jsonObj = new JSONObject(jsonResult);
                    JSONArray forms = jsonObj.optJSONArray("forms");
                    String img_url = jsonObj.optString("img_url");
                    json.put("imgUrl", img_url);
                    runOnUiThread(new KeypointUpdateTask(this, questionId, json, teaJudge));

                } catch (JSONException e) {
                    // A bad payload, or a page with no stored result JSON, is only logged, and no
                    // update task is posted.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Recounts the current page from its forms. A non-empty teaJudge overrides the machine judge,
     * with "1" becoming 1 and any other value 0. For example, judges [1, 0 with keypoint, 4, 0
     * with teaJudge "1"] give right 2, wrong 1 and keyPointCount 1, with exception keys for forms
     * 1 and 2 and correct keys for forms 0 and 3.
     */
    void applyForms(OcrMentalImageDetailBean bean, boolean apply) {
        ArrayList<OcrMentalImageDetailBean.FormsBean> forms = bean.forms;
        int wrongCount = 0, unknownCount = 0, rightCount = 0, keyPointCount = 0;
        // Size taken before the lists are rebuilt, so the adapters refresh only when the number of
        // non-correct keys changes.
        int orignalCount = images.get(currentPage).imagePaths.size();
        if (null != forms) {
            ArrayList<String> exceptionKeyList = new ArrayList<>();
            ArrayList<String> correctKeyList = new ArrayList<>();
            for (int j = 0; j < forms.size(); j++) {
                OcrMentalImageDetailBean.FormsBean formBean = forms.get(j);
                int judge = formBean.judge;
                String teaJudge = formBean.teaJudge;
                String keyPoint = formBean.keypoint;
                if (!Utils.isStringEmpty(teaJudge)) {//改过得题，统一用teaJudge
                    judge = Utils.isStringEquals(teaJudge, "1") ? 1 : 0;
                }
                // Judges 3 and 0 count only when the form has a keypoint, judge 1 always counts,
                // and judge 4 counts only while no teacher judgement exists.
                if (judge == 3 && !Utils.isStringEmpty(keyPoint)) unknownCount++;
                if (judge == 0 && !Utils.isStringEmpty(keyPoint)) wrongCount++;
                if (judge == 1) rightCount++;
                if (judge == 4 && Utils.isStringEmpty(teaJudge)) keyPointCount++;
                if (apply && (judge == 0 || judge == 4 || judge == 3 || judge == 1)) {
                    String key = KeypointUtils.buildKey(j, keyPoint);
                    if (judge == 1) {
                        correctKeyList.add(key);
                    } else {
                        exceptionKeyList.add(key);
                    }
                }
            }
            if (apply) {
                // With apply set, the lists are replaced rather than appended, so calling this
                // again does not duplicate keys.
                images.get(currentPage).imagePaths.clear();
                images.get(currentPage).imagePaths.addAll(exceptionKeyList);
                images.get(currentPage).tagList.clear();
                images.get(currentPage).tagList.addAll(correctKeyList);
            }
            // The Image layout fields are reused as counters: cropLeft holds right, width holds
            // wrong, height holds unknown, and totalPages holds judge-4 forms. onItemStateChanged
            // reads the first three back in that order.
            images.get(currentPage).cropLeft = rightCount;
            images.get(currentPage).width = wrongCount;
            images.get(currentPage).height = unknownCount;
            images.get(currentPage).totalPages = keyPointCount;
            updateCounts(rightCount, wrongCount, unknownCount, bean.srv_type);
            if (apply && orignalCount != images.get(currentPage).imagePaths.size()) {//数字有发生变化才刷新
                jumpBySwipe = true;
                h5PagerAdapter.notifyDataSetChanged();
                getThumbnailAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The confirm button puts every failed photo back in the queue and restarts uploading. The
     * other button submits results only when sendToTeach is set, which onUploadFinished passes as
     * true unless every photo failed.
     */
    private void showRetryDialog(final boolean sendToTeach, String title, String msg) {
        CommonDialog.create(this, title, msg, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Every failed photo goes back in the queue.
                for (int i = 0; i < images.size(); i++) {
                    if (Utils.isStringEquals("upload_failed", images.get(i).uploadState)) {
                        images.get(i).uploadState = "upload_waiting";
                    }
                }
                uploadNextImage();
            }
        }, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (sendToTeach) {
                    TeachManager.getInstance().submitResults(images, null);
                }
            }
        }, false, "", "").show();
    }

    /**
     * Parses the result of the page on screen (currentPage), not the photo being uploaded.
     */
    private OcrMentalImageDetailBean parseCurrentBean() {
        return JsonUtils.fromJson(images
                .get(currentPage).errorMessage, OcrMentalImageDetailBean.class);
    }

    /**
     * Acts on uploadIndex, the photo whose result just came back, and then moves the queue on, so
     * one unreadable photo does not stall the rest.
     */
    private void markUnidentifiable() {
        images.get(uploadIndex).uploadState = "upload_unidentifiable";
        sendEventForCurrentImage(77023);
        getThumbnailAdapter().notifyDataSetChanged();
        uploadNextImage();
    }

    @Override
    public void registerEventListeners() {
        super.registerEventListeners();
        // Adds a listener for 77030 on top of the base listeners; unregisterEventListeners removes
        // the same one.
        EventCenterManager.addEventListener(77030, this);
    }

    public void updateCounts(int rightCount, int wrongCount, int unknownCount, int srv_type) {
        // Mistakes-book mode needs a non-zero srv_type, a page_info with non-empty page_num, w_id
        // and wc_id, and the preference flag. Its text counts wrong plus unknown, so wrong 2 and
        // unknown 1 give 3. Otherwise the text is built from the right count and the current
        // imagePaths size.
        int total = wrongCount + unknownCount;
        OcrMentalImageDetailBean pageInfoBean = parseCurrentBean();
        boolean hasPageInfo = pageInfoBean != null && pageInfoBean.page_info != null && !Utils.isStringEmpty(pageInfoBean.page_info.page_num) && !Utils.isStringEmpty(pageInfoBean
                .page_info.w_id) && !Utils.isStringEmpty(pageInfoBean.page_info.wc_id);
        // Uses the same three conditions as the text branch below, so the button appears only when
        // the mistakes-book text does.
        lookTopic.setVisibility(srv_type == 0 || !hasPageInfo || !showMistakesBook ? View.GONE : View.VISIBLE);
        String countText;
        if (srv_type != 0 && hasPageInfo && showMistakesBook) {
            countText = "" + total + "道错题存入错题本";
        } else {
            int totalCount = images.get(currentPage).imagePaths.size();
            countText = rightCount + "" + totalCount + "";
        }
        ocrNumber.setText(countText);


    }

    @Override
    public void jumpToItem(String key) {
        // Looks in the non-correct keys first and only then in the correct keys; a key in neither
        // list leaves the screen unchanged.
        boolean shouldShow = images.get(currentPage).imagePaths
                .contains(key);
        showingWrong = false;
        if (!shouldShow) {
            shouldShow = images.get(currentPage).tagList.contains(key);
            if (shouldShow) {
                showingWrong = true;
            }
        }
        if (shouldShow) {
            // The index is taken within whichever list held the key, and that list is also what
            // getCurrentItemKeys returns from now on.
            indexOfKey = findKeyIndex(key, showingWrong ? images.get(
                    currentPage).tagList : images.get(currentPage).imagePaths);
            imagePager.setLocked(true);
            scrollLayout.scrollToOpen();
            resultLayout.setVisibility(View.VISIBLE);
            onResultLayerToggled(true);
            resultTime = System.currentTimeMillis();
            // The page's result JSON is cached before the detail adapter is given data for this
            // page and key.
            ImageCacheManager.getInstance().cache(
                    images.get(currentPage).errorMessage);
            lastLoadedPage = currentPage;
            updatePageIndicator(indexOfKey + 1);
            h5PagerAdapter.setData(lastLoadedPage, images, key);

            ((TeacheToolsH5viewPagerAdapter) h5PagerAdapter).setShowCorrect(showingWrong);
            // The adapter is notified twice: once with jumpBySwipe set before moving to
            // indexOfKey, and again after clearing it.
            jumpBySwipe = true;
            h5PagerAdapter.notifyDataSetChanged();

            detailPager.setCurrentItem(indexOfKey, false);
            // No page-selected call comes when the pager was already there.
            jumpBySwipe = false;
            h5PagerAdapter.notifyDataSetChanged();

            // Logs the judgement results for the opened key from the page's result JSON.
            logJudgeResults(key, images.get(currentPage).errorMessage);
        }
    }

    @Override
    public void onItemStateChanged(String uploadState, int quality, int cropLeft, int width, int height,
                                   int pageNumber) {
        // Page indicator is one-based, so page 0 of 3 shows "1/3".
        indexTop.setText((currentPage + 1) + "/" + images.size());
        // Failed, waiting and uploading states clear the count text and hide the mistakes-book
        // button. Every other state, including recognition in progress, passes the stored counts
        // and srv_type (kept in pageNumber) to updateCounts.
        if (Utils.isStringEquals(uploadState, "upload_failed")) {
            ocrNumber.setText("");
        } else if (Utils.isStringEquals(uploadState, "upload_waiting") || Utils.isStringEquals(uploadState, "upload_going")) {
            ocrNumber.setText("");
        } else {
            // The early return keeps updateCounts' own choice of button visibility from being
            // overridden below.
            updateCounts(cropLeft, width, height, pageNumber);
            return;
        }
        lookTopic.setVisibility(View.GONE);
    }

    @Override
    public void onResultLayerToggled(boolean on) {
    }

    @Override
    protected void onUploadFinished(ArrayList<Image> uploadedImages) {
        // uploaded is false only when every photo failed; for an empty list it is also false, but
        // with no failures the results are submitted anyway.
        int failedCount = 0;
        for (int i = 0; i < uploadedImages.size(); i++) {
            Image image = uploadedImages.get(i);
            if ("upload_failed".equals(image.uploadState))
                failedCount++;
        }
        boolean uploaded = failedCount != uploadedImages.size();
        resultReady = true;
        // Share and award views change only when the preference allows. Outside pattern mode the
        // current page must have succeeded; in pattern mode the header share button is shown
        // instead.
        if (shareAwardShow) {
            if (!patternMode && "upload_succeed".equals(images.get(currentPage).uploadState)) {
                share.setBackgroundResource(R.drawable.around_corner_0091fff_6dp_stroke);
                if (awardCount != 0) {
                    award.setVisibility(View.VISIBLE);
                    award.setText((AppStyleManager.isTeacherApp() ? JsonUtils.newBuilder("") : JsonUtils.newBuilder("")).append(awardCount).toString());
                } else {
                    award.setVisibility(View.GONE);
                }
            } else if (patternMode) {
                shareHeader.setVisibility(View.VISIBLE);
                if (awardCount != 0) {
                    awardHeader.setVisibility(View.VISIBLE);
                    awardHeader.setText((AppStyleManager.isTeacherApp() ? JsonUtils.newBuilder("") : JsonUtils.newBuilder("")).append(awardCount).toString());
                } else {
                    awardHeader.setVisibility(View.GONE);
                }
            }
        }
        // A single failed photo gets the general message; otherwise the message includes the
        // failure count, for example 2 of 5 failed.
        if (uploadedImages.size() == 1 && failedCount != 0) {
            showRetryDialog(uploaded, "",
                    "照片上传失败了，可以先去检查下网络，再重试");
        } else if (failedCount != 0) {
            showRetryDialog(uploaded, "", "" + failedCount + "张照片上传失败了，可以先去检查下网络，再重试");
        } else {
            // With no failures the results go straight to TeachManager and no dialog appears.
            TeachManager.getInstance().submitResults(images, null);
        }
    }

    /**
     * 请求接口返回识别结果
     */
    @Override
    @SneakyThrows
    public void onRecognitionResult(String resultJson) {
        // The raw JSON and page_info are stored on the photo at uploadIndex even when code is
        // non-zero. A null parse, a non-zero code or a zero number all end in markUnidentifiable.
        // @SneakyThrows lets the checked JSONException from JSONObject.put pass without a throws
        // clause.
        OcrMentalImageDetailBean ocrMentalImageDetailBean = parseBean(resultJson);
        if (ocrMentalImageDetailBean != null) {
            images.get(uploadIndex).errorMessage = resultJson;
            images.get(uploadIndex).pageInfo = ocrMentalImageDetailBean.page_info;
            if (ocrMentalImageDetailBean.code == 0) {
                ArrayList<String> imagePathList = new ArrayList<>();
                ArrayList<String> tagKeys = new ArrayList<>();
                List<Integer> indexList = new ArrayList<>();
                List<OcrMentalImageDetailBean.FormsBean> forms = ocrMentalImageDetailBean
                        .forms;
                String img_url = ocrMentalImageDetailBean.img_url;
                int srv_type = ocrMentalImageDetailBean.srv_type;
                JSONArray answerArray = new JSONArray();

                int wrongCount = 0, unknownCount = 0, rightCount = 0;
                if (null != forms) {
                    for (int j = 0; j < forms.size(); j++) {
                        OcrMentalImageDetailBean.FormsBean formBean = forms.get(j);
                        String keyPoint = formBean.keypoint;
                        List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers = formBean.answers;
                        JSONObject json = new JSONObject();

                        // Only the first answer is read, and its text is kept only when that
                        // answer's judge is 0.
                        for (int i = 0; i < answers.size(); i++) {
                            OcrMentalImageDetailBean.FormsBean.AnswersBean ansBean = answers.get(i);
                            if (i == 0 && ansBean.judge == 0) {
                                String text = ansBean.text;
                                if (!Utils.isStringEmpty(text)) {
                                    json.put("text", text);
                                }
                            }
                        }
                        int judge = formBean.judge;
                        int question_type = formBean.question_type;
                        if (judge == 3 && !Utils.isStringEmpty(keyPoint)) unknownCount++;
                        if (judge == 0 && !Utils.isStringEmpty(keyPoint)) wrongCount++;
                        if (judge == 1) rightCount++;
                        // Judges 0, 1, 3 and 4 each get a key from the form index and keypoint;
                        // judge 1 goes to tagKeys and the rest to imagePathList. For example,
                        // judges [1, 0, 2] give tagKeys [form 0], imagePathList [form 1], and form
                        // 2 gets no key.
                        if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                            if (!Utils.isStringEmpty(keyPoint)) {
                                json.put("", keyPoint);
                            }
                            if (judge == 1) {
                                tagKeys.add(KeypointUtils.buildKey(j, keyPoint));
                            } else {
                                imagePathList.add(KeypointUtils.buildKey(j, keyPoint));
                            }
                            // indexList gets one question_type for every keyed form, in form
                            // order, and checkedMap starts each keypoint unchecked.
                            indexList.add(question_type);
                            images.get(uploadIndex).checkedMap.put(keyPoint,
                                    false);
                        }
                        // Forms with neither answer text nor keypoint are left out of the uploaded
                        // answers.
                        if (!Utils.isStringEmpty(json.optString("text")) || !Utils.isStringEmpty(json.optString(""))) {
                            answerArray.put(json);
                        }
                    }
                    // Appended to the photo's existing lists, unlike applyForms, which replaces
                    // them.
                    images.get(uploadIndex).indexList.addAll(indexList);
                    images.get(uploadIndex).imagePaths.addAll(imagePathList);
                    images.get(uploadIndex).tagList.addAll(tagKeys);
                }
                // A result with zero recognised questions is treated like an unreadable photo.
                if (ocrMentalImageDetailBean.number != 0) {
                    TeachManager.getInstance().uploadAnswers(this, answerArray,
                            img_url, uploadIndex, images);
                    ocrMentalImageDetailBean.pictureId = images
                            .get(uploadIndex).imageId;
                    images.get(uploadIndex).quality = ocrMentalImageDetailBean
                            .number;
                    // Same field reuse as applyForms (width wrong, height unknown, cropLeft
                    // right), plus pageNumber holding srv_type for onItemStateChanged.
                    images.get(uploadIndex).width = wrongCount;
                    images.get(uploadIndex).height = unknownCount;
                    images.get(uploadIndex).cropLeft = rightCount;
                    images.get(uploadIndex).uploadState = "upload_succeed";
                    images.get(uploadIndex).pageNumber = srv_type;
                    // The success event and thumbnail update are sent before the next photo starts
                    // uploading.
                    sendEventForCurrentImage(77014);
                    uploadNextImage();
                } else {
                    markUnidentifiable();
                }
            } else {
                markUnidentifiable();
            }
        } else {
            markUnidentifiable();
        }
    }

    @Override
    public void unregisterEventListeners() {
        super.unregisterEventListeners();
        // Mirrors registerEventListeners, so the 77030 listener does not outlive the screen's
        // registration.
        EventCenterManager.deleteEventListener(77030, this);
    }

    @Override
    public void onMoreStateChanged(int requestType) {
        // Only request type 0 recomputes the current page from its stored JSON; every type is then
        // rebroadcast as event 77056.
        if (requestType == 0) {
            applyForms(parseCurrentBean(), true);
        }
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77056, Integer.valueOf(requestType)));
    }

    @Override
    public PagerAdapter getH5PagerAdapter() {
        // Created once and reused, so notifyDataSetChanged calls elsewhere reach the same adapter
        // instance.
        if (h5PagerAdapter == null) {
            h5PagerAdapter = new TeacheToolsH5viewPagerAdapter(getSupportFragmentManager(), "");
        }
        return h5PagerAdapter;
    }

    @Override
    public void updatePageIndicator(int index) {
        super.updatePageIndicator(index);
        // indexOfKey must be a valid index into the current key list, tagList when showingWrong,
        // or get throws.
        String shareKey = getCurrentItemKeys().get(indexOfKey);
        showInfo(shareKey);
    }

    public void showInfo(final String shareKey) {
        // If the result layer is open, the key is broadcast at once; otherwise it is sent after
        // 700 ms through a Handler on the calling thread's looper.
        if (isOpened) {
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77055, shareKey));
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77055, shareKey));
                }
            }, 700);
        }
    }

    public OcrMentalImageDetailBean parseBean(String jsonResult) {
        // Used with both the current page's JSON and fresh server results; callers check for null
        // before using the bean.
        return JsonUtils.fromJson(jsonResult,
                OcrMentalImageDetailBean.class);
    }

    @Override
    public ArrayList<String> getCurrentItemKeys() {
        // Correct keys become the active list only after jumpToItem found the key in tagList.
        if (showingWrong) {
            return images.get(currentPage).tagList;
        }
        return super.getCurrentItemKeys();
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Horizontal, non-reversed thumbnail strip.
        return new CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.paper_teacher_tools_result_activity;
    }

    @Override
    public PictureUploadAdapter getThumbnailAdapter() {
        // The adapter gets the same images list object, so state changes made here appear after
        // each notify.
        if (pictureUploadAdapter == null) {
            pictureUploadAdapter = new TeacherPicToolsUploadAdapter(this);
            pictureUploadAdapter.setImages(images);
        }
        return pictureUploadAdapter;
    }

    @Override
    public UploadResourceParams buildUploadParams() {
        // Builds the multipart upload for the photo at uploadIndex; session-id carries the same
        // device id as device-id.
        String url = ServerConfigManager.getInstance().getUploadUrl();
        UploadResourceParams params = new UploadResourceParams();
        HashMap<String, String> headers = new HashMap<String, String>(16);
        headers.put("appkey", getAppKey());
        headers.put("device-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        headers.put("session-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        headers.put("user-id", userId);
        headers.put("native-version", Utils.getVersionName(this));
        headers.put("protocol", "http");
        params.setHeaders(headers);
        params.setmUrl(url);
        params.addStringPair("dtype", getDtype());
        params.addFilePair("image", images
                .get(uploadIndex).fileName);
        params.addStringPair("mode", "");
        return params;
    }

    @Override
    public PagerAdapter getImagePagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new TeacherOcrResultAdapter(
                    getSupportFragmentManager(), images, this);
        }
        return pagerAdapter;
    }

    @Override
    protected void readIntentExtras() {
        // initViews reads shareAwardShow when deciding whether to show the share layout, so these
        // preferences must be loaded before the views are set up.
        super.readIntentExtras();
        awardCount = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_share_award", 0);
        shareAwardShow = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_share_award_show", false);
        showMistakesBook = SharedPreferencesManager.getBoolean("shared_preferences_set", "show_mistakes_book", false);
    }

    @Override
    public void initViews() {
        super.initViews();
        int screenWidth = ScreenUtils.getScreenWidth(this);
        // The scroll width is 3/5 of the screen and the bottom width 3/25, using integer division,
        // so a 1080 px screen gives 648 and 129.
        int scrollWidth = (screenWidth * 3) / 5;
        int bottomWidth = (screenWidth * 3) / 25;
        scrollLayout.setScrollWidth(scrollWidth);
        scrollLayout.setBottomWidth(bottomWidth);
        share = (TextView) findView(R.id.tv_share);
        award = (TextView) findView(R.id.tv_award);
        shareLayout = findView(R.id.fl_share);
        indexTop = (TextView) findView(R.id.tv_index_top);
        findView(R.id.fl_share_header);
        // The share layout is shown only outside pattern mode, and only when the preference allows
        // it.
        if (shareAwardShow && !patternMode) {
            shareLayout.setVisibility(View.VISIBLE);
        }
        indexTop.setVisibility(patternMode ? View.VISIBLE : View.GONE);
        shareHeader = ((TextView) findView(R.id.tv_share_header));
        awardHeader = (TextView) findView(R.id.tv_award_header);
        feedback = (TextView) findView(R.id.tv_feedback);
        feedback.setVisibility(View.VISIBLE);
        feedback.setOnClickListener(this);
        awardHeader.setOnClickListener(this);
        shareHeader.setOnClickListener(this);
        share.setOnClickListener(this);
        relSola = (LinearLayout) findView(R.id.rel_sola);
        // Pattern mode swaps views: the summary row is hidden and the thumbnail list and page
        // index are shown.
        relSola.setVisibility(patternMode ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(patternMode ? View.VISIBLE : View.GONE);
        lookTopic = (TextView) findView(R.id.tv_look_topic);
        ocrNumber = (TextView) findView(R.id.tv_ocr_number);
        again = (TextView) findView(R.id.tv_again);
        again.setOnClickListener(this);
        lookTopic.setOnClickListener(this);
        lookTopic.setText("");
    }

    public void trackFeedbackClick() {
        // Records a feedback tap on the result page; called after the feedback screen is started.
        StatisticsLogger.logEvent("", "page_ocr_tool_feedback", "ocr_tool_result", "feedback");
    }

    public String getAppKey() {
        // Sent as the appkey header in buildUploadParams; being public and non-final, it can be
        // overridden.
        return "";
    }

    public String getDtype() {
        // Sent as the dtype form field of every upload.
        return "math";
    }

    public void openMistakesBook() {
        StatisticsLogger.logEvent("", "Page_Wrongbook_load", "1");
        // The preference key is the same path as its default value, so with no stored value the
        // default path is opened.
        ComposeSessionManager.getInstance().openUrl(this, SharedPreferencesManager.getString("shared_preferences_set", "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml", "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml"));
    }
}
