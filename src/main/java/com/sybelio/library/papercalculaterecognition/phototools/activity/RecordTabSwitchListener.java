/*
 * Switches the record screen to a newly selected tab. The old fragment leaves delete mode with its
 * checks cleared. The fragment at the new position becomes current, and the header returns to the
 * "删除" label with a zero checked count. Reselecting a tab does nothing, and selection is never
 * intercepted.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.fragment.RecordFragment;
import com.sybelio.library.papercalculaterecognition.view.SlidingTabLayout;

class RecordTabSwitchListener implements SlidingTabLayout.OnTabSelectListener {
    final RecordActivity activity;

    RecordTabSwitchListener(RecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelect(int position) {
        this.activity.currentTab = position;
        // These two calls must run before currentFragment is replaced, since they reset the
        // fragment being left.
        this.activity.currentFragment.clearAllChecks();
        this.activity.currentFragment.setPageState(0);
        // fragments must hold a RecordFragment at every selectable position, or the cast throws
        // ClassCastException.
        this.activity.currentFragment = (RecordFragment) this.activity.fragments.get(position);
        this.activity.showTab(position);
        this.activity.headerView.setRightText("删除");
        this.activity.checkedCount = 0;
        // The right header button hides when the new fragment reports its abnormal view as
        // visible.
        this.activity.headerView.getRightView().setVisibility(this.activity.currentFragment.isAbnormalVisible() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onTabReselect(int position) {
    }

    @Override
    public boolean shouldInterceptTabSelect() {
        return false;
    }
}
