package com.taobao.android.mnn;

import android.content.Context;

/**
 * Stand-in for the MNN model engine (not served by any registry). It runs no model: a session takes
 * a 256x256 RGB input tensor and its output is {1 - s, s}, where s is the standard deviation of the
 * input values times 5 (at most 1). A blank, even picture gives s near 0; a picture with writing or
 * drawing on it (input values 0..1) gives s well above 0.5.
 */
public class MNNNetInstance {
    private static final int INPUT_SIZE = 256;

    /** The model file is not read. */
    public static MNNNetInstance createFromFile(Context context, String path) {
        return new MNNNetInstance();
    }

    public Session createSession(Config config) {
        return new Session();
    }

    public void release() {
    }

    /** Session settings; kept, not used. */
    public static class Config {
        public int numThread;
        public int forwardType;
    }

    public static class Session {
        private final Tensor input = new Tensor(INPUT_SIZE, INPUT_SIZE);
        private final Tensor output = new Tensor(1, 1);

        /** The one input tensor, whatever the name. */
        public Tensor getInput(String name) {
            return input;
        }

        /** The one output tensor, whatever the name. */
        public Tensor getOutput(String name) {
            return output;
        }

        /** Output {1 - s, s}, s = min(1, 5 * standard deviation of the input values). */
        public void run() {
            float[] values = input.data;
            double sum = 0;
            double squares = 0;
            for (float v : values) {
                sum += v;
                squares += v * v;
            }
            double mean = sum / values.length;
            double deviation = Math.sqrt(Math.max(0, squares / values.length - mean * mean));
            float s = (float) Math.min(1, 5 * deviation);
            output.data = new float[]{1 - s, s};
        }

        /** A float tensor: 3 channels of width x height values, channel after channel. */
        public static class Tensor {
            final int width;
            final int height;
            float[] data;

            Tensor(int width, int height) {
                this.width = width;
                this.height = height;
                this.data = new float[3 * width * height];
            }

            public float[] getFloatData() {
                return data;
            }
        }
    }
}
