/*
 * Tests the record list (RecordActivity) and the record preview (RecordPreviewActivity) against
 * the TestServer rule's MockWebServer. Records are made first, as another client would:
 * recognize() posts a photo to /ocr/recognize, and saveChecks submits each result to /ocr/submit
 * under a student id, so the later /ocr/record/list answers hold them. Screens are then built, the
 * list's RecordAdapter is unwrapped from its header wrapper, rows are clicked, and the started
 * Intents and recorded request bodies are checked. A student app key and login id are set before
 * each test and the key is reset after; some tests move the screens to a failing address by
 * rewriting paper_server_url in the same preferences.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.bean.RecordBean;
import com.sybelio.library.papercalculaterecognition.fragment.OcrResultPreviewFragment;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrReportErrorActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.PaperShareActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.RecordActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.RecordPreviewActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherTPToolsActivity;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.RecordAdapter;
import com.sybelio.library.papercalculaterecognition.view.OnLoadListener;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.library.papercalculaterecognition.view.PullToRefrushFrameLayout;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Issue 8: the record list (J22) and the record preview (J23), with their report, feedback and share.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Preferences file used through SharedPreferencesManager; the tests write the login user, the
     * server address and the share-award flags into it.
     */
    private static final String PREFS = "shared_preferences_set";

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void student() {
        // "s1" matches the studentId that saveChecks submits under, and it is checked in the list
        // request and the question report.
        BaseAppInfoConfig.setAppKey("17Student");
        SharedPreferencesManager.putString(PREFS, "login_user_id", "s1");
    }

    @After
    public void resetApp() {
        // previewRules switches to the teacher key; resetting here keeps it from carrying into
        // later tests.
        BaseAppInfoConfig.setAppKey("17Student");
    }

    // ---- the host's and the server's part: checks saved earlier ----

    /** POSTs to the server stand-in as another client would; its JSON reply. */
    static JsonObject post(TestServer server, String path, RequestBody body) throws IOException {
        // A separate synchronous client, so setup calls finish before any screen is built;
        // try-with-resources closes the response.
        Request request = new Request.Builder().url(server.server.url(path)).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The reply must be a JSON object, or parsing throws and the test errors.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    static RequestBody json(JsonObject body) {
        return RequestBody.create(MediaType.get("application/json"), body.toString());
    }

    /** The recognition result of a photo with handwriting, as the upload gets it. */
    static JsonObject recognize(TestServer server) throws IOException {
        // The handwritten photo is read into memory and sent as the single "image" part of a
        // multipart form.
        byte[] photo = Files.readAllBytes(Paths.get(TestServer.writePhoto(true)));
        return post(server, "/ocr/recognize", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", "photo.jpg", RequestBody.create(MediaType.get("image/jpeg"), photo)).build());
    }

    /** Saves count checks of the student, as the result screen submits them. */
    private void saveChecks(String studentId, int count) throws IOException {
        // Each round runs one recognition and submits its result as a one-element
        // ocrMentalImageDetails array, so count rounds give count records, e.g. 25 for the paging
        // test.
        for (int i = 0; i < count; i++) {
            JsonArray details = new JsonArray();
            details.add(recognize(server));
            JsonObject body = new JsonObject();
            body.addProperty("studentId", studentId);
            body.add("ocrMentalImageDetails", details);
            post(server, "/ocr/submit", json(body));
        }
    }

    // ---- screens ----

    private static RecordActivity openRecords() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // Runs work posted to the main looper during setup before the first fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static ListView list(FragmentActivity activity) {
        // The pull-to-refresh layout wraps the ListView; getRefreshableView returns the inner
        // list.
        return ((PullToRefrushFrameLayout) fragment(activity).getView().findViewById(R.id.primary_teacher_homework_list))
                .getRefreshableView();
    }

    private static RecordAdapter adapter(FragmentActivity activity) {
        // The list has header or footer views, so its adapter is a HeaderViewListAdapter. The
        // RecordAdapter inside counts date header rows and records, while getDataList holds only
        // the records.
        return (RecordAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    private static void click(View view) {
        view.performClick();
        // Runs handlers the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets replies already on their way arrive. */
    private static void settle() {
        // Waits 500 ms of wall time, idling every 10 ms, so replies of background calls arriving
        // meanwhile are delivered; unlike idleUntil it waits for no condition.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The list body of the last record-list request. */
    private JsonObject lastListRequest() {
        List<RecordedRequest> lists = server.requests("/ocr/record/list");
        // Takes the newest list request; its JSON body carries fields such as pageIndex and
        // studentId.
        return JsonParser.parseString(lists.get(lists.size() - 1).getBody().clone().readUtf8()).getAsJsonObject();
    }

    /** Opens the records, waits for the first page and taps the record at list row. */
    private RecordPreviewActivity openPreview(int row) {
        RecordActivity records = openRecords();
        TestServer.idleUntil(() -> adapter(records).getCount() > 0);
        // getView builds a fresh row for the adapter position, where the date header is row 0, and
        // the click goes to that row.
        click(adapter(records).getView(row, null, list(records)));
        Intent intent = shadowOf(records).getNextStartedActivity();
        assertEquals(RecordPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the Intent the list started, so the preview gets the extras of a real launch.
        return Robolectric.buildActivity(RecordPreviewActivity.class, intent).setup().get();
    }

    /** Whether the record page shown has its photo downloaded and marked. */
    private static boolean pageShown(RecordPreviewActivity preview) {
        for (Fragment page : preview.getSupportFragmentManager().getFragments()) {
            // The page on screen is the OcrResultPreviewFragment with the visible hint; hasImage
            // turns true once its photo is downloaded and drawn.
            if (page instanceof OcrResultPreviewFragment && page.getUserVisibleHint()) {
                return ((OcrResultPreviewFragment) page).scaleImageView.hasImage();
            }
        }
        return false;
    }

    // ---- J22 ----

    @Test
    public void recordListLoadsByDayAndPages() throws IOException {
        // Twenty-five records: one full page of 20 and five more.
        saveChecks("s1", 25);
        RecordActivity records = openRecords();
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 20);
        // All of today's checks under one date header.
        assertEquals(21, adapter(records).getCount());
        assertEquals(1, lastListRequest().get("pageIndex").getAsInt());
        assertEquals("s1", lastListRequest().get("studentId").getAsString());

        // The end of the list asks for the next page.
        ((OnLoadListener) fragment(records)).loadPage(2, 2);
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 25);
        assertEquals(2, lastListRequest().get("pageIndex").getAsInt());
        // 25 records + the same header = 26, so the new records join the existing date group.
        assertEquals(26, adapter(records).getCount());
    }

    @Test
    public void deleteModeRemovesTheCheckedRecordOnTheServer() throws IOException {
        saveChecks("s1", 3);
        RecordActivity records = openRecords();
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 3);
        PaperCommonHeaderView header = records.findViewById(R.id.header_view);
        // The header's right view switches the list to delete mode.
        click(header.getRightView());
        assertEquals(View.VISIBLE, fragment(records).getView().findViewById(R.id.rl_layout).getVisibility());

        // Row 0 is the date header, so row 1 is the newest record.
        View row = adapter(records).getView(1, null, list(records));
        View check = row.findViewById(R.id.cb_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        click(check);
        // The ticked record's id is kept to check the request and the list afterwards.
        String id = ((RecordBean.ProcessListBean) adapter(records).getItem(1)).id;

        click(fragment(records).getView().findViewById(R.id.tv_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.base_custom_alert_dialog_positive_button));
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 2);
        JsonObject delete = JsonParser.parseString(server.requests("/ocr/record/delete").get(0).getBody().clone().readUtf8()).getAsJsonObject();
        // Ids are each followed by a comma, so one record gives "id,".
        assertEquals(id + ",", delete.get("ids").getAsString());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        for (Object record : adapter(records).getDataList()) {
            assertFalse(id.equals(((RecordBean.ProcessListBean) record).id));
        }
    }

    @Test
    public void emptyListOffersTheCamera() {
        // Registers a camera, as the retry below leads to the camera screen.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RecordActivity records = openRecords();
        View abnormal = fragment(records).getView().findViewById(R.id.layout_abnormal);
        TestServer.idleUntil(() -> abnormal.getVisibility() == View.VISIBLE);
        assertEquals("还没有检查过练习哦～", ((TextView) fragment(records).getView().findViewById(R.id.tv_info)).getText().toString());
        // 77031: nothing to delete.
        assertEquals(View.GONE, ((PaperCommonHeaderView) records.findViewById(R.id.header_view)).getRightView().getVisibility());

        // In the empty state, retry opens the camera and closes the list.
        click(fragment(records).getView().findViewById(R.id.tv_retry));
        assertEquals(TakePictureActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());
        assertTrue(records.isFinishing());
    }

    @Test
    public void failedLoadsAreAskedAgain() throws IOException {
        // Twenty-one checks, so the second page holds exactly one record.
        saveChecks("s1", 21);
        String url = server.server.url("/").toString();
        // List requests now go to /gone/ocr/record/list; the test expects them to fail, which
        // shows the network-error text.
        SharedPreferencesManager.putString(PREFS, "paper_server_url", server.server.url("/gone").toString());
        RecordActivity records = openRecords();
        View fragmentView = fragment(records).getView();
        TestServer.idleUntil(() -> fragmentView.findViewById(R.id.layout_abnormal).getVisibility() == View.VISIBLE);
        assertEquals("网络异常", ((TextView) fragmentView.findViewById(R.id.tv_info)).getText().toString());

        SharedPreferencesManager.putString(PREFS, "paper_server_url", url);
        // With the address restored, retry reloads the first page.
        click(fragmentView.findViewById(R.id.tv_retry));
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 20);

        // A failed next page is the page asked for again.
        SharedPreferencesManager.putString(PREFS, "paper_server_url", server.server.url("/gone").toString());
        ((OnLoadListener) fragment(records)).loadPage(2, 2);
        // Two requests at /gone: the initial load and this page; awaited so the failing page has
        // gone out before the address is switched back.
        TestServer.idleUntil(() -> server.requests("/gone/ocr/record/list").size() == 2);
        // Lets the failed reply arrive and be handled before the working address returns.
        settle();
        SharedPreferencesManager.putString(PREFS, "paper_server_url", url);
        ((OnLoadListener) fragment(records)).loadPage(2, 2);
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 21);
        // The page asked for again is still page 2, not 3.
        assertEquals(2, lastListRequest().get("pageIndex").getAsInt());
    }

    @Test
    public void emptyNextPageEndsTheList() throws IOException {
        // Exactly one full page.
        saveChecks("s1", 20);
        RecordActivity records = openRecords();
        TestServer.idleUntil(() -> adapter(records).getDataList().size() == 20);
        // The server answers the next page with an empty body.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        ((OnLoadListener) fragment(records)).loadPage(2, 2);
        TestServer.idleUntil(() -> "暂无更多数据".equals(ShadowToast.getTextOfLatestToast()));
        // The empty page adds nothing to the 20 records.
        assertEquals(20, adapter(records).getDataList().size());
    }

    // ---- J23 ----

    @Test
    public void recordOpensItsPreviewWithPanelReportFeedbackAndShare() throws IOException {
        // Two checks; the list shows the newer one first.
        saveChecks("s1", 2);
        RecordPreviewActivity preview = openPreview(2);
        // Row 2 is the older check, the second of the list.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.view_pager)).getCurrentItem());
        TestServer.idleUntil(() -> pageShown(preview));
        // A no-result event of an upload elsewhere leaves the record pages alone.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));

        // A tap on a wrong question opens the detail panel at it.
        JsonObject detail = JsonParser.parseString(server.requests("/ocr/submit").get(0).getBody().clone().readUtf8())
                .getAsJsonObject().getAsJsonArray("ocrMentalImageDetails").get(0).getAsJsonObject();
        // The keypoint of forms[1] names the question tapped and reported below.
        String wrongKey = detail.getAsJsonArray("forms").get(1).getAsJsonObject().get("keypoint").getAsString();
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, wrongKey));
        // Runs the panel's reaction before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rel_layout).getVisibility());
        // The panel opens at the tapped question, numbered from 1.
        assertTrue(text(preview, R.id.tv_index).startsWith("1/"));
        assertTrue(((ViewPager) preview.findViewById(R.id.view_pager2)).getAdapter().getCount() > 1);
        // "more" shows the whole panel, and again folds it back.
        assertEquals("收起", TestServer.more(preview));
        assertEquals("查看更多", TestServer.more(preview));

        // Report it (the detail page sends 77029): confirm, and the server gets the question.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77029, wrongKey));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.base_custom_alert_dialog_positive_button));
        // The report goes out asynchronously; exactly one is awaited.
        TestServer.idleUntil(() -> server.requests("/ocr/feedback").size() == 1);
        JsonObject report = JsonParser.parseString(server.requests("/ocr/feedback").get(0).getBody().clone().readUtf8()).getAsJsonObject();
        assertEquals(wrongKey, report.get("keypoint").getAsString());
        assertEquals("s1", report.get("studentInfo").getAsString());
        TestServer.idleUntil(() -> "非常感谢你的反馈，我们会持续优化!".equals(ShadowToast.getTextOfLatestToast()));

        // Feedback on the record.
        click(preview.findViewById(R.id.tv_feedback));
        Intent feedback = shadowOf(preview).getNextStartedActivity();
        assertEquals(OcrReportErrorActivity.class.getName(), feedback.getComponent().getClassName());
        // intent_data_report_key tells the report screen which form to show; the question report
        // in previewRules passes another value.
        assertEquals("intent_data_feedback", feedback.getStringExtra("intent_data_report_key"));

        // Share the marked photo.
        click(preview.findViewById(R.id.tv_share));
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(PaperShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("filePath").endsWith(".jpg"));
        // The share Intent carries the number from the submitted detail.
        assertEquals(detail.get("number").getAsInt(), share.getIntExtra("ocrNumber", -1));
    }

    @Test
    public void previewRules() throws IOException {
        // A record of another service type opens the report form instead of the dialog.
        server.dispatcher.setSheet("w1", "wc1", "3", null);
        saveChecks("s1", 1);
        SharedPreferencesManager.putInt(PREFS, "shared_preferences_share_award", 5);
        // With the award display off, the award label stays hidden.
        SharedPreferencesManager.putBoolean(PREFS, "shared_preferences_share_award_show", false);
        RecordPreviewActivity preview = openPreview(1);
        // The award label waits for the share award to be on; the answer card of the page shows at once.
        assertEquals(View.GONE, preview.findViewById(R.id.tv_award).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.math_book_remind).getVisibility());
        assertTrue(text(preview, R.id.math_book_page).contains("3"));

        // The keypoint of forms[1] of the only submitted check.
        String key = JsonParser.parseString(server.requests("/ocr/submit").get(0).getBody().clone().readUtf8()).getAsJsonObject()
                .getAsJsonArray("ocrMentalImageDetails").get(0).getAsJsonObject()
                .getAsJsonArray("forms").get(1).getAsJsonObject().get("keypoint").getAsString();
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77029, key));
        // For this record the report event starts the report screen directly, with no dialog to
        // confirm.
        Intent report = shadowOf(preview).getNextStartedActivity();
        assertEquals(OcrReportErrorActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("intent_data_report", report.getStringExtra("intent_data_report_key"));
        assertEquals(key, report.getStringExtra("load_params_keypoint"));
        // The passed question list has four entries for this record.
        assertEquals(4, JsonParser.parseString(report.getStringExtra("intent_data_report_array")).getAsJsonArray().size());

        // Check again: the student app's camera; the teacher app's tools.
        click(preview.findViewById(R.id.tv_again));
        Intent again = shadowOf(preview).getNextStartedActivity();
        assertEquals(TakePictureActivity.class.getName(), again.getComponent().getClassName());
        // The camera is started with a number extra of 10, and the preview closes.
        assertEquals(10, again.getIntExtra("number", 0));
        assertTrue(preview.isFinishing());

        // Switches to the teacher app and turns the award display on.
        BaseAppInfoConfig.setAppKey("17Teacher");
        SharedPreferencesManager.putBoolean(PREFS, "shared_preferences_share_award_show", true);
        // The same saved record is opened again through a new list screen.
        RecordPreviewActivity teacher = openPreview(1);
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.tv_award).getVisibility());
        click(teacher.findViewById(R.id.tv_again));
        Intent tools = shadowOf(teacher).getNextStartedActivity();
        assertEquals(TeacherTPToolsActivity.class.getName(), tools.getComponent().getClassName());
        // The teacher app opens its tools screen with the takePictureTools type.
        assertEquals("takePictureTools", tools.getStringExtra("homeWorkType"));
    }
}
