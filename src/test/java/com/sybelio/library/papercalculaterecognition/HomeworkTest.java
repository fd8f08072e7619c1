/*
 * Drives the homework flow in Robolectric by building each screen by hand. entry() starts
 * CommitPaperHomeWorkActivity from a JSON params extra, and next() takes the Intent a screen
 * started most recently and builds the following Activity from it. Because of this, entry, camera
 * and upload screens stay alive together and each can be asserted on afterwards. Network calls go
 * to the TestServer rule's MockWebServer; tests read the recorded requests back with body() and
 * part(), and firstReply() changes only the first answer. Background work is awaited by polling
 * view state with TestServer.idleUntil, and some tests go through process-wide state such as
 * AppConfig.imageList and ComposeSessionManager.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static com.sybelio.library.papercalculaterecognition.TestServer.dialogClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sybelio.library.papercalculaterecognition.activity.ChineseUploadActivity;
import com.sybelio.library.papercalculaterecognition.activity.CommitPaperHomeWorkActivity;
import com.sybelio.library.papercalculaterecognition.activity.CompositionUpLoadActivity;
import com.sybelio.library.papercalculaterecognition.activity.HomeWorkTakePictureActivity;
import com.sybelio.library.papercalculaterecognition.activity.UpLoadPictureActivity;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.EventCenterManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Issue 7: the homework flow. The host starts the homework entry; the photos go through the homework
 * camera to the upload screen of their type, are uploaded to the server stand-in and submitted, and the
 * entry closes.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
    /**
     * Package prefix for checking class names of started screens this test does not import, such
     * as the album picker and the example screen; it is joined with a relative name like
     * "activity.ImageSelectActivity".
     */
    private static final String P = "com.sybelio.library.papercalculaterecognition.";

    /**
     * JUnit creates a new test instance per test, so this rule is new each time; tests reach its
     * MockWebServer as server.server and its usual dispatcher as server.dispatcher.
     */
    @Rule
    public TestServer server = new TestServer();

    @Before
    public void grantCamera() {
        // Granted before every test so the entry's camera button opens the camera; the permission
        // test denies CAMERA again afterwards, which overrides this grant within that test.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers one camera (id 0) with default info so the shadow camera has a device to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** The homework entry as the host starts it. */
    private static CommitPaperHomeWorkActivity entry(String type, String homeworkText) {
        // The two practices become the entry's two list rows, the first shown as "Oral maths: page
        // 3". homeworkText is put into the JSON as it is, and the English test checks that it
        // reaches the recognise request as its text part.
        String params = "{\"workBookName\":\"Book\",\"homeworkId\":\"hw7\",\"configType\":\"2\",\"learningType\":\"5\","
                + "\"homeworkText\":\"" + homeworkText + "\",\"homeworkListenTime\":1000,\"imageWidth\":1080,"
                + "\"imageQuality\":0.8,\"yqxUserStudentId\":\"s1\",\"practices\":["
                + "{\"bookName\":\"Oral maths\",\"homeworkDetail\":\"page 3\"},{\"bookName\":\"Workbook\",\"homeworkDetail\":\"page 9\"}]}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommitPaperHomeWorkActivity.class);
        intent.putExtra("load_params", params);
        intent.putExtra("homeWorkType", type);
        // setup() runs create, start and resume and makes the window visible, so views are laid
        // out and clickable when this returns.
        return Robolectric.buildActivity(CommitPaperHomeWorkActivity.class, intent).setup().get();
    }

    /** Starts the Activity the given one started last, with its Intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the most recent Intent started by from, so a second call in a row sees an
        // earlier Intent or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Builds the camera directly, as the entry would start it, with a limit of 5 and the given
     * photos preloaded; the "(n/5)" counters asserted later pair the list size with this limit.
     */
    private static HomeWorkTakePictureActivity camera(String type, ArrayList<Image> images) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeWorkTakePictureActivity.class);
        intent.putExtra("number", 5);
        intent.putExtra("homeWorkType", type);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        return Robolectric.buildActivity(HomeWorkTakePictureActivity.class, intent).setup().get();
    }

    /**
     * Makes count photo files via TestServer.writePhoto; withContent false gives the blank sheet
     * that the recognition tests expect to come back without questions.
     */
    private static ArrayList<Image> photos(int count, boolean withContent) {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids start at 100, so they stay distinct from the id 1 given to the earlier photo in
            // the failing-upload test.
            images.add(new Image(100 + i, "", TestServer.writePhoto(withContent), false, 0));
        }
        return images;
    }

    /** Text of the view, null while there is none. */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returning null instead of failing lets idleUntil poll before the view exists, or on
        // layouts that lack it.
        return view == null ? null : view.getText().toString();
    }

    /** Shutter with a photo with writing on it; waits until the camera has it and has checked it. */
    private static void shoot(HomeWorkTakePictureActivity camera) {
        // Called only to write a photo file; the returned path is dropped and nothing is passed to
        // the camera here.
        TestServer.writePhoto(true);
        click(camera, R.id.iv_take_picture);
        // The counter is awaited first, so the GONE check that follows refers to the check of this
        // shot and not to a loading view that was hidden before the shot began.
        TestServer.idleUntil(() -> "(1/5)".equals(text(camera, R.id.tv_number)));
        View loading = camera.findViewById(R.id.loading_view);
        TestServer.idleUntil(() -> loading.getVisibility() == View.GONE);
    }

    /** The server answers the first request with the given reply and the rest as usual. */
    private void firstReply(MockResponse reply) {
        // The anonymous dispatcher keeps its own sent flag: the first request of any path gets
        // reply, and every later one goes to the rule's usual dispatcher. For example, with a 500
        // reply the first photo fails and the second is answered normally.
        server.server.setDispatcher(new Dispatcher() {
            private boolean sent;

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (sent) {
                    return server.dispatcher.dispatch(request);
                }
                sent = true;
                return reply;
            }
        });
    }

    private static void waitForUploads(Activity upload) {
        // A clickable complete button is taken as the end of all uploads; when no upload succeeds
        // it stays unclickable, so this wait only ends in runs where at least one photo succeeds.
        TestServer.idleUntil(() -> upload.findViewById(R.id.tv_complete).isClickable());
    }

    private static String dialogText(int id) {
        // Reads the newest dialog; throws if no dialog has been shown or the id is not in it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String body(RecordedRequest request) {
        // The recorded body is an Okio Buffer; reading a clone leaves it intact, so the same
        // request can be read by several helpers.
        return request.getBody().clone().readUtf8();
    }

    /** Value of a text part of a multipart form. */
    private static String part(RecordedRequest request, String name) {
        String body = body(request);
        // Matches the part's Content-Disposition name with its quotes, so "text" does not match a
        // part named "dtext"; a missing part gives null.
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        // Skips the blank line (four bytes, CRLF CRLF) ending the part's headers, which passes
        // over any header after the name, and reads up to the next CRLF. For example,
        // name="dtype"\r\n\r\nmath\r\n--boundary gives "math"; a value spanning lines is cut at
        // its first line.
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    @Test
    public void arithmeticHomeworkIsPhotographedUploadedAndSubmitted() {
        CommitPaperHomeWorkActivity entry = entry("0", "");
        ListView list = entry.findViewById(R.id.lv_list);
        assertEquals(2, list.getAdapter().getCount());
        // The row text joins the practice's book name and detail with ": ".
        assertEquals("Oral maths: page 3", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("(0/5)", text(entry, R.id.tv_pic_number));

        // The click only records an Intent; next() builds the camera from it.
        click(entry, R.id.iv_camera);
        HomeWorkTakePictureActivity camera = next(entry, HomeWorkTakePictureActivity.class);
        shoot(camera);

        click(camera, R.id.tv_complete);
        UpLoadPictureActivity upload = next(camera, UpLoadPictureActivity.class);
        waitForUploads(upload);
        // The first recorded recognise request is the one for the single photo shot above.
        RecordedRequest recognize = server.requests("/ocr/recognize").get(0);
        assertEquals("math", part(recognize, "dtype"));
        assertEquals("E", part(recognize, "mode"));
        // the page shows the recognised questions, the thumbnail their count
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_remind_layout).getVisibility());
        // Title and status both show the same value from the recognition answer once uploads have
        // settled.
        assertEquals("12", text(upload, R.id.tv_title));
        assertEquals("12", text(upload, R.id.tv_sate));

        click(upload, R.id.tv_complete);
        // The arithmetic submission asks for confirmation first; the dictation test below submits
        // on the first tap.
        assertEquals("练习会被上传给老师并且自动识别批改", dialogText(R.id.base_custom_alert_dialog_msg_text));
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        // Submission answers asynchronously, so the upload screen's finish is polled instead of
        // asserted.
        TestServer.idleUntil(upload::isFinishing);
        String submit = body(server.requests("/homework/result").get(0));
        assertTrue(submit.contains("hw7") && submit.contains("img_url") && submit.contains("learning_type"));
        // A successful submit closes the whole chain, entry and camera included, not just the
        // screen that submitted.
        assertTrue(entry.isFinishing());
        assertTrue(camera.isFinishing());
        // The session manager's last request names the callback and the screen it came from.
        assertEquals("onSubmitSuccess UpLoadPictureActivity", ComposeSessionManager.getInstance().getLastRequest());
    }

    @Test
    public void dictationHomeworkIsUploadedToTheCloudAndSubmitted() {
        CommitPaperHomeWorkActivity entry = entry("3", "");
        // first run: the guide, with the dictation step
        assertEquals("3.我们会将听写练习照片上传给老师", text(entry, R.id.tv_three));
        // The guide is shown on this first run; tapping tv_i_know hides it.
        click(entry, R.id.tv_i_know);
        assertFalse(entry.findViewById(R.id.tv_i_know).isShown());
        // This type's layout uses iv_camera_020 as its camera button instead of iv_camera.
        click(entry, R.id.iv_camera_020);
        HomeWorkTakePictureActivity camera = next(entry, HomeWorkTakePictureActivity.class);
        shoot(camera);
        click(camera, R.id.tv_complete);
        ChineseUploadActivity upload = next(camera, ChineseUploadActivity.class);
        waitForUploads(upload);
        // a no-result event of a recognition elsewhere leaves its pages alone
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
        assertEquals("chi", part(server.requests("/ocr/recognize").get(0), "dtype"));
        assertEquals("听写内容将提交给老师，提交后不可修改", text(upload, R.id.tv_number));

        // No confirm dialog here: the first tap on complete submits.
        click(upload, R.id.tv_complete);
        TestServer.idleUntil(upload::isFinishing);
        String submit = body(server.requests("/homework/result").get(0));
        // The submission carries hw7 from the entry's params and a path containing /files/.
        assertTrue(submit.contains("hw7") && submit.contains("/files/"));
        assertTrue(entry.isFinishing());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void dictationPhotoDeletedWhileTheNextUploads() {
        // Only the first request fails, which is the first photo's upload.
        firstReply(new MockResponse().setResponseCode(500));
        // Built with only the image list, no entry or type, so its uploads start during setup.
        ChineseUploadActivity upload = Robolectric.buildActivity(ChineseUploadActivity.class,
                new Intent().putParcelableArrayListExtra("intent_key_images", photos(2, true))).setup().get();
        // the first photo failed and the second is on its way when the first is deleted
        TestServer.idleUntil(() -> upload.currentIndex == 1);
        click(upload, R.id.tv_delete);
        // ">= 2" rather than "== 2" so the wait ends however far the index moves past the last
        // photo.
        TestServer.idleUntil(() -> upload.currentIndex >= 2);
        // Complete must still submit and close the screen after a deletion during uploading.
        click(upload, R.id.tv_complete);
        TestServer.idleUntil(upload::isFinishing);
    }

    @Test
    public void compositionAndDictationCompleteToTheirUploadScreens() {
        // composition: no guide, the type goes along, and its sample is the example screen
        HomeWorkTakePictureActivity composition = camera("stuOcrComposition", photos(1, true));
        // iv_close is not in this layout, so composition shows no guide.
        assertNull(composition.findViewById(R.id.iv_close));
        click(composition, R.id.tv_complete);
        // The Intent is inspected without building CompositionUpLoadActivity.
        Intent upload = shadowOf(composition).getNextStartedActivity();
        assertEquals(P + "activity.CompositionUpLoadActivity", upload.getComponent().getClassName());
        assertEquals("stuOcrComposition", upload.getStringExtra("homeWorkType"));
        assertEquals(1, upload.getParcelableArrayListExtra("intent_key_images").size());
        click(composition, R.id.tv_sample);
        Intent sample = shadowOf(composition).getNextStartedActivity();
        assertEquals(P + "phototools.activity.OcrToolsExampleActivity", sample.getComponent().getClassName());
        // The example screen receives the homework type in load_params.
        assertEquals("stuOcrComposition", sample.getStringExtra("load_params"));

        // the host's dictation type goes to the dictation upload
        HomeWorkTakePictureActivity dictation = camera("stuOcrDictation", photos(1, true));
        click(dictation, R.id.tv_complete);
        assertEquals(ChineseUploadActivity.class.getName(),
                shadowOf(dictation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadPageRetakesAndDeletesPhotos() {
        HomeWorkTakePictureActivity camera = camera("0", photos(2, true));
        click(camera, R.id.tv_complete);
        UpLoadPictureActivity upload = next(camera, UpLoadPictureActivity.class);
        waitForUploads(upload);

        // delete the photo shown: one is left, the screen stays
        click(upload, R.id.tv_delete);
        // Deleting one of two photos leaves one page and keeps the screen open.
        assertFalse(upload.isFinishing());
        assertEquals(1, ((ViewPager) upload.findViewById(R.id.view_pager)).getAdapter().getCount());
        // the rebuilt page draws the stored result of the photo left
        assertEquals("12", text(upload, R.id.tv_title));
        // retake it: it is dropped and the camera gets the list back
        click(upload, R.id.tv_retake);
        // The retake closes the upload screen and the still-live camera's counter drops to 0 at
        // once: the deleted photo and the retaken one are both gone.
        assertTrue(upload.isFinishing());
        assertEquals("(0/5)", text(camera, R.id.tv_number));
    }

    @Test
    public void compositionUploadRecognisesAndHandsTheRemainingPhotosBack() {
        HomeWorkTakePictureActivity camera = camera("stuOcrComposition", photos(2, true));
        click(camera, R.id.tv_complete);
        CompositionUpLoadActivity upload = next(camera, CompositionUpLoadActivity.class);
        // Waits on the second photo's state; the first photo's quality, read next, is set by its
        // check.
        TestServer.idleUntil(() -> "upload_succeed".equals(upload.images.get(1).uploadState));
        assertEquals("chi", part(server.requests("/ocr/recognize").get(0), "dtype"));
        assertTrue(upload.images.get(0).quality > 0);

        // delete one page, retake the other: the camera is left with no photo
        click(upload, R.id.tv_delete);
        assertFalse(upload.isFinishing());
        click(upload, R.id.tv_retake);
        assertTrue(upload.isFinishing());
        // Polled here, unlike the arithmetic retake above, where the counter is asserted right
        // after the click.
        TestServer.idleUntil(() -> "(0/5)".equals(text(camera, R.id.tv_number)));
    }

    @Test
    public void compositionRetriesOnePhotoAtATime() throws Exception {
        // With the server down, every upload fails.
        server.server.shutdown();
        CompositionUpLoadActivity upload = Robolectric.buildActivity(CompositionUpLoadActivity.class, new Intent()
                .putParcelableArrayListExtra("intent_key_images", photos(1, true)).putExtra("homeWorkType", "stuOcrComposition")).setup().get();
        TestServer.idleUntil(() -> "upload_failed".equals(upload.images.get(0).uploadState));
        View retake = upload.findViewById(R.id.tv_retake);
        // Two taps in a row: the first starts a retry of the failed photo, and the second comes
        // while it runs and only shows a toast.
        retake.performClick();
        retake.performClick();
        assertEquals("只能一张一张上传，请稍后。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableReplyLeavesTheOtherPhotosInTheSubmission() {
        // A default MockResponse is a 200 with an empty body, so the first photo's answer cannot
        // be read; the second photo is answered normally.
        firstReply(new MockResponse());
        UpLoadPictureActivity upload = Robolectric.buildActivity(UpLoadPictureActivity.class,
                new Intent().putParcelableArrayListExtra("intent_key_images", photos(2, true))).setup().get();
        waitForUploads(upload);
        click(upload, R.id.tv_complete);
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        TestServer.idleUntil(upload::isFinishing);
        // The other photo's url still reaches the submission.
        assertTrue(body(server.requests("/homework/result").get(0)).contains("img_url"));
    }

    @Test
    public void unreadablePhotosAreFlaggedAndLostUploadsFail() throws Exception {
        // an English homework sends its text; a blank sheet comes back with no questions
        entry("1", "I like apples");
        HomeWorkTakePictureActivity camera = camera("1", photos(1, false));
        click(camera, R.id.tv_complete);
        UpLoadPictureActivity upload = next(camera, UpLoadPictureActivity.class);
        waitForUploads(upload);
        RecordedRequest sent = server.requests("/ocr/recognize").get(0);
        assertEquals("eng", part(sent, "dtype"));
        assertEquals("I like apples", part(sent, "text"));
        // The blank sheet's page shows no recognisable question type, and complete then asks
        // whether to submit anyway.
        assertEquals("无可识别题型", text(upload, R.id.tv_title));
        click(upload, R.id.tv_complete);
        assertEquals("发现有无法识别的图片，是否继续提交？", dialogText(R.id.base_custom_alert_dialog_msg_text));

        // no server: the upload fails and nothing can be submitted
        server.server.shutdown();
        UpLoadPictureActivity failed = Robolectric.buildActivity(UpLoadPictureActivity.class,
                new Intent().putParcelableArrayListExtra("intent_key_images", photos(1, true))).setup().get();
        TestServer.idleUntil(() -> "可能是网络问题".equals(text(failed, R.id.tv_info)));
        // With only failed uploads, the complete button stays unclickable.
        assertFalse(failed.findViewById(R.id.tv_complete).isClickable());
        // an earlier photo with its result can still be submitted
        Image earlier = new Image(1, "", TestServer.writePhoto(true), false, 0);
        earlier.uploadState = "upload_succeed";
        // AppConfig.imageList is static and read when the upload screen is set up; an already
        // uploaded photo there lets the submission go ahead despite the failed one.
        AppConfig.imageList.add(earlier);
        UpLoadPictureActivity withEarlier = Robolectric.buildActivity(UpLoadPictureActivity.class,
                new Intent().putParcelableArrayListExtra("intent_key_images", photos(1, true))).setup().get();
        // Cleared straight after setup so the static list is empty again for later tests; the
        // screen has taken the photo by then, since complete still becomes clickable.
        AppConfig.imageList.clear();
        TestServer.idleUntil(() -> withEarlier.findViewById(R.id.tv_complete).isClickable());
    }

    @Test
    public void cameraLimitAndGuideShownOnce() {
        // Five preloaded photos reach the limit of 5.
        HomeWorkTakePictureActivity first = camera("0", photos(5, true));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_close).getVisibility());
        click(first, R.id.iv_close);
        assertFalse(first.findViewById(R.id.iv_close).isShown());
        assertEquals("(5/5)", text(first, R.id.tv_number));
        // The shutter at the limit only shows a toast.
        click(first, R.id.iv_take_picture);
        assertEquals("最多支持选择5张照片", ShadowToast.getTextOfLatestToast());

        // A second camera in the same test has no guide: it is shown once, and that state survives
        // between screens of one test.
        HomeWorkTakePictureActivity second = camera("0", new ArrayList<>());
        assertNull(second.findViewById(R.id.iv_close));
        click(second, R.id.tv_sample);
        assertEquals("openSample HomeWorkTakePictureActivity", ComposeSessionManager.getInstance().getLastRequest());
    }

    @Test
    public void albumPhotosAreCheckedAndUnusableOnesReported() {
        HomeWorkTakePictureActivity camera = camera("0", photos(1, true));
        click(camera, R.id.iv_album);
        Intent album = shadowOf(camera).getNextStartedActivity();
        assertEquals(P + "activity.ImageSelectActivity", album.getComponent().getClassName());
        // 4 is the limit of 5 minus the one photo already held.
        assertEquals(4, album.getIntExtra("intent_key_number", 0));

        // the album's confirm hands over one usable and one blank photo
        ArrayList<Image> picked = photos(1, true);
        picked.addAll(photos(1, false));
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77019, picked));
        // The check of the picked photos runs in the background, so the dialog is awaited.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("1张图片有些问题", dialogText(R.id.base_alert_title_text));
        // 1 held + 1 usable = 2; the blank photo is reported and not added.
        assertEquals("(2/5)", text(camera, R.id.tv_number));
    }

    @Test
    public void backReturnsPhotosAndTheEntryAsksBeforeLeaving() {
        CommitPaperHomeWorkActivity entry = entry("0", "");
        click(entry, R.id.iv_camera);
        HomeWorkTakePictureActivity camera = next(entry, HomeWorkTakePictureActivity.class);
        shoot(camera);
        // Back on the camera hands its photos to the entry and closes the camera.
        click(camera, R.id.iv_back);
        assertTrue(camera.isFinishing());
        assertEquals("(1/5)", text(entry, R.id.tv_pic_number));

        // the photos come back to the next camera
        click(entry, R.id.iv_camera);
        Intent again = shadowOf(entry).getNextStartedActivity();
        // The next camera gets the returned photo.
        assertEquals(1, again.getParcelableArrayListExtra("intent_key_images").size());

        // header back asks first
        ((ViewGroup) entry.findViewById(R.id.paper_header_view)).getChildAt(0).performClick();
        // A dialog comes first; the entry only finishes on its positive button.
        assertFalse(entry.isFinishing());
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void withoutCameraPermissionTheEntryExplains() {
        // Overrides the @Before grant for this test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CommitPaperHomeWorkActivity entry = entry("0", "");
        click(entry, R.id.iv_camera);
        // No screen is started; a dialog explains instead.
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("没有相机权限", dialogText(R.id.base_alert_title_text));
    }
}
