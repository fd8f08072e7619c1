/*
 * Builds a title bar in code: a square icon at the start, a single-line title centred in the whole
 * bar, and a text action at the end. The two click listeners forward to the one
 * OnHeaderClickListener as index 0 or 1. The field is read at tap time, so the listener may be set
 * or replaced after construction. The setters only fill the views.
 */
package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar: a left icon (back), a centred title and a right text action. Taps on the left icon
 * and the right text are reported as index 0 and 1.
 */
public class PaperCommonHeaderView extends RelativeLayout {

    /**
     * Receives taps on the header: index 0 is the left icon, 1 the right text.
     */
    public interface OnHeaderClickListener {
        void onHeaderClick(int index);
    }

    private static final int TEXT_COLOR = 0xFF4B4B4B;

    private final ImageView leftView;
    private final TextView centerView;
    private final TextView rightView;
    private OnHeaderClickListener listener;

    public PaperCommonHeaderView(Context context) {
        this(context, null);
    }

    public PaperCommonHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 the bar is 96 px high with 24 px padding, so the icon square keeps 48 px
        // for its image.
        int barHeight = (int) (48 * density);
        int padding = (int) (12 * density);
        // This is only a minimum, so the bar may be taller if its layout asks for it.
        setMinimumHeight(barHeight);

        leftView = new ImageView(context);
        leftView.setPadding(padding, padding, padding, padding);
        leftView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams leftParams = new LayoutParams(barHeight, barHeight);
        leftParams.addRule(ALIGN_PARENT_START);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftView, leftParams);

        centerView = new TextView(context);
        centerView.setTextColor(TEXT_COLOR);
        centerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        centerView.setSingleLine(true);
        centerView.setGravity(Gravity.CENTER);
        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title is centred in the whole bar and has no rule tied to the side views, so a long
        // title can run under them.
        centerParams.addRule(CENTER_IN_PARENT);
        addView(centerView, centerParams);

        rightView = new TextView(context);
        rightView.setTextColor(TEXT_COLOR);
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightView.setGravity(Gravity.CENTER);
        rightView.setPadding(padding, 0, padding, 0);
        // The action is as tall as the bar, so its whole height takes taps, and its gravity
        // centres the label inside it.
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight);
        rightParams.addRule(ALIGN_PARENT_END);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightView, rightParams);

        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at each tap, so taps that come before a listener is set are dropped.
                if (listener != null) {
                    listener.onHeaderClick(0);
                }
            }
        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHeaderClick(1);
                }
            }
        });
    }

    public void setCenterText(String text) {
        centerView.setText(text);
    }

    public void setLeftImageResource(int resId) {
        leftView.setImageResource(resId);
    }

    public void setRightText(String text) {
        rightView.setText(text);
    }

    /**
     * The right action, for callers that show or hide it.
     */
    public View getRightView() {
        return rightView;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.listener = listener;
    }
}
