package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.fragment.OcrTeachPreViewFragment;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of the saved workbook pages preview: one {@link OcrTeachPreViewFragment} per page result,
 * which downloads the page photo, draws the judgements and puts its answer analysis into the
 * shared image map under the page's position.
 */
public class OcrPreViewPage2Adapter extends FragmentStateAdapter {
    private final ArrayList<OcrMentalImageDetailBean> beans;
    private final HashMap<Integer, Image> imageMap;

    public OcrPreViewPage2Adapter(FragmentActivity activity, ArrayList<OcrMentalImageDetailBean> beans,
                                  HashMap<Integer, Image> imageMap) {
        super(activity);
        this.beans = beans;
        this.imageMap = imageMap;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        OcrMentalImageDetailBean bean = beans.get(position);
        OcrTeachPreViewFragment fragment = new OcrTeachPreViewFragment();
        fragment.setDetailBean(bean);
        fragment.setImageMap(imageMap);
        fragment.setQuestionIndex(position);
        fragment.setImagePath(bean.img_url);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return beans == null ? 0 : beans.size();
    }
}
