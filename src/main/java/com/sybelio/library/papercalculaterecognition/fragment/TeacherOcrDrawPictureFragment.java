/*
 * Draws a teacher's marks over a recognised arithmetic page and reacts to page-wide events.
 * drawAnswers marks each answer of a multi-answer form, then the form itself, letting a teacher's
 * judgement replace the recognised one. registerEvents and unregisterEvents add and remove the
 * same four event ids, and onHandleEvent routes them. 77040 saves the drawn bitmap when its
 * payload matches this page's imageId, while 77055, 77056 and 77046 act only when the page is
 * visible to the user. Saved files are reported back through event 77041.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.sybelio.download.CacheManager;
import com.sybelio.library.papercalculaterecognition.base.BaseDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 老师端口算拍照 绘制图片数据状态
 */
public class TeacherOcrDrawPictureFragment extends BaseDrawPictureFragment {

    @Override
    public void registerEvents() {
        super.registerEvents();
        EventCenterManager.addEventListener(77055, this);
        EventCenterManager.addEventListener(77056, this);
        EventCenterManager.addEventListener(77040, this);
        EventCenterManager.addEventListener(77046, this);
    }

    @Override
    public void drawAnswers(Canvas canvas, OcrMentalImageDetailBean.FormsBean form, List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answerBeanList,
                            List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinateBeans, int drawanswer) {
        if (! isAdded()) return;
        // A form with zero or one answer gets only the form-level marks drawn below.
        if (answerBeanList != null && answerBeanList.size() > 1) {
            for (int answerIndex = 0; answerIndex < answerBeanList.size(); answerIndex++) {
                int answerJudge = answerBeanList.get(answerIndex).judge;
                drawer.drawJudgeMark(canvas, answerJudge, answerBeanList.get(answerIndex).coordinate, getContext(), paint);
                // Judges 0 and 3 get an extra answer mark beside the judge mark; other values get
                // the judge mark alone.
                if (answerJudge == 0 || answerJudge == 3) {
                    drawer.drawAnswerMark(canvas, answerBeanList.get(answerIndex).coordinate, true, paint);
                }
            }
        }

        // a teacher's judgement overrides the recognised one
        int resultJudge = form.judge;
        String teaJudge = form.teaJudge;
        // E.g. form.judge 4 with teaJudge "0" gives resultJudge 0, so the answer mark is drawn
        // instead of the label; any non-empty value other than "1" counts as 0.
        if (!Utils.isStringEmpty(teaJudge)) {
            if (Utils.isStringEquals(teaJudge, "1")) {
                resultJudge = 1;
            } else {
                resultJudge = 0;
            }
        }
        drawer.drawJudgeMark(canvas, resultJudge, coordinateBeans, getContext(), paint);
        if (resultJudge == 0 || resultJudge == 3) {
            drawer.drawAnswerMark(canvas, coordinateBeans, true, paint);
        } else if (resultJudge == 4) {
            String flag = AppStyleManager.isSelfCorrectEnabled() ? "\u81ea\u4e3b\u6279\u6539" : "";
            drawer.drawLabel(canvas, coordinateBeans, flag, paint, path, true,
                    "#4DFFFFFF", "#FFFFFF", "#0091FF", "#FFFFFF");
        }
    }

