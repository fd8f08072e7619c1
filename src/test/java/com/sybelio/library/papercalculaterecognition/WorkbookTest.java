/*
 * Exercises workbook checking end to end under Robolectric against the mock homework server.
 * Student runs set the login id and the host book with setBook, script one sheet, open
 * OcrTeachResultActivity through resultScreen and submit. Teacher runs then switch the app key to
 * 17Teacher and open the review, report or camera screens with a teacherOcrBook JSON built by
 * teacherBook or classBook. Pages submitted earlier in a test come back to these teacher screens
 * from the same server. Events are delivered synchronously through send, and resetHost restores
 * the student app key and clears the book after every test.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.dialogClick;
import static com.sybelio.library.papercalculaterecognition.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.bean.OcrBookDataBean;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.fragment.CompletionVPAnalyzeFragment;
import com.sybelio.library.papercalculaterecognition.fragment.CompletionVPImageFragment;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrReportErrorActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachPreImageActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachPreviewActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachResultActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeacherCompletionActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeacherTeachPreviewActivity;
import com.sybelio.library.papercalculaterecognition.teach.TeaAssistantsTakePicActivity;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.GsonUtils;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Issue 10: workbook checking. A workbook page is recognised and submitted (the book data set by the
 * host), the submitted page is previewed with its reward, a teacher reviews a student's pages and
 * changes a judgement, and the class report goes page by page with its question layer.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {

    /**
     * Gives each test a fresh server whose URL is stored in preferences; its after step clears the
     * event listeners the screens register.
     */
    @Rule
    public TestServer server = new TestServer();

    @After
    public void resetHost() {
        // The app key and the book data live outside the test instance, so they are put back after
        // every test, including failed ones.
        BaseAppInfoConfig.setAppKey("17Student");
        AppStyleManager.getInstance().setBookData(null);
    }

    /** The host's current workbook: book w1, lesson page wcId, section s1. */
    private static OcrBookDataBean setBook(String wcId) {
        OcrBookDataBean book = new OcrBookDataBean();
        book.bookId = "w1";
        book.wcId = wcId;
        book.subject = "math";
        // add() relies on the new bean already having a sectionId list;
        // workbookPageIsSubmittedAndPreviewed expects it to be exactly [s1] after the submit.
        book.sectionId.add("s1");
        AppStyleManager.getInstance().setBookData(book);
        return book;
    }

    /** The workbook result screen as the camera in "ocrBook" mode starts it, with one photo. */
    private static OcrTeachResultActivity resultScreen() {
        ArrayList<Image> images = new ArrayList<>();
        // The image id comes from the current time, and each call writes a new photo file that the
        // upload reads.
        images.add(new Image(System.currentTimeMillis(), "", TestServer.writePhoto(true), false, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrTeachResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        intent.putExtra("load_params_picture_pattern", "1");
        final OcrTeachResultActivity activity = Robolectric.buildActivity(OcrTeachResultActivity.class, intent).setup().get();
        // Waits only for the recognise upload; workbookPageRules shows the state reaches
        // upload_succeed even when the page is then rejected.
        TestServer.idleUntil(() -> "upload_succeed".equals(activity.images.get(0).uploadState));
        return activity;
    }

    /** A student (login) photographs page wcId (number pageNum) of section s1 and submits it. */
    private void submitPage(String studentId, String wcId, String pageNum) {
        // The login id becomes the studentId of the submit body.
        SharedPreferencesManager.putString("shared_preferences_set", "login_user_id", studentId);
        setBook(wcId);
        // Here the fourth argument is the student id, so each submitted page is tied to that
        // student.
        server.dispatcher.setSheet("w1", wcId, pageNum, studentId);
        OcrTeachResultActivity result = resultScreen();
        result.findViewById(R.id.tv_submit).performClick();
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        // The result screen finishes once the submit returns, which is what the wait checks.
        TestServer.idleUntil(result::isFinishing);
    }

    /** The host's JSON of a class's students in section s1, the current one studentId. */
    private static JsonObject teacherBook(String studentId) {
        // JsonParser.parseString is lenient, so unquoted keys and single quotes are accepted; the
        // class has stu1 (A) and stu2 (B) in section s1.
        JsonObject book = JsonParser.parseString("{sectionId:['s1'], isShowTakePicture:false, subject:'math',"
                + " studentList:[{studentId:'stu1', studentName:'A'}, {studentId:'stu2', studentName:'B'}]}").getAsJsonObject();
        // studentId chooses which student the teacher screens show first.
        book.addProperty("studentId", studentId);
        return book;
    }

    private static <T extends Activity> T start(Class<T> type, String teacherOcrBook) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("teacherOcrBook", teacherOcrBook);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Posts to the server stand-in directly (test data a teacher set elsewhere). */
    private void post(String path, String json) throws IOException {
        // Bypasses the app, and the request still shows up in the rule's request log; the response
        // is closed to release the connection.
        new OkHttpClient().newCall(new Request.Builder().url(server.server.url(path))
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    private static void send(int event, Object payload) {
        // synSendEvent delivers right away, and the idle runs whatever the listeners post, so
        // assertions right after see the result.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(event, payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J34, J35: the page photo of the current lesson is recognised, submitted and shown with its reward. */
    @Test
    public void workbookPageIsSubmittedAndPreviewed() {
        SharedPreferencesManager.putString("shared_preferences_set", "login_user_id", "stu1");
        OcrBookDataBean book = setBook("p1");
        // Book w1 and page p1 match the host book, so the page is accepted and can be submitted.
        server.dispatcher.setSheet("w1", "p1", "3", "n1");
        OcrTeachResultActivity result = resultScreen();
        // 12 questions of which two (judge 3) are unfinished.
        assertEquals("已识别12题,2题未完成", text(result, R.id.tv_ocr_info));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tv_submit).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.rel_remind).getVisibility());

        result.findViewById(R.id.tv_submit).performClick();
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        TestServer.idleUntil(result::isFinishing);
        // studentId comes from the login id and sectionId from the book's first section.
        JsonObject submitted = JsonParser.parseString(server.requests("/teach/submit").get(0).getBody().readUtf8()).getAsJsonObject();
        assertEquals("stu1", submitted.get("studentId").getAsString());
        assertEquals("s1", submitted.get("sectionId").getAsString());
        // The submit leaves the book bean's lesson page and sections as they were.
        assertEquals("p1", book.wcId);
        assertEquals(Arrays.asList("s1"), book.sectionId);

        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(OcrTeachPreviewActivity.class.getName(), next.getComponent().getClassName());
        // The reward number travels to the preview as a string extra.
        assertEquals("5", next.getStringExtra("rewardNum"));
        OcrTeachPreviewActivity preview = Robolectric.buildActivity(OcrTeachPreviewActivity.class, next).setup().get();
        // The reward dialog is shown as soon as the preview is built.
        assertEquals("Reward", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.base_alert_title_text)).getText().toString());
        // Pages load in the background; the preview then holds exactly the one submitted page.
        TestServer.idleUntil(() -> preview.getBeans().size() == 1);
        assertEquals("1/1", text(preview, R.id.tv_index_top));
        assertEquals("已识别12题,2题未完成", text(preview, R.id.tv_ocr_info));
    }

    /** J36: a teacher reviews a student's pages, opens a question, changes a judgement and goes to the next student. */
    @Test
    public void teacherReviewsStudentPagesAndChangesJudgement() {
        // Both students submit page p1 with number 3, so the review has one page for each.
        submitPage("stu1", "p1", "3");
        submitPage("stu2", "p1", "3");
        BaseAppInfoConfig.setAppKey("17Teacher");
        OcrTeacherTeachPreviewActivity preview = start(OcrTeacherTeachPreviewActivity.class, teacherBook("stu1").toString());
        TestServer.idleUntil(() -> preview.getBeans().size() == 1);
        assertEquals("1/1", text(preview, R.id.tv_index_top));
        // A(1/2) marks the first of two students; B is offered on the right, and the left name is
        // hidden because there is no student before stu1.
        assertEquals("A(1/2)", text(preview, R.id.tv_select_name));
        assertEquals("B", text(preview, R.id.tv_right_name));
        assertEquals(View.GONE, preview.findViewById(R.id.tv_left_name).getVisibility());
        // Wrong (judge 0) and unfinished (judge 3) questions are to be reviewed: 3 + 2.
        assertEquals(5, preview.reviewCount);

        // A question tapped on the page opens the detail layer at it.
        send(77022, KeypointUtils.buildKey(1, "p1_1"));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rel_layout).getVisibility());
        // buildKey(1, ...) points at form index 1, shown 1-based as 2 of the page's 12 questions.
        assertEquals("2/12", text(preview, R.id.tv_index));
        assertEquals(12, ((ViewPager) preview.findViewById(R.id.view_pager2)).getAdapter().getCount());
        // "more" shows the whole layer, and again folds it back
        assertEquals("收起", TestServer.more(preview));
        assertEquals("查看更多", TestServer.more(preview));

        // The H5 judge page marks the wrong question right.
        send(77044, "{questionId:'p1_1', judgeType:'1', teaJudge:'1'}");
        // The change is also sent to /teacher/judge, and the count to review drops from 5 to 4.
        TestServer.idleUntil(() -> "1".equals(preview.getCurrentBean().forms.get(1).teaJudge));
        assertEquals(4, preview.reviewCount);
        JsonObject judged = JsonParser.parseString(server.requests("/teacher/judge").get(0).getBody().readUtf8()).getAsJsonObject();
        assertEquals("stu1", judged.get("studentId").getAsString());
        assertEquals("p1", judged.get("pageId").getAsString());

        // Switching to stu2 loads that student's page, whose own count is 5.
        preview.findViewById(R.id.tv_right_name).performClick();
        TestServer.idleUntil(() -> "stu2".equals(preview.getCurrentBean().studentId));
        assertEquals("B(2/2)", text(preview, R.id.tv_select_name));
        assertEquals(5, preview.reviewCount);
        // The server kept the judgement: stu1's page comes back with it.
        preview.findViewById(R.id.tv_left_name).performClick();
        TestServer.idleUntil(() -> "stu1".equals(preview.getCurrentBean().studentId));
        assertEquals("1", preview.getCurrentBean().forms.get(1).teaJudge);
    }

    /** J36, J35: a reply without its page list leaves the review empty. */
    @Test
    public void reviewWithoutPageListStaysOpen() {
        // Every request of any path gets a body whose imageDetails is null.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"imageDetails\":null}");
            }
        });
        OcrTeacherTeachPreviewActivity preview = start(OcrTeacherTeachPreviewActivity.class, teacherBook("stu1").toString());
        // Pages never arrive, so the wait is for the loading view to go away instead.
        TestServer.idleUntil(() -> preview.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(0, preview.getBeans().size());
        setBook("p1");
        // Built without an intent: the student preview reads the host book that setBook has just
        // set.
        OcrTeachPreviewActivity own = Robolectric.buildActivity(OcrTeachPreviewActivity.class).setup().get();
        TestServer.idleUntil(() -> own.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(0, own.getBeans().size());
    }

    /** J36 rules: the teacher reports a question, and retakes a page for the student shown. */
    @Test
    public void teacherReportsAndRetakesPage() {
        submitPage("stu1", "p1", "3");
        BaseAppInfoConfig.setAppKey("17Teacher");
        OcrTeacherTeachPreviewActivity preview = start(OcrTeacherTeachPreviewActivity.class, teacherBook("stu1").toString());
        TestServer.idleUntil(() -> preview.getBeans().size() == 1);

        // The report screen's extras come from the current page: student stu1, page p1 and section
        // s1.
        send(77029, KeypointUtils.buildKey(2, "p1_2"));
        Intent report = shadowOf(preview).getNextStartedActivity();
        assertEquals(OcrReportErrorActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("stu1", report.getStringExtra("intent_key_student_info"));
        assertEquals("p1", report.getStringExtra("page_id"));
        assertEquals("s1", report.getStringExtra("section_id"));
        // The same key sent with 77030 sets correctAt to "1" on form 2 of the current page.
        send(77030, KeypointUtils.buildKey(2, "p1_2"));
        assertEquals("1", preview.getCurrentBean().forms.get(2).correctAt);

        assertEquals(View.VISIBLE, preview.findViewById(R.id.tv_feedback).getVisibility());
        // Feedback asks for confirmation first; after the positive button the camera opens in
        // teacherOcrBatch mode for the student shown.
        preview.findViewById(R.id.tv_feedback).performClick();
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        Intent camera = shadowOf(preview).getNextStartedActivity();
        assertEquals(TeaAssistantsTakePicActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("teacherOcrBatch", camera.getStringExtra("homeWorkType"));
        JsonObject params = JsonParser.parseString(camera.getStringExtra("load_params")).getAsJsonObject();
        // Index "3" is the page number of the sheet stu1 submitted.
        assertEquals("3", params.getAsJsonArray("pageInfoList").get(0).getAsJsonObject().get("index").getAsString());
        assertEquals("A", params.get("studentName").getAsString());
        // The host book id is rewritten so that its studentId names the student being retaken.
        assertEquals("stu1", JsonParser.parseString(AppStyleManager.getInstance().getBookId()).getAsJsonObject().get("studentId").getAsString());
    }

    /** The class report's page fragment at a position of its pager, once its photo is drawn. */
    private static CompletionVPImageFragment page(OcrTeacherCompletionActivity report, int position) {
        // A one-element array lets the polling lambda hand out the fragment it found.
        CompletionVPImageFragment[] found = new CompletionVPImageFragment[1];
        TestServer.idleUntil(() -> {
            // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, which
            // equals the position when ids are left at their default.
            Fragment fragment = report.getSupportFragmentManager().findFragmentByTag("f" + position);
            found[0] = (CompletionVPImageFragment) fragment;
            // Waits until the page photo has a local path, not just until the fragment exists.
            return fragment != null && !found[0].localImagePath.isEmpty();
        });
        return found[0];
    }

    private static JsonObject classBook(String type) {
        JsonObject book = teacherBook("stu1");
        book.addProperty("type", type);
        // analyParam lists pages p1 and p2, so the report pages through two pages.
        book.add("analyParam", JsonParser.parseString("{wcId:'p1', groupId:'g1', sectionId:'s1', pageIds:['p1','p2']}"));
        return book;
    }

    /** J37: the class report goes page by page; a question opens its layer of answer groups and students. */
    @Test
    public void classReportPagesAndQuestionLayer() throws IOException {
        // stu1 and stu2 submit p1, then stu1 submits p2 with number 4.
        submitPage("stu1", "p1", "3");
        submitPage("stu2", "p1", "3");
        submitPage("stu1", "p2", "4");
        // The teacher has marked stu2's second question right: two answer groups.
        post("/teacher/judge", "{questionId:'p1_1', teaJudge:'1', studentId:'stu2', pageId:'p1'}");
        BaseAppInfoConfig.setAppKey("17Teacher");
        String book = classBook("teacherOcr").toString();
        OcrTeacherCompletionActivity report = start(OcrTeacherCompletionActivity.class, book);
        // 1/2 means the first of the report's two pages.
        assertEquals("1/2", text(report, R.id.tv_feedback));
        assertEquals("2人待批改", text(report, R.id.tv_number));
        CompletionVPImageFragment first = page(report, 0);
        assertEquals("p1", first.detailBean.page_info.wc_id);
        // After the teacher's judgement, form 1 of p1 shows "1/2" in qTest.
        assertEquals("1/2", first.detailBean.forms.get(1).qTest);

        send(77022, KeypointUtils.buildKey(1, "p1_1"));
        assertEquals(View.VISIBLE, report.findViewById(R.id.rel_layout).getVisibility());
        assertEquals("2/12", text(report, R.id.tv_index));
        assertEquals("收起", TestServer.more(report));
        assertEquals("查看更多", TestServer.more(report));
        ViewPager questions = report.findViewById(R.id.view_pager2);
        // instantiateItem returns the fragment for item 1 of the question pager, the question that
        // the event just opened.
        CompletionVPAnalyzeFragment layer = (CompletionVPAnalyzeFragment) questions.getAdapter().instantiateItem(questions, 1);
        RecyclerView list = layer.getView().findViewById(R.id.recycler_view);
        // The header, then the students of the first group (wrong): stu1.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView tabs = list.getChildAt(0).findViewById(R.id.recycler_tab);
        assertEquals(2, tabs.getAdapter().getItemCount());
        // Tab 1 is the second answer group, which holds stu2's answer that was marked right.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stu2", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.iv_question).performClick();
        Intent image = shadowOf(report).getNextStartedActivity();
        assertEquals(OcrTeachPreImageActivity.class.getName(), image.getComponent().getClassName());
        // The question picture is saved to a file, and its path is passed in load_params.
        assertTrue(new java.io.File(image.getStringExtra("load_params")).exists());
        OcrTeachPreImageActivity imageScreen = Robolectric.buildActivity(OcrTeachPreImageActivity.class, image).setup().get();
        assertEquals(1, imageScreen.getSupportFragmentManager().getFragments().size());

        send(77027, null);
        ((ViewPager2) report.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", text(report, R.id.tv_feedback));
        assertEquals("p2", page(report, 1).detailBean.page_info.wc_id);

        // tv_correct opens the review with the very same book JSON and finishes the report.
        report.findViewById(R.id.tv_correct).performClick();
        Intent review = shadowOf(report).getNextStartedActivity();
        assertEquals(OcrTeacherTeachPreviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(book, review.getStringExtra("teacherOcrBook"));
        assertTrue(report.isFinishing());
    }

    /** J37 rule: batch reports have no "to correct" entry. */
    @Test
    public void batchClassReportHidesCorrection() {
        BaseAppInfoConfig.setAppKey("17Teacher");
        // With type teacherOcrBatch, both the correct button and the waiting count are hidden.
        OcrTeacherCompletionActivity report = start(OcrTeacherCompletionActivity.class, classBook("teacherOcrBatch").toString());
        assertEquals(View.GONE, report.findViewById(R.id.tv_correct).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.tv_number).getVisibility());
    }

    /** J37 rule: a question without answer groups shows its header alone, also when its page is made again. */
    @Test
    public void questionWithoutAnswerGroupsShowsItsHeaderOnce() {
        CompletionVPAnalyzeFragment layer = new CompletionVPAnalyzeFragment();
        // An empty sDetails list gives the question no answer groups.
        layer.setDetailBean(GsonUtils.getGsson().fromJson("{forms:[{keypoint:'q1', questionDetail:{sDetails:[]}}]}",
                OcrMentalImageDetailBean.class));
        layer.setQuestionKey(KeypointUtils.buildKey(0, "q1"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, layer).commitNow();
        // the question pager drops the page's view when it scrolls away and makes it again
        host.getSupportFragmentManager().beginTransaction().detach(layer).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(layer).commitNow();
        // One row after detach and attach: the header alone, not a second copy.
        assertEquals(1, ((RecyclerView) layer.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** J34 rules: another book cannot be submitted, another lesson page asks before submitting. */
    @Test
    public void workbookPageRules() {
        setBook("p1");
        // The sheet names book w2 while the host book is w1, so submit is hidden.
        server.dispatcher.setSheet("w2", "p1", "3", "n1");
        OcrTeachResultActivity otherBook = resultScreen();
        assertEquals("拍摄页面不是当前练习册，无法提交", text(otherBook, R.id.tv_ocr_info));
        assertEquals(View.GONE, otherBook.findViewById(R.id.tv_submit).getVisibility());

        // Right book, but page p9 is not the lesson page p1, so submit stays offered after a
        // question.
        server.dispatcher.setSheet("w1", "p9", "9", "n1");
        OcrTeachResultActivity otherLesson = resultScreen();
        assertEquals("拍照结果不是当前课时页面，确定提交么？", text(otherLesson, R.id.tv_ocr_info));
        assertEquals(View.VISIBLE, otherLesson.findViewById(R.id.tv_submit).getVisibility());
        // The reminder was shown on the first screen only.
        assertEquals(View.GONE, otherLesson.findViewById(R.id.rel_remind).getVisibility());
        // The question layer: "more" shows all of it, and again folds it back.
        send(77022, otherLesson.images.get(0).imagePaths.get(0));
        assertEquals("收起", TestServer.more(otherLesson));
        assertEquals("查看更多", TestServer.more(otherLesson));
    }
}
