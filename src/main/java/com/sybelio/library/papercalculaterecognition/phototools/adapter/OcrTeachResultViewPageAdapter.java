package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.fragment.OcrTeachPageViewFragment;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.utils.Utils;

import java.util.ArrayList;

/**
 * Pages of the workbook result screen: one {@link OcrTeachPageViewFragment} per photo, showing the
 * photo with its upload state and, once recognised, its question outlines.
 */
public class OcrTeachResultViewPageAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Image> images;

    /**
     * @param flag passed false by the workbook result screen (its only caller); it changes nothing
     */
    public OcrTeachResultViewPageAdapter(FragmentManager fm, ArrayList<Image> images, boolean flag) {
        super(fm);
        this.images = images;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Image image = images.get(position);
        OcrTeachPageViewFragment fragment = new OcrTeachPageViewFragment();
        fragment.setPictureId(image.imageId);
        fragment.setImagePath(image.fileName);
        fragment.setUploadState(image.uploadState);
        // errorMessage holds the recognition reply once the upload has succeeded.
        fragment.setDetailBean(Utils.isStringEmpty(image.errorMessage) ? null
                : new Gson().fromJson(image.errorMessage, OcrMentalImageDetailBean.class));
        return fragment;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
