package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The clickable home entry that holds a Lottie animation filling it; children of its layout
 * show above the animation.
 */
public class RelLottieSwitchView extends RelativeLayout {

    private final LottieAnimationView animationView;

    public RelLottieSwitchView(Context context) {
        this(context, null);
    }

    public RelLottieSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        animationView = new LottieAnimationView(context);
        addView(animationView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
