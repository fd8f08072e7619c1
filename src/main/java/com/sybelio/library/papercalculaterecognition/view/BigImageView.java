package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.InputStream;

/**
 * Zoomable large image read from a stream (the composition example sheet).
 */
public class BigImageView extends SubsamplingScaleImageView {

    public BigImageView(Context context) {
        super(context);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes the stream and shows the picture; a stream that is not an image leaves the view
     * empty.
     */
    public void setImage(InputStream inputStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap != null) {
            setImage(ImageSource.bitmap(bitmap));
        }
    }
}