    @Override
    public void showDetail(OcrMentalImageDetailBean detail) {
        super.showDetail(detail);
        scaleView.setFromPage("ocr_tool");
    }

    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        EventCenterManager.deleteEventListener(77055, this);
        EventCenterManager.deleteEventListener(77056, this);
        EventCenterManager.deleteEventListener(77040, this);
        EventCenterManager.deleteEventListener(77046, this);
    }

    /**
     * Clears any selected forms before entering edit mode; edit state 1 here pairs with state 3
     * set in hideCorrectionPanel.
     */
    public void showCorrectionPanel() {
        scaleView.setSelectForms(null);
        scaleView.setEditMode(true);
        scaleView.setEditState(1);
    }

    public void hideCorrectionPanel() {
        scaleView.setEditMode(false);
        scaleView.setEditState(3);
    }

    /**
     * Writes the drawn bitmap as a quality-100 JPEG named by the current millis. Event 77041
     * carries the absolute path on success and "" on failure or when there is no bitmap.
     */
    public void saveBitmapToTmp() {
        // 1. 得到 bitmap 对象
        Bitmap generateBitmap = getDrawnBitmap();
        if (generateBitmap == null) {
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77041, ""));
            return;
        }
        // 2. 查找存储文件夹
        File directory = CacheManager.getInstance().getTmpDirectory();
        // The mkdirs result is not checked; if the folder still does not exist, opening the stream
        // throws and the catch reports "".
        if(!directory.exists()) directory.mkdirs();
        File outputFile = new File(directory, String.format("%s.jpg", System.currentTimeMillis()));

        // 3. 存储图片
        // The stream is closed on every path; a file left unfinished is removed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
            generateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77041, outputFile.getAbsolutePath()));
        } catch (Exception e) {
            outputFile.delete();
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77041, ""));
        }
    }


    /**
     * Every form whose KeypointUtils.buildKey(index, keypoint) equals the given key gets isClip
     * true and every other form gets false; the view scrolls to the first coordinate point of each
     * match.
     */
    private void clipToKeypoint(String keypoint){
        if (forms != null && forms.size() > 0) {
            for (int i = 0; i < forms.size(); i++) {
                OcrMentalImageDetailBean.FormsBean bean = forms.get(i);
                if (bean != null) {
                    String keypointNavi = KeypointUtils.buildKey(i, bean.keypoint);
                    boolean isSelect = Utils.isStringEquals(keypoint, keypointNavi);
                    if (isSelect) {
                        bean.isClip = true;
                        List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate = bean.coordinate;
                        // A non-empty coordinate list must hold at least two points, the first
                        // corner and its diagonal, because index 1 is read.
                        if (coordinate != null && coordinate.size() > 0) {

                            int top = coordinate.get(0).y; // 第一个点的y
                            int left = coordinate.get(0).x; // 第一个点的x

                            int bottom = coordinate.get(1).y; // 对角线的点的y
                            int right = coordinate.get(1).x; // 对角线的点的x

                            int halfWidth = (right - left) / 2;
                            scaleView.scrollToKeypoint(left, top, keypoint);
                        }
                    } else {
                        bean.isClip = false;
                    }
                }
            }
        }
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage event) {
        Object payload = event.mObject;
        // A null payload is dropped for every id, including ids only the parent handles.
        if (payload == null) return;
        int eventId = event.mEvent;
        // The payload is a long image id; this branch does not return, so the event also reaches
        // super.onHandleEvent, unlike the three ids below.
        if (77040 == eventId) {
            long imageId = (long) payload;
            if (this.imageId == imageId) {
                saveBitmapToTmp();
            }
        }
        if (77055 == eventId) {
            if (isUserVisible()) {
                clipToKeypoint((String) event.mObject);
            }
            return;
        } else if (77056 == eventId) {
            if (isUserVisible()) {
                // Payload 0 opens the correction panel and any other int closes it.
                int click = (int) event.mObject;
                if (click == 0) {
                    showCorrectionPanel();
                } else {
                    hideCorrectionPanel();
                }
            }
            return;
        } else if (77046 == eventId) {
            if (isUserVisible()) {
                Log.e("jsmith", "onHandleEvent: " + this.imageId);
                // The payload replaces dataSource and must be an OcrMentalImageDetailBean. The page
                // is redrawn from it before clipping to its keypoint.
                this.dataSource = event.mObject;
                showDetail((OcrMentalImageDetailBean) dataSource);
                clipToKeypoint(((OcrMentalImageDetailBean) dataSource).keypoint);
            }
            return;
        }

        super.onHandleEvent(event);
    }
}
