package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;

/**
 * 选择图片后刷新viewpager
 */
public interface PreviewThumbnailClickListener {
    /**
     * 点击缩略图的回调
     *
     * @param position 缩略图位置
     */
    void onThumbnailClick(View view, int position);
}
