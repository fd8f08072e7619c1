/*
 * ViewPagerHWAdapter for the teacher upload, with one TeacherUpLoadViewPagerFragment per photo in
 * the base's image list. Each page gets its Image and the base's PlaybackListener, which receives
 * the page's retake and upload-again actions.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sybelio.library.papercalculaterecognition.fragment.TeacherUpLoadViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Pages of the teacher upload: one TeacherUpLoadViewPagerFragment per photo, whose retake and
 * upload-again buttons go to the listener.
 */
public class TeacherUploadHWAdapter extends ViewPagerHWAdapter {

    public TeacherUploadHWAdapter(FragmentManager fm, ArrayList<Image> images, PlaybackListener listener) {
        super(fm, images, listener);
    }

    /**
     * Subclasses can override this to change the page type while keeping getItem's wiring.
     */
    @Override
    public TeacherUpLoadViewPagerFragment createFragment() {
        return new TeacherUpLoadViewPagerFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this when it needs a page. The fragment comes from createFragment, not
        // from the constructor.
        TeacherUpLoadViewPagerFragment fragment = createFragment();
        // The Image object itself is handed over, not its fields one by one.
        fragment.setImage(images.get(position));
        fragment.setListener(listener);
        return fragment;
    }
}
