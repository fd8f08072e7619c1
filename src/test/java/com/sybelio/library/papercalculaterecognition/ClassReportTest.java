/*
 * Drives the teacher class report fragments inside a bare FragmentActivity against the TestServer
 * rule, after seeding submitted workbook pages through the same HTTP calls the app makes.
 * submitPage sets a sheet on the dispatcher, runs recognition and posts the result to
 * /teach/submit, so each test submits before it hosts the report. host attaches a fragment with
 * one string argument and drains the main looper. The tests then poll with TestServer.idleUntil
 * because the report fills in asynchronously. Event 77022 carries a question keypoint to the
 * question report, and page fragments are found by ViewPager2's "f" + position tags.
 */
package com.sybelio.library.papercalculaterecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sybelio.library.papercalculaterecognition.fragment.BBPenPageReportFragment;
import com.sybelio.library.papercalculaterecognition.fragment.BBPenQuestionReportFragment;
import com.sybelio.library.papercalculaterecognition.fragment.ReportWebviewFragment;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeacherTeachPreviewActivity;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * Issue 12: the teacher class report (J38) as the host shows it: the page report tab and the H5 list tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassReportTest {
    /**
     * A fresh rule per test: submitPage posts to it, the report fragments load from it, and
     * failedReportLoadSaysSo points the stored server URL at one of its unserved paths.
     */
    @Rule
    public TestServer server = new TestServer();

    /** A student's workbook page of section sec1, as the workbook submit saves it; the recognised page. */
    private JsonObject submitPage(String wcId, String pageNum, String studentId) throws IOException {
        // The workbook id is fixed at w1, so the seeded pages differ only by wcId, page number and
        // student.
        server.dispatcher.setSheet("w1", wcId, pageNum, studentId);
        // Keeps the recognised detail, because the tests later read its forms array and img_url.
        JsonObject detail = RecordsTest.recognize(server);
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject body = new JsonObject();
        body.addProperty("sectionId", "sec1");
        body.addProperty("studentId", studentId);
        body.add("ocrMentalImageDetails", details);
        // The detail goes in as a one-element ocrMentalImageDetails array under section sec1, the
        // same id the tests' books give as resourceId.
        RecordsTest.post(server, "/teach/submit", RecordsTest.json(body));
        return detail;
    }

    /** The host's part: a plain activity showing the tab. */
    private static FragmentActivity host(Fragment tab, String key, String value) {
        Bundle arguments = new Bundle();
        arguments.putString(key, value);
        // Arguments are set before the commit so the fragment has them when its view is created.
        tab.setArguments(arguments);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's view before returning, so callers can use getView() at
        // once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // Runs only tasks already due on the main looper; work that finishes later still needs
        // idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static String text(View root, int id) {
        // Unchecked cast: the id must name a TextView under root, or this throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page fragment of the report pager (ViewPager2 tags them by position). */
    private static BBPenPageReportFragment page(FragmentActivity host, int index) {
        // Null until ViewPager2 has created the fragment at that position.
        return (BBPenPageReportFragment) host.getSupportFragmentManager().findFragmentByTag("f" + index);
    }

    @Test
    public void classReportPagesHighlightsTheTappedQuestionAndOpensTheStudentPreview() throws IOException {
        // Three submissions, n1 on pages 1 and 2 and n2 on page 2, give a two-page report; the
        // last one, n2's page 2, is the photo the book opens on.
        submitPage("p1", "1", "n1");
        submitPage("p2", "2", "n1");
        JsonObject second = submitPage("p2", "2", "n2");
        // forms index 1 is the second question of that page, so the question counter is later
        // expected at 2/count.
        String qid = second.getAsJsonArray("forms").get(1).getAsJsonObject().get("keypoint").getAsString();
        JsonObject book = new JsonObject();
        book.addProperty("groupId", "g1");
        book.addProperty("resourceId", "sec1");
        book.addProperty("type", "1");
        // image_url and qid name the photo and question the report should open on, which the
        // tv_feedback and tv_index checks confirm.
        book.addProperty("image_url", second.get("img_url").getAsString());
        book.addProperty("qid", qid);

        BBPenQuestionReportFragment report = new BBPenQuestionReportFragment();
        FragmentActivity host = host(report, "teacherOcrBook", book.toString());
        View root = report.getView();
        ViewPager2 pages = root.findViewById(R.id.view_pager);
        // Waits until both pages are in the page pager's adapter.
        TestServer.idleUntil(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        // It opens on the page of the given photo and, a moment later, on its question.
        TestServer.idleUntil(() -> "2/2".equals(text(root, R.id.tv_feedback)));
        // The second page's fragment must exist and hold its bitmap before the delayed jump to the
        // question is checked.
        TestServer.idleUntil(() -> page(host, 1) != null && page(host, 1).bitmap != null);
        // Moves the main looper's clock one second so posts delayed up to then run; idle() alone
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, root.findViewById(R.id.rel_layout).getVisibility());
        ViewPager questions = root.findViewById(R.id.view_pager2);
        // The question count is read from the adapter rather than fixed, so the counter checks
        // hold for any number of questions.
        int count = questions.getAdapter().getCount();
        assertEquals("2/" + count, text(root, R.id.tv_index));
        // The mask on the second page's fragment marks the selected question.
        assertEquals(View.VISIBLE, page(host, 1).getView().findViewById(R.id.mask_view).getVisibility());

        // A tap on another question of the page moves the panel (and the page's mask) to it.
        String other = second.getAsJsonArray("forms").get(3).getAsJsonObject().get("keypoint").getAsString();
        // The event names the keypoint of forms index 3; the idle runs anything the handler
        // posted.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, questions.getCurrentItem());
        // Pager item 3 shows as 4/count because the counter is one-based.
        assertEquals("4/" + count, text(root, R.id.tv_index));
        // "more" shows the whole panel, and again folds it back.
        assertEquals("收起", TestServer.more(host));
        assertEquals("查看更多", TestServer.more(host));

        // Page through to the first page.
        pages.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting page 0 moves the page counter to 1/2.
        assertEquals("1/2", text(root, R.id.tv_feedback));

        // "Change" opens the students' workbook preview with the same book.
        root.findViewById(R.id.tv_correct).performClick();
        Intent preview = shadowOf(host).getNextStartedActivity();
        assertEquals(OcrTeacherTeachPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview must receive the book JSON string unchanged under the same teacherOcrBook
        // key.
        assertEquals(book.toString(), preview.getStringExtra("teacherOcrBook"));
    }

    @Test
    public void swipeAfterOpeningTheFirstQuestionMovesTheCounter() throws IOException {
        JsonObject detail = submitPage("p1", "1", "n1");
        JsonObject book = new JsonObject();
        book.addProperty("groupId", "g1");
        book.addProperty("resourceId", "sec1");
        book.addProperty("type", "1");
        BBPenQuestionReportFragment report = new BBPenQuestionReportFragment();
        // No image_url or qid, and only one submitted page, so the report shows 1/1.
        host(report, "teacherOcrBook", book.toString());
        View root = report.getView();
        TestServer.idleUntil(() -> "1/1".equals(text(root, R.id.tv_feedback)));
        String first = detail.getAsJsonArray("forms").get(0).getAsJsonObject().get("keypoint").getAsString();
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022, first));
        ViewPager questions = root.findViewById(R.id.view_pager2);
        // Question 0 is opened by event, then the pager is moved to item 1 with no idle in
        // between; the counter must follow at once to 2/count.
        questions.setCurrentItem(1);
        assertEquals("2/" + questions.getAdapter().getCount(), text(root, R.id.tv_index));
    }

    @Test
    public void failedReportLoadSaysSo() {
        // Repoints the stored paper server URL at /gone on the TestServer, so the report's load
        // fails.
        SharedPreferencesManager.putString("shared_preferences_set", "paper_server_url", server.server.url("/gone").toString());
        JsonObject book = new JsonObject();
        book.addProperty("resourceId", "sec1");
        BBPenQuestionReportFragment report = new BBPenQuestionReportFragment();
        host(report, "teacherOcrBook", book.toString());
        View loading = report.getView().findViewById(R.id.loading_view);
        // The loading view going GONE marks the end of the failed load.
        TestServer.idleUntil(() -> loading.getVisibility() == View.GONE);
        assertTrue(ShadowToast.shownToastCount() > 0);
        // A failed load leaves the page pager with no adapter.
        assertNull(((ViewPager2) report.getView().findViewById(R.id.view_pager)).getAdapter());
    }

    @Test
    public void listTabShowsTheH5Report() {
        String url = server.server.url("/report.vhtml").toString();
        ReportWebviewFragment list = new ReportWebviewFragment();
        host(list, "url", url);
        ViewGroup container = list.getView().findViewById(R.id.webview_report);
        // The WebView is read as the container's first child; its shadow records the URL last
        // passed to loadUrl.
        WebView web = (WebView) container.getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
