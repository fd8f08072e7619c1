/*
 * Builds one pager page per Image. getItem makes the page through createPage, which subclasses
 * override to change the page class, and copies in the image's id, file, upload state and parsed
 * detail. getItemPosition always returns POSITION_NONE, so notifyDataSetChanged rebuilds every
 * page from the current image data.
 */
package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.fragment.OcrResultViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.utils.Utils;

import java.util.ArrayList;

import app.common.util.json.JsonUtils;

/**
 * Photo pages of a result screen: one {@link OcrResultViewPagerFragment} per image, given the
 * image id, file, upload state and, once recognised, the result kept in the image's errorMessage.
 */
public class OcrResultViewPageAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Image> images;

    public OcrResultViewPageAdapter(FragmentManager fm, ArrayList<Image> images) {
        super(fm);
        // The list is stored, not copied, so the caller's changes show up after
        // notifyDataSetChanged.
        this.images = images;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Image image = images.get(position);
        OcrResultViewPagerFragment fragment = createPage();
        fragment.setPictureId(image.imageId);
        fragment.setImagePath(image.fileName);
        fragment.setUploadState(image.uploadState);
        // When Utils.isStringEmpty reports errorMessage empty, the page gets a null detail bean;
        // otherwise the string is parsed as JSON into OcrMentalImageDetailBean.
        fragment.setDetailBean(Utils.isStringEmpty(image.errorMessage) ? null
                : JsonUtils.fromJson(image.errorMessage, OcrMentalImageDetailBean.class));
        return fragment;
    }

    /** The page class of the screen. */
    protected OcrResultViewPagerFragment createPage() {
        return new OcrResultViewPagerFragment();
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Makes the pager drop and recreate every page on each data change.
        return POSITION_NONE;
    }
}
