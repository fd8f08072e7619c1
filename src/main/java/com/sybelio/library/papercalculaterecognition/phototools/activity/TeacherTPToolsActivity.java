package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;

import com.sybelio.library.papercalculaterecognition.base.BaseTakePictureActivity;

public class TeacherTPToolsActivity extends BaseTakePictureActivity {

    @Override
    public void startResultActivity() {
        Intent intent = new Intent(this, TeacherToolsResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        intent.putExtra("key_pattern", mode);
        startActivity(intent);
    }
}
