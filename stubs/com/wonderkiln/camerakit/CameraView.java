package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for CameraKit's CameraView (the camera, not served by any registry; its members keep the
 * letter names of the obfuscated build). There is no camera: a capture hands over the JPEG bytes of
 * the image file named by the system property {@code camerakit.capture.file}, or of a small blank
 * picture when that is unset or unreadable. Start, stop, flash and the option only keep state.
 */
public class CameraView extends View {
    /** System property naming the image file a capture returns. */
    public static final String CAPTURE_FILE = "camerakit.capture.file";

    private boolean started;
    private int flash;
    private boolean option;
    private e zoomListener;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Start. */
    public void e() {
        started = true;
    }

    /** Stop. */
    public void f() {
        started = false;
    }

    /** Flash mode: 0 off, 3 torch. */
    public void b(int mode) {
        flash = mode;
    }

    /** A device option, set by the parent app on one device model. */
    public void a(boolean value) {
        option = value;
    }

    public boolean b() {
        return option;
    }

    /** Pinch-zoom listener (no pinch happens here). */
    public void a(e listener) {
        zoomListener = listener;
    }

    /** Capture: the callback gets an {@link i} event with the picture's JPEG bytes. */
    public void a(g callback) {
        callback.a(new i(captureBytes()));
    }

    private static byte[] captureBytes() {
        String path = System.getProperty(CAPTURE_FILE);
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException ignored) {
                // falls back to the blank picture
            }
        }
        Bitmap blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Zoom listener. */
    public interface e {
        void a();
    }
}
