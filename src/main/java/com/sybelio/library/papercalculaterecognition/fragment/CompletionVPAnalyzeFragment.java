/*
 * Builds the detail page for one recognised question. onCreateView finds the form whose key (from
 * KeypointUtils.buildKey of its index and keypoint) equals questionKey, crops that form's box out
 * of the paper photo into a cached image, and fills a five-column grid with the question header
 * followed by the student names of the first group. onAction then handles taps: a tab tap marks
 * one group as selected and rebuilds the list, and an image tap opens OcrTeachPreImageActivity
 * with the crop. The items, questionDetail and cropImagePath fields are shared by these two
 * methods, so onAction always works on what the last onCreateView produced.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sybelio.download.CacheManager;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.EmptyItemBinder;
import com.sybelio.library.papercalculaterecognition.adapter.QuestionItemBinder;
import com.sybelio.library.papercalculaterecognition.adapter.TabItemBinder;
import com.sybelio.library.papercalculaterecognition.bean.Empty;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.QuestionDetail;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachPreImageActivity;
import com.sybelio.library.papercalculaterecognition.view.ItemActionListener;
import com.sybelio.utils.NativeUtil;
import com.sybelio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * Shows one recognised question. It has a crop of the paper photo around the question's box, then
 * a row of tabs, then the student names under the selected tab. setDetailBean, setQuestionKey and
 * setPaperImagePath must be called before the view is created, because onCreateView reads those fields
 * directly.
 */
public class CompletionVPAnalyzeFragment extends Fragment implements ItemActionListener {

    private RecyclerView recyclerView;
    private MultiTypeAdapter adapter;
    private String paperImagePath;
    private OcrMentalImageDetailBean detailBean;
    private String questionKey;
    /**
     * Set in onCreateView and read by onAction. After onCreateView it is never null, because a
     * blank QuestionDetail replaces a missing match.
     */
    private QuestionDetail questionDetail;
    /**
     * Backing list of the adapter. onCreateView and onAction both clear and refill it, and the
     * QuestionDetail header is always first.
     */
    Items items = new Items();
    private TabItemBinder tabBinder;
    /**
     * Path of the cropped question image, or null when no crop was made. It is passed to the
     * header binder and to the preview activity.
     */
    private String cropImagePath;


