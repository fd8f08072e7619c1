package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sybelio.library.papercalculaterecognition.fragment.CompletionVPImageFragment;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of the class report by question set: one {@link CompletionVPImageFragment} per workbook
 * page id, drawn with the class's accuracy. Loaded pages are shared through the cache map (by
 * position).
 */
public class OcrPreCompletionViewPage2Adapter extends FragmentStateAdapter {
    private final HashMap<Integer, TeachImageBean> imageCache;
    private final ArrayList<String> pageIds;
    private final String groupId;
    private final String sectionId;

    public OcrPreCompletionViewPage2Adapter(FragmentActivity activity, HashMap<Integer, TeachImageBean> imageCache,
                                            ArrayList<String> pageIds, String groupId, String sectionId) {
        super(activity);
        this.imageCache = imageCache;
        this.pageIds = pageIds;
        this.groupId = groupId;
        this.sectionId = sectionId;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        CompletionVPImageFragment fragment = new CompletionVPImageFragment();
        fragment.setPosition(position);
        fragment.setTeachImageCache(imageCache);
        // The page is asked for by its id, within the class group and section.
        fragment.setSessionId(pageIds.get(position));
        fragment.setBookId(groupId);
        fragment.setTaskId(sectionId);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pageIds == null ? 0 : pageIds.size();
    }
}
