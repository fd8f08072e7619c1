/*
 * Builds the ViewPager2 pages from the pageInfos list: the page at each position reads the
 * PageInfoBean at the same index and gets the shared map, its own position, the workbook id, and
 * that entry's catalog id and page number. The item count is the list size, so the list and the
 * pager must change together.
 */
package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sybelio.library.papercalculaterecognition.bean.PageInfoBean;
import com.sybelio.library.papercalculaterecognition.fragment.TeacherPreViewWrongTopicFragment;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One mistakes-overview page per workbook page; the pages share the map of loaded pages.
 */
public class TeacherViewPage2WrongTopicAdapter extends FragmentStateAdapter {

    /**
     * Stored as the given reference, not a copy, so entries added to the map later are seen by
     * every page created from it.
     */
    private final HashMap<Integer, TeachImageBean> imageBeanMap;
    /**
     * The index in this list is the pager position, so reordering or removing entries moves pages.
     */
    private final ArrayList<PageInfoBean> pageInfos;
    private final String workbookId;

    public TeacherViewPage2WrongTopicAdapter(FragmentActivity activity, HashMap<Integer, TeachImageBean> imageBeanMap,
                                             ArrayList<PageInfoBean> pageInfos, String workbookId) {
        super(activity);
        this.imageBeanMap = imageBeanMap;
        this.pageInfos = pageInfos;
        this.workbookId = workbookId;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        TeacherPreViewWrongTopicFragment fragment = new TeacherPreViewWrongTopicFragment();
        PageInfoBean pageInfo = pageInfos.get(position);
        // Position is passed along with the page data, so the fragment knows which index it is.
        fragment.setParams(imageBeanMap, position, workbookId, pageInfo.wbCatalogId, pageInfo.pageNum);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pageInfos.size();
    }
}
