package homeworkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the homework server stand-in: the plain recognition answer for a photo.
 * Handwriting is not read. Each band of rows holding ink (pixels far from the photo's mean
 * brightness) becomes one question; a blank or uniform photo has none (unidentifiable). The answer
 * carries both shapes the clients read: OcrMentalImageDetailBean (coordinate, keypoint, qid,
 * answers) and AIResultBean (box).
 */
class PlainRecognizer {
    /** Judgements given by position: right, wrong, right, unsure, wrong/to finish, ... */
    private static final int[] JUDGES = {1, 0, 1, 4, 3};
    private static final int MAX_FORMS = 12;
    /** Brightness difference from the mean that counts as ink. */
    private static final int INK = 48;

    /**
     * The recognition result of image (code 1 when it is no picture), with img_url; the questions'
     * keypoints are keyPrefix_index.
     */
    static JsonObject recognize(byte[] image, String imgUrl, String keyPrefix) {
        JsonObject detail = new JsonObject();
        detail.addProperty("img_url", imgUrl);
        detail.addProperty("srv_type", 0);
        BufferedImage picture = read(image);
        JsonArray forms = new JsonArray();
        if (picture != null) {
            List<int[]> bands = inkBands(picture);
            for (int i = 0; i < bands.size() && i < MAX_FORMS; i++) {
                forms.add(form(keyPrefix + "_" + i, JUDGES[i % JUDGES.length], bands.get(i)));
            }
        }
        detail.addProperty("code", picture == null ? 1 : 0);
        detail.addProperty("number", forms.size());
        detail.add("forms", forms);
        return detail;
    }

    /** Whether image is a picture with some ink on it. */
    static boolean hasInk(byte[] image) {
        BufferedImage picture = read(image);
        return picture != null && !inkBands(picture).isEmpty();
    }

    private static BufferedImage read(byte[] image) {
        try {
            return ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            return null;
        }
    }

    /** One question over band {left, top, right, bottom}; its answer is the band's right third. */
    private static JsonObject form(String keypoint, int judge, int[] band) {
        JsonObject answer = new JsonObject();
        answer.addProperty("judge", judge);
        answer.addProperty("text", "");
        answer.add("coordinate", corners(band[0] + (band[2] - band[0]) * 2 / 3, band[1], band[2], band[3]));
        JsonArray answers = new JsonArray();
        answers.add(answer);
        JsonObject box = new JsonObject();
        box.addProperty("left", band[0]);
        box.addProperty("top", band[1]);
        box.addProperty("width", band[2] - band[0]);
        box.addProperty("height", band[3] - band[1]);
        JsonObject form = new JsonObject();
        form.addProperty("keypoint", keypoint);
        form.addProperty("qid", keypoint);
        form.addProperty("judge", judge);
        form.addProperty("question_type", 0);
        form.addProperty("drawanswer", 0);
        form.add("coordinate", corners(band[0], band[1], band[2], band[3]));
        form.add("answers", answers);
        form.add("box", box);
        return form;
    }

    /** Top left, top right, bottom right, bottom left. */
    private static JsonArray corners(int left, int top, int right, int bottom) {
        JsonArray corners = new JsonArray();
        int[][] points = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        for (int[] p : points) {
            JsonObject point = new JsonObject();
            point.addProperty("x", p[0]);
            point.addProperty("y", p[1]);
            corners.add(point);
        }
        return corners;
    }

    /** Bands of consecutive rows with ink, as {left, top, right, bottom} of their ink. */
    private static List<int[]> inkBands(BufferedImage picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[][] light = new int[h][w];
        long sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = picture.getRGB(x, y);
                light[y][x] = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                sum += light[y][x];
            }
        }
        int mean = (int) (sum / ((long) w * h));
        List<int[]> bands = new ArrayList<>();
        int[] band = null;
        for (int y = 0; y < h; y++) {
            int left = w;
            int right = -1;
            for (int x = 0; x < w; x++) {
                if (Math.abs(light[y][x] - mean) > INK) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
            if (right < 0) {
                band = null;
            } else if (band == null) {
                band = new int[]{left, y, right + 1, y + 1};
                bands.add(band);
            } else {
                band[0] = Math.min(band[0], left);
                band[2] = Math.max(band[2], right + 1);
                band[3] = y + 1;
            }
        }
        return bands;
    }
}
