package com.sybelio.library.papercalculaterecognition.teach;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.OcrTeacherTeachApiResponseData;
import com.sybelio.library.papercalculaterecognition.base.BaseOcrPreviewActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrBookDataBean;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.callback.ApiCallback;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.List;

import org.json.JSONArray;

import ocr.logic.OcrTeacherTeachLogic;

/**
 * The submitted workbook pages, student view: the corrected pages of the current book section
 * ({@code AppStyleManager.getBookData()}, whose wcId is the page just submitted, shown first) with
 * the recognition counts, and the reward of the submit when the extras "rewardTitle", "rewardNum"
 * and "rewardDetail" are given.
 */
public class OcrTeachPreviewActivity extends BaseOcrPreviewActivity {
    private TextView ocrInfoView;

    @Override
    protected View createBottomView(LayoutInflater inflater, RelativeLayout bottomLayout) {
        View bottomView = inflater.inflate(R.layout.teach_bottom_view, bottomLayout, false);
        ocrInfoView = bottomView.findViewById(R.id.tv_ocr_info);
        bottomView.findViewById(R.id.cons_layout).setVisibility(View.GONE);
        return bottomView;
    }

    @Override
    public void onViewsReady() {
        // A submitted page is not retaken here.
        feedbackView.setVisibility(View.GONE);
        String rewardNum = getIntent().getStringExtra("rewardNum");
        if (!Utils.isStringEmpty(rewardNum)) {
            CommonDialog.create(this, getIntent().getStringExtra("rewardTitle"),
                    rewardNum + "\n" + getIntent().getStringExtra("rewardDetail"), null, true, "确定").show();
        }
        loadPages();
    }

    /**
     * Loads the student's pages of the book's sections; the student is the one the submit was
     * made for (the parent app: the selected child).
     */
    private void loadPages() {
        final OcrBookDataBean bookData = AppStyleManager.getInstance().getBookData();
        if (bookData == null) {
            return;
        }
        String studentId = AppStyleManager.isParentApp()
                ? SharedPreferencesManager.getString("shared_preferences_set", "yqxUserStudentId", "")
                : SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
        OcrTeacherTeachLogic.executeOcrTeacherTeachLogic(new JSONArray(bookData.sectionId), studentId, new ApiCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                YQZYToast.getCustomToast(errorMsg).show();
            }

            @Override
            public void onSuccess(ApiResponseData data) {
                if (isFinishing()) {
                    return;
                }
                List<OcrMentalImageDetailBean> list = ((OcrTeacherTeachApiResponseData) data).getImageDetails();
                getBeans().clear();
                if (list != null) {
                    getBeans().addAll(list);
                }
                currentIndex = 0;
                shownIndex = -1;
                for (int i = 0; list != null && i < list.size(); i++) {
                    if (list.get(i).page_info != null && Utils.isStringEquals(bookData.wcId, list.get(i).page_info.wc_id)) {
                        currentIndex = i;
                    }
                }
                reloadCurrent();
                attachAdapter();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the page number and the counts of the page on screen, as the result screen words
     * them: recognised questions and unfinished ones.
     */
    @Override
    public void reloadCurrent() {
        loadCurrentState();
        if (getBeans().isEmpty()) {
            return;
        }
        topIndexText.setVisibility(View.VISIBLE);
        topIndexText.setText(currentIndex + 1 + "/" + getBeans().size());
        StringBuilder info = new StringBuilder("已识别" + totalNumber + "题");
        if (pendingCount != 0) {
            info.append(",").append(pendingCount).append("题未完成");
        }
        ocrInfoView.setText(info.toString());
    }
}
