package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Detail pages of the teacher tools: the questions to look at (imagePaths) or, after
 * {@link #setShowCorrect(boolean)} with true, the ones judged right (tagList).
 */
public class TeacheToolsH5viewPagerAdapter extends H5viewPagerAdapter2 {

    private boolean showCorrect;

    /**
     * @param from the screen the details belong to ("" for the tools result, "WrongTopic" for the
     *             still-to-correct page); the pages are the same for both
     */
    public TeacheToolsH5viewPagerAdapter(FragmentManager fm, String from) {
        super(fm);
    }

    public void setShowCorrect(boolean showCorrect) {
        this.showCorrect = showCorrect;
    }

    @Override
    protected ArrayList<String> getKeys() {
        if (showCorrect && images != null && imageIndex >= 0 && imageIndex < images.size()) {
            return images.get(imageIndex).tagList;
        }
        return super.getKeys();
    }
}
