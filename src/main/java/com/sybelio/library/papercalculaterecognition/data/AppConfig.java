package com.sybelio.library.papercalculaterecognition.data;

import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Settings shared by the screens of one session.
 */
public class AppConfig {

    /** Most photos a camera screen takes in one batch. */
    public static final int MAX_PICTURE_COUNT = 10;

    /** Photo limit of the current camera screen, set from its "number" extra. */
    public static int maxImages = MAX_PICTURE_COUNT;

    /** Earlier photos shown before a new batch. */
    public static ArrayList<Image> imageList = new ArrayList<>();

    /** How the photo tool was entered (10: from the home screen). */
    public static int entryType;
}
