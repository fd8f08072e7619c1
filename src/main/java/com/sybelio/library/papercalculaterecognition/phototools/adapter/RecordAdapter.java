/*
 * Flattens the day groups into one row list for a ListView with two view types. setData rebuilds
 * rows from the RecordTimeBean groups and keeps the flat record list apart for the preview screen;
 * it does not notify the list itself. getView binds date rows to their header text. It binds
 * record rows to a check box tied to isCheck, a formatted time, a Glide photo and a tap that opens
 * the preview.
 */
package com.sybelio.library.papercalculaterecognition.phototools.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.RecordBean;
import com.sybelio.library.papercalculaterecognition.bean.RecordTimeBean;
import com.sybelio.library.papercalculaterecognition.bean.YqyUserInfo;
import com.sybelio.library.papercalculaterecognition.phototools.activity.RecordPreviewActivity;
import com.sybelio.manager.EventCenterManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The check records of one student: a date header per day, then that day's records (photo and
 * time). In page state 1 (delete mode) each record shows a check box; a toggle sends 77032. A tap
 * on a record opens RecordPreviewActivity over all loaded records.
 */
public class RecordAdapter extends BaseAdapter {
    /**
     * The type values must stay 0 and 1, because getViewTypeCount returns 2 and BaseAdapter
     * expects types from 0 up to that count.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_RECORD = 1;

    private final Activity activity;
    private final String studentId;
    private final YqyUserInfo studentInfo;
    /** Headers (RecordTimeBean) and records (ProcessListBean) in display order. */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Separate from rows: it holds only the records from setData's second argument, and
     * openPreview uses it for the cached list and the start index.
     */
    private ArrayList<RecordBean.ProcessListBean> dataList = new ArrayList<>();
    private int pageState;

    public RecordAdapter(Activity activity, String studentId, YqyUserInfo studentInfo) {
        this.activity = activity;
        this.studentId = studentId;
        this.studentInfo = studentInfo;
    }

    /** 1 shows the check boxes, any other value hides them. */
    public void setPageState(int pageState) {
        this.pageState = pageState;
        notifyDataSetChanged();
    }

    /** Every record loaded so far. */
    public List getDataList() {
        return dataList;
    }

    public void setData(List<RecordTimeBean> timeGroups, ArrayList<RecordBean.ProcessListBean> records) {
        dataList = records;
        rows.clear();
        // Keeps group order. For example, group A with two records and group B with one give rows
        // [A, a1, a2, B, b1], so the count is 5.
        for (RecordTimeBean group : timeGroups) {
            rows.add(group);
            rows.addAll(group.processList);
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a RecordTimeBean counts as a record and is cast to ProcessListBean
        // in getView.
        return rows.get(position) instanceof RecordTimeBean ? TYPE_DATE : TYPE_RECORD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (getItemViewType(position) == TYPE_DATE) {
            // A convertView is reused only when the ListView hands one of the same view type, so
            // the date layout is never bound as a record.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.record_item_date, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_date)).setText(((RecordTimeBean) rows.get(position)).time);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.record_item_layout, parent, false);
        }
        final RecordBean.ProcessListBean record = (RecordBean.ProcessListBean) rows.get(position);
        final CheckBox checkBox = convertView.findViewById(R.id.cb_check);
        // Visibility and checked state are set on every bind, because a recycled row may still
        // show another record's state.
        checkBox.setVisibility(pageState == 1 ? View.VISIBLE : View.GONE);
        checkBox.setChecked(record.isCheck);
        // A new listener is set on each bind so that it captures this row's record and not the one
        // the view last showed.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the box after the click has toggled it and stores the value on the record,
                // so the state outlives view recycling.
                record.isCheck = checkBox.isChecked();
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77032));
            }
        });
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(record.createAt)));
        ImageView imageView = convertView.findViewById(R.id.iv_image);
        if (record.ocrMentalImageDetail != null) {
            Glide.with(activity).load(record.ocrMentalImageDetail.img_url).into(imageView);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview(record);
            }
        });
        return convertView;
    }

    /** Hands the loaded records to the preview screen, opened at this record. */
    private void openPreview(RecordBean.ProcessListBean record) {
        // The list travels through a static cache under "recordPreviewList" rather than the
        // intent. It is copied, so a later setData does not change the list the preview holds.
        RecordPreviewActivity.recordCache.put("recordPreviewList", new ArrayList<>(dataList));
        Intent intent = new Intent(activity, RecordPreviewActivity.class);
        intent.putExtra("yqxUserStudentId", studentId);
        intent.putExtra("intent_key_student_info_all", studentInfo);
        // The index is taken in dataList, not in rows, so headers do not shift it. Row b1 at
        // position 4 of [A, a1, a2, B, b1] gives 2 when dataList is [a1, a2, b1]. A record missing
        // from dataList gives -1.
        intent.putExtra("nowPosition", dataList.indexOf(record));
        activity.startActivity(intent);
    }
}
