/*
 * Stacks a ViewPager of image pages and a bottom-centred row of dot ImageViews in a
 * RelativeLayout. setPages copies the urls, installs a new adapter, rebuilds the dots and, if
 * looping was enabled beforehand, posts a repeating task that advances the pager. The pager's
 * page-change listener keeps the dots in step with swipes and automatic turns alike. The url list
 * is shared by the adapter, the dots and the task, so call order matters: setCanLoop(true) after
 * setPages starts no turning, while dots appear once two drawables are given, either before or
 * after setPages.
 */
package com.sybelio.library.papercalculaterecognition.view.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sybelio.library.papercalculaterecognition.view.banner.holder.HolderCreator;
import com.sybelio.library.papercalculaterecognition.view.banner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Image banner of the home screen: one page per image url, dots along the bottom. With looping
 * on it turns to the next page by itself every few seconds, back to the first after the last,
 * until {@link #stopTurning()}; with manual paging off it cannot be swiped.
 */
public class PaperConvenientBanner extends RelativeLayout {

    /**
     * Delay before the first automatic turn and between later turns.
     */
    private static final long TURNING_MILLIS = 5000L;

    private final BannerPager pager;
    private final LinearLayout indicatorLayout;
    private final List<ImageView> dots = new ArrayList<>();
    private HolderCreator holderCreator;
    /**
     * Empty until setPages, so the adapter and the dots see zero pages before then.
     */
    private List<String> urls = new ArrayList<>();
    private int placeholderRes = -1;
    private int[] indicatorRes;
    private OnItemClickListener onItemClickListener;
    private boolean canLoop;
    /**
     * Checked by the task as well as removed from the queue, so a run that fires after stopTurning
     * does nothing.
     */
    private boolean turning;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // Turning stops by itself when there is at most one page, since the task is then not
            // reposted.
            if (turning && urls.size() > 1) {
                // Wraps to 0 after the last page: with 3 urls, item 2 goes to (2 + 1) % 3 = 0.
                // setCurrentItem fires onPageSelected, which updates the dots.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % urls.size());
                // Reposts itself, so one start keeps the banner turning until stopTurning or
                // detach.
                postDelayed(this, TURNING_MILLIS);
            }
        }
    };

    public PaperConvenientBanner(Context context) {
        this(context, null);
    }

    public PaperConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new BannerPager(context);
        // A generated id lets the framework save and restore the pager's state, which it does only
        // for views with an id.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });

        indicatorLayout = new LinearLayout(context);
        int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = margin;
        addView(indicatorLayout, indicatorParams);
    }

    /**
     * Shows one page per url, each made by a holder from the creator, with the placeholder
     * drawable (-1 for none) while its image loads. Starts turning when looping is on.
     */
    public PaperConvenientBanner setPages(HolderCreator holderCreator, List<String> urls, int placeholderRes) {
        this.holderCreator = holderCreator;
        // A copy, so later changes to the caller's list don't reach the adapter behind its back.
        this.urls = new ArrayList<>(urls);
        this.placeholderRes = placeholderRes;
        // A new adapter each time makes the pager drop its old pages.
        pager.setAdapter(new BannerAdapter());
        buildDots();
        if (canLoop) {
            startTurning();
        }
        return this;
    }

    /**
     * The two drawables of the dots: a page, the page shown.
     */
    public PaperConvenientBanner setPageIndicator(int[] indicatorRes) {
        this.indicatorRes = indicatorRes;
        // Dots are rebuilt here too, because they depend on both the drawables and the number of
        // urls.
        buildDots();
        return this;
    }

    public PaperConvenientBanner setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public void setManualPageable(boolean manualPageable) {
        // Written straight to the pager and read on its next touch event.
        pager.manualPageable = manualPageable;
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        if (!canLoop) {
            stopTurning();
        }
    }

    public void stopTurning() {
        turning = false;
        removeCallbacks(turnTask);
    }

    private void startTurning() {
        // Removes any queued run first, so repeated starts never leave two turning loops running.
        stopTurning();
        turning = true;
        postDelayed(turnTask, TURNING_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeating task so it doesn't keep reposting while the view is off the window.
        stopTurning();
        super.onDetachedFromWindow();
    }

    private void buildDots() {
        indicatorLayout.removeAllViews();
        dots.clear();
        // Needs two drawables: index 0 for other pages and index 1 for the page shown. With fewer,
        // no dots are built.
        if (indicatorRes == null || indicatorRes.length < 2) {
            return;
        }
        int gap = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < urls.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(gap, 0, gap, 0);
            indicatorLayout.addView(dot);
            dots.add(dot);
        }
        // Marks the pager's current item right away, since no page-change event comes for a page
        // that is already shown.
        updateDots(pager.getCurrentItem());
    }

    private void updateDots(int position) {
        // Runs only over the dots that were built. When buildDots returned early the list is
        // empty, and indicatorRes is not read.
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setImageResource(indicatorRes[i == position ? 1 : 0]);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches only its
            // own view.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // A creator that returns anything other than a BannerViewHolder fails here with a
            // ClassCastException.
            BannerViewHolder holder = (BannerViewHolder) holderCreator.createHolder();
            View page = holder.createView(container.getContext());
            holder.updateUI(urls.get(position), placeholderRes);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // Reports the adapter position, which is the url's index in the list.
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The pager, which ignores swipes while manual paging is off (taps still reach the pages).
     */
    private static class BannerPager extends ViewPager {

        boolean manualPageable = true;

        BannerPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // While manual paging is off, the pager never intercepts, so drags stay with the page
            // views and taps still reach them.
            return manualPageable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Also declines touches that reach the pager itself, so no swipe can turn a page.
            return manualPageable && super.onTouchEvent(ev);
        }
    }
}
