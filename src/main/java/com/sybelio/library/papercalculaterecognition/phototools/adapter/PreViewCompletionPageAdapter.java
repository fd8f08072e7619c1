package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.fragment.CompletionVPAnalyzeFragment;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of the question layer of the class report: one {@link CompletionVPAnalyzeFragment} per
 * question key of the page shown, cut from that page's downloaded photo.
 */
public class PreViewCompletionPageAdapter extends FragmentStatePagerAdapter {
    private int pageIndex;
    private ArrayList<String> keys = new ArrayList<>();
    private OcrMentalImageDetailBean detailBean;
    private HashMap<Integer, TeachImageBean> imageBeans;

    public PreViewCompletionPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The questions (keys, their types) of page pageIndex; the caller moves the pager to the
     * selected key itself.
     */
    public void setData(int pageIndex, ArrayList<String> keys, String selectedKey, OcrMentalImageDetailBean detailBean,
                        HashMap<Integer, TeachImageBean> imageBeans, ArrayList<Integer> questionTypes) {
        this.pageIndex = pageIndex;
        this.keys = keys;
        this.detailBean = detailBean;
        this.imageBeans = imageBeans;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        CompletionVPAnalyzeFragment fragment = new CompletionVPAnalyzeFragment();
        fragment.setDetailBean(detailBean);
        fragment.setQuestionKey(keys.get(position));
        TeachImageBean imageBean = imageBeans == null ? null : imageBeans.get(pageIndex);
        // The local file of the page photo, downloaded by the page pager.
        fragment.setPaperImagePath(imageBean == null ? null : imageBean.text);
        return fragment;
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
