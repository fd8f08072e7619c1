/*
 * Drives the teacher capture and upload screens under Robolectric against the mock homework server
 * from the TestServer rule. Tests either start a camera activity or build TeacherUploadActivity
 * directly from generated photos. They script what each recognise call returns through sheets(),
 * then wait with uploaded() until every page has settled. Finally they inspect page states, the
 * student ids of the submit requests, and the dialogs. setUp runs first in each test: it grants
 * the camera permission, sets a book with two students and one lesson page, and registers the
 * close listener that sets closed.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.sybelio.library.papercalculaterecognition.fragment.StuOcrResultDialogFragment;
import com.sybelio.library.papercalculaterecognition.fragment.StuSelectBottomDialogFragment;
import com.sybelio.library.papercalculaterecognition.fragment.TeacherUpLoadViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleActivity;
import com.sybelio.library.papercalculaterecognition.teach.TeaAssistantsTakePicActivity;
import com.sybelio.library.papercalculaterecognition.teach.TeacherHelpHWTakePictureActivity;
import com.sybelio.library.papercalculaterecognition.teach.TeacherUploadActivity;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Issue 11: the teacher workbook upload. The teacher cameras take the pages, the upload screen has
 * them recognised, ties each to its student (recognised, preset, or picked by hand in the student
 * dialog), submits them to the server stand-in and summarises them by student.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherUploadTest {
    /** The book the host hands over: its students and the pages of the lesson. */
    private static final String BOOK = "{\"subject\":\"math\",\"pageInfoList\":[{\"pageId\":\"wc1\"}],"
            + "\"studentList\":[{\"studentId\":\"s1\",\"studentName\":\"Amy\",\"studentNumber\":\"07\"},"
            + "{\"studentId\":\"s2\",\"studentName\":\"Ben\",\"studentNumber\":\"08\"}]}";
    /**
     * Load parameters given to the camera screens; the tests expect its index "3", student name
     * and section name "Unit 1" to appear in the camera headers.
     */
    private static final String PAGES = "{\"pageInfoList\":[{\"index\":\"3\"}],\"studentName\":\"Amy\",\"sectionName\":\"Unit 1\"}";

    @Rule
    public TestServer server = new TestServer();

    /** 77021 received (the capture flow is told to close). */
    private boolean closed;

    @Before
    public void setUp() {
        // Granted on the shadow application before any camera activity is built, so a camera
        // permission check inside them passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Every test starts from this book: student s1 with number 07, s2 with number 08, and the
        // one lesson page wc1; the tests show a sheet naming another page or an unknown number
        // being rejected against it.
        AppStyleManager.getInstance().setBookId(BOOK);
        // The rule clears listeners after each test, so this one is registered anew each time;
        // closed stays false until the event arrives.
        EventCenterManager.addEventListener(77021, message -> closed = true);
    }

    /**
     * Each photo recognised from now on shows the next of these sheets {pageId, student number}
     * (the last one repeats); with failSubmit the submit of a student's page fails.
     */
    private void sheets(boolean failSubmit, String[]... sheets) {
        // Wraps the rule's HomeworkServer: it rewrites the scripted sheet first and then
        // delegates, so only the order of recognise calls decides which sheet a photo gets.
        server.server.setDispatcher(new Dispatcher() {
            // Counts recognise calls; it keeps growing past the array, and the index below is
            // clamped.
            private int next;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/ocr/recognize")) {
                    // Math.min clamps to the last sheet: with two sheets the calls get indexes 0,
                    // 1, 1, 1, so a third photo reuses the second sheet.
                    String[] sheet = sheets[Math.min(next++, sheets.length - 1)];
                    // Set before delegating, so this very recognise reply carries the sheet; book
                    // w1 and page number 3 stay fixed, and the fourth argument is the sheet's
                    // student number.
                    server.dispatcher.setSheet("w1", sheet[0], "3", sheet[1]);
                } else if (failSubmit && path.startsWith("/teacher/ocr/submit")) {
                    // The 500 is returned without reaching the delegate, but MockWebServer still
                    // records the request, so it is counted by server.requests.
                    return new MockResponse().setResponseCode(500);
                }
                // Every other path, and submits when failSubmit is false, gets the
                // HomeworkServer's normal reply.
                return server.dispatcher.dispatch(request);
            }
        });
    }

    private static String text(View root, int id) {
        // The cast is unchecked, so id must name a TextView inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> type, String homeWorkType, String loadParams, int number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("homeWorkType", homeWorkType);
        intent.putExtra("load_params", loadParams);
        intent.putExtra("number", number);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static TeacherUploadActivity upload(int photos, boolean multi) {
        // For tests that need no recreation, only the activity is kept.
        return uploadScreen(photos, multi).get();
    }

    /** The upload screen as a teacher camera starts it, with the given number of good photos. */
    private static ActivityController<TeacherUploadActivity> uploadScreen(int photos, boolean multi) {
        // Each Image gets id i + 1 and its own freshly written photo with strokes; writePhoto also
        // points the capture property at the last file.
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            images.add(new Image(i + 1, "", TestServer.writePhoto(true), false, 0));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherUploadActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        intent.putExtra("homeWorkType", "teacherOcrAllStudentBatch");
        // key_pattern carries the multi flag; the tests pass false only for the preset-student
        // case.
        intent.putExtra("key_pattern", multi);
        // The controller is returned rather than the activity so
        // studentAndSummaryDialogsOutliveARotation can recreate it.
        return Robolectric.buildActivity(TeacherUploadActivity.class, intent).setup();
    }

    /** Waits until no page of the upload is waiting or being uploaded or submitted. */
    private static void uploaded(TeacherUploadActivity activity) {
        // A page counts as settled when its state ends in _port (upload or submit finished, either
        // way), contains orc_succeed_not (recognised but rejected, such as
        // upload_orc_succeed_not_stu), or equals upload_unidentifiable; idleUntil fails after 10
        // s.
        TestServer.idleUntil(() -> {
            for (Image image : activity.images) {
                if (!image.uploadState.endsWith("_port") && !image.uploadState.contains("orc_succeed_not")
                        && !image.uploadState.equals("upload_unidentifiable")) {
                    // One unsettled page is enough to idle and poll again.
                    return false;
                }
            }
            // An empty image list counts as settled at once.
            return true;
        });
    }

    /** The page fragment of the image. */
    private static TeacherUpLoadViewPagerFragment page(TeacherUploadActivity activity, Image image) {
        // Searches all fragments of the activity's manager by imageId and throws instead of
        // returning null, so a missing page fails the test with its id.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TeacherUpLoadViewPagerFragment
                    && ((TeacherUpLoadViewPagerFragment) fragment).imageId == image.imageId) {
                return (TeacherUpLoadViewPagerFragment) fragment;
            }
        }
        throw new AssertionError("no page for " + image.imageId);
    }

    /** Student ids of the pages submitted to the server, in order. */
    private List<String> submittedStudents() {
        // requests() drains the server's queue into the rule's list, so the ids come in arrival
        // order and include requests seen by earlier calls.
        List<String> ids = new ArrayList<>();
        for (RecordedRequest request : server.requests("/teacher/ocr/submit")) {
            // readUtf8 consumes the recorded body buffer, so each submit request can be read this
            // way only once per test.
            ids.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().get("studentId").getAsString());
        }
        return ids;
    }

    private static <T extends Fragment> T dialog(Activity activity, Class<T> type) {
        // Returns the first fragment of the type, or null; dialog fragments added to the
        // activity's manager are found this way, and the cast limits it to TeacherUploadActivity.
        for (Fragment fragment : ((TeacherUploadActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static RecyclerView list(Fragment dialog) {
        // A RecyclerView creates view holders only in a layout pass, so the list is measured and
        // laid out at 1080x1920 by hand before findViewHolderForAdapterPosition is used.
        RecyclerView list = dialog.getView().findViewById(R.id.recyView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    // ---- J39 teacher-assistant camera ----

    @Test
    public void assistantCameraShowsGuideOnceAndOpensUploadWithItsPhotos() {
        // The capture file is set before the camera starts, so the shot taken below reads a photo
        // with strokes.
        TestServer.writePhoto(true);
        TeaAssistantsTakePicActivity camera = start(TeaAssistantsTakePicActivity.class, "teacherOcrAllStudentBatch", PAGES, 10);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.view_stup).getVisibility());
        // The default true is returned only when the key is absent, so false proves the first
        // start wrote it; this is what hides the guide on the second start.
        assertFalse(SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_teach", true));
        click(camera, R.id.ivClose);
        assertEquals(View.GONE, camera.findViewById(R.id.view_stup).getVisibility());
        assertEquals("3", text(camera.getWindow().getDecorView(), R.id.tv_name_page));
        assertEquals("Unit 1", text(camera.getWindow().getDecorView(), R.id.tv_score_info));

        // The key_pattern assertion below expects true after this tab is chosen.
        click(camera, R.id.tv_camera_two);
        click(camera, R.id.iv_take_picture);
        // The capture completes through the main looper, so the test waits for the photo before
        // clicking complete.
        TestServer.idleUntil(() -> camera.selectedImages.size() == 1);
        click(camera, R.id.tv_complete);
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // checked once.
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(TeacherUploadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getParcelableArrayListExtra("intent_key_images").size());
        assertEquals("teacherOcrAllStudentBatch", intent.getStringExtra("homeWorkType"));
        assertTrue(intent.getBooleanExtra("key_pattern", false));

        // the guide is shown once
        TeaAssistantsTakePicActivity again = start(TeaAssistantsTakePicActivity.class, "teacherOcrAllStudentBatch", PAGES, 10);
        assertEquals(View.GONE, again.findViewById(R.id.view_stup).getVisibility());
    }

    @Test
    public void batchCameraForOneStudentForcesMultiModeForSeveralPages() {
        String pages = "{\"pageInfoList\":[{\"index\":\"3\"},{\"index\":\"4\"}],\"studentName\":\"Amy\",\"sectionName\":\"Unit 1\"}";
        TeaAssistantsTakePicActivity camera = start(TeaAssistantsTakePicActivity.class, "teacherOcrBatch", pages, 10);
        // With teacherOcrBatch the guide and the tab bar stay hidden even on this first start.
        assertEquals(View.GONE, camera.findViewById(R.id.view_stup).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_tab_view).getVisibility());
        assertTrue(camera.patternMode);
        // The header joins the student name with both page indexes: "Amy," then 3 and 4 gives
        // "Amy,34".
        assertEquals("Amy,34", text(camera.getWindow().getDecorView(), R.id.tv_name_page));
    }

    // ---- J40 teacher camera for one student's homework ----

    @Test
    public void homeworkCameraOpensSampleAndUploadWhenItsOnePhotoPasses() {
        TestServer.writePhoto(true);
        // number is 1, so this camera takes a single photo.
        TeacherHelpHWTakePictureActivity camera = start(TeacherHelpHWTakePictureActivity.class, "teacherOcrBatch", PAGES, 1);
        assertEquals("Amy3", text(camera.getWindow().getDecorView(), R.id.tv_name_page));
        assertEquals("Unit 1", text(camera.getWindow().getDecorView(), R.id.tv_score_info));

        click(camera, R.id.tv_sample);
        Intent sample = shadowOf(camera).getNextStartedActivity();
        assertEquals(OcrToolsExampleActivity.class.getName(), sample.getComponent().getClassName());
        // The sample screen receives the homework type in load_params, not the PAGES JSON.
        assertEquals("teacherOcrBatch", sample.getStringExtra("load_params"));

        click(camera, R.id.iv_take_picture);
        // With one photo allowed, the shot opens the upload screen by itself, so the test waits
        // for a started intent rather than clicking complete.
        TestServer.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(TeacherUploadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getParcelableArrayListExtra("intent_key_images").size());
        assertEquals("teacherOcrBatch", intent.getStringExtra("homeWorkType"));
    }

    // ---- J41 upload, identify the student, submit ----

    @Test
    public void pagesAreRecognisedTiedToTheirStudentsAndSubmitted() {
        // First photo reads as number 07 (s1), second as 08 (s2).
        sheets(false, new String[]{"wc1", "07"}, new String[]{"wc1", "08"});
        TeacherUploadActivity upload = upload(2, true);
        uploaded(upload);

        assertEquals("upload_succeed_port", upload.images.get(0).uploadState);
        assertEquals("upload_succeed_port", upload.images.get(1).uploadState);
        // Submit order follows photo order: s1, then s2.
        assertEquals(List.of("s1", "s2"), submittedStudents());
        // After matching, sourcePath holds the student's name.
        assertEquals("Amy", upload.images.get(0).sourcePath);
        // recognised: the answers were analysed and the page shows its student
        assertFalse(server.requests("/ocr/analysis").isEmpty());
        // quality above zero and the /ocr/analysis request show that the answers were analysed.
        assertTrue(upload.images.get(0).quality > 0);
        View pageView = page(upload, upload.images.get(0)).getView();
        assertEquals("Amy", text(pageView, R.id.tvSelectStu));

        // With every page submitted, complete closes without asking; closed proves event 77021 was
        // sent.
        click(upload, R.id.tv_complete);
        assertTrue(closed);
        assertTrue(upload.isFinishing());
    }

    @Test
    public void presetStudentTakesEveryPage() {
        // Inserts studentId s2 and studentName Ben at the top level of the book, ahead of subject.
        AppStyleManager.getInstance().setBookId(BOOK.replace("{\"subject\"", "{\"studentId\":\"s2\",\"studentName\":\"Ben\",\"subject\""));
        // The sheet says 07, which is s1, yet the submit goes to s2, so the preset student wins
        // over recognition.
        sheets(false, new String[]{"wc1", "07"});
        TeacherUploadActivity upload = upload(1, false);
        uploaded(upload);
        assertEquals(List.of("s2"), submittedStudents());
        assertEquals("Ben", upload.images.get(0).sourcePath);
    }

    @Test
    public void pageOfAnotherLessonAndFailedSubmitAreToBeRetaken() {
        // The first photo names wc9, a page not in the book; the second names wc1, and its submit
        // is answered with 500.
        sheets(true, new String[]{"wc9", "07"}, new String[]{"wc1", "07"});
        TeacherUploadActivity upload = upload(2, true);
        uploaded(upload);

        Image otherPage = upload.images.get(0);
        assertEquals("upload_orc_succeed_not_page", otherPage.uploadState);
        assertEquals("upload_failed_port", upload.images.get(1).uploadState);
        // only the page of the lesson was sent
        assertEquals(1, server.requests("/teacher/ocr/submit").size());
        View pageView = page(upload, otherPage).getView();
        assertEquals(View.VISIBLE, pageView.findViewById(R.id.tv_retake).getVisibility());
        assertEquals("拍摄页面不是当前练习册或者该课时内容，无法提交", text(pageView, R.id.tv_info));
    }

    // ---- J42 choose a student ----

    @Test
    public void unknownStudentIsPickedByHandBeforeCompleting() {
        // Number 99 matches no student of the book.
        sheets(false, new String[]{"wc1", "99"});
        TeacherUploadActivity upload = upload(1, true);
        uploaded(upload);
        Image image = upload.images.get(0);
        assertEquals("upload_orc_succeed_not_stu", image.uploadState);
        // A page without a student stays unsubmitted.
        assertTrue(submittedStudents().isEmpty());

        // completing now asks first
        click(upload, R.id.tv_complete);
        // With a page still lacking a student, complete shows a confirm dialog instead of
        // finishing; the test continues on the same screen after its positive button.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(upload.isFinishing());
        ask.findViewById(R.id.base_custom_alert_dialog_positive_button).performClick();

        View pageView = page(upload, image).getView();
        assertEquals("选择学生", text(pageView, R.id.tvSelectStu));
        pageView.findViewById(R.id.tvSelectStu).performClick();
        // Idling lets the picker's show() transaction commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        StuSelectBottomDialogFragment picker = dialog(upload, StuSelectBottomDialogFragment.class);
        assertNotNull(picker);
        View done = picker.getView().findViewById(R.id.tvComplete);
        // Complete stays disabled until a student row is chosen.
        assertFalse(done.isEnabled());
        RecyclerView students = list(picker);
        // Three rows for the book's two students; the second student, Ben, is at position 1.
        assertEquals(3, students.getAdapter().getItemCount());
        assertEquals("Ben", text(students.findViewHolderForAdapterPosition(1).itemView, R.id.tv_student_name));
        students.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(done.isEnabled());
        done.performClick();

        // Confirming the choice starts the submit, which the test waits out until
        // upload_succeed_port.
        TestServer.idleUntil(() -> "upload_succeed_port".equals(image.uploadState));
        assertEquals(List.of("s2"), submittedStudents());
        assertEquals("Ben", image.sourcePath);

        // With every page now tied to a student, complete closes without asking.
        click(upload, R.id.tv_complete);
        assertTrue(closed);
        assertTrue(upload.isFinishing());
    }

    @Test
    public void studentAndSummaryDialogsOutliveARotation() {
        sheets(false, new String[]{"wc1", "99"});
        ActivityController<TeacherUploadActivity> screen = uploadScreen(1, true);
        TeacherUploadActivity upload = screen.get();
        uploaded(upload);
        // Opens the summary and then the student picker, so both dialogs are showing before the
        // recreate.
        click(upload, R.id.ll_ocr_remind);
        page(upload, upload.images.get(0)).getView().findViewById(R.id.tvSelectStu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the activity and builds a new one from its saved state; the restored
        // fragment manager must bring both dialogs back.
        TeacherUploadActivity rotated = screen.recreate().get();
        assertNotNull(dialog(rotated, StuSelectBottomDialogFragment.class));
        assertNotNull(dialog(rotated, StuOcrResultDialogFragment.class));
    }

    /** A page made again while its recognised photo waits for its student draws the answers. */
    @Test
    public void recognisedPageDrawsItsAnswersAgain() throws IOException {
        Image image = new Image(1, "", TestServer.writePhoto(true), false, 0);
        // The image is set up as already recognised: errorMessage holds the recognise reply JSON
        // and the state is upload_succeed.
        image.errorMessage = RecordsTest.recognize(server).toString();
        image.uploadState = "upload_succeed";
        TeacherUpLoadViewPagerFragment page = new TeacherUpLoadViewPagerFragment();
        page.setImage(image);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's view at once, so the drawn bitmap can be checked
        // without idling.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertNotNull(page.getDrawnBitmap());
    }

    // ---- J43 summary by student ----

    @Test
    public void summaryCountsAndGroupsPagesByStudentAndJumpsToATappedPage() {
        // First photo has unknown number 99, second is s1 (07).
        sheets(false, new String[]{"wc1", "99"}, new String[]{"wc1", "07"});
        TeacherUploadActivity upload = upload(2, true);
        uploaded(upload);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.tv_ocr_complete).getVisibility());

        click(upload, R.id.ll_ocr_remind);
        StuOcrResultDialogFragment summary = dialog(upload, StuOcrResultDialogFragment.class);
        assertNotNull(summary);
        RecyclerView rows = list(summary);
        // header, Amy, her page, spacer
        assertEquals(4, rows.getAdapter().getItemCount());
        View head = rows.findViewHolderForAdapterPosition(0).itemView;
        // 2 matches the two photos, 1 the page with number 99, and 0 that no page has to be
        // retaken.
        assertEquals("2", text(head, R.id.tv_frame));
        assertEquals("1", text(head, R.id.tv_none_stu));
        assertEquals("0", text(head, R.id.tv_rephotograph));
        assertEquals("Amy", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.tv_stu_name));

        // Position 2 holds s1's page, the second photo, so tapping it moves the pager to item 1
        // and dismisses the summary.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_stu_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, upload.imagePager.getCurrentItem());
        assertFalse(summary.isAdded());
    }
}
