package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;

/**
 * Share screen of a marked photo. Started on event 77041 with "filePath" (the marked photo, a
 * local JPEG), "isAllCorrect" and "ocrNumber". Shows the photo and opens the share sheet once it
 * is loaded; the share button opens it again.
 */
public class PaperShareActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * What is shared: "url" is the photo file, with the photo's result.
     */
    Bundle shareContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.paper_share_activity);
        String filePath = getIntent().getStringExtra("filePath");
        shareContent = new Bundle();
        shareContent.putString("url", filePath);
        shareContent.putBoolean("isAllCorrect", getIntent().getBooleanExtra("isAllCorrect", false));
        shareContent.putInt("ocrNumber", getIntent().getIntExtra("ocrNumber", 0));
        shareContent.putString("key_share_from", "ocr_tool_result");
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        ImageView imageView = findViewById(R.id.iv_share_image);
        ImageLoader.with(this).url(filePath).into(imageView, new PaperShareDownloadListener(this));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.tv_share) {
            startShareData(shareContent);
        }
    }

    /**
     * Hands the share to the host; a rewarded share comes back as event 5030.
     */
    void startShareData(Bundle content) {
        ComposeSessionManager.getInstance().share(this, content);
    }
}
