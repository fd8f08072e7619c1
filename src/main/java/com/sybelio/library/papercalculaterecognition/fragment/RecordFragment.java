/*
 * Shows one student's records as a paged list grouped by creation date, with a select mode for
 * deleting records in bulk. onCreateView reads the fragment arguments, wires the views, registers
 * for event 77032 and starts a first-page load through loadPage. Each list response comes back to
 * this fragment's onSuccess or onFailed. These callbacks read the loadMode and pageIndex that the
 * last loadPage call set, append to recordList, extend timeGroups through groupByDate and pass
 * both to RecordAdapter. Selection lives in each record's isCheck flag inside timeGroups; the
 * select-all, clear, delete and event handlers all walk that structure. A successful delete
 * reloads from page one.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.DeleteRecordRequest;
import com.sybelio.library.papercalculaterecognition.api.RecordListRequest;
import com.sybelio.library.papercalculaterecognition.api.RecordListResponse;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.bean.RecordBean;
import com.sybelio.library.papercalculaterecognition.bean.RecordTimeBean;
import com.sybelio.library.papercalculaterecognition.bean.YqyUserInfo;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.DateFormatUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.RecordAdapter;
import com.sybelio.library.papercalculaterecognition.view.CustomErrorInfoView;
import com.sybelio.library.papercalculaterecognition.view.FooterLoadMoreView;
import com.sybelio.library.papercalculaterecognition.view.OnLoadListener;
import com.sybelio.library.papercalculaterecognition.view.PullToRefrushFrameLayout;
import com.sybelio.library.pulltorefresh.internal.RefreshMode;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.GsonUtils;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.dialogs.BaseDialog;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own load, item-click, request, click and event listener. onSuccess acts only on
 * RecordListResponse, and the delete request uses a separate anonymous callback.
 */
public class RecordFragment extends Fragment implements OnLoadListener, AdapterView.OnItemClickListener, RequestCallback, View.OnClickListener, EventCenterManager.OnHandleEventListener {
    private View abnormalLayout;
    private TextView retryTextView; // 内容
    private TextView checkAllTextView;//全选按钮
    private TextView deleteTextView;// 删除
    private TextView infoTextView;

    private YqyUserInfo studentUserInfo;//汇报学生
    /**
     * Sent with every list and delete request; studentUserInfo is only handed to the adapter.
     */
    private String studentInfo;

    private View homeworkListView;
    private PullToRefrushFrameLayout pullRefreshLayout;
    private RecordAdapter recordAdapter;

    private RelativeLayout contentLayout;

    /**
     * Flat list of every record loaded since the last reload, in arrival order; passed to the
     * adapter together with timeGroups.
     */
    private ArrayList<RecordBean.ProcessListBean> recordList = new ArrayList<>();
    /**
     * One entry per date group, each holding the records with that formatted date; emptied only by
     * a reload (loadMode 1).
     */
    private List<RecordTimeBean> timeGroups = new ArrayList<>();

    /**
     * 1 reloads from the first page and 2 appends the next page; the response callbacks read it to
     * decide how to treat the result.
     */
    private int loadMode = 1;   //上拉刷新，加载更多
    /**
     * Page of the last request: raised before a load-more and lowered again if that load fails.
     */
    private int pageIndex = 1;  //页索引

    /**
     * Date of the newest group, kept across load-more pages so that a page continuing the same day
     * adds no second group; reset to "" on reload.
     */
    private String lastDate = "";

