package com.sybelio.library.papercalculaterecognition.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Bottom sheet over a screen: its content (the children, laid out from the top of this layout) is
 * moved down and rests in one of three states. CLOSED shows the whole content, OPENED its lower
 * part (the scroll width, half the layout by default), EXIT only the bottom width (nothing by
 * default). It starts in EXIT. {@link #setToOpen()} jumps to OPENED; the scrollTo methods and a
 * drag of the sheet animate. The listener hears the progress and the content top on the way, and
 * the state the sheet comes to rest in when it is a new one.
 */
public class ScrollLayout extends FrameLayout {

    /**
     * The rest states. The order is relied on: callers switch on {@code ordinal()}.
     */
    public enum ScrollState {
        CLOSED, OPENED, EXIT
    }

    /**
     * Follows the sheet.
     */
    public interface ScrollListener {
        /**
         * How far the sheet is out, from 0 (EXIT) to 1 (CLOSED).
         */
        void onScrollProgressChanged(float progress);

        /**
         * The top of the content, in pixels below the top of this layout.
         */
        void onChildScroll(int top);

        /**
         * The sheet came to rest in another state.
         */
        void onScrollStateChanged(ScrollState state);
    }

    private static final long MAX_DURATION = 300L;

    private final int touchSlop;
    private ScrollState currentStatus = ScrollState.EXIT;
    private ScrollListener listener;
    private ValueAnimator animator;
    private int scrollWidth;
    private int bottomWidth;

    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Height of the content shown in the OPENED state.
     */
    public void setScrollWidth(int scrollWidth) {
        this.scrollWidth = scrollWidth;
        requestLayout();
    }

    /**
     * Height of the content still shown in the EXIT state.
     */
    public void setBottomWidth(int bottomWidth) {
        this.bottomWidth = bottomWidth;
        requestLayout();
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        this.listener = listener;
    }

    public ScrollState getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Jumps to OPENED without animation.
     */
    public void setToOpen() {
        cancelAnimation();
        moveTo(offsetOf(ScrollState.OPENED));
        setStatus(ScrollState.OPENED);
    }

    public void scrollToOpen() {
        scrollToState(ScrollState.OPENED);
    }

    public void scrollToClose() {
        scrollToState(ScrollState.CLOSED);
    }

    public void scrollToExit() {
        scrollToState(ScrollState.EXIT);
    }

    /**
     * Distance from the top of this layout to the top of the content in the given state.
     */
    private int offsetOf(ScrollState state) {
        int height = getHeight();
        switch (state) {
            case CLOSED:
                return 0;
            case OPENED:
                return Math.max(height - (scrollWidth > 0 ? scrollWidth : height / 2), 0);
            default:
                return Math.max(height - bottomWidth, 0);
        }
    }

    private int currentOffset() {
        return -getScrollY();
    }

    private void moveTo(int offset) {
        scrollTo(0, -offset);
        if (listener != null) {
            int exitOffset = offsetOf(ScrollState.EXIT);
            listener.onScrollProgressChanged(exitOffset == 0 ? 1f : 1f - offset / (float) exitOffset);
            listener.onChildScroll(offset);
        }
    }

    /**
     * Rests in the state, reporting it when it changed.
     */
    private void setStatus(ScrollState state) {
        if (state != currentStatus) {
            currentStatus = state;
            if (listener != null) {
                listener.onScrollStateChanged(state);
            }
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private void scrollToState(final ScrollState state) {
        if (state == currentStatus && animator == null && currentOffset() == offsetOf(state)) {
            return;
        }
        cancelAnimation();
        int from = currentOffset();
        int to = offsetOf(state);
        int range = Math.max(offsetOf(ScrollState.EXIT), 1);
        final ValueAnimator scroll = ValueAnimator.ofInt(from, to);
        scroll.setDuration(Math.max(MAX_DURATION * Math.abs(to - from) / range, 1L));
        scroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animator == animation) {
                    moveTo((Integer) animation.getAnimatedValue());
                }
            }
        });
        scroll.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled scroll (another one took over) reports nothing.
                if (animator != animation) {
                    return;
                }
                animator = null;
                setStatus(state);
            }
        });
        animator = scroll;
        scroll.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new size moves the resting content to its state's place.
        if (animator == null && !dragging) {
            scrollTo(0, -offsetOf(currentStatus));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfVertical(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                // Only touches on the content belong to the sheet; the rest goes to the screen below.
                return ev.getY() >= currentOffset();
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfVertical(ev);
                } else {
                    int offset = (int) (currentOffset() + ev.getY() - lastY);
                    moveTo(Math.max(0, Math.min(offset, offsetOf(ScrollState.EXIT))));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    scrollToState(nearestState());
                }
                return true;
            default:
                return true;
        }
    }

    private void startDragIfVertical(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        // Fully out, an upward drag or a downward one that the content can still scroll is the
        // content's own.
        if (currentOffset() <= 0 && (dy < 0 || childCanScrollUp(this, downX, downY))) {
            return;
        }
        cancelAnimation();
        dragging = true;
        lastY = ev.getY();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private ScrollState nearestState() {
        int offset = currentOffset();
        ScrollState nearest = ScrollState.EXIT;
        for (ScrollState state : ScrollState.values()) {
            if (Math.abs(offsetOf(state) - offset) < Math.abs(offsetOf(nearest) - offset)) {
                nearest = state;
            }
        }
        return nearest;
    }

    /**
     * Whether a view under (x, y), given in the group's coordinates, can scroll its content down.
     */
    private static boolean childCanScrollUp(ViewGroup group, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            float childX = x + group.getScrollX() - child.getLeft();
            float childY = y + group.getScrollY() - child.getTop();
            if (child.getVisibility() != VISIBLE || childX < 0 || childY < 0
                    || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            if (child.canScrollVertically(-1)
                    || (child instanceof ViewGroup && childCanScrollUp((ViewGroup) child, childX, childY))) {
                return true;
            }
        }
        return false;
    }
}
