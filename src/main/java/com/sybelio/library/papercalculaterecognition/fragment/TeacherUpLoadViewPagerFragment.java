/*
 * Shows one photographed exercise page inside a pager and keeps its on-screen state in step with
 * upload and recognition progress. loadImage picks what to show from the uploadState string: the
 * decoded bitmap, the image loaded from its path, or answers redrawn through parseData. It also
 * fills the reminder bar through showTip. onHandleEvent receives EventCenterManager messages that
 * carry an Image, drops those for a different imageId, then updates uploadState, the scan
 * animation and the bar. Clicks on the bar go to the PlaybackListener or are sent out as event
 * 77052.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.base.BaseDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.AnswerDrawer;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;
import app.common.util.json.JsonUtils;

import java.util.List;

public class TeacherUpLoadViewPagerFragment extends BaseDrawPictureFragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {

    /**
     * Hidden in bindViews and made visible by the first showTip call; only a retake click on a
     * failed upload hides it again.
     */
    private View remindLayout;
    private TextView infoText;
    private TextView retakeText;
    private TextView selectStuText;
    /**
     * May stay null, in which case retake clicks do nothing.
     */
    private PlaybackListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.teacher_upload_viewpager_layout;
    }

    /**
     * The views looked up here must exist in the layout from getLayoutId; a missing id makes
     * findViewById return null, and the setOnClickListener calls below then throw.
     */
    @Override
    public void bindViews(View view) {
        super.bindViews(view);
        remindLayout = view.findViewById(R.id.upload_remind_layout);
        infoText = (TextView) view.findViewById(R.id.tv_info);
        retakeText = (TextView) view.findViewById(R.id.tv_retake);
        infoText = (TextView) view.findViewById(R.id.tv_info);
        selectStuText = (TextView) view.findViewById(R.id.tvSelectStu);

        selectStuText.setOnClickListener(this);
        retakeText.setOnClickListener(this);

        remindLayout.setVisibility(View.GONE);
    }


    /**
     * Only these four codes are added here; the other codes handled in onHandleEvent are not added
     * in this method.
     */
    @Override
    public void registerEvents() {
        super.registerEvents();
        EventCenterManager.addEventListener(77050, this);
        EventCenterManager.addEventListener(77049, this);
        EventCenterManager.addEventListener(77051, this);
        EventCenterManager.addEventListener(77053, this);
    }

    /**
     * An empty imagePath leaves the view untouched. A bitmap that fails to load falls back to
     * loading the image from its path. For example, "upload_succeed" with a null dataSource
     * matches no branch and reaches the final else.
     */
    @Override
    public void loadImage() {
        if(Utils.isStringEmpty(imagePath)){
            return;
        }
        bitmap = BitmapLoader.loadBitmap(imagePath);
        if (bitmap != null) {
            if ("upload_waiting".equals(uploadState)
                    || "upload_going".equals(uploadState)) {
                // While the upload is queued or running, only the raw bitmap is shown; no bar is
                // added.
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_succeed".equals(uploadState) && dataSource != null) {
                // Recognised, its student not settled yet: the answers are drawn again, from the
                // detail event 77014 left parsed or from the photo's JSON text.
                parseData();
            } else if ("upload_failed".equals(uploadState)) {
                showTip("遇到了一些网络问题，请重新上传", "重新上传");
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_unidentifiable".equals(uploadState)) {
                showTip("未检测到可识别的题目，再拍一次试试吧", "重拍");
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_failed_port".equals(uploadState)) {
                // Each of the recognised-but-rejected states below redraws the parsed answers when
                // dataSource exists, or shows the image from its path when it does not.
                if (dataSource != null) {
                    parseData();
                } else {
                    scaleView.setImage(ImageSource.uri(imagePath));
                }
                showTip("遇到了一些问题，图片未上传，请重拍", "重拍");
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_orc_succeed_not_page".equals(uploadState)) {
                if (dataSource != null) {
                    parseData();
                } else {
                    scaleView.setImage(ImageSource.uri(imagePath));
                }
                showTip("拍摄页面不是当前练习册或者该课时内容，无法提交", "重拍");
            } else if ("upload_orc_succeed_not_stu".equals(uploadState)) {
                if (dataSource != null) {
                    parseData();
                } else {
                    scaleView.setImage(ImageSource.uri(imagePath));
                }
                // Empty tip and text put the bar into select-student mode with the pencil icon.
                showTip("", "");
            } else if ("upload_succeed_port".equals(uploadState)) {
                if (dataSource != null) {
                    parseData();
                    if (dataSource instanceof OcrMentalImageDetailBean) {
                        // Labels the select-student button with the image's sourcePath instead of
                        // the default prompt.
                        showTip("", image.sourcePath);
                    }
                } else {
                    scaleView.setImage(ImageSource.uri(imagePath));
                }
            } else {
                scaleView.setImage(ImageSource.uri(imagePath));
            }
        } else {
            scaleView.setImage(ImageSource.uri(imagePath));
        }
    }

    /**
     * An empty tip switches the bar to the single select-student button; otherwise it shows the
     * message plus an action button labelled with text. The action button's handling in onClick
     * depends on uploadState, not on the label.
     */
    private void showTip(final String tip, final String text) {
        if (remindLayout.getVisibility() == View.GONE) {
            remindLayout.setVisibility(View.VISIBLE);
        }

        if (Utils.isStringEmpty(tip)) {
            infoText.setVisibility(View.GONE);
            retakeText.setVisibility(View.GONE);
            selectStuText.setVisibility(View.VISIBLE);
            if (Utils.isStringEmpty(text)) {
                Drawable editPencilDrawable = getResources().getDrawable(R.drawable.paper_edit_icon);
                // setCompoundDrawables draws with the drawable's current bounds, so they are set
                // to its minimum size first; without this the icon would not show.
                editPencilDrawable.setBounds(0, 0, editPencilDrawable.getMinimumWidth(), editPencilDrawable.getMinimumHeight());
                selectStuText.setCompoundDrawables(null, null, editPencilDrawable, null);
                selectStuText.setText("选择学生");
            } else {
                selectStuText.setText(text);
                // Clears any pencil icon left from an earlier empty-text call.
                selectStuText.setCompoundDrawables(null, null, null, null);
            }
        } else {
            selectStuText.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            retakeText.setVisibility(View.VISIBLE);
            infoText.setText(tip);
            retakeText.setText(text);
        }
    }

    @Override
    public void drawAnswers(Canvas canvas, OcrMentalImageDetailBean.FormsBean formsBean, List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answersBeans, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> judgeCoordinate, int drawanswer) {
        // getContext() is null once the fragment is detached, and the judge marks need it, so
        // nothing is drawn then.
        if (!isAdded()) {
            return;
        }
        int judge;
        AnswerDrawer answerDrawer = new AnswerDrawer();
        if (answersBeans != null) {
            // Every answer gets its judge mark, whatever drawanswer is. For example, with
            // drawanswer 1 and judges 0, 4, 2, three marks are drawn, followed by outlines passing
            // true, false and none.
            for (int i = 0; i < answersBeans.size(); i++) {
                judge = answersBeans.get(i).judge;
                answerDrawer.drawJudgeMark(canvas, judge, answersBeans.get(i).coordinate, getContext(), paint);
                // With drawanswer 1 each answer gets its own outline. With drawanswer 0 one outline is drawn
                // from judgeCoordinate. Judges 0 and 3 pass true, 4 passes false, and any other
                // judge gets no outline.
                if (drawanswer == 1) {
                    switch (judge) {
                        case 0:
                        case 3:
                            answerDrawer.drawAnswerMark(canvas, answersBeans.get(i).coordinate, true, paint);
                            break;
                        case 4:
                            answerDrawer.drawAnswerMark(canvas, answersBeans.get(i).coordinate, false, paint);
                            break;
                    }
                }
            }
        }
        // formsBean must be non-null when drawanswer is 0.
        if (drawanswer == 0) {
            judge = formsBean.judge;
            switch (judge) {
                case 0:
                case 3:
                    answerDrawer.drawAnswerMark(canvas, judgeCoordinate, true, paint);
                    break;
                case 4:
                    answerDrawer.drawAnswerMark(canvas, judgeCoordinate, false, paint);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The retake button serves both retry paths; which one runs is decided by the uploadState
        // left by loadImage or onHandleEvent.
        int viewId = v.getId();
        if (R.id.tv_retake == viewId) {
            if (listener != null) {
                // a failed upload is sent again, otherwise the photo is taken again
                if ("upload_failed".equals(uploadState)) {
                    remindLayout.setVisibility(View.GONE);
                    listener.onUploadAgain(imageId);
                } else {
                    listener.onRetakeImage(imageId);
                }
            }
        } else if (R.id.tvSelectStu == viewId) {
            // After a non-empty sourcePath is set, tapping the select-student label does nothing.
            if (image != null && !Utils.isStringEmpty(image.sourcePath)) {
                return;
            }
            //选学生
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77052, Long.valueOf(imageId)));
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Messages without an Image payload, or whose imageId differs from this page's, are ignored.
     * Many pages can listen at once, and each reacts only to its own photo. Each case sets
     * uploadState, so a later loadImage, for example after the page is recreated in the pager,
     * rebuilds the same view.
     */
    @Override
    public void onHandleEvent(EventCenterManager.EventMessage msg) {
        String tip;
        String text;
        if (msg.mObject == null) {
            return;
        }

        if (!(msg.mObject instanceof Image)) {
            return;
        }

        final Image image = (Image) msg.mObject;
        long imageId = image.imageId;
        if (this.imageId != imageId) {
            return;
        }

        switch (msg.mEvent) {
            // Only this case starts the scan animation; every other handled code stops it.
            case 77013:
                startScanAnimation();
                break;
            case 77023:
                stopScanAnimation();
                uploadState = "upload_unidentifiable";
                tip = "未检测到可识别的题目，再拍一次试试吧";
                text = "重拍";
                showTip(tip, text);
                break;
            case 77016:
                stopScanAnimation();
                uploadState = "upload_failed";
                tip = "遇到了一些网络问题，请重新上传";
                text = "重新上传";
                showTip(tip, text);
                break;
            case 77050:
                uploadState = "upload_failed_port";
                stopScanAnimation();
                tip = "遇到了一些问题，图片未上传，请重拍";
                text = "重拍";
                showTip(tip, text);
                break;
            case 77049:
                // The event's Image is kept only here; onClick and loadImage read its sourcePath
                // later.
                this.image = image;
                stopScanAnimation();
                uploadState = "upload_succeed_port";
                // The label is changed only when a parsed detail bean is already present;
                // otherwise the bar is left as it was.
                if (dataSource != null && dataSource instanceof OcrMentalImageDetailBean) {
                    showTip("", this.image.sourcePath);
                }
                break;
            case 77014:
                stopScanAnimation();
                // The recognition result arrives as JSON text in errorMessage, and it becomes
                // dataSource so that loadImage can redraw it later through parseData.
                OcrMentalImageDetailBean detailBean = parseBean(image.errorMessage);
                dataSource = detailBean;
                uploadState = "upload_succeed";
                showDetail(detailBean);
                break;
            case 77051:
                stopScanAnimation();
                uploadState = "upload_orc_succeed_not_page";
                tip = "拍摄页面不是当前练习册或者该课时内容，无法提交";
                text = "重拍";
                showTip(tip, text);
                break;
            case 77053:
                // Unlike most cases, the state is set before the animation is stopped; the order
                // has no effect on the result here.
                uploadState = "upload_orc_succeed_not_stu";
                stopScanAnimation();
                showTip("", "");
                break;
            default:
                break;
        }
    }

    @Override
    public OcrMentalImageDetailBean parseBean(String data) {
        return JsonUtils.fromJson(data, OcrMentalImageDetailBean.class);
    }

    /**
     * Removes the same four codes added in registerEvents; adding a code there without removing it
     * here would leave this fragment registered after it is gone.
     */
    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        EventCenterManager.deleteEventListener(77050, this);
        EventCenterManager.deleteEventListener(77049, this);
        EventCenterManager.deleteEventListener(77051, this);
        EventCenterManager.deleteEventListener(77053, this);
    }
}
