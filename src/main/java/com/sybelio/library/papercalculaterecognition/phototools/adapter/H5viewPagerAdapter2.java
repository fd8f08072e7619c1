package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Pages of the question detail layer of a result screen: one H5 detail page
 * ({@link H5PageFragment}) per question key of the image shown.
 */
public class H5viewPagerAdapter2 extends FragmentStatePagerAdapter {

    protected int imageIndex;
    protected ArrayList<Image> images;
    protected String selectedKey;

    public H5viewPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    /**
     * The questions of images[imageIndex]; the caller moves the pager to selectedKey itself.
     */
    public void setData(int imageIndex, ArrayList<Image> images, String selectedKey) {
        this.imageIndex = imageIndex;
        this.images = images;
        this.selectedKey = selectedKey;
    }

    /**
     * The question keys the pages show.
     */
    protected ArrayList<String> getKeys() {
        if (images == null || imageIndex < 0 || imageIndex >= images.size()) {
            return new ArrayList<>();
        }
        return images.get(imageIndex).imagePaths;
    }

    @Override
    public int getCount() {
        return getKeys().size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        H5PageFragment fragment = new H5PageFragment();
        fragment.setData(position, getKeys().get(position), images.get(imageIndex));
        return fragment;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // New data rebuilds every page.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The page shown answers the pool's getInitParams.
        ((H5PageFragment) object).bindBridge();
    }
}
