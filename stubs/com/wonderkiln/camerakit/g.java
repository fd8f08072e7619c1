package com.wonderkiln.camerakit;

/** Stand-in for CameraKit (the camera, not served by any registry): callback of a capture. */
public interface g {
    void a(f event);
}
