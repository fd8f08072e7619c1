/*
 * Robolectric tests that drive the teacher photo tools from screen to screen, the way the app
 * moves through them. The tools camera is built with the extras the home sends, and each later
 * screen is built from the Intent that the previous Activity recorded. All network traffic goes to
 * the TestServer rule, so tests check what the app sent by reading back recorded requests by path.
 * Tests wait with TestServer.idleUntil on observable states (an upload state, a view's visibility,
 * a recorded request) rather than fixed delays. The camera and its result screen share state, such
 * as the camera's selectedImages, which the tests check across both.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static com.sybelio.library.papercalculaterecognition.TestServer.dialogClick;
import static com.sybelio.library.papercalculaterecognition.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybelio.library.papercalculaterecognition.fragment.TeacherOcrDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrReportErrorActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.PaperShareActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherNoCorrectActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherTPToolsActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherToolsResultActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherWrongTopicActivity;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * Issue 9: the teacher photo tools. The home's camera entry starts the tools camera; its photos are
 * uploaded, marked, counted and submitted on the result screen, where the teacher can change a
 * judgement; the mistakes overview and the still-to-correct page load from the server stand-in; the
 * composition upload.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherToolsTest {

    /**
     * JUnit builds a new test-class instance for each test method, so every test gets its own
     * TestServer, with its own recorded requests and settings.
     */
    @Rule
    public TestServer server = new TestServer();

    @Before
    public void grantCamera() {
        // Granted on the Robolectric application before each test, so the tools camera finds the
        // CAMERA permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The tools camera as the home's camera entry starts it. */
    private static TeacherTPToolsActivity camera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherTPToolsActivity.class);
        // These two extras match the home's camera entry; setup() then runs create, start, resume
        // and makes the camera visible.
        intent.putExtra("number", 10);
        intent.putExtra("homeWorkType", "takePictureTools");
        return Robolectric.buildActivity(TeacherTPToolsActivity.class, intent).setup().get();
    }

    /** Starts the Activity the given one started last, with its Intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent from Robolectric's queue of started
        // Activities, so callers that must still look at it first use peekNextStartedActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class name here makes a wrong screen fail with a clear message instead of
        // failing later at the build.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new screen gets the very Intent the old one sent, so all extras (images,
        // key_pattern, wbCatalogId) reach it unchanged.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The body of the last request to the path, as JSON. */
    private JsonObject lastBody(String path) {
        List<RecordedRequest> requests = server.requests(path);
        // Asserting a non-empty list first turns a missing call into a readable failure instead of
        // an index error.
        assertFalse("no request to " + path, requests.isEmpty());
        // The last request is taken because retries or reloads can record several; readUtf8 drains
        // the okio Buffer, so each recorded body can be read only once.
        return JsonParser.parseString(requests.get(requests.size() - 1).getBody().readUtf8()).getAsJsonObject();
    }

    /** The judgements of a recognition reply's questions. */
    private static int count(String detail, int judge) {
        int n = 0;
        // Judges of [1, 0, 1, 3] give count(..., 1) = 2 and count(..., 0) = 1; a reply without a
        // "forms" array makes getAsJsonArray return null and the loop throw.
        for (JsonElement form : JsonParser.parseString(detail).getAsJsonObject().getAsJsonArray("forms")) {
            n += form.getAsJsonObject().get("judge").getAsInt() == judge ? 1 : 0;
        }
        return n;
    }

    /** The photo page shown on the result screen. */
    private static TeacherOcrDrawPictureFragment page(TeacherToolsResultActivity result) {
        for (Fragment fragment : result.getSupportFragmentManager().getFragments()) {
            // Only a resumed page is returned, so a page that is added but not yet in front is
            // skipped; null means no page is ready, which idleUntil callers treat as "keep
            // waiting".
            if (fragment instanceof TeacherOcrDrawPictureFragment && fragment.isResumed()) {
                return (TeacherOcrDrawPictureFragment) fragment;
            }
        }
        return null;
    }

    /** A result screen with one photo taken in single mode, its upload and submit done. */
    private TeacherToolsResultActivity checkedPhoto() {
        // The photo must be written before the camera opens, because the take-picture tap reads
        // it.
        TestServer.writePhoto(true);
        TeacherTPToolsActivity camera = camera();
        click(camera, R.id.iv_take_picture);
        // Without the multi-mode switch, the tap alone starts the result screen; peek leaves the
        // Intent queued so next() can still take it.
        TestServer.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        TeacherToolsResultActivity result = next(camera, TeacherToolsResultActivity.class);
        // A /teach/submit request is the last step after uploads and recognition, so once it shows
        // up the result screen's images are complete.
        TestServer.idleUntil(() -> !server.requests("/teach/submit").isEmpty());
        return result;
    }

    @Test
    public void photosTakenInMultiModeAreUploadedMarkedCountedAndSubmitted() {
        TestServer.writePhoto(true);
        TeacherTPToolsActivity camera = camera();
        // tv_camera_two switches to multi mode, where photos collect in selectedImages until
        // tv_complete is tapped.
        click(camera, R.id.tv_camera_two);
        click(camera, R.id.iv_take_picture);
        TestServer.idleUntil(() -> camera.selectedImages.size() == 1);
        assertEquals("1", text(camera, R.id.tv_number));
        click(camera, R.id.tv_complete);

        // Peeked, not taken, so next() below can still build the screen from the same Intent.
        Intent intent = shadowOf(camera).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("key_pattern", false));
        TeacherToolsResultActivity result = next(camera, TeacherToolsResultActivity.class);
        TestServer.idleUntil(() -> !server.requests("/teach/submit").isEmpty());

        Image image = result.images.get(0);
        assertEquals("upload_succeed", image.uploadState);
        // The recognition request body must name the "math" subject.
        assertTrue(server.requests("/ocr/recognize").get(0).getBody().readUtf8().contains("math"));
        // counted: right questions into cropLeft, the others to look at into imagePaths
        int right = count(image.errorMessage, 1);
        assertTrue(right > 0);
        assertEquals(right, image.cropLeft);
        assertEquals(right, image.tagList.size());
        // Judges 0, 3 and 4 together must account for every entry in imagePaths, so no question to
        // look at is lost or counted twice.
        assertEquals(count(image.errorMessage, 0) + count(image.errorMessage, 3) + count(image.errorMessage, 4),
                image.imagePaths.size());
        assertEquals("1/1", text(result, R.id.tv_index_top));
        // The two counts are shown joined with no separator: with 5 right and 2 to look at, the
        // view reads "52".
        assertEquals(right + "" + image.imagePaths.size(), text(result, R.id.tv_ocr_number));
        // marked: the page drew the judgements on the photo
        TestServer.idleUntil(() -> page(result) != null && page(result).getDrawnBitmap() != null);
        // submitted
        JsonArray details = lastBody("/teach/submit").getAsJsonArray("ocrMentalImageDetails");
        // One photo taken gives exactly one image detail in the submit body.
        assertEquals(1, details.size());
    }

    @Test
    public void theTeacherChangesAJudgementOnTheDetailLayer() throws Exception {
        TeacherToolsResultActivity result = checkedPhoto();
        Image image = result.images.get(0);
        // The first entry of imagePaths is a question not judged right, so judging it right must
        // change the counts.
        String key = image.imagePaths.get(0);
        int right = image.cropLeft;
        // a tap on the question opens the detail layer
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, key));
        settle();
        assertEquals(View.VISIBLE, result.findViewById(R.id.rel_layout).getVisibility());

        // the H5 page reports the teacher's judgement "right"
        JSONObject judge = new JSONObject().put("questionId", key).put("teaJudge", "1").put("judgeType", "2");
        // The judgement is sent as a JSON string, just as the H5 page posts it.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77044, judge.toString()));
        // The test waits until the server's reply has been written into the image's errorMessage,
        // which happens after the /teacher/judge request.
        TestServer.idleUntil(() -> image.errorMessage.contains("teaJudge"));
        JsonObject sent = lastBody("/teacher/judge");
        assertEquals(key, sent.get("questionId").getAsString());
        assertEquals("1", sent.get("teaJudge").getAsString());
        assertEquals(JsonParser.parseString(image.errorMessage).getAsJsonObject().get("img_url").getAsString(),
                sent.get("imgUrl").getAsString());
        // The right count rises at once, for example from 4 to 5, while the lists below change
        // only when the layer closes.
        assertEquals(right + 1, image.cropLeft);

        // closing the layer moves the question to the right ones
        click(result, R.id.view_transparent);
        settle();
        assertEquals(View.GONE, result.findViewById(R.id.rel_layout).getVisibility());
        assertTrue(image.tagList.contains(key));
        assertFalse(image.imagePaths.contains(key));
    }

    @Test
    public void theCheckedPhotoIsSharedAndAgainEmptiesTheCamera() {
        // Set before the flow, so the result screen runs with this setting on when the share panel
        // is checked.
        SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_share_award_show", true);
        TestServer.writePhoto(true);
        TeacherTPToolsActivity camera = camera();
        click(camera, R.id.iv_take_picture);
        TestServer.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        TeacherToolsResultActivity result = next(camera, TeacherToolsResultActivity.class);
        TestServer.idleUntil(() -> !server.requests("/teach/submit").isEmpty());
        // fl_share is checked only once the page has drawn its marked bitmap.
        TestServer.idleUntil(() -> page(result) != null && page(result).getDrawnBitmap() != null);
        assertEquals(View.VISIBLE, result.findViewById(R.id.fl_share).getVisibility());

        click(result, R.id.tv_share);
        Intent share = shadowOf(result).getNextStartedActivity();
        assertEquals(PaperShareActivity.class.getName(), share.getComponent().getClassName());
        // The shared file must exist with content, so the marked picture was written to disk
        // before sharing.
        assertTrue(new File(share.getStringExtra("filePath")).length() > 0);
        // ocrNumber carries the image's quality field unchanged.
        assertEquals(result.images.get(0).quality, share.getIntExtra("ocrNumber", -1));

        click(result, R.id.tv_feedback);
        Intent feedback = shadowOf(result).getNextStartedActivity();
        assertEquals(OcrReportErrorActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("intent_data_feedback", feedback.getStringExtra("intent_data_report_key"));

        // The camera Activity is still alive here, which lets the test see that tv_again clears
        // the camera's selection as well as closing the result screen.
        assertEquals(1, camera.selectedImages.size());
        click(result, R.id.tv_again);
        assertTrue(result.isFinishing());
        assertTrue(camera.selectedImages.isEmpty());
    }

    @Test
    public void leavingDuringTheUploadAsksFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherToolsResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", photos(1));
        // not yet shown: the upload has not come back
        TeacherToolsResultActivity result = Robolectric.buildActivity(TeacherToolsResultActivity.class, intent)
                .create().start().resume().get();
        result.onBackPressed();
        // The first back press only asks; the screen closes after the dialog's positive button.
        assertFalse(result.isFinishing());
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        assertTrue(result.isFinishing());
    }

    @Test
    public void everyFailedUploadIsRetried() {
        // The real server address is saved so it can be restored for the retry.
        String url = SharedPreferencesManager.getString("shared_preferences_set", "paper_server_url", "");
        // Pointing uploads at an unused path on the same server makes both uploads fail without
        // changing anything else.
        SharedPreferencesManager.putString("shared_preferences_set", "paper_server_url", server.server.url("/gone").toString());
        TeacherToolsResultActivity result = resultScreen(photos(2));
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("upload_failed", result.images.get(0).uploadState);
        assertEquals("upload_failed", result.images.get(1).uploadState);

        // The address must be restored before the positive tap, or the retry would fail again.
        SharedPreferencesManager.putString("shared_preferences_set", "paper_server_url", url);
        // The positive button retries every failed image, and both then upload and are submitted
        // together.
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        TestServer.idleUntil(() -> !server.requests("/teach/submit").isEmpty());
        assertEquals("upload_succeed", result.images.get(0).uploadState);
        assertEquals("upload_succeed", result.images.get(1).uploadState);
        assertEquals(2, lastBody("/teach/submit").getAsJsonArray("ocrMentalImageDetails").size());
    }

    @Test
    public void aBlankPhotoIsRefusedByTheCamera() {
        // writePhoto(false) writes a photo the camera refuses.
        TestServer.writePhoto(false);
        TeacherTPToolsActivity camera = camera();
        click(camera, R.id.iv_take_picture);
        // The dialog alone isn't enough to wait for; loading_view must also be gone, so the photo
        // check has fully finished.
        TestServer.idleUntil(() -> camera.findViewById(R.id.loading_view).getVisibility() == View.GONE
                && ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(camera.selectedImages.isEmpty());
        // A refused photo starts no result screen.
        assertNull(shadowOf(camera).getNextStartedActivity());

        // from the album (multi mode): the usable photo is kept, the blank one counted
        click(camera, R.id.tv_camera_two);
        ArrayList<Image> chosen = photos(1);
        chosen.add(new Image(200, "", TestServer.writePhoto(false), false, 0));
        // Event 77019 hands the album's choice to the camera in multi mode.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77019, chosen));
        TestServer.idleUntil(() -> camera.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(1, camera.selectedImages.size());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.base_alert_title_text);
        // The refusal dialog's title begins with how many photos were refused, here 1.
        assertTrue(title.getText().toString().startsWith("1"));
    }

    @Test
    public void theMistakesOverviewAndTheStillToCorrectPageLoadFromTheServer() {
        // a checked photo of workbook w1, lesson c1, page 3 is on the server
        server.dispatcher.setSheet("w1", "c1", "3", null);
        checkedPhoto();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherWrongTopicActivity.class);
        // These ids match the setSheet call above, so the overview's request hits that sheet.
        intent.putExtra("load_params", "{\"analyParam\":{\"workbookId\":\"w1\",\"index\":0,"
                + "\"pageIds\":[{\"pageNum\":\"3\",\"wbCatalogId\":\"c1\"}]}}");
        ActivityController<TeacherWrongTopicActivity> overview = Robolectric.buildActivity(TeacherWrongTopicActivity.class, intent).setup();
        // con_title_info becomes visible only when the overview's load has finished.
        TestServer.idleUntil(() -> overview.get().findViewById(R.id.con_title_info).getVisibility() == View.VISIBLE);
        assertTrue(text(overview.get(), R.id.tv_result).startsWith("1"));
        // the page's two unsure questions are still to be judged
        assertEquals("2", text(overview.get(), R.id.tv_correct));
        click(overview.get(), R.id.tv_print);
        // Print sends a compose request naming the mistakes-book page with the workbook id.
        assertTrue(ComposeSessionManager.getInstance().getLastRequest().contains("mistakesBook.vhtml {\"workbookId\":\"w1\"}"));

        click(overview.get(), R.id.tv_correct);
        Intent start = shadowOf(overview.get()).peekNextStartedActivity();
        // The still-to-correct page receives the catalog id from load_params.
        assertEquals("c1", start.getStringExtra("wbCatalogId"));
        TeacherNoCorrectActivity toCorrect = next(overview.get(), TeacherNoCorrectActivity.class);
        // The test waits for both the image list and the /ocr/analysis request before the counts
        // below are read.
        TestServer.idleUntil(() -> toCorrect.images.size() == 1 && !server.requests("/ocr/analysis").isEmpty());
        assertEquals("1/1", text(toCorrect, R.id.tv_index_top));
        assertEquals("2", text(toCorrect, R.id.tv_ocr_number));
        assertEquals(View.VISIBLE, toCorrect.findViewById(R.id.tv_look_topic).getVisibility());
        // the button goes to the first question still to judge
        click(toCorrect, R.id.tv_look_topic);
        settle();
        assertEquals(View.VISIBLE, toCorrect.findViewById(R.id.rel_layout).getVisibility());

        // back: the overview loads again
        int loads = server.requests("/teacher/wrong-topic/page").size();
        toCorrect.onBackPressed();
        // pause() then resume() on the overview's controller brings it back to the front, as
        // returning from the still-to-correct page does.
        overview.pause().resume();
        TestServer.idleUntil(() -> server.requests("/teacher/wrong-topic/page").size() > loads);
    }

    /** Runs the main looper for a second (layer animations). */
    private static void settle() {
        // idleFor moves Robolectric's main-looper clock ahead one second and runs what falls due,
        // so a layer's show or hide animation finishes before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ArrayList<Image> photos(int count) {
        // Each image gets its own freshly written usable photo and ids counting up from 100, so
        // photos(2) gives ids 100 and 101.
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            images.add(new Image(100 + i, "", TestServer.writePhoto(true), false, 0));
        }
        return images;
    }

    /** The result screen as the tools camera starts it in multi mode. */
    private static TeacherToolsResultActivity resultScreen(ArrayList<Image> images) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherToolsResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        // key_pattern true is the multi-mode flag that the camera's tv_complete sends.
        intent.putExtra("key_pattern", true);
        return Robolectric.buildActivity(TeacherToolsResultActivity.class, intent).setup().get();
    }

}
