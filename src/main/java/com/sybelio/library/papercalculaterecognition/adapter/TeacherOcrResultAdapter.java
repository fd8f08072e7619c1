/*
 * Gives a pager one drawing fragment per image. The fragment type depends on whether a playback
 * listener is present. With no listener, each page is a TeacherNoCorrectPictureFragment, and
 * otherwise each page is a TeacherOcrDrawPictureFragment. Either way the fragment receives its
 * image, and no listener is handed to it.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sybelio.library.papercalculaterecognition.base.BaseDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.fragment.TeacherNoCorrectPictureFragment;
import com.sybelio.library.papercalculaterecognition.fragment.TeacherOcrDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

public class TeacherOcrResultAdapter extends ViewPagerHWAdapter {

    public TeacherOcrResultAdapter(FragmentManager fm, ArrayList<Image> imageDatas) {
        super(fm, imageDatas);
    }

    public TeacherOcrResultAdapter(FragmentManager fm, ArrayList<Image> imageDatas, PlaybackListener listener) {
        super(fm, imageDatas, listener);
    }

    @Override
    public BaseDrawPictureFragment createFragment() {
        // Decided by the inherited listener field each time a page is created.
        return listener == null ? new TeacherNoCorrectPictureFragment() : new TeacherOcrDrawPictureFragment();
    }

    public void setImages(ArrayList<Image> images) {
        // Replaces the list without notifying the pager, so the caller must trigger the refresh.
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built for each request. position must index into images.
        BaseDrawPictureFragment fragment = createFragment();
        fragment.setImage(images.get(position));
        return fragment;
    }
}
