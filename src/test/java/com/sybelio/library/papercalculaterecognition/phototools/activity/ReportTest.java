/*
 * Drives the error-report form under Robolectric against the TestServer rule, which records each
 * request by path so a test can read back the JSON body the form posted. Each test builds the form
 * from an Intent whose extras pick the report kind and carry the keypoint, student info and point
 * array, clicks a type and the complete button, then idles until the activity finishes before
 * reading the request. One test reaches the form the way the result screen does, by taking the
 * Intent that screen started, and one points the server URL preference at an unknown path to see
 * what the form does when the send fails.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.TestServer;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Issue 6: the report form of a wrongly marked question and the feedback form, as the result
 * screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * A fresh recording server for each test; requests(path) lists what reached that path, so
     * get(0) is the first post and size() tells whether anything was sent at all.
     */
    @Rule
    public TestServer server = new TestServer();

    /**
     * setup() takes the activity through create, start and resume, so its views exist and click
     * listeners are wired before a test touches them.
     */
    private static OcrReportErrorActivity open(Intent intent) {
        return Robolectric.buildActivity(OcrReportErrorActivity.class, intent).setup().get();
    }

    @Test
    public void reportNeedsATypeAndIsSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrReportErrorActivity.class);
        intent.putExtra("urlPath", "http://host/files/1.jpg");
        intent.putExtra("intent_data_report_key", "intent_data_report");
        intent.putExtra("load_params_keypoint", "f1_2");
        intent.putExtra("intent_data_report_array", "[{\"x\":1,\"y\":2}]");
        intent.putExtra("intent_key_student_info", "s1");
        OcrReportErrorActivity form = open(intent);
        assertEquals(View.GONE, form.findViewById(R.id.report_three).getVisibility());
        final String[] reported = {null};
        // Keeps the object of event 77030; the last assertion expects it to be the keypoint extra,
        // so the event only matters after a successful send.
        EventCenterManager.addEventListener(77030, msg -> reported[0] = (String) msg.mObject);

        // No type chosen: refused, nothing sent.
        click(form, R.id.tv_complete);
        // Completing with no type chosen only shows this toast, and the request list for the
        // feedback path stays empty.
        assertEquals("请选择反馈类型", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("/ocr/feedback").size());

        click(form, R.id.report_two);
        EditText text = form.findViewById(R.id.et_text);
        // The box gets focus (the dialog window of the form takes no real focus here).
        text.getOnFocusChangeListener().onFocusChange(text, true);
        assertEquals("", text.getText().toString());
        text.setText("wrong tick");
        // The counter shows typed length over the limit: "wrong tick" has 10 characters, giving
        // "10/300".
        assertEquals("10/300", ((TextView) form.findViewById(R.id.tv_number)).getText().toString());
        click(form, R.id.tv_complete);
        // The form finishes once the send succeeds, so idling until then guarantees the request is
        // recorded before the body is read.
        TestServer.idleUntil(form::isFinishing);

        JSONObject body = new JSONObject(server.requests("/ocr/feedback").get(0).getBody().readUtf8());
        // Each chosen type ends with a comma, so the single choice made through report_two comes
        // out as "CHECK_ERROR,".
        assertEquals("CHECK_ERROR,", body.getString("types"));
        assertEquals("wrong tick", body.getString("text"));
        assertEquals("f1_2", body.getString("keypoint"));
        assertEquals("s1", body.getString("studentInfo"));
        assertEquals("[{\"x\":1,\"y\":2}]", body.getString("reportArray"));
        assertEquals("f1_2", reported[0]);
    }

    @Test
    public void teacherReportWithoutKeypointIsSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrReportErrorActivity.class);
        // The teacher-feedback key sends to /teacher/feedback; with no keypoint extra the body
        // still carries keypoint, as an empty string.
        intent.putExtra("intent_data_report_key", "intent_data_teacher_feedback");
        OcrReportErrorActivity form = open(intent);
        click(form, R.id.report_one);
        click(form, R.id.tv_complete);
        TestServer.idleUntil(form::isFinishing);
        assertEquals("", new JSONObject(server.requests("/teacher/feedback").get(0).getBody().readUtf8()).getString("keypoint"));
    }

    @Test
    public void feedbackFromTheResultScreenIsSent() throws Exception {
        // imageList is static and survives between tests, so it is emptied before the result
        // screen starts.
        AppConfig.imageList.clear();
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, "", TestServer.writePhoto(true), false, 0));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OcrResultActivity.class);
        start.putParcelableArrayListExtra("intent_key_images", images);
        start.putExtra("load_params_picture_pattern", "1");
        OcrResultActivity result = Robolectric.buildActivity(OcrResultActivity.class, start).setup().get();
        // The feedback button only becomes visible after the result screen has processed the
        // photo, so the test waits for it.
        TestServer.idleUntil(() -> result.findViewById(R.id.tv_feedback).getVisibility() == View.VISIBLE);
        click(result, R.id.tv_feedback);

        // The form is built from the very Intent the result screen started, so its extras are the
        // ones that screen chose; from there report_three is visible, unlike the direct open in
        // the first test.
        Intent intent = shadowOf(result).getNextStartedActivity();
        OcrReportErrorActivity form = open(intent);
        assertEquals(View.VISIBLE, form.findViewById(R.id.report_three).getVisibility());
        click(form, R.id.report_one);
        click(form, R.id.report_three);
        click(form, R.id.tv_complete);
        TestServer.idleUntil(form::isFinishing);

        JSONObject body = new JSONObject(server.requests("/ocr/report-error").get(0).getBody().readUtf8());
        // Both chosen types appear, each followed by a comma, and the body goes to
        // /ocr/report-error rather than /ocr/feedback.
        assertEquals("ANSWER_OR_ANALYSIS_ERROR,HAS_QUESTION_UNCHECK,", body.getString("types"));
        // The placeholder is not sent as the user's text.
        assertEquals("", body.getString("text"));
        // imgUrl points at the uploaded photo's server path, not the local file.
        assertTrue(body.getString("imgUrl").contains("/files/"));
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedReportKeepsTheForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrReportErrorActivity.class);
        intent.putExtra("intent_data_report_key", "intent_data_report");
        intent.putExtra("load_params_keypoint", "k");
        // Set before the form opens, the base URL points at a path the server does not serve, so
        // the report request fails while the rule's server keeps running.
        SharedPreferencesManager.putString("shared_preferences_set", "paper_server_url", server.server.url("/gone").toString());
        OcrReportErrorActivity form = open(intent);
        click(form, R.id.report_one);
        click(form, R.id.tv_complete);
        TestServer.idleUntil(() -> "上报失败".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the form stays open and hides its loading view again, so the user can retry.
        assertFalse(form.isFinishing());
        assertEquals(View.GONE, form.findViewById(R.id.loading_view).getVisibility());

        // The call button passes a contactCustomerService request to the ComposeSessionManager
        // singleton, whose last request is read back here.
        click(form, R.id.tv_call);
        assertTrue(ComposeSessionManager.getInstance().getLastRequest().startsWith("contactCustomerService"));
    }
}
