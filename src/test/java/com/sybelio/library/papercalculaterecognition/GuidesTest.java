/*
 * Runs the guide, example and workbook cover activities under Robolectric with the TestServer rule
 * and the camera permission granted. Each test builds an activity, taps through TestServer.click
 * and reads the next started intent, the latest dialog or the latest toast from Robolectric's
 * shadows. shootGuide and shootCover carry the camera flows up to the intent they start, and later
 * tests feed that intent straight into the next activity. shootCover first writes a photo with or
 * without content through TestServer.writePhoto. The cover tests then check the upload requests,
 * the moved file, the feedback dialog and the 77036 event.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.library.papercalculaterecognition.activity.CompositionExampleActivity;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleResultActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TakePictureToolsActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.WorkBookUpLoadActivity;
import com.sybelio.manager.EventCenterManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Issue 13: the try-it guide and its example result, the composition example, and the workbook cover
 * camera and upload.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    @Rule
    public TestServer server = new TestServer();

    @Before
    public void grantCamera() {
        // Granted before each test so the camera activities find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The try-it guide: shutter, shrink and scan, then the example result of its type (J44, J45). */
    private Intent shootGuide(String loadParams) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrToolsExampleActivity.class);
        // load_params picks the guide type; the example result receives it unchanged.
        intent.putExtra("load_params", loadParams);
        OcrToolsExampleActivity guide = Robolectric.buildActivity(OcrToolsExampleActivity.class, intent).setup().get();
        click(guide, R.id.fl_layout);
        // Two seconds of main-looper time let the shrink and scan after the shutter finish, so the
        // guide can start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The guide finishes itself as it hands over.
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void tryItGuideLeadsToTheExampleOfItsType() {
        Intent next = shootGuide("teacherOcrBatch");
        assertEquals(OcrToolsExampleResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("teacherOcrBatch", next.getStringExtra("load_params"));

        // A composition type leads to the composition example rather than the example result.
        next = shootGuide("stuOcrComposition");
        assertEquals(CompositionExampleActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void guideWithoutTypeGoesBackToTheCamera() {
        // Built with no extras, so there is no load_params; back then returns to
        // TakePictureActivity.
        OcrToolsExampleActivity guide = Robolectric.buildActivity(OcrToolsExampleActivity.class).setup().get();
        click(guide, R.id.iv_back);
        assertTrue(guide.isFinishing());
        assertEquals(TakePictureActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exampleResultClosesFromItsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrToolsExampleResultActivity.class);
        intent.putExtra("load_params", "teacherOcrBatch");
        OcrToolsExampleResultActivity result = Robolectric.buildActivity(OcrToolsExampleResultActivity.class, intent).setup().get();
        click(result, R.id.bottom_close);
        assertTrue(result.isFinishing());
    }

    @Test
    public void examplePagesKeepTheirLayoutsThroughARotation() {
        // recreate() rebuilds the activity as a configuration change would, so the fragments read
        // below are the ones the fragment manager restored.
        OcrToolsExampleResultActivity result = Robolectric.buildActivity(OcrToolsExampleResultActivity.class).setup().recreate().get();
        // the second page explains the marks
        ViewGroup second = (ViewGroup) result.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(second.getChildAt(0) instanceof LinearLayout);
    }

    @Test
    public void compositionExampleShowsTheSheetAndCloses() {
        CompositionExampleActivity example = Robolectric.buildActivity(CompositionExampleActivity.class).setup().get();
        // hasImage is true only once an image has been set on the view.
        assertTrue(((SubsamplingScaleImageView) example.findViewById(R.id.big_image_view)).hasImage());
        click(example, R.id.iv_complete);
        assertTrue(example.isFinishing());
    }

    /** The cover camera shoots and compresses, then opens the cover upload with the photo (J48). */
    private Intent shootCover(boolean withContent) {
        // true writes a photo the upload accepts; false writes a blank one, which
        // blankCoverIsRefused expects to be refused.
        TestServer.writePhoto(withContent);
        TakePictureToolsActivity camera = Robolectric.buildActivity(TakePictureToolsActivity.class).setup().get();
        click(camera, R.id.fl_layout);
        // Polls because shooting and compressing finish asynchronously; peek leaves the intent
        // queued for the getNextStartedActivity call below.
        TestServer.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        return shadowOf(camera).getNextStartedActivity();
    }

    private static TextView dialogView(int id) {
        // The generic findViewById casts to TextView at the call site, so the id must name a
        // TextView in the most recent dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void coverIsUploadedAndThanked() {
        Intent upload = shootCover(true);
        assertEquals(WorkBookUpLoadActivity.class.getName(), upload.getComponent().getClassName());
        // The photo's file path travels as load_params.
        String path = upload.getStringExtra("load_params");
        assertTrue(new File(path).isFile());

        // Size taken before the upload because the file is moved away afterwards; the upload body
        // must then be larger than the raw photo.
        long size = new File(path).length();
        WorkBookUpLoadActivity activity = Robolectric.buildActivity(WorkBookUpLoadActivity.class, upload).setup().get();
        assertTrue(((SubsamplingScaleImageView) activity.findViewById(R.id.iv_picture)).hasImage());
        // A one-element array lets the lambda record that 77036 was sent.
        final boolean[] announced = {false};
        EventCenterManager.addEventListener(77036, msg -> announced[0] = true);
        click(activity, R.id.tv_complete);
        // The thank-you dialog marks the end of the upload sequence.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The photo went up, then its url as the cover; the accepted photo moved into the cache.
        assertTrue(server.requests("/file/upload").get(0).getBodySize() > size);
        assertEquals(1, server.requests("/workbook/cover").size());
        assertFalse(new File(path).exists());
        assertEquals("感谢反馈，我们会加快支持，你可以先拍照检查口算哦~", dialogView(R.id.base_custom_alert_dialog_msg_text).getText().toString());

        // The positive button sends submitFeedback to the host, fires 77036 and finishes the
        // activity.
        dialogView(R.id.base_custom_alert_dialog_positive_button).performClick();
        assertTrue(ComposeSessionManager.getInstance().getLastRequest().startsWith("submitFeedback"));
        assertTrue(announced[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankCoverIsRefused() {
        Intent upload = shootCover(false);
        WorkBookUpLoadActivity activity = Robolectric.buildActivity(WorkBookUpLoadActivity.class, upload).setup().get();
        click(activity, R.id.tv_complete);
        // A blank photo is refused with a toast; no dialog opens and the activity stays.
        TestServer.idleUntil(() -> "图片不合法".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void coverUploadOpensWithoutAPhoto() {
        // Built with no load_params: the activity still opens, with no image set.
        WorkBookUpLoadActivity activity = Robolectric.buildActivity(WorkBookUpLoadActivity.class).setup().get();
        assertFalse(((SubsamplingScaleImageView) activity.findViewById(R.id.iv_picture)).hasImage());
    }

    @Test
    public void leavingTheCoverUploadAsksFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkBookUpLoadActivity.class);
        intent.putExtra("load_params", TestServer.writePhoto(true));
        WorkBookUpLoadActivity activity = Robolectric.buildActivity(WorkBookUpLoadActivity.class, intent).setup().get();
        // Rephotograph asks first; the negative button must close the dialog and keep the
        // activity.
        click(activity, R.id.tv_rephotograph);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogView(R.id.base_custom_alert_dialog_negative_button).performClick();
        // One check for both: neither may be true.
        assertFalse(dialog.isShowing() || activity.isFinishing());
        click(activity, R.id.iv_back);
        // Back asks the same question, and the positive button finishes the activity.
        dialogView(R.id.base_custom_alert_dialog_positive_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
