package com.sybelio.library.papercalculaterecognition.bean;

/**
 * Result of an image processing step (carries nothing yet).
 */
public class ImageProcessResult {
}
