package com.sybelio.library.papercalculaterecognition.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.taobao.android.mnn.MNNForwardType;
import com.taobao.android.mnn.MNNImageProcess;
import com.taobao.android.mnn.MNNNetInstance;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-device check that a photo is usable, with the model and rule of TakePictureActivity: the
 * photo is scaled to 256x256 RGB at 1/255 per channel, and it passes when the model's second
 * output is above 0.5. The model loads and photos are scored one at a time on a background
 * thread; results come back on the main thread.
 */
public class PhotoRecognizer {

    private static final String MODEL = "illegal_pics_v0.1.mnn";

    /**
     * One call per recognised path; isLastOne is set on the last path of a recognizeImages call.
     */
    public interface RecognizeListener {
        void onRecognitionResult(boolean ok, String path, boolean isLastOne);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecognizeListener listener;
    private MNNNetInstance netInstance;
    private MNNNetInstance.Session netSession;
    private MNNNetInstance.Session.Tensor inputTensor;

    /**
     * Starts loading the model; photos given before it is ready wait for it.
     */
    public PhotoRecognizer(final Activity activity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The engine opens models by path, so the asset is copied to the cache dir first.
                String modelFile = activity.getCacheDir() + "/" + MODEL;
                KeypointUtils.copyAssetFile(activity.getBaseContext(), MODEL, modelFile);
                netInstance = MNNNetInstance.createFromFile(activity, modelFile);
                MNNNetInstance.Config config = new MNNNetInstance.Config();
                config.numThread = 4;
                config.forwardType = MNNForwardType.FORWARD_CPU.type;
                netSession = netInstance.createSession(config);
                inputTensor = netSession.getInput(null);
            }
        });
    }

    public void setRecognizeListener(RecognizeListener listener) {
        this.listener = listener;
    }

    /**
     * Scores each photo in order and reports each one.
     */
    public void recognizeImages(ArrayList<String> paths) {
        final ArrayList<String> list = new ArrayList<>(paths);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    final String path = list.get(i);
                    final boolean ok = predictScore(BitmapLoader.loadBitmap(path)) > 0.5;
                    final boolean isLastOne = i == list.size() - 1;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onRecognitionResult(ok, path, isLastOne);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Frees the model once the queued work is done; later results are not delivered.
     */
    public void release() {
        listener = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (netInstance != null) {
                    netInstance.release();
                    netInstance = null;
                }
            }
        });
        executor.shutdown();
    }

    private float predictScore(Bitmap bitmap) {
        // A photo that cannot be read is not reported as a bad photo.
        if (bitmap == null) {
            return 1.0f;
        }
        MNNImageProcess.Config config = new MNNImageProcess.Config();
        config.normal = new float[]{0.00392f, 0.00392f, 0.00392f};
        config.dest = MNNImageProcess.Format.RGB;
        Matrix matrix = new Matrix();
        matrix.postScale(256.f / bitmap.getWidth(), 256.f / bitmap.getHeight());
        matrix.invert(matrix);
        MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix);
        netSession.run();
        float[] scores = netSession.getOutput(null).getFloatData();
        return scores[1];
    }
}
