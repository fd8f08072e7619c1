package com.sybelio.library.papercalculaterecognition.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sybelio.library.papercalculaterecognition.base.BaseDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.fragment.HWDrawResultFragment;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Pages of the uploaded photos, one drawing fragment per Image. Subclasses choose the page class
 * (createFragment). Photos are removed from the list and the adapter is notified, so every page is
 * rebuilt on a change.
 */
public class ViewPagerHWAdapter extends FragmentStatePagerAdapter {

    protected ArrayList<Image> images;

    /**
     * Hears the retake / upload again / delete buttons of the pages.
     */
    protected PlaybackListener listener;

    public ViewPagerHWAdapter(FragmentManager fm, ArrayList<Image> images) {
        super(fm);
        this.images = images;
    }

    public ViewPagerHWAdapter(FragmentManager fm, ArrayList<Image> images, PlaybackListener listener) {
        this(fm, images);
        this.listener = listener;
    }

    /**
     * By default a photo page with retake, upload again and delete buttons.
     */
    public BaseDrawPictureFragment createFragment() {
        HWDrawResultFragment fragment = new HWDrawResultFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        BaseDrawPictureFragment fragment = createFragment();
        fragment.setImage(images.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
