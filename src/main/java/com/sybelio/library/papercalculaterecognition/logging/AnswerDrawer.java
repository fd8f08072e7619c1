package com.sybelio.library.papercalculaterecognition.logging;

import android.content.Context;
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
import com.sybelio.utils.Utils;

import java.util.List;

/**
 * Draws the result marks on a photo: judge icons, question outlines and labelled boxes. Corners
 * come in order 0..3 with corners 1 and 2 on the right edge; fewer than four corners draw
 * nothing. Same drawing as the inline one of OcrResultViewPagerFragment and OcrTeachPreViewFragment.
 */
public class AnswerDrawer {

    private static final int margin = Utils.dip2px(4f);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws a cross for judge 0 or 3, a tick for 1 and a question mark for 4, right of the box and
     * vertically midway along its right edge, pulled back inside the canvas at its right border.
     */
    public void drawJudgeMark(Canvas canvas, int judge, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate,
                              Context context, Paint paint) {
        if (coordinate == null || coordinate.size() <= 3) {
            return;
        }
        int icon;
        switch (judge) {
            case 0:
            case 3:
                icon = R.drawable.ai_mark_icon;
                break;
            case 1:
                icon = R.drawable.ai_successful_icon;
                break;
            case 4:
                icon = R.drawable.ai_unidentification_icon;
                break;
            default:
                return;
        }
        Bitmap map = BitmapFactory.decodeResource(context.getResources(), icon);
        int x = Math.max(coordinate.get(1).x, coordinate.get(2).x);
        int y = coordinate.get(1).y + (coordinate.get(2).y - coordinate.get(1).y) / 2;
        if (x + map.getWidth() > canvas.getWidth()) {
            x = canvas.getWidth() - map.getWidth();
        } else {
            x += map.getWidth() / 3;
        }
        canvas.drawBitmap(map, x, y - map.getWidth() / 2, paint);
    }

    /**
     * Outlines the quadrilateral 0-1-2-3-0: red for a wrong answer, blue for an unsure one.
     */
    public void drawAnswerMark(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate,
                               boolean red, Paint paint) {
        if (coordinate == null || coordinate.size() <= 3) {
            return;
        }
        if (red) {
            paint.setColor(Color.RED);
            paint.setAlpha(230);
        } else {
            paint.setColor(Color.parseColor("#2EAAF7"));
            paint.setAlpha(204);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        canvas.drawLines(outline(coordinate), paint);
    }

    /**
     * Draws a box with a label: when fill is set, the quadrilateral is tinted with fillColor; then
     * it is outlined with lineColor; a non-empty label is written in labelTextColor on a tag of
     * labelColor hanging down-left from corner 1 (only its bottom-left corner rounded). A blank
     * colour is not parsed: a blank fill colour leaves the fill out, a blank line colour keeps the
     * paint's colour, a blank tag colour takes the outline colour and a blank text colour is white.
     * path is the caller's scratch path; it is reset after use.
     */
    public void drawLabel(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate, String label,
                          Paint paint, Path path, boolean fill, String fillColor, String lineColor,
                          String labelColor, String labelTextColor) {
        if (coordinate == null || coordinate.size() <= 3) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        if (fill && !Utils.isStringEmpty(fillColor)) {
            path.moveTo(coordinate.get(0).x, coordinate.get(0).y);
            path.lineTo(coordinate.get(1).x, coordinate.get(1).y);
            path.lineTo(coordinate.get(2).x, coordinate.get(2).y);
            path.lineTo(coordinate.get(3).x, coordinate.get(3).y);
            path.close();
            paint.setColor(Color.parseColor(fillColor));
            canvas.drawPath(path, paint);
            path.reset();
        }
        if (!Utils.isStringEmpty(lineColor)) {
            paint.setColor(Color.parseColor(lineColor));
        }
        canvas.drawLines(outline(coordinate), paint);
        if (Utils.isStringEmpty(label)) {
            return;
        }
        textPaint.setTextSize(Utils.dip2px(12));
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int height = fontMetrics.bottom - fontMetrics.top;
        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        int width = bounds.right - bounds.left;
        int x = coordinate.get(1).x;
        int y = coordinate.get(1).y;
        // The tag takes the outline colour and the text is white, as in the inline drawing,
        // unless the caller gives their colours.
        textPaint.setColor(Utils.isStringEmpty(labelColor) ? paint.getColor() : Color.parseColor(labelColor));
        RectF rect = new RectF(x - width - margin * 2, y, x, y + height + margin);
        float[] radii = new float[]{0, 0, 0, 0, 0, 0, 10, 10};
        path.addRoundRect(rect, radii, Path.Direction.CCW);
        canvas.drawPath(path, textPaint);
        textPaint.setColor(Utils.isStringEmpty(labelTextColor) ? Color.WHITE : Color.parseColor(labelTextColor));
        canvas.drawText(label, x - width - margin, y + height - margin / 2, textPaint);
        path.reset();
    }

    /** The four edges 0-1, 1-2, 2-3, 3-0 as drawLines segments. */
    private static float[] outline(List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> c) {
        return new float[]{
                c.get(0).x, c.get(0).y, c.get(1).x, c.get(1).y,
                c.get(1).x, c.get(1).y, c.get(2).x, c.get(2).y,
                c.get(2).x, c.get(2).y, c.get(3).x, c.get(3).y,
                c.get(3).x, c.get(3).y, c.get(0).x, c.get(0).y,
        };
    }
}
