/*
 * Shows a full-screen bottom dialog that lists students from a JSON array in a two-column grid
 * and, on confirm, hands the first selected student to a listener. The array given to the
 * constructor is read only in onViewCreated, where each JSON object becomes a StudentBean in the
 * students list. That same list is passed to StudentViewBinder, together with this fragment as its
 * thumbnail click listener. Each thumbnail click rescans the isSelect flags to enable or disable
 * the complete button. The view slides up when created and slides down before each dismissal it
 * starts.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.adapter.EmptyViewBinder;
import com.sybelio.library.papercalculaterecognition.adapter.StudentViewBinder;
import com.sybelio.library.papercalculaterecognition.bean.Empty;
import com.sybelio.library.papercalculaterecognition.bean.StudentBean;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;

import java.util.ArrayList;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class StuSelectBottomDialogFragment extends DialogFragment implements View.OnClickListener, PreviewThumbnailClickListener {
    private ImageView closeButton;
    private TextView completeButton;
    private RecyclerView recyclerView;

    /**
     * Backing list of the adapter: the student beans followed by one trailing Empty item.
     */
    Items items = new Items();
    private MultiTypeAdapter adapter;
    private StudentSelectListener listener;
    private View constraintLayout;
    private JSONArray studentArray;
    private View rootView;
    /**
     * Shared with StudentViewBinder, which gets this same list; onThumbnailClick and onClick read
     * the isSelect flags from it.
     */
    private ArrayList<StudentBean> students = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.paper_stu_select_bottom_dialog, container, false);

        View rView = rootView;
        if (isAdded() || rView != null) {
            // Starts one full view height below its place (a y delta of 1.0 of its own size) and
            // slides up to 0 over 400 ms; fill-after keeps the final position once the animation
            // ends.
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(400L);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            rView.startAnimation(animation);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyView);
        constraintLayout = view.findViewById(R.id.constraintLayout);
        closeButton = (ImageView) view.findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);
        constraintLayout.setOnClickListener(this);
        completeButton = (TextView) view.findViewById(R.id.tvComplete);
        completeButton.setOnClickListener(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new StuSelectSpanSizeLookup(this));
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MultiTypeAdapter(items);
        adapter.register(StudentBean.class, new StudentViewBinder(adapter, students, this));
        adapter.register(Empty.class, new EmptyViewBinder());
        recyclerView.setAdapter(adapter);
        // Both lists are fields that outlive the view, so they are emptied before refilling;
        // without this a recreated view would show each student twice.
        students.clear();
        items.clear();
        // Non-object entries are skipped and missing keys become "", e.g. [{"studentId":"7"}, 5]
        // yields one bean with id "7" and an empty name and number.
        for (int i = 0; i < studentArray.length(); i++) {
            JSONObject object = studentArray.optJSONObject(i);
            if (object != null) {
                StudentBean bean = new StudentBean();
                bean.studentId = object.optString("studentId", "");
                bean.studentName = object.optString("studentName", "");
                bean.studentNumber = object.optString("studentNumber", "");
                students.add(bean);
            }
        }
        items.addAll(students);
        // The Empty row always comes last, so the adapter holds students.size() + 1 items, and an
        // empty array still shows that one row.
        items.add(new Empty(""));
        adapter.notifyDataSetChanged();
    }

    /** For the fragment manager, which makes the dialog again after a rotation: it lists no students. */
    public StuSelectBottomDialogFragment() {
        this(new JSONArray());
    }

    /**
     * The array is kept by reference and not read until onViewCreated, so it must not be null by
     * then.
     */
    public StuSelectBottomDialogFragment(JSONArray jsonArray) {
        studentArray = jsonArray;
    }

    /**
     * Slides the view down by its own height over 400 ms; dismiss() runs from onAnimationEnd, so
     * the dialog stays open until the slide finishes.
     */
    private void dismissWithAnimation(View parentView) {
        if (!isAdded() && parentView == null) {
            return;
        }
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(400L);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        parentView.startAnimation(animation);
    }

    @Override
    public void onThumbnailClick(View imageView, int position) {
        // position is not used; the enabled state comes only from a full scan, e.g. two students
        // with one selected enables the button, and none selected disables it.
        if (imageView == null) {
            return;
        }
        boolean isChoose = false;
        for (StudentBean bean : students) {
            if (bean.isSelect) {
                isChoose = true;
                break;
            }
        }
        completeButton.setEnabled(isChoose);
    }

    public interface StudentSelectListener {
        void onStudentConfirmed(String studentId, String studentName, String studentNumber);
    }

    public void setListener(StudentSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismissWithAnimation(rootView);
            return;
        }
        // Only the first selected student in list order is reported. With no listener set, or no
        // student selected, nothing happens and the dialog stays open. The listener is called
        // right after the slide-out starts, before dismiss() runs. Clicks on constraintLayout
        // match neither branch and have no effect.
        if (v == completeButton) {
            for (StudentBean studentBean : students) {
                if (studentBean.isSelect) {
                    if (listener != null) {
                        dismissWithAnimation(rootView);
                        listener.onStudentConfirmed(studentBean.studentId, studentBean.studentName, studentBean.studentNumber);
                        StatisticsLogger.logEvent("m_mYcgiU6jgN", "btn_choose_student_confirm");
                    }
                    break;
                }
            }
            return;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, so the full-screen theme applies to the
        // window created later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.PaperStuBottomFullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API 19 and below, the window width is set to the display width, its current height
        // attribute is kept, and the background comes from a color resource.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
            getDialog().getWindow().setBackgroundDrawableResource(R.color.paper_notification_dialog_bg);
        }
    }
}
