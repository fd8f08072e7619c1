package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages of the question detail layer of the preview screens (records, workbook previews, class
 * report): one H5 detail page ({@link H5PageFragment}) per question key; the page shown reads its
 * question through getInitParams.
 */
public class PreViewPageAdapter extends FragmentStatePagerAdapter {

    private int recordIndex;
    private ArrayList<String> keys = new ArrayList<>();
    private OcrMentalImageDetailBean detailBean;
    private HashMap<Integer, Image> imageMap;
    private ArrayList<Integer> questionTypes;
    private String from;
    /** The class report keys its images by question position, the other screens by record or page. */
    private boolean imagePerQuestion;
    private boolean teacherMode;

    public PreViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The questions of record (or page) recordIndex; from is "recognize_history", "exercisebook" or
     * the report type. The caller moves the pager to the selected key itself.
     */
    public void setData(int recordIndex, ArrayList<String> keys, String selectedKey, OcrMentalImageDetailBean detailBean,
                        HashMap<Integer, Image> imageMap, ArrayList<Integer> questionTypes, String from) {
        setData(recordIndex, keys, selectedKey, detailBean, imageMap, questionTypes, from, false);
    }

    /**
     * As above; with imagePerQuestion the image map holds one entry per question position (class report).
     */
    public void setData(int recordIndex, ArrayList<String> keys, String selectedKey, OcrMentalImageDetailBean detailBean,
                        HashMap<Integer, Image> imageMap, ArrayList<Integer> questionTypes, String from, boolean imagePerQuestion) {
        this.recordIndex = recordIndex;
        this.keys = keys;
        this.detailBean = detailBean;
        this.imageMap = imageMap;
        this.questionTypes = questionTypes;
        this.from = from;
        this.imagePerQuestion = imagePerQuestion;
    }

    /** Teacher screens let the page change judgements. */
    public void setTeacherMode(boolean teacherMode) {
        this.teacherMode = teacherMode;
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        DetailPageFragment fragment = new DetailPageFragment();
        Image image = imageMap == null ? null : imageMap.get(imagePerQuestion ? position : recordIndex);
        fragment.setData(position, keys.get(position), image);
        fragment.params = buildParams(position, image);
        return fragment;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // New data rebuilds every page.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The page shown answers the pool's getInitParams.
        ((H5PageFragment) object).bindBridge();
    }

    /** What the H5 page of question position shows. */
    private String buildParams(int position, Image image) {
        JSONObject params = new JSONObject();
        try {
            params.put("key", keys.get(position));
            params.put("index", position);
            params.put("recordIndex", recordIndex);
            params.put("from", from);
            params.put("teacherMode", teacherMode);
            if (questionTypes != null && position < questionTypes.size()) {
                params.put("questionType", questionTypes.get(position));
            }
            if (detailBean != null) {
                params.put("detail", new JSONObject(new Gson().toJson(detailBean)));
            }
            if (image != null) {
                params.put("results", new JSONObject(image.resultMap));
                params.put("answers", new JSONObject(image.answerMap));
                params.put("answerText", image.answerText);
                if (image.ocrJson != null) {
                    params.put("questionDetail", image.ocrJson);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * One question's H5 detail page; its parameters also carry the screen (from), the question type
     * and the teacher mode.
     */
    public static class DetailPageFragment extends H5PageFragment {
        String params;

        @Override
        public String getInitParams() {
            return params;
        }
    }
}
