/*
 * Draws the grading overlay for each recognized form onto the preview canvas, and packages the
 * form results for submission. drawForm makes three passes for a form: judge icons on its answers,
 * one judge icon beside the form box, and the box outline with an optional fill and label.
 * drawLabel shares the path and textPaint fields with drawForm and resets the path after each use.
 * buildSubmitData reads the inherited detailBean and rebuilds the inherited keypointKeys and
 * answerTexts lists before calling submitAnswers. onHandleEvent swaps in an updated detailBean for
 * the same image URL and redraws by calling loadImage.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrTeachPreViewFragment extends OcrResultPreviewFragment {

    /**
     * The inset in pixels, computed once when the class loads. drawLabel uses it as padding around
     * the label text.
     */
    private static final int margin = Utils.dip2px(4f);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    @Override
    public void drawForm(Canvas canvas, OcrMentalImageDetailBean.FormsBean form, List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> box, int displayMode) {
        // 画公式结果
        if (answers != null && answers.size() > 1) {
            // Per-answer icons are drawn only when the form has two or more answers, so a single
            // answer gets no icon of its own.
            for (int i = 0; i < answers.size(); ++i) {
                drawJudgeIcon(canvas, answers.get(i).judge, answers.get(i).coordinate);
            }
        }

        // 画勾勾叉叉
        if (isAdded()) {
            String judgeType = form.judgeType;
            // The value -1 matches no case in the switch below. No icon is drawn when teaJudge is
            // set but judgeType is "2", or when teaJudge fails to parse.
            int judge = -1;
            if (Utils.isStringEmpty(form.teaJudge)) {
                judge = form.judge;
            } else if (!Utils.isStringEquals(judgeType, "2")) {
                try {
                    judge = Integer.parseInt(form.teaJudge);
                    // A teacher judgement collapses to 1 or 0. "1" selects the success icon, and
                    // any other number, such as "3", selects the mark icon.
                    if (judge != 1) {
                        judge = 0;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            Bitmap bitmap;
            // This needs at least four corners. The icon is anchored at the right edge between
            // corners 1 and 2: x is the larger of their x values and y is their vertical midpoint.
            // For example, corners (300,100) and (310,140) give x=310 and y=120.
            if (box != null && box.size() > 3 && !Utils.isStringEquals(judgeType, "2")) {
                int x = Math.max(box.get(1).x, box.get(2).x);
                int y = box.get(1).y + (box.get(2).y - box.get(1).y) / 2;
                switch (judge) {
                    case 0:
                    case 3:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ai_mark_icon);
                        int width = canvas.getWidth();
                        // Keeps the icon inside the canvas. With x=500, an icon 60 wide and a
                        // canvas 540 wide, 560 exceeds 540, so x becomes 480. With x=300, the icon
                        // is shifted right by a third of its width, to x=320.
                        if (bitmap.getWidth() + x > width) {
                            x = width - bitmap.getWidth();
                        } else {
                            x += bitmap.getWidth() / 3;
                        }
                        // The bitmap width, not its height, sets the upward offset that centers
                        // the icon on y.
                        canvas.drawBitmap(bitmap, x, y - bitmap.getWidth() / 2, paint);
                        break;
                    case 1:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ai_successful_icon);
                        int width2 = canvas.getWidth();
                        if (bitmap.getWidth() + x > width2) {
                            x = width2 - bitmap.getWidth();
                        } else {
                            x += bitmap.getWidth() / 3;
                        }
                        canvas.drawBitmap(bitmap, x, y - bitmap.getWidth() / 2, paint);
                    default:
                        break;
                }
            }
        }


        // 画外框
        if (isAdded()) {
            int judge = form.judge;
            String judgeType = form.judgeType;
            String teaJudge = form.teaJudge;
            if (Utils.isStringEquals(judgeType, "2")) {
                // judgeType "2" forces 4, and the check below then ignores teaJudge, so the
                // outline uses the judge-4 color and gets a label.
                judge = 4;
            }
            if (!Utils.isStringEmpty(teaJudge) && !Utils.isStringEquals(judgeType, "2")) {
                try {
                    judge = Integer.parseInt(teaJudge);
                    if (judge != 1) {
                        judge = 0;
                    }
                } catch (NumberFormatException e) {
                    // Unlike the icon pass, a parse failure here yields 0, so the box is still
                    // drawn in the judge-0 color.
                    judge = 0;
                    e.printStackTrace();
                }
            }
            if (box != null && box.size() > 3) {
                // The corners are listed as four segments (0-1, 1-2, 2-3, 3-0), because drawLines
                // treats each four floats as one separate segment. This closes the quadrilateral.
                float[] points = new float[]{
                        box.get(0).x, box.get(0).y,
                        box.get(1).x, box.get(1).y,
                        box.get(1).x, box.get(1).y,
                        box.get(2).x, box.get(2).y,
                        box.get(2).x, box.get(2).y,
                        box.get(3).x, box.get(3).y,
                        box.get(3).x, box.get(3).y,
                        box.get(0).x, box.get(0).y
                };

                // Corners in order for the filled shape. This local array hides the path field.
                float[] path = new float[]{
                        box.get(0).x, box.get(0).y,
                        box.get(1).x, box.get(1).y,
                        box.get(2).x, box.get(2).y,
                        box.get(3).x, box.get(3).y
                };

                // drawLines ignores the FILL style. FILL only affects the optional drawPath below.
                // paint is inherited, so its settings carry over to later drawing.
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(2);
                if (AppStyleManager.isNewStyle()) {
                    // With no teacher judgement, judge 4 comes either from judgeType "2"
                    // or from the form's judge 4. The local array named path shadows the field, hence
                    // this.path.
                    if (Utils.isStringEmpty(teaJudge) && judge == 4) {
                        this.path.moveTo(path[0], path[1]);
                        this.path.lineTo(path[2], path[3]);
                        this.path.lineTo(path[4], path[5]);
                        this.path.lineTo(path[6], path[7]);
                        this.path.close();
                        paint.setColor(Color.parseColor("#4DCBEEFF"));
                        canvas.drawPath(this.path, paint);
                        this.path.reset();
                    }
                }
                // A judge outside 0, 1, 3 and 4 leaves paint with whatever color it last had.
                if (judge == 1) {
                    paint.setColor(Color.parseColor("#42BC45"));
                } else if (judge == 0 || judge == 3) {
                    paint.setColor(Color.parseColor("#CCF06565"));
                } else if (judge == 4) {
                    paint.setColor(Color.parseColor("#00ABFE"));
                }
                canvas.drawLines(points, paint);
                if (judge == 4) {
                    // Here judge is 4 only through judgeType "2" or the form's own judge. A
                    // non-empty teaJudge therefore appears as the label text only when judgeType
                    // is "2".
                    drawLabel(canvas, box, Utils.isStringEmpty(teaJudge) ? "待批改" : teaJudge);
                }
            }
        }
    }

    /**
     * Draws a filled tag whose top-right corner sits on box corner 1, with the label in white
     * inside it.
     */
    public void drawLabel(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> box, String label) {
        textPaint.setTextSize(Utils.dip2px(12));
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // The height comes from the font metrics, so it stays the same for any text. The width
        // comes from the measured bounds of this particular label.
        int height = fontMetrics.bottom - fontMetrics.top;
        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        int width = bounds.right - bounds.left;
        textPaint.setColor(Color.parseColor("#CC00ABFE"));
        // The rect extends left from corner 1. It is the text width plus two margins wide and the
        // font height plus one margin tall. With corner (300,100), text width 40 and margin 8, the
        // rect spans x 244 to 300.
        RectF rect = new RectF(box.get(1).x - width - margin * 2, box.get(1).y, box.get(1).x, box.get(1).y + height + margin);
        // The array holds x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. Only the bottom-left corner is rounded, with radius 10.
        float[] radii = new float[]{0, 0, 0, 0, 0, 0, 10, 10};
        path.addRoundRect(rect, radii, Path.Direction.CCW);
        canvas.drawPath(path, textPaint);
        textPaint.setColor(Color.WHITE);
        // The text starts one margin inside the tag's left edge. Its baseline sits half a margin
        // above the tag's bottom.
        canvas.drawText(label, box.get(1).x - width - margin, box.get(1).y + height - margin / 2, textPaint);
        // The shared path must be emptied here, or the next label would also redraw this
        // rectangle.
        path.reset();
    }

    @Override
    public void showDetail(OcrMentalImageDetailBean detailBean, String imagePath, boolean fromPath) {
        super.showDetail(detailBean, imagePath, fromPath);
        // This is set after super.showDetail so that it overrides anything the superclass sets on
        // the image view.
        scaleImageView.setFromPage("exercisebook");
    }

    @Override
    public void setupViews() {
        super.setupViews();
    }

    @Override
    public void buildSubmitData() {
        // statics keypoint with answer
        try {
            // Each call starts with a new image and new key and text lists, so results from
            // earlier submissions are not kept.
            super.currentImage = new Image();
            ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detailBean.forms;
            String img_url = detailBean.img_url;
            int srv_type = detailBean.srv_type;

            super.keypointKeys = new ArrayList<>();
            super.answerTexts = new ArrayList<>();

            JSONArray items = new JSONArray();

            if (forms != null) {
                for (int i = 0; i < forms.size(); ++i) {
                    JSONObject object = new JSONObject();
                    String keypoint = forms.get(i).keypoint;
                    List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers = forms.get(i).answers;
                    int judge = forms.get(i).judge;
                    // Only judges 0, 1, 3 and 4 contribute. A key is added even when the keypoint
                    // is empty, but qid is written only when the keypoint is non-empty.
                    switch (judge) {
                        case 0:
                        case 4:
                        case 3:
                        case 1:
                            if (!Utils.isStringEmpty(keypoint)) {
                                object.put("qid", keypoint);
                            }
                            super.keypointKeys.add(KeypointUtils.buildKey(i, keypoint));
                            break;
                        default:
                            break;
                    }
                    if (answers != null) {
                        for (int j = 0; j < answers.size(); ++j) {
                            // 只取第一组答案
                            if (j == 0) {
                                int answerJudge = answers.get(j).judge;
                                switch (judge) {
                                    case 0:
                                    case 4:
                                    case 3:
                                    case 1:
                                        String text = answers.get(j).text;
                                        if (!Utils.isStringEmpty(text)) {
                                            object.put("text", text);
                                            super.answerTexts.add(text);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // optString returns an empty string for a missing key, so an object with
                    // neither text nor qid is dropped.
                    if (!Utils.isStringEmpty(object.optString("text")) || !Utils.isStringEmpty(object.optString("qid"))) {
                        items.put(object);
                    }
                }
                // Submission happens whenever forms is non-null, even if items ends up empty.
                submitAnswers(items, img_url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        switch (message.mEvent) {
            case 77046:  //批改更新
                OcrMentalImageDetailBean detailBean = (OcrMentalImageDetailBean) message.mObject;
                if (detailBean != null) {
                    String img_url = detailBean.img_url;
                    // An update for a different image is ignored. Only a matching img_url replaces
                    // detailBean and redraws.
                    if (Utils.isStringEquals(this.detailBean.img_url, img_url)) {
                        this.detailBean = detailBean;
                        loadImage();
                    }
                }
                break;
            default:
                break;
        }
        // The superclass always sees the event, after any local handling.
        super.onHandleEvent(message);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
