/*
 * Inflates one example page and wires its close button, whose tap sends event 77027 synchronously
 * through EventCenterManager. Position is the only state that matters here: setPosition sets it,
 * and a bundle entry keeps it across recreation.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.manager.EventCenterManager;

/**
 * One page of the example pager. Position 0 uses the page1 layout and any other position uses
 * page2, so setPosition must be called before the view is created; a page the system makes again
 * gets its position back from its saved state.
 */
public class ExamplePagerFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private int position;
    private RelativeLayout closeButton;

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only the close container reacts; other ids are ignored.
        if (i == R.id.bottom_close) {
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77027));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A saved position takes priority over one from setPosition, so a recreated page keeps its
        // layout.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }
        rootView = inflater.inflate(position == 0 ? R.layout.example_viewpager_page1 : R.layout.example_viewpager_page2
                , container, false);
        closeButton = rootView.findViewById(R.id.bottom_close);
        ImageView closeImageView = rootView.findViewById(R.id.iv_close);
        // AppStyleManager sets the close icon's background, given both close drawables.
        AppStyleManager.getInstance().setViewBackgroundByRole(closeImageView, R.drawable.bottom_close, R.drawable.bottom_close_yqx);
        closeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "position" key that onCreateView reads.
        outState.putInt("position", position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
