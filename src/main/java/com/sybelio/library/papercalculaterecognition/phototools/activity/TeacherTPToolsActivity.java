/*
 * Camera screen for the teacher tools: openUpload passes the selected images and the pattern flag
 * to TeacherToolsResultActivity under "intent_key_images" and "key_pattern".
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;

import com.sybelio.library.papercalculaterecognition.base.BaseTakePictureActivity;

public class TeacherTPToolsActivity extends BaseTakePictureActivity {

    @Override
    public void openUpload() {
        Intent intent = new Intent(this, TeacherToolsResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
        intent.putExtra("key_pattern", patternMode);
        startActivity(intent);
    }
}
