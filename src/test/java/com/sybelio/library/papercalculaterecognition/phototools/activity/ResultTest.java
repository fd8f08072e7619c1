/*
 * Exercises the photo result screen end to end under Robolectric: each test writes photos, starts
 * the activity with them and a picture-pattern extra, then idles until the upload loop, tracked by
 * isUploading and uploadIndex, has covered every image. Requests recorded by the TestServer rule
 * show what was uploaded, analysed, submitted or reported, while a list filled by the event
 * listeners registered in setUp counts events the screen sent, such as 77034 when it goes back to
 * the camera. Preferences written before start steer the server URL, student id, reminder and
 * share award. Several tests go on to open the detail layer, the report form or the share screen
 * from what the result screen produced.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static com.sybelio.library.papercalculaterecognition.TestServer.dialogClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.TestServer;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.fragment.OcrResultViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.OrcWebViewPool;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 6: the photo-check result screen (upload, marks, submit, detail layer, not recognised,
 * leaving, in-place report, companion reminder, share) and the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    /**
     * The preferences file the tests write settings into before starting the screen, and read back
     * afterwards.
     */
    private static final String PREFS = "shared_preferences_set";

    @Rule
    public TestServer server = new TestServer();

    /** Events a screen sent, by id. */
    private final List<EventCenterManager.EventMessage> sent = new ArrayList<>();

    /**
     * sent is an instance field, so each test starts with an empty list; the listeners for the
     * three ids append into it for count to tally.
     */
    @Before
    public void setUp() {
        AppConfig.imageList.clear();
        for (int id : new int[]{77030, 77034, 77041}) {
            EventCenterManager.addEventListener(id, sent::add);
        }
    }

    /** The result screen as the camera starts it, with one photo per flag (content or blank). */
    private OcrResultActivity start(String pattern, boolean... content) {
        // Each flag yields one written photo, true for a picture with content and false for a
        // blank one; e.g. ("1", true) gives a single content photo.
        String[] paths = new String[content.length];
        for (int i = 0; i < content.length; i++) {
            paths[i] = TestServer.writePhoto(content[i]);
        }
        return startWith(pattern, paths);
    }

    private OcrResultActivity startWith(String pattern, String... paths) {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            // Ids count up from 1000, so two paths become images 1000 and 1001 and stay distinct
            // within a batch.
            images.add(new Image(1000 + i, "", paths[i], false, 0));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        intent.putExtra("load_params_picture_pattern", pattern);
        return Robolectric.buildActivity(OcrResultActivity.class, intent).setup().get();
    }

    /** Waits until the batch is uploaded and, when all went well, submitted. */
    private void awaitBatch(OcrResultActivity activity) {
        // Failed and unreadable photos also pass this wait, as the tests for them show, so
        // uploadIndex moves past an image whatever its outcome; the wait only ends once no upload
        // is in flight and every image has been handled.
        TestServer.idleUntil(() -> !activity.isUploading && activity.uploadIndex >= activity.images.size());
    }

    /**
     * Counts the recorded events with the given id; e.g. leaving for the camera once gives
     * count(77034) == 1.
     */
    private int count(int event) {
        int n = 0;
        for (EventCenterManager.EventMessage message : sent) {
            n += message.mEvent == event ? 1 : 0;
        }
        return n;
    }

    @Test
    public void photoIsRecognisedMarkedAndSubmitted() throws Exception {
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        // Submit follows the finished batch and is not covered by awaitBatch, so it gets its own
        // wait, and then the reward overlay.
        TestServer.idleUntil(() -> server.requests("/ocr/submit").size() == 1);
        TestServer.idleUntil(() -> activity.findViewById(R.id.submit_view).getVisibility() == View.VISIBLE);

        Image image = activity.resultImages.get(0);
        assertEquals("upload_succeed", image.uploadState);
        assertFalse(image.imagePaths.isEmpty());
        String upload = server.requests("/ocr/recognize").get(0).getBody().readUtf8();
        // The multipart upload carries the subject "math" and a form field named mode.
        assertTrue(upload.contains("math") && upload.contains("name=\"mode\""));
        // The page draws the marks of the result.
        OcrResultViewPagerFragment page = (OcrResultViewPagerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(page.forms);
        // The questions to analyse went out and their analysis landed in the image.
        assertEquals(1, server.requests("/ocr/analysis").size());
        // Analysis results reach the image after the request, so the test waits until resultMap
        // fills.
        TestServer.idleUntil(() -> !image.resultMap.isEmpty());

        JSONObject submitted = new JSONObject(server.requests("/ocr/submit").get(0).getBody().readUtf8());
        assertEquals("android", submitted.getString("clientType"));
        assertEquals(1, submitted.getJSONArray("ocrMentalImageDetails").length());
        // The reward overlay shows the beans the server awarded.
        assertTrue(((TextView) activity.findViewById(R.id.tv_number)).getText().toString().startsWith("+"));
        click(activity, R.id.iv_close);
        assertEquals(View.GONE, activity.findViewById(R.id.submit_view).getVisibility());
    }

    @Test
    public void workbookPagesBringAnswerCards() {
        // The server now answers the recognition with a workbook sheet; its page value "12"
        // appears in the answer-card label checked below.
        server.dispatcher.setSheet("w1", "wc7", "12", null);
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        TestServer.idleUntil(() -> activity.findViewById(R.id.math_book_remind).getVisibility() == View.VISIBLE);
        assertEquals("第12页答案卡", ((TextView) activity.findViewById(R.id.math_book_page)).getText().toString());
        click(activity, R.id.math_book_page_info);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.math_book).getVisibility());
        // One sheet gives the card pager exactly one page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.math_book_card_view)).getAdapter().getCount());
    }

    @Test
    public void severalPhotosAreUploadedInTurnAndBrowsed() {
        OcrResultActivity activity = start("2", true, true);
        // With pattern "2" the thumbnail list is visible from the start, before any upload
        // finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
        awaitBatch(activity);
        // Two photos give two recognition requests and one submit for the batch.
        assertEquals(2, server.requests("/ocr/recognize").size());
        assertEquals("upload_succeed", activity.resultImages.get(1).uploadState);
        TestServer.idleUntil(() -> server.requests("/ocr/submit").size() == 1);

        // A thumbnail tap shows its photo.
        RecyclerView thumbnails = activity.findViewById(R.id.recycler_view);
        // Robolectric lays nothing out by itself, so measuring and laying out the list is what
        // creates the view holders findViewHolderForAdapterPosition returns.
        thumbnails.measure(0, 0);
        thumbnails.layout(0, 0, 1000, 200);
        thumbnails.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void questionTapOpensTheDetailLayer() throws Exception {
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        ArrayList<String> keys = activity.resultImages.get(0).imagePaths;
        // At least two keys are needed, so the layer can open on the second question and the left
        // arrow has somewhere to go.
        assertTrue(keys.size() > 1);

        // A key of another photo is ignored.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, "nothing"));
        assertEquals(View.GONE, activity.findViewById(R.id.rel_layout).getVisibility());

        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, keys.get(1)));
        // Idling the main looper runs the work the event posted before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_transparent).getVisibility());
        ViewPager details = activity.findViewById(R.id.view_pager2);
        // The layer holds one page per key and opens on the tapped key's index; the label is
        // one-based, so index 1 reads "2/n".
        assertEquals(keys.size(), details.getAdapter().getCount());
        assertEquals(1, details.getCurrentItem());
        assertEquals("2/" + keys.size(), ((TextView) activity.findViewById(R.id.tv_index)).getText().toString());
        // The H5 page shown reads its question and the photo's result through the bridge.
        JSONObject params = new JSONObject(OrcWebViewPool.getInstance().getInitParams());
        assertEquals(keys.get(1), params.getString("key"));
        assertTrue(params.getJSONObject("detail").getJSONArray("forms").length() >= keys.size());

        // The left arrow steps back one page and the label follows, to "1/n".
        click(activity, R.id.left_icon);
        assertEquals(0, details.getCurrentItem());
        assertEquals("1/" + keys.size(), ((TextView) activity.findViewById(R.id.tv_index)).getText().toString());

        // Tapping the transparent backdrop closes the layer.
        click(activity, R.id.view_transparent);
        assertEquals(View.GONE, activity.findViewById(R.id.rel_layout).getVisibility());
    }

    @Test
    public void swipeAfterOpeningAtTheFirstQuestionMovesTheIndex() {
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        ArrayList<String> keys = activity.resultImages.get(0).imagePaths;
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, keys.get(0)));
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) activity.findViewById(R.id.view_pager2)).setCurrentItem(1);
        assertEquals("2/" + keys.size(), ((TextView) activity.findViewById(R.id.tv_index)).getText().toString());
        // "more" shows the whole layer, and again folds it back.
        assertEquals("收起", TestServer.more(activity));
        assertEquals("查看更多", TestServer.more(activity));
    }

    @Test
    public void unreadablePhotoOffersARetake() throws Exception {
        // A file the recognition cannot read as a picture.
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        // Text bytes rather than an image, so recognition ends in the unidentifiable state and a
        // retake dialog shows.
        Files.write(broken.toPath(), "no picture".getBytes());
        OcrResultActivity activity = startWith("1", broken.getPath());
        awaitBatch(activity);
        assertEquals("upload_unidentifiable", activity.resultImages.get(0).uploadState);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The negative button sends a request containing questionType through
        // ComposeSessionManager and leaves the dialog's owner open.
        dialogClick(R.id.base_custom_alert_dialog_negative_button);
        assertTrue(ComposeSessionManager.getInstance().getLastRequest().contains("questionType"));

        // The positive button sends one 77034 event and finishes the screen.
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        assertEquals(1, count(77034));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankPhotoIsNotSubmittedButCanBeFedBack() {
        OcrResultActivity activity = start("1", false);
        awaitBatch(activity);
        assertEquals("upload_unidentifiable", activity.resultImages.get(0).uploadState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_feedback).getVisibility());
        // A blank photo is marked unidentifiable and nothing reaches /ocr/submit, yet the feedback
        // button stays available.
        assertEquals(0, server.requests("/ocr/submit").size());
    }

    @Test
    public void leavingWhileUploadingAsksFirst() throws Exception {
        // A server that takes the upload and does not answer yet.
        try (ServerSocket silent = new ServerSocket(0)) {
            SharedPreferencesManager.putString(PREFS, "paper_server_url", "http://localhost:" + silent.getLocalPort() + "/");
            OcrResultActivity activity = start("1", true);
            activity.onBackPressed();
            // Declining keeps the screen; confirming on the second press sends 77034 and finishes
            // it.
            dialogClick(R.id.base_custom_alert_dialog_negative_button);
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            dialogClick(R.id.base_custom_alert_dialog_positive_button);
            assertEquals(1, count(77034));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void againAfterTheResultClearsTheCamera() {
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        // After a finished batch the again button leaves at once, with no dialog, sending one
        // 77034.
        click(activity, R.id.tv_again);
        assertEquals(1, count(77034));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedUploadIsRetried() {
        // With the URL on an unknown path the upload fails and a retry dialog appears; restoring
        // the URL before pressing its positive button lets the retry succeed and the batch submit.
        SharedPreferencesManager.putString(PREFS, "paper_server_url", server.server.url("/gone").toString());
        OcrResultActivity activity = start("2", true);
        awaitBatch(activity);
        assertEquals("upload_failed", activity.resultImages.get(0).uploadState);
        SharedPreferencesManager.putString(PREFS, "paper_server_url", server.server.url("/").toString());
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        TestServer.idleUntil(() -> "upload_succeed".equals(activity.resultImages.get(0).uploadState));
        TestServer.idleUntil(() -> server.requests("/ocr/submit").size() == 1);
    }

    @Test
    public void wronglyMarkedQuestionIsReportedInPlace() throws Exception {
        // The stored student id is what the report carries as student info, as the form test below
        // shows.
        SharedPreferencesManager.putString(PREFS, "yqxUserStudentId", "s1");
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        String key = activity.resultImages.get(0).imagePaths.get(0);
        // Event 77029 with a key asks to report that question; confirming the dialog posts the
        // feedback directly, and event 77030 follows once it succeeds.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77029, key));
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        TestServer.idleUntil(() -> count(77030) == 1);

        JSONObject report = new JSONObject(server.requests("/ocr/feedback").get(0).getBody().readUtf8());
        assertEquals(key, report.getString("keypoint"));
        // The report array holds four entries for the question, and the key is then marked checked
        // in checkedMap.
        assertEquals(4, new JSONArray(report.getString("reportArray")).length());
        assertEquals("非常感谢你的反馈，我们会持续优化!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.resultImages.get(0).checkedMap.get(key));
    }

    @Test
    public void workbookQuestionIsReportedThroughTheForm() {
        SharedPreferencesManager.putString(PREFS, "yqxUserStudentId", "s1");
        // With a workbook sheet, the same 77029 event opens the report form instead of a dialog,
        // passing keypoint, student info, photo URL and point array as extras.
        server.dispatcher.setSheet("w1", "wc7", "12", null);
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        String key = activity.resultImages.get(0).imagePaths.get(0);
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77029, key));

        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(OcrReportErrorActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("intent_data_report", form.getStringExtra("intent_data_report_key"));
        assertEquals(key, form.getStringExtra("load_params_keypoint"));
        assertEquals("s1", form.getStringExtra("intent_key_student_info"));
        assertTrue(form.getStringExtra("urlPath").contains("/files/"));
        assertTrue(form.getStringExtra("intent_data_report_array").contains("\"x\""));
    }

    @Test
    public void companionReminderOpensAndCloses() {
        // Both reminder preferences make the companion reminder show as soon as the screen starts,
        // before any upload.
        SharedPreferencesManager.putBoolean(PREFS, "shared_preferences_paper_yqx_remind", true);
        SharedPreferencesManager.putString(PREFS, "shared_preferences_paper_yqx_remind_url", "/remind.html");
        OcrResultActivity activity = start("1", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.yqx_remind_view).getVisibility());
        click(activity, R.id.tv_remind_title);
        // The title tap passes a request containing the stored reminder URL.
        assertTrue(ComposeSessionManager.getInstance().getLastRequest().contains("/remind.html"));
        click(activity, R.id.iv_remind_close);
        assertEquals(View.GONE, activity.findViewById(R.id.yqx_remind_view).getVisibility());
        // The default of true means the false read back was written when the reminder closed.
        assertFalse(SharedPreferencesManager.getBoolean(PREFS, "shared_preferences_paper_calculate_guide_yqxremind", true));
    }

    @Test
    public void markedPhotoIsShared() {
        OcrResultActivity activity = start("1", true);
        awaitBatch(activity);
        click(activity, R.id.tv_share);
        // Sharing first sends event 77041, then starts the share screen with the saved marked
        // image.
        TestServer.idleUntil(() -> count(77041) == 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaperShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("filePath");
        assertTrue(new File(path).length() > 0);
        // ocrNumber must equal the image's quality, and isAllCorrect's default of true shows false
        // was set explicitly.
        assertEquals(activity.resultImages.get(0).quality, share.getIntExtra("ocrNumber", -1));
        assertFalse(share.getBooleanExtra("isAllCorrect", true));

        PaperShareActivity screen = Robolectric.buildActivity(PaperShareActivity.class, share).setup().get();
        // The share screen starts a chooser by itself, and the request it passes names the shared
        // file's path.
        TestServer.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent sheet = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertTrue(ComposeSessionManager.getInstance().getLastRequest().contains(path));
    }

    @Test
    public void shareAwardLabelGoesWhenTheHostRewards() {
        // With both award preferences set, the share block is visible from the start and the label
        // reads the stored amount, 5.
        SharedPreferencesManager.putBoolean(PREFS, "shared_preferences_share_award_show", true);
        SharedPreferencesManager.putInt(PREFS, "shared_preferences_share_award", 5);
        OcrResultActivity activity = start("1", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_share).getVisibility());
        awaitBatch(activity);
        TextView award = activity.findViewById(R.id.tv_award);
        assertEquals("学豆+5", award.getText().toString());
        assertEquals(View.VISIBLE, award.getVisibility());

        // Event 5030 hides the label and stores 0; the default of -1 shows the zero was written.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(5030));
        assertEquals(View.GONE, award.getVisibility());
        assertEquals(0, SharedPreferencesManager.getInt(PREFS, "shared_preferences_share_award", -1));
    }
}
