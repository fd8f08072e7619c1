/*
 * Full-screen preview of the photos passed in "intent_key_images", opening on the first one whose
 * selected flag is set. A ViewPager shows one photo per page, and a horizontal thumbnail strip
 * below it is a PicturePreviewAdapter over the same list. The pager's page-change listener moves
 * the strip's mark and scrolls to it. Back, on the toolbar or the device, just closes the screen.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.PicturePreviewAdapter;
import com.sybelio.library.papercalculaterecognition.fragment.ViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

/**
 * Full-screen preview of the photos a camera has taken ("intent_key_images"), starting at the one
 * marked selected. The photo pager and the thumbnail strip below it stay in step.
 */
public class PicturePreviewActivity extends MyBaseFragmentActivity {

    ViewPager viewPager;
    PicturePreviewAdapter thumbnailAdapter;
    private ArrayList<Image> images = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        // Without the extra, the empty list stays, so the pager and the strip show nothing and
        // selected stays 0.
        ArrayList<Image> extra = getIntent().getParcelableArrayListExtra("intent_key_images");
        if (extra != null) {
            images = extra;
        }
        // The start is the first flagged photo, or 0 if none is flagged; with flags false, true,
        // true it is 1.
        int selected = 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).selected) {
                selected = i;
                break;
            }
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        thumbnailAdapter = new PicturePreviewAdapter(this);
        thumbnailAdapter.setImages(images);
        // The strip is marked here because setCurrentItem(0) on a pager already at 0 fires no
        // onPageSelected.
        thumbnailAdapter.setSelectedPosition(selected);
        thumbnailAdapter.setListener(new PicturePreviewThumbnailListener(this));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(thumbnailAdapter);

        viewPager = findViewById(R.id.view_pager);
        // Only the current page is resumed, and the state pager drops far-off fragments, keeping
        // only their saved state.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                ViewPagerFragment fragment = new ViewPagerFragment();
                // Each page gets only the file path, read from the list when the pager asks for
                // that position.
                fragment.setImagePath(images.get(position).fileName);
                return fragment;
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        // A swipe moves the thumbnail mark; a thumbnail tap moves the pager (PicturePreviewThumbnailListener).
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Marking the position and then notifying the whole strip rebinds every thumbnail,
                // so the old mark clears and the new one shows.
                thumbnailAdapter.setSelectedPosition(position);
                thumbnailAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(position);
            }
        });
        // Not animated, so the preview opens directly on the selected photo. The listener is
        // already attached, so a start other than 0 also marks the strip.
        viewPager.setCurrentItem(selected, false);
    }
}
