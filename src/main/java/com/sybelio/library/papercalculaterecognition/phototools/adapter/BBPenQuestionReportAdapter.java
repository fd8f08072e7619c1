package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sybelio.library.papercalculaterecognition.fragment.BBPenPageReportFragment;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;

import java.util.HashMap;

/**
 * The pages of a teacher class report: one BBPenPageReportFragment per page of the shared map
 * (keyed by page position). The group and report type of the report are not needed by the pages.
 */
public class BBPenQuestionReportAdapter extends FragmentStateAdapter {

    private final HashMap<Integer, TeachImageBean> imageBeanMap;

    public BBPenQuestionReportAdapter(FragmentActivity activity, HashMap<Integer, TeachImageBean> imageBeanMap,
                                      String groupId, String type) {
        super(activity);
        this.imageBeanMap = imageBeanMap;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        BBPenPageReportFragment fragment = new BBPenPageReportFragment();
        fragment.setPageIndex(position);
        fragment.setImageBeanMap(imageBeanMap);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return imageBeanMap.size();
    }
}
