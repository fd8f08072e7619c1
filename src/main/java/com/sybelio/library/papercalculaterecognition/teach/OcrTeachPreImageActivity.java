/*
 * Shows a full-screen, title-less screen that hosts one ViewPagerFragment in fl_container and
 * hands it the intent's "load_params" string unchanged as an argument. The back button finishes
 * the activity.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.fragment.ViewPagerFragment;

/**
 * The cropped image of one question of the class report, full screen and zoomable. Extra
 * "load_params": the crop's file path, handed to the page fragment under the same key.
 */
public class OcrTeachPreImageActivity extends MyBaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; Android refuses it once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.orc_teach_pre_image_activity);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment it already holds, and adding again would put a second copy in the container.
        if (savedInstanceState == null) {
            ViewPagerFragment fragment = new ViewPagerFragment();
            Bundle args = new Bundle();
            // If the extra is missing, the argument under this key is null.
            args.putString("load_params", getIntent().getStringExtra("load_params"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
