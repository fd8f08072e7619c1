package com.wonderkiln.camerakit;

/** Stand-in for CameraKit (the camera, not served by any registry): base class of camera events. */
public class f {
}
