/*
 * Builds one RecordFragment per entry of studentIds and adds them all to one container in a single
 * transaction, hiding every one except currentTab. Switching tabs only toggles visibility, so each
 * fragment keeps its loaded list. The tab strip shows only in the parent app and only with more
 * than one id. With the single id that onCreate adds, the strip stays hidden. Header clicks go to
 * RecordHeaderActionListener and tab picks to RecordTabSwitchListener. Event 77031 is listened to
 * from onCreate until onDestroy.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.YqyUserInfo;
import com.sybelio.library.papercalculaterecognition.fragment.RecordFragment;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.library.papercalculaterecognition.view.SlidingTabLayout;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The check records: one RecordFragment per student tab, and a delete mode switched from the
 * header's right action. Event 77031 (a tab whose list is empty or failed) hides that action.
 */
public class RecordActivity extends MyBaseFragmentActivity implements EventCenterManager.OnHandleEventListener {
    /** 0 browsing, 1 delete mode. */
    int editMode = 0;
    /**
     * Set at the end of onCreate to the fragment at currentTab.
     */
    RecordFragment currentFragment;
    /**
     * Kept in the same order as studentIds, so an index here is also a tab position.
     */
    List<Fragment> fragments = new ArrayList<>();
    /**
     * The index that onHandleEvent compares the event payload against.
     */
    int currentTab = 0;
    PaperCommonHeaderView headerView;
    View tabScrollView;
    /** The students whose records are shown, by id, one tab each. */
    List<String> studentIds = new ArrayList<>();
    /**
     * Not read or changed by the code in this class.
     */
    int checkedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture_record_activity);
        // Removed again in onDestroy.
        EventCenterManager.addEventListener(77031, this);

        headerView = (PaperCommonHeaderView) findViewById(R.id.header_view);
        headerView.setLeftImageResource(R.drawable.back03);
        headerView.setRightText("删除");
        headerView.setOnHeaderClickListener(new RecordHeaderActionListener(this));

        // The parent app shows its child's records, the other apps the user's own.
        studentIds.add(AppStyleManager.isParentApp()
                ? SharedPreferencesManager.getString("shared_preferences_set", "yqxUserStudentId", "")
                : SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", ""));
        // getParcelableExtra gives null when the extra is absent, and that null is then passed
        // unchanged to every fragment.
        YqyUserInfo studentInfo = getIntent().getParcelableExtra("intent_key_student_info_all");

        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabs(studentIds);
        tabLayout.setOnTabSelectListener(new RecordTabSwitchListener(this));
        tabScrollView = tabLayout;
        // Example: in the parent app with ids of two students, the strip is visible; with one id,
        // or outside the parent app, it is gone.
        tabScrollView.setVisibility(AppStyleManager.isParentApp() && studentIds.size() > 1 ? View.VISIBLE : View.GONE);

        // Every fragment is added up front, and all but the current one are hidden, so a tab
        // switch needs no re-creation.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < studentIds.size(); i++) {
            RecordFragment fragment = new RecordFragment();
            Bundle arguments = new Bundle();
            arguments.putString("intent_key_student_info", studentIds.get(i));
            // The fragment gets its own tab index, which can be compared with currentTab when it
            // reports through event 77031.
            arguments.putInt("position", i);
            arguments.putParcelable("intent_key_student_info_all", studentInfo);
            fragment.setArguments(arguments);
            fragments.add(fragment);
            transaction.add(R.id.fl_container, fragment);
            if (i != currentTab) {
                transaction.hide(fragment);
            }
        }
        // commitNow runs the transaction before onCreate returns, so the fragments are already
        // attached when the next line reads the list.
        transaction.commitNow();
        currentFragment = (RecordFragment) fragments.get(currentTab);
    }

    /** Shows the records of the selected tab. */
    void showTab(int position) {
        // Shows the fragment at position and hides all the others; a position past the end hides
        // every fragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                transaction.show(fragments.get(i));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        // Unlike onCreate, this uses commit, so the change runs later on the main thread.
        transaction.commit();
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        // The payload must be the tab index as an Integer, since a null would fail on unboxing.
        // Reports from tabs other than currentTab are ignored.
        if (message.mEvent == 77031 && (Integer) message.mObject == currentTab) {
            // Nothing to delete in this tab.
            headerView.getRightView().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        EventCenterManager.deleteEventListener(77031, this);
        super.onDestroy();
    }
}
