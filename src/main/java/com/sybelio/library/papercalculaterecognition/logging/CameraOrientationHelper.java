package com.sybelio.library.papercalculaterecognition.logging;

import android.view.OrientationEventListener;

import com.sybelio.utils.SharedPreferencesManager;

/**
 * Follows how the device is held while a camera screen is open, so a photo can be turned upright
 * with the rotation read at shutter time. The camera screens create it without a Context; it
 * listens through the application context the host gave SharedPreferencesManager.
 */
public class CameraOrientationHelper {

    private final OrientationEventListener listener;
    private volatile int rotation;

    public CameraOrientationHelper() {
        listener = new OrientationEventListener(SharedPreferencesManager.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    rotation = ((orientation + 45) / 90 * 90) % 360;
                }
            }
        };
        if (listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    /**
     * The device rotation from its natural position: 0, 90, 180 or 270 degrees clockwise (0 until
     * the sensor has reported).
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Stops listening; called when the camera screen is destroyed.
     */
    public void release() {
        listener.disable();
    }
}
