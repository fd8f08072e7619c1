package com.sybelio.library.papercalculaterecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.bean.OcrBookDataBean;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachPreviewActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachResultActivity;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Issue 10: workbook checking. A workbook page is recognised and submitted (the book data set by the
 * host), the submitted page is previewed with its reward, a teacher reviews a student's pages and
 * changes a judgement, and the class report goes page by page with its question layer.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {

    @Rule
    public TestServer server = new TestServer();

    @After
    public void resetHost() {
        BaseAppInfoConfig.setAppKey("17Student");
        AppStyleManager.getInstance().setBookData(null);
    }

    /** The host's current workbook: book w1, lesson page wcId, section s1. */
    private static OcrBookDataBean setBook(String wcId) {
        OcrBookDataBean book = new OcrBookDataBean();
        book.bookId = "w1";
        book.wcId = wcId;
        book.subject = "math";
        book.sectionId.add("s1");
        AppStyleManager.getInstance().setBookData(book);
        return book;
    }

    /** The workbook result screen as the camera in "ocrBook" mode starts it, with one photo. */
    private static OcrTeachResultActivity resultScreen() {
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(System.currentTimeMillis(), "", TestServer.writePhoto(true), false, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrTeachResultActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        intent.putExtra("load_params_picture_pattern", "1");
        final OcrTeachResultActivity activity = Robolectric.buildActivity(OcrTeachResultActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> "upload_succeed".equals(activity.images.get(0).uploadState));
        return activity;
    }

    private static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** J34, J35: the page photo of the current lesson is recognised, submitted and shown with its reward. */
    @Test
    public void workbookPageIsSubmittedAndPreviewed() {
        SharedPreferencesManager.putString("shared_preferences_set", "login_user_id", "stu1");
        OcrBookDataBean book = setBook("p1");
        server.dispatcher.setSheet("w1", "p1", "3", "n1");
        OcrTeachResultActivity result = resultScreen();
        // 12 questions of which two (judge 3) are unfinished.
        assertEquals("已识别12题,2题未完成", text(result, R.id.tv_ocr_info));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tv_submit).getVisibility());

        result.findViewById(R.id.tv_submit).performClick();
        clickDialogButton(R.id.base_custom_alert_dialog_positive_button);
        TestServer.idleUntil(result::isFinishing);
        JsonObject submitted = JsonParser.parseString(server.requests("/teach/submit").get(0).getBody().readUtf8()).getAsJsonObject();
        assertEquals("stu1", submitted.get("studentId").getAsString());
        assertEquals("s1", submitted.get("sectionId").getAsString());
        assertEquals("p1", book.wcId);
        assertEquals(Arrays.asList("s1"), book.sectionId);

        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(OcrTeachPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("rewardNum"));
        OcrTeachPreviewActivity preview = Robolectric.buildActivity(OcrTeachPreviewActivity.class, next).setup().get();
        assertEquals("Reward", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.base_alert_title_text)).getText().toString());
        TestServer.idleUntil(() -> preview.getBeans().size() == 1);
        assertEquals("1/1", text(preview, R.id.tv_index_top));
        assertEquals("已识别12题,2题未完成", text(preview, R.id.tv_ocr_info));
    }
}
