package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.fragment.app.FragmentManager;

import com.sybelio.library.papercalculaterecognition.fragment.OcrResultViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.fragment.OcrTeachPageViewFragment;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Pages of the workbook result screen: one {@link OcrTeachPageViewFragment} per photo, showing the
 * photo with its upload state and, once recognised, its question outlines.
 */
public class OcrTeachResultViewPageAdapter extends OcrResultViewPageAdapter {

    /**
     * @param flag passed false by the workbook result screen (its only caller); it changes nothing
     */
    public OcrTeachResultViewPageAdapter(FragmentManager fm, ArrayList<Image> images, boolean flag) {
        super(fm, images);
    }

    @Override
    protected OcrResultViewPagerFragment createPage() {
        return new OcrTeachPageViewFragment();
    }
}