    /**
     * All of this runs on the calling thread: the cache check and, on a miss, decoding the full
     * photo and saving the crop. Any Throwable there is printed and the view is still built, with
     * cropImagePath left null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orc_vp_analyze_layout, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Reset so that a recreated view never shows a crop from an earlier pass if this pass
        // fails.
        cropImagePath = null;
        try {

            // The crop is cached under the MD5 of paperImagePath + questionKey. Opening the same question
            // again reuses the file and skips decoding the full photo.
            if (!Utils.isStringEmpty(findCachedImage(NativeUtil.md5(paperImagePath + questionKey)))) {
                cropImagePath = findCachedImage(NativeUtil.md5(paperImagePath + questionKey));
            } else {
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detailBean.forms;
                Bitmap bitmap = BitmapLoader.loadBitmap(paperImagePath);
                if (bitmap != null) {
                    if (forms != null) {
                        int bitMapHeight = bitmap.getHeight();
                        int bitmapWidth = bitmap.getWidth();
                        for (int i = 0; i < forms.size(); i++) {
                            OcrMentalImageDetailBean.FormsBean formsBean = forms.get(i);
                            if (formsBean != null) {
                                // The key combines the form's index with its keypoint, so the loop
                                // index must stay the form's position in forms for keys to match.
                                String key = KeypointUtils.buildKey(i, formsBean.keypoint);
                                if (Utils.isStringEquals(questionKey, key)) {
                                    //获取题目详情
                                    questionDetail = formsBean.questionDetail;
                                    List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate = formsBean.coordinate;
                                    if (coordinate != null) {
                                        if (coordinate.size() > 3) {
                                            // The box is the axis-aligned rectangle around four
                                            // corners read as top-left, top-right, bottom-right,
                                            // bottom-left. For example, corners (10,20), (110,18),
                                            // (112,80), (8,82) give left 8, top 18, right 112,
                                            // bottom 82, which is a 104 by 64 crop.
                                            int leftTop_x = Math.min(coordinate.get(0).x, coordinate.get(3).x);
                                            int leftTop_y = Math.min(coordinate.get(0).y, coordinate.get(1).y);
                                            int rightBottom_x = Math.max(coordinate.get(1).x, coordinate.get(2).x);
                                            int rightBottom_y = Math.max(coordinate.get(2).y, coordinate.get(3).y);
                                            // Edges past the photo are pulled in to 2 pixels from
                                            // its border: a right edge of 1010 on a 1000-wide
                                            // photo becomes 998, and a left edge of -5 becomes 2.
                                            // A region that is still invalid makes createBitmap
                                            // throw, and the catch below absorbs it.
                                            if (bitmapWidth != 0 && bitMapHeight != 0) {
                                                if (rightBottom_x > bitmapWidth) {
                                                    rightBottom_x = bitmapWidth - 2;
                                                }
                                                if (rightBottom_y > bitMapHeight) {
                                                    rightBottom_y = bitMapHeight - 2;
                                                }
                                                if (leftTop_x <= 0) {
                                                    leftTop_x = 2;
                                                }
                                                if (leftTop_y <= 0) {
                                                    leftTop_y = 2;
                                                }
                                            }
                                            Bitmap cropBitmap = Bitmap.createBitmap(bitmap,
                                                    leftTop_x,
                                                    leftTop_y,
                                                    rightBottom_x - leftTop_x,
                                                    rightBottom_y - leftTop_y);
                                            // Saved under the same MD5 name that findCachedImage
                                            // builds, so the next open of this question takes the
                                            // cache branch.
                                            cropImagePath = KeypointUtils.saveBitmap(cropBitmap, NativeUtil.md5(paperImagePath + questionKey));
                                            // Only the first form whose key matches is cropped.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        //获取题目详情
        String judgeType = "";
        // The lookup runs again even on the cache path, which never fills questionDetail, so the
        // header always gets the matching form's detail.
        ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detailBean.forms;
        questionDetail = null;
        if (forms != null) {
            for (int i = 0; i < forms.size(); i++) {
                OcrMentalImageDetailBean.FormsBean formsBean = forms.get(i);
                if (formsBean != null) {
                    String key = KeypointUtils.buildKey(i, formsBean.keypoint);
                    if (Utils.isStringEquals(questionKey, key)) {
                        //获取题目详情
                        questionDetail = formsBean.questionDetail;
                        break;
                    }
                }
            }
        }
        // A second pass over the same forms logs a click event with the matching form's accuracy
        // level and takes its judgeType for the header binder. judgeType stays empty if no form
        // matches.
        if (forms != null) {
            for (int i = 0; i < forms.size(); i++) {
                OcrMentalImageDetailBean.FormsBean formsBean = forms.get(i);
                if (formsBean != null) {
                    String key = KeypointUtils.buildKey(i, formsBean.keypoint);
                    if (Utils.isStringEquals(questionKey, key)) {
                        StatisticsLogger.logEvent("m_mYcgiU6jgN", "q_report_question_click", String.valueOf(formsBean.accuracyLevel));
                        judgeType = formsBean.judgeType;
                        break;
                    }
                }
            }
        }
        if (questionDetail == null) {
            questionDetail = new QuestionDetail();
        }
        //注册Adapter
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 5);
        layoutManager.setSpanSizeLookup(new AnalyzeSpanSizeLookup(this));
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MultiTypeAdapter(items);
        // Binders are chosen by item class: QuestionDetail for the header, String (each student
        // name) through tabBinder, and Empty for the placeholder.
        adapter.register(QuestionDetail.class, new QuestionItemBinder(adapter, this, cropImagePath, judgeType));
        tabBinder = new TabItemBinder(adapter, this);
        adapter.register(String.class, tabBinder);
        adapter.register(Empty.class, new EmptyItemBinder());
        // The header is always item 0. The names, or the placeholder when there are none, follow
        // it. A view made again starts from an empty list.
        items.clear();
        items.add(questionDetail);
        List<QuestionDetail.SDetailsBean> sDetailsBeanList = questionDetail.sDetails;
        // Only the first group is shown at first, and with no groups the list holds just the
        // header. A first group whose name list is empty gets a single Empty placeholder row
        // instead.
        if (sDetailsBeanList != null && !sDetailsBeanList.isEmpty()) {
            QuestionDetail.SDetailsBean sDetailsBean = sDetailsBeanList.get(0);
            if (sDetailsBean.stuNames.size() == 0) {
                items.add(new Empty("该分类下暂无学生"));
            } else {
                items.addAll(sDetailsBean.stuNames);
            }
        }
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Returns the absolute path of the md5-named .jpg in the cache manager's temp directory. It
     * returns an empty string if the file is absent or the lookup throws, and callers test with
     * isStringEmpty, so empty means a cache miss.
     */
    private String findCachedImage(String md5) {
        try {
            File dir = CacheManager.getInstance().getTmpDirectory();
            File file = new File(dir, md5 + ".jpg");

            if (!file.exists()) {
                return "";
            }

            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onAction(int viewId, Object viewData) {
        if (questionDetail == null) {
            return;
        }

        if (questionDetail.sDetails == null) {
            return;
        }
        String type = (String) viewData;
        if (Utils.isStringEquals(type, "tab")) {
            List<QuestionDetail.SDetailsBean> sDetailsBeanList = questionDetail.sDetails;
            // Exactly one group ends up selected, the one at index viewId. For example, viewId 1
            // over three groups gives false, true, false.
            for (int i = 0; i < sDetailsBeanList.size(); i++) {
                QuestionDetail.SDetailsBean sDetailsBean = sDetailsBeanList.get(i);
                if (viewId == i) {
                    sDetailsBean.isSelect = true;
                } else {
                    sDetailsBean.isSelect = false;
                }
            }
            // Rebuilds the list as onCreateView does, but from the tapped group. viewId must be an
            // index within sDetails, and notifyDataSetChanged redraws every row because the whole
            // list changed.
            items.clear();
            items.add(questionDetail);
            QuestionDetail.SDetailsBean sDetailsBean = sDetailsBeanList.get(viewId);
            if (sDetailsBean != null) {
                if (sDetailsBean.stuNames.size() == 0) {
                    items.add(new Empty("该分类下暂无学生"));
                } else {
                    items.addAll(sDetailsBean.stuNames);
                }
            }
            adapter.notifyDataSetChanged();
        } else if (Utils.isStringEquals(type, "image")) {
            Intent intent = new Intent(getActivity(), OcrTeachPreImageActivity.class);
            // The crop path travels in the "load_params" extra and may be null if no crop was
            // made.
            intent.putExtra("load_params", cropImagePath);
            getActivity().startActivity(intent);
        }
    }

    public void setDetailBean(OcrMentalImageDetailBean detailBean) {
        // Must be non-null by onCreateView, which reads its forms without a check.
        this.detailBean = detailBean;
    }

    public void setQuestionKey(String questionKey) {
        this.questionKey = questionKey;
    }

    public void setPaperImagePath(String paperImagePath) {
        this.paperImagePath = paperImagePath;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