    /**
     * 1 is select mode, in which the check-all and delete bar is shown (see setPageState).
     */
    private int pageState = 0;//查看模式
    private int allCheckedState = 0;//0 全选未选中，1 全选选中
    /**
     * Sent as the payload of event 77031 when the first page fails or comes back empty.
     */
    private int studentPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture_record_fragment, container, false);

        // Paired with deleteEventListener in onDestroyView, so the listener lives exactly as long
        // as the view.
        EventCenterManager.addEventListener(77032, this);
        // 获取参数
        Bundle arguments = getArguments();
        // Without arguments studentInfo stays null and is sent that way in every request.
        if(null != arguments) {
            studentInfo = arguments.getString("intent_key_student_info");
            studentPosition = arguments.getInt("position");
            studentUserInfo = arguments.getParcelable("intent_key_student_info_all");
        }

        ImageView abnormalIcon = view.findViewById(R.id.iv_abnormal);
        AppStyleManager.getInstance().setViewBackgroundByRole(abnormalIcon,
                R.drawable.abnormal_drawable, R.drawable.yqx_abnormal_drawable);

        homeworkListView = view.findViewById(R.id.primary_teacher_homework_list);
        abnormalLayout = view.findViewById(R.id.layout_abnormal);
        retryTextView = view.findViewById(R.id.tv_retry);
        AppStyleManager.getInstance().setViewBackgroundByRole(retryTextView,
                R.drawable.around_corner_blue_transparent, R.drawable.around_corner_red_transparent);
        infoTextView = view.findViewById(R.id.tv_info);
        contentLayout = view.findViewById(R.id.rl_layout);
        checkAllTextView = view.findViewById(R.id.tv_check_all);
        deleteTextView = view.findViewById(R.id.tv_delete);
        AppStyleManager.getInstance().setTextColorByRole(checkAllTextView);
        AppStyleManager.getInstance().setViewBackgroundByRole(deleteTextView,
                R.drawable.around_corner_blue_transparent, R.drawable.around_corner_red_transparent);
        retryTextView.setOnClickListener(this);
        deleteTextView.setOnClickListener(this);
        checkAllTextView.setOnClickListener(this);

        //声明控件
        pullRefreshLayout = view.findViewById(R.id.primary_teacher_homework_list);
        //添加监听器
        pullRefreshLayout.setOnLoadListener(this);
        pullRefreshLayout.setOnItemClickListener(this);
        pullRefreshLayout.init();

        recordAdapter = new RecordAdapter(getActivity(), studentInfo, studentUserInfo);
        pullRefreshLayout.setAdapter(recordAdapter);

        StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_result_list");

        // First-page load; the result arrives later in onSuccess or onFailed.
        loadPage(1, 1);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 点击 故障排查
        SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_record_click_fault", "");
        // Unregisters the listener added in onCreateView, so events reach no destroyed view.
        EventCenterManager.deleteEventListener(77032, this);
    }

    //按时间分组
    private void groupByDate(List<RecordBean.ProcessListBean> records) {
        //为加载更多的时候，获取最后一组的日期时间
        for (int i = 0; i < records.size(); i++) {
            // First pass: opens a new group whenever a record's date differs from the previous
            // one, starting from the last date of earlier pages. A date opens a second group if it
            // comes back after another date.
            String date = DateFormatUtils.formatDate(records.get(i).createAt);
            if (!lastDate.equals(date)) {
                lastDate = date;
                RecordTimeBean bean = new RecordTimeBean(lastDate);
                timeGroups.add(bean);
            }
        }

        //分组
        for (int i = 0; i < timeGroups.size(); i++) {
            // Second pass: places each record of this page into every group whose date matches,
            // including groups from earlier pages. Example: lastDate D1 and page dates D1, D2 add
            // only group D2, then the D1 record joins the old D1 group.
            String time = timeGroups.get(i).time;
            for (int j = 0; j < records.size(); j++) {
                String tempDate = DateFormatUtils.formatDate(records.get(j).createAt);
                if (tempDate.equals(time)) {
                    timeGroups.get(i).processList.add(records.get(j));
                }
            }
        }
    }

    //点击全选按钮
    public void toggleCheckAll() {
        // Flips between 0 and 1, and the label follows: "取消全选" while everything is checked, "全选"
        // otherwise.
        allCheckedState = allCheckedState == 0 ? 1 : 0;
        checkAllTextView.setText(allCheckedState == 1 ? "取消全选" : "全选");
        if (allCheckedState == 1) {
            //遍历所有数据，并选中
            if (timeGroups != null || timeGroups.size() > 0) {
                for (int i = 0; i < timeGroups.size(); i++) {
                    List<RecordBean.ProcessListBean> processList = timeGroups.get(i).processList;
                    if (processList != null || processList.size() > 0) {
                        for (int j = 0; j < processList.size(); j++) {
                            processList.get(j).isCheck = true;
                        }
                    }
                }
                // The adapter reads isCheck from the shared beans, so a notify is enough to redraw
                // the check marks.
                recordAdapter.notifyDataSetChanged();
            }
        } else {
            //清空全部选中状态
            clearAllChecks();
        }
    }

    public void setPageState(int pageState) {
        // The adapter is switched first so that its rows match the visibility of the bar set
        // below. Leaving select mode resets only the label.
        recordAdapter.setPageState(pageState);
        this.pageState = pageState;
        if (1 == pageState) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
            checkAllTextView.setText("全选");
        }
    }

    @Override
    public void loadPage(int loadMode, int currentPage) {
        this.loadMode = loadMode;
        // A mode other than 1 or 2 stores loadMode but sends no request.
        switch (loadMode) {
            case 1:
                //初始化相关参数
                lastDate = "";
                pageIndex = 1;
                pullRefreshLayout.setMode(RefreshMode.PULL_FROM_START);
                //查询列表
                recordList.clear();
                timeGroups.clear();
                RecordListRequest recordListRequest = new RecordListRequest(pageIndex, studentInfo);
                ApiRequestSender.send(recordListRequest, this);
                break;
            case 2:
                //查询列表
                if (recordAdapter.getDataList() == null || recordAdapter.getDataList().size() == 0) {
                    pageIndex = 1;
                } else {
                    pageIndex++;
                }
                RecordListRequest moreRecordListRequest = new RecordListRequest(pageIndex, studentInfo);
                ApiRequestSender.send(moreRecordListRequest, this);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A record row opens its preview itself (RecordAdapter).
    }

    @Override
    public void onFailed(int requestType, String errorMessage) {
        // The request may finish after the fragment is detached, when its views can no longer be
        // used.
        if (!isAdded()) {
            return;
        }
        pullRefreshLayout.finishRefresh();
        // A failed load-more is asked again next time.
        if (loadMode == 2) {
            pageIndex--;
        }
        if (loadMode == 1) {
            // The "点击重试" label set here is what onClick checks to choose a reload instead of
            // opening the camera.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77031, studentPosition));
            abnormalLayout.setVisibility(View.VISIBLE);
            infoTextView.setText("网络异常");
            retryTextView.setText("点击重试");
        }
    }

    @Override
    public void onSuccess(ApiResponseData responseData) {
        String result;
        // Same detach guard as in onFailed.
        if (!isAdded()) {
            return;
        }
        if (responseData instanceof RecordListResponse) {
            RecordListResponse response = (RecordListResponse) responseData;
            pullRefreshLayout.finishRefresh();
            result = response.getResult();
            // An empty result body means an empty list while on the first page; on a later page it
            // ends the list like a page without records.
            if (Utils.isStringEmpty(result) && pageIndex == 1) {
                //列表为空
                homeworkListView.setVisibility(View.GONE);
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77031, studentPosition));
                contentLayout.setVisibility(View.GONE);
                abnormalLayout.setVisibility(View.VISIBLE);
                infoTextView.setText("还没有检查过练习哦～");
                retryTextView.setText("去试试");
            } else {
                // A null bean or a null processList counts as an empty page below.
                RecordBean bean = GsonUtils.getGsson().fromJson(result, RecordBean.class);
                List<RecordBean.ProcessListBean> nowList = bean == null ? null : bean.processList;
                if (nowList != null) {
                    // Appended before the mode check, so recordList already holds the page when
                    // groupByDate and setData run.
                    recordList.addAll(nowList);
                }
                switch (loadMode) {
                    case 1:
                        //上拉刷新
                        if (nowList == null || nowList.size() == 0) {
                            homeworkListView.setVisibility(View.GONE);
                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77031, studentPosition));
                            contentLayout.setVisibility(View.GONE);
                            abnormalLayout.setVisibility(View.VISIBLE);
                            infoTextView.setText("还没有检查过练习哦～");
                            retryTextView.setText("去试试");
                            return;
                        }
                        homeworkListView.setVisibility(View.VISIBLE);
                        abnormalLayout.setVisibility(View.GONE);
                        // timeGroups was cleared in loadPage, so this builds the groups afresh.
                        groupByDate(nowList);
                        recordAdapter.setData(timeGroups, recordList);
                        // A first page of fewer than 20 records is taken as the last one, so the
                        // load-more footer is hidden.
                        if (nowList.size() < 20) {
                            if (pageState == 1) {
                                pullRefreshLayout.setLoadMoreStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide);
                            } else {
                                pullRefreshLayout.setLoadMoreStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide);
                            }
                        }
                        break;
                    case 2:
                        //加载更多
                        if (nowList == null || nowList.size() == 0) {
                            if (pageState == 1) {
                                pullRefreshLayout.setLoadMoreStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide);
                            } else {
                                pullRefreshLayout.setLoadMoreStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide);
                            }
                            YQZYToast.getCustomToast("暂无更多数据").show();
                            return;
                        }
                        // Extends the existing groups; lastDate still holds the date of the
                        // previous page's last group.
                        groupByDate(nowList);
                        pullRefreshLayout.getRefreshableView().onRefreshComplete();
                        recordAdapter.setData(timeGroups, recordList);
                        break;
                }
                // After each non-empty page, the select-all label and state go back to unchecked.
                checkAllTextView.setText("全选");
                allCheckedState = 0;
                pullRefreshLayout.setErrorInfoStatus(CustomErrorInfoView.ErrorInfoStatus.SUCCESS);
                recordAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 清空所有选中状态
     */
    public void clearAllChecks() {
        // Sets isCheck to false on every record, then redraws and resets the select-all state.
        if (timeGroups != null || timeGroups.size() > 0) {
            for (int i = 0; i < timeGroups.size(); i++) {
                List<RecordBean.ProcessListBean> processList = timeGroups.get(i).processList;
                if (processList != null || processList.size() > 0) {
                    for (int j = 0; j < processList.size(); j++) {
                        processList.get(j).isCheck = false;
                    }
                }
            }
            recordAdapter.notifyDataSetChanged();
            allCheckedState = 0;
        }
    }

    /**
     * 删除选中项
     */
    public void deleteCheckedRecords() {
        // Builds a comma-joined list with a trailing comma; records 5 and 9 checked give "5,9,".
        StringBuffer ids = new StringBuffer("");
        if (timeGroups != null || timeGroups.size() > 0) {
            for (int i = 0; i < timeGroups.size(); i++) {
                List<RecordBean.ProcessListBean> processList = timeGroups.get(i).processList;
                if (processList != null || processList.size() > 0) {
                    for (int j = 0; j < processList.size(); j++) {
                        if (processList.get(j).isCheck) {
                            ids.append(processList.get(j).id);
                            ids.append(",");
                        }
                    }
                }
            }
        }
        // With nothing checked the string stays empty, so no request is sent.
        if (Utils.isStringEmpty(ids.toString())) {
            YQZYToast.getCustomToast("没有选中任何照片哦。").show();
            return;
        }
        DeleteRecordRequest deleteRecordRequest = new DeleteRecordRequest(ids.toString(), studentInfo);
        ApiRequestSender.send(deleteRecordRequest, new RequestCallback() {
            @Override
            public void onFailed(int requestType, String errorMessage) {
                if (!isAdded()) {
                    return;
                }

                YQZYToast.getCustomToast("删除失败" + errorMessage + "(" + requestType + ")").show();
            }

            @Override
            public void onSuccess(ApiResponseData responseData) {
                if (!isAdded()) {
                    return;
                }
                // Reloads from page 1, which clears and rebuilds both lists without the deleted
                // records.
                loadPage(1, 1);
                YQZYToast.getCustomToast("删除成功").show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tv_retry == id) {
            String textRetry = retryTextView.getText().toString();
            // The label tells the two states apart: onFailed sets "点击重试", which reloads; the empty
            // state sets "去试试", which goes to taking photos.
            if ("点击重试".equals(textRetry)) {
                loadPage(1, 1);
            } else {
                //拍摄或者去试试
                if (Camera.getNumberOfCameras() == 0) {
                    YQZYToast.getCustomToast("该设备没有摄像头").show();
                    return;
                }
                // 跳转拍照页面
                boolean closeEntrance = SharedPreferencesManager.getBoolean("shared_preferences_set",
                        "close_entrance", false);
                String downloadUrl = SharedPreferencesManager.getString("shared_preferences_set",
                        "parent_download_url", "");
                // The download page opens only when the entrance is closed, a download URL is
                // stored and this is the student app; otherwise the photo screen opens.
                if (closeEntrance && !Utils.isStringEmpty(downloadUrl)&& AppStyleManager.isStudentApp()) {
                    ComposeSessionManager.getInstance().openDownloadPage(getActivity(), downloadUrl);
                } else {
                    startActivity(new Intent(getActivity(), TakePictureActivity.class));
                }
                // The host activity closes on either path.
                getActivity().finish();
            }
        } else if (R.id.tv_check_all == id) { //点击全选
            toggleCheckAll();
        } else if (R.id.tv_delete == id) { //点击删除
            // No request is sent from here; the dialog's two listeners receive this fragment.
            BaseDialog deleteDialog = CommonDialog.create(getActivity(), "", "删除选中的批改记录？\n一旦删除将不可恢复哦",
                    new DeleteConfirmClickListener(this), new DeleteCancelClickListener(this), false, "删除", "取消");
            deleteDialog.show();
        }


    }

    public boolean isAbnormalVisible() {
        // Returns false before the view exists (null layout) and whenever the layout is not
        // visible.
        if (abnormalLayout == null || abnormalLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        return true;
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        if (message.mEvent == 77032) {// 点击选择按钮
            // Starts at 1, and any unchecked record drops it to 0. With no records at all it stays
            // 1, which shows "取消全选".
            int count = 1;
            for (int i = 0; i < timeGroups.size(); i++) {
                List<RecordBean.ProcessListBean> processList = timeGroups.get(i).processList;
                for (int j = 0; j < processList.size(); j++) {
                    if (!processList.get(j).isCheck) {
                        count = 0;
                    }
                }
            }
            if (count != 0) {
                checkAllTextView.setText("取消全选");
                allCheckedState = 1;
            } else {
                checkAllTextView.setText("全选");
                allCheckedState = 0;
            }
        }
    }
}
