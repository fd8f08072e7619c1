package com.wonderkiln.camerakit;

/** Stand-in for CameraKit (the camera, not served by any registry): a captured image event. */
public class i extends f {
    private final byte[] jpeg;

    public i(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    /** The JPEG bytes of the picture. */
    public byte[] b() {
        return jpeg;
    }
}
