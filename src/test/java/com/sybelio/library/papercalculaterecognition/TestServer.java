package com.sybelio.library.papercalculaterecognition;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.manager.OrcWebViewPool;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import homeworkserver.HomeworkServer;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test rule: the homework-server stand-in on localhost with the library's setting pointed at it and the
 * stubs' context set (the host's part), plus waiting for work that comes back on the main looper.
 */
public class TestServer extends ExternalResource {
    public MockWebServer server;
    public HomeworkServer dispatcher;
    private final List<RecordedRequest> received = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        SharedPreferencesManager.createInstance(RuntimeEnvironment.getApplication());
        dispatcher = new HomeworkServer();
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        SharedPreferencesManager.putString("shared_preferences_set", "paper_server_url", server.url("/").toString());
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
        // Screens left open by a test must not receive the next test's events or keep its web views.
        OrcWebViewPool.getInstance().release();
        try {
            Field field = EventCenterManager.class.getDeclaredField("LISTENERS");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Every request the server has received so far, in order. */
    public List<RecordedRequest> requests() {
        try {
            RecordedRequest request;
            while ((request = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null) {
                received.add(request);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return received;
    }

    /** The received requests whose path contains the given part. */
    public List<RecordedRequest> requests(String pathPart) {
        List<RecordedRequest> result = new ArrayList<>();
        for (RecordedRequest request : requests()) {
            if (request.getPath().contains(pathPart)) {
                result.add(request);
            }
        }
        return result;
    }

    /** Runs the main looper until the condition holds (background replies are posted to it); fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the view of the activity and runs the work it posts. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view of the dialog shown last and runs the work it posts. */
    public static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the activity's TextView. */
    /** Taps the question layer's "more" button and lets the layer come to rest; its label then. */
    public static String more(Activity screen) {
        screen.findViewById(R.id.ll_more).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return text(screen, R.id.tv_more);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes a JPEG photo (white paper, with dark handwriting-like strokes when {@code withContent}) and makes
     * it what the camera stand-in captures; returns its path.
     */
    public static String writePhoto(boolean withContent) {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (withContent) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(8);
            for (int row = 0; row < 8; row++) {
                float y = 80 + row * 90;
                canvas.drawLine(60, y, 540, y + 20, paint);
                canvas.drawLine(60, y + 40, 300, y + 40, paint);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                (withContent ? "photo-" : "blank-") + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty("camerakit.capture.file", file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
