/*
 * Handles the record screen's header buttons. Value 0 goes back. Value 1 toggles editMode between
 * 0 (browsing) and 1 (delete mode), updates the current fragment's page state and switches the
 * right label between "取消" and "删除". In the parent app it also hides or shows the student tab
 * strip.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;

class RecordHeaderActionListener implements PaperCommonHeaderView.OnHeaderClickListener {
    final RecordActivity activity;

    RecordHeaderActionListener(RecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHeaderClick(int leftOrRight) {
        // Any value other than 0 or 1 is ignored.
        if (leftOrRight == 0) {
            this.activity.onBackPressed();
        } else if (leftOrRight == 1) {
            // toggle between browsing and delete mode
            this.activity.editMode = this.activity.editMode == 0 ? 1 : 0;
            // The fragment receives the new state before the header and tab strip change.
            this.activity.currentFragment.setPageState(this.activity.editMode);
            if (this.activity.editMode == 1) {
                this.activity.headerView.setRightText("取消");
                // In the parent app the tab strip hides during delete mode. It reappears on exit
                // only when there is more than one student tab.
                if (AppStyleManager.isParentApp()) {
                    this.activity.tabScrollView.setVisibility(View.GONE);
                }
            } else {
                this.activity.headerView.setRightText("删除");
                if (AppStyleManager.isParentApp() && this.activity.studentIds.size() > 1) {
                    this.activity.tabScrollView.setVisibility(View.VISIBLE);
                }
                // Leaving delete mode resets the checked count and clears every check in the
                // current fragment, so re-entering starts with nothing selected.
                this.activity.checkedCount = 0;
                this.activity.currentFragment.clearAllChecks();
            }
        }
    }
}
