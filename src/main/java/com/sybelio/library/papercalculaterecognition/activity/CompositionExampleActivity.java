/*
 * Shows one example image from the app's assets in a BigImageView, with back and complete buttons.
 * The asset stream is opened, handed to setImage, and closed in the finally block right after
 * setImage returns, whether loading succeeded or threw. Both buttons call onBackPressed, which
 * only defers to the default behaviour and closes the screen.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.view.BigImageView;

import java.io.IOException;
import java.io.InputStream;

public class CompositionExampleActivity extends MyBaseFragmentActivity implements View.OnClickListener{

   private BigImageView bigImageView;
   private View finishView;
   private View backView;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_composi_layout);
        bigImageView = (BigImageView) findViewById(R.id.big_image_view);
        finishView = findViewById(R.id.iv_complete);
        backView = findViewById(R.id.iv_back);
        finishView.setOnClickListener(this);
        backView.setOnClickListener(this);
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("tool_example_drawable4.png");
            bigImageView.setImage(inputStream);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The null check covers a failed open, where no stream exists to close.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Complete and back act the same, since neither saves or returns any result.
        if(vId == R.id.iv_back || vId == R.id.iv_complete){
            onBackPressed();
        }
    }
}
