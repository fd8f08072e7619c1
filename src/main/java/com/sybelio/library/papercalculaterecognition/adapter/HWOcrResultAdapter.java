/*
 * Gives a pager one HWDrawResultFragment per image. Each fragment receives the shared playback
 * listener and its own image.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sybelio.library.papercalculaterecognition.fragment.HWDrawResultFragment;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

public class HWOcrResultAdapter extends ViewPagerHWAdapter {


    public HWOcrResultAdapter(FragmentManager fm, ArrayList<Image> imageDatas, PlaybackListener listener) {
        super(fm, imageDatas, listener);
    }

    @Override
    public HWDrawResultFragment createFragment() {
        return new HWDrawResultFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on every call. position must be a valid index into images.
        HWDrawResultFragment fragment = createFragment();
        Image image = images.get(position);
        fragment.setListener(listener);
        fragment.setImage(image);
        return fragment;
    }
}
