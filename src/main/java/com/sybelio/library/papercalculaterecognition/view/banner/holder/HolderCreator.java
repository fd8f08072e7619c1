package com.sybelio.library.papercalculaterecognition.view.banner.holder;

/**
 * Makes the holder of one banner page (a {@code BannerViewHolder}).
 */
public interface HolderCreator {

    Object createHolder();
}
