/*
 * Shows the pages as plain text cards in a PagerAdapter. setPages swaps the list and notifies the
 * pager. instantiateItem inflates a fresh TextView for each position and adds it to the container,
 * and destroyItem removes that same view. The view itself serves as the page key.
 */
package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.MathBookBean;

import java.util.ArrayList;

/**
 * The math-book answer cards won by a check: one card per page.
 */
public class MathBookPageCardAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Starts empty so getCount is 0 before setPages; a null list passed to setPages also counts as
     * zero pages.
     */
    private ArrayList<MathBookBean> pages = new ArrayList<>();

    public MathBookPageCardAdapter(Context context) {
        this.context = context;
    }

    public void setPages(ArrayList<MathBookBean> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the card view itself, so identity comparison is enough to match
        // a view to its page.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TextView card = (TextView) LayoutInflater.from(context).inflate(R.layout.math_book_card_item, container, false);
        // The label is built around pageNum; for example, pageNum 5 puts 5 between the two fixed
        // text parts.
        card.setText("第" + pages.get(position).pageNum + "页答案卡");
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the card added in instantiateItem, so removing it leaves no stale card in
        // the container.
        container.removeView((View) object);
    }
}
