package com.sybelio.library.papercalculaterecognition.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.sybelio.library.papercalculaterecognition.fragment.UpLoadViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Pages of the dictation upload: one UpLoadViewPagerFragment per photo, built from the photo's
 * current state. The mode is handed to each page ("2": no scan animation).
 */
public class UpLoadHomeworkAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Image> images;
    private final PlaybackListener listener;
    private final String mode;

    public UpLoadHomeworkAdapter(FragmentManager fm, ArrayList<Image> images, PlaybackListener listener, String mode) {
        super(fm);
        this.images = images;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        Image image = images.get(position);
        UpLoadViewPagerFragment fragment = new UpLoadViewPagerFragment();
        fragment.setQuestionNumber(image.quality);
        fragment.setStatus(image.uploadState);
        fragment.setImagePath(image.fileName);
        fragment.setPictureId(image.imageId);
        fragment.setUploadCallback(listener);
        fragment.setMode(mode);
        return fragment;
    }

    /**
     * Photos are removed and then notifyDataSetChanged is called: every page is rebuilt.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }
}
