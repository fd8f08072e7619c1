/*
 * Shows the example as a swipeable pager whose adapter builds a new ExamplePagerFragment per
 * position and tells it its page index. The screen subscribes to event 77027 in onCreate and
 * unsubscribes in onDestroy, so the event can close it only while it exists. The back arrow routes
 * through onBackPressed, the same path as the system back key.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.fragment.ExamplePagerFragment;
import com.sybelio.manager.EventCenterManager;

/**
 * Example marking result, opened by the try-it guide (OcrToolsExampleActivity) after its shutter: the
 * marked example sheet, then the marks explained, one ExamplePagerFragment per page. A page's close
 * button (event 77027) or back closes the example.
 */
public class OcrToolsExampleResultActivity extends MyBaseFragmentActivity implements EventCenterManager.OnHandleEventListener {

    /**
     * getCount returns this, so the pager has positions 0 and 1, and setPosition only ever
     * receives those two values.
     */
    private static final int PAGE_COUNT = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_tools_example_result_layout);
        // Paired with deleteEventListener in onDestroy; the listener must be removed there so the
        // event no longer reaches a destroyed screen.
        EventCenterManager.addEventListener(77027, this);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ViewPager viewPager = findViewById(R.id.view_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, while the
        // neighbouring page stays at the started state.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                ExamplePagerFragment fragment = new ExamplePagerFragment();
                // The index must be set before the fragment is returned, because it is how each
                // page knows which half of the example to show.
                fragment.setPosition(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage msg) {
        // Only 77027 is registered, but the check keeps any other event from finishing the screen.
        if (msg.mEvent == 77027) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventCenterManager.deleteEventListener(77027, this);
        super.onDestroy();
    }
}
