/*
 * Keeps the parent's image loading, events and saving but marks results differently, for a
 * teaching page. Its drawForm draws no judge icons and outlines every judge 0, 1, 3 and 4, red
 * only for 3 and blue for the rest.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Canvas;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;

import java.util.List;

public class OcrTeachPageViewFragment extends OcrResultViewPagerFragment {
    @Override
    public void drawForm(Canvas canvas, OcrMentalImageDetailBean.FormsBean form,
                         List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers,
                         List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coords,
                         int displayMode) {
        // In mode 1 each answer gets an outline only, a blue box for judge 0, 1 or 4 and a red one
        // for judge 3.
        if (answers != null) {
            for (int i = 0; i < answers.size(); i++) {
                int judge = answers.get(i).judge;
                if (displayMode == 1) {
                    switch (judge) {
                        case 0:
                        case 1: // 对
                        case 4: // 不确定
                            drawQuad(canvas, answers.get(i).coordinate, false);
                            break;
                        case 3: // 错
                            drawQuad(canvas, answers.get(i).coordinate, true);
                            break;
                    }
                }
            }
        }

        // In mode 0 the whole form is outlined by form.judge with the same colour rule; any other
        // mode draws nothing.
        if (displayMode == 0) {
            int judge = form.judge;
            switch (judge) {
                case 0:
                case 1: // 对
                case 4: // 不确定
                    drawQuad(canvas, coords, false);
                    break;
                case 3: // 错
                    drawQuad(canvas, coords, true);
                    break;
            }
        }
    }
}
