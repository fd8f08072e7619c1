/*
 * A full-screen dialog listing the results of a photo batch, grouped by student. bindItems turns
 * the images into one flat Items list: a head bean with counts, then for each student a title row,
 * that student's image rows and an Empty spacer. MultiTypeAdapter draws each bean type with its
 * registered binder on a 4-column grid. Images come only through the two-argument constructor, and
 * refresh rebuilds the list from the same reference.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.EmptyViewBinder2;
import com.sybelio.library.papercalculaterecognition.adapter.StuHeadViewBinder;
import com.sybelio.library.papercalculaterecognition.adapter.StuImageViewBinder;
import com.sybelio.library.papercalculaterecognition.adapter.StuTitleViewBinder;
import com.sybelio.library.papercalculaterecognition.bean.Empty;
import com.sybelio.library.papercalculaterecognition.bean.StuHeadBean;
import com.sybelio.library.papercalculaterecognition.bean.StuImageBean;
import com.sybelio.library.papercalculaterecognition.bean.StuTitleBean;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

import org.json.JSONArray;

public class StuOcrResultDialogFragment extends DialogFragment implements View.OnClickListener, StuHeadViewBinder.SelectionListener {
    /**
     * The caller's list reference, not a copy, so refresh shows changes made to it from outside.
     */
    private ArrayList<Image> images;
    TextView titleTextView;
    private RecyclerView recyclerView;
    private MultiTypeAdapter adapter;
    /**
     * Shared with the adapter created in onViewCreated; bindItems clears and refills it in place,
     * then notifies.
     */
    Items items = new Items();
    private ImageView closeButton;

    /** For the fragment manager, which makes the dialog again after a rotation: it shows no images. */
    public StuOcrResultDialogFragment() {
    }

    public StuOcrResultDialogFragment(JSONArray ocrTextArray, ArrayList<Image> images) {
        super();
        this.images = images;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog window is built.
        setStyle(STYLE_NORMAL, R.style.PaperBottomFullScreenDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.paper_stu_ocr_result_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyView);
        closeButton = view.findViewById(R.id.ivClose);
        titleTextView = view.findViewById(R.id.tvTitle);
        view.findViewById(R.id.conTitle);

        closeButton.setOnClickListener(this);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        // The grid has 4 spans; the lookup receives this fragment to size each row.
        layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this));
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MultiTypeAdapter(items);
        // The head binder receives this fragment as its SelectionListener and reports through
        // onCheckedCountChanged.
        adapter.register(StuHeadBean.class,new StuHeadViewBinder(this));
        adapter.register(StuTitleBean.class, new StuTitleViewBinder());
        adapter.register(StuImageBean.class, new StuImageViewBinder());
        adapter.register(Empty.class, new EmptyViewBinder2());

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new ItemScrollListener(this));
        bindItems();
    }


    /**
     * Last count reported by the head binder.
     */
    int checkedCount;
    private void bindItems() {
        items.clear();
        if(images != null && images.size() > 0){
            StuHeadBean headBean = new StuHeadBean();
            // Counts every entry, nulls included.
            headBean.frame = String.valueOf(images.size());
            int rephotographNumber = 0;
            int noneStuImageNumber = 0;
            List<StuTitleBean> titleBeans = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                Image image = images.get(i);
                if (image == null) {
                    continue;
                }
                if (Utils.isStringEquals(image.uploadState, "upload_orc_succeed_not_stu")) {
                    noneStuImageNumber++;
                }
                // Any of these three upload states counts toward the number of photos to retake.
                if (Utils.isStringEquals(image.uploadState, "upload_unidentifiable") || Utils.isStringEquals(image.uploadState, "upload_failed_port")
                        || Utils.isStringEquals(image.uploadState, "upload_orc_succeed_not_page")) {
                    rephotographNumber++;
                }

                // Images without a thumbnailPath are counted above but placed in no student group.
                if (Utils.isStringEmpty(image.thumbnailPath)) {
                    continue;
                }
                // thumbnailPath is the grouping key, stored as studentId. Images A(k1), B(k2),
                // C(k1) give the groups k1[A, C] and k2[B], in order of first appearance.
                boolean isContains = false;
                if (titleBeans.size() > 0) {
                    for (StuTitleBean titleBean : titleBeans) {
                        if (Utils.isStringEquals(titleBean.studentId, image.thumbnailPath)) {
                            StuImageBean imageBean = new StuImageBean();
                            imageBean.imageUrl = image.fileName;
                            titleBean.stuImageBeanList.add(imageBean);
                            isContains = true;
                        }
                    }
                }
                if (!isContains) {
                    // The first image with a key creates its title, taking the name from
                    // sourcePath and the number from ocrText.
                    StuTitleBean titleBean = new StuTitleBean();
                    titleBean.studentName = image.sourcePath;
                    titleBean.studentId = image.thumbnailPath;
                    titleBean.studentNumber = image.ocrText;
                    StuImageBean imageBean = new StuImageBean();
                    imageBean.imageUrl = image.fileName;
                    titleBean.stuImageBeanList.add(imageBean);
                    titleBeans.add(titleBean);
                }
            }
            headBean.noneStuNumber = String.valueOf(noneStuImageNumber);
            headBean.rephotographNumber = String.valueOf(rephotographNumber);
            items.add(headBean);
            // Row order: title, then its images, then an Empty spacer, for each student.
            for (StuTitleBean titleBean : titleBeans) {
                items.add(titleBean);
                items.addAll(titleBean.stuImageBeanList);
                items.add(new Empty(""));
            }
        }
        // Also runs when there are no images, which leaves an empty list.
        adapter.notifyDataSetChanged();
    }

    int lastScrollPosition = 0;


    /**
     * Rebuilds all rows from the images; the head counts are worked out again each time.
     */
    public void refresh(){
        bindItems();
    }

    @Override
    public void onCheckedCountChanged(int count) {
        this.checkedCount = count;
    }

    @Override
    public void onClick(View v) {
        if(v == closeButton){
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API 19 and below, widens the dialog window to the full screen width and sets its
        // background in code.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
            getDialog().getWindow().setBackgroundDrawableResource(R.color.paper_notification_dialog_bg);
        }
    }

}
