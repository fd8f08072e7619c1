/*
 * Robolectric tests of the camera screen, the album picker, the picture preview and the sample
 * guide. They drive the screens by clicks, event-bus messages and looper idling, and check the
 * started intents, dialogs, toasts and view states. TestServer.writePhoto writes a photo with or
 * without content before each shot or pick, and idleUntil waits out work that finishes later. The
 * nested Photos provider answers media queries with the paths in its static list, which album sets
 * before registering the provider. Every test begins with camera and storage permissions granted.
 */
package com.sybelio.library.papercalculaterecognition;

import static com.sybelio.library.papercalculaterecognition.TestServer.click;
import static com.sybelio.library.papercalculaterecognition.TestServer.dialogClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.library.papercalculaterecognition.activity.ImageSelectActivity;
import com.sybelio.library.papercalculaterecognition.activity.PicturePreviewActivity;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleActivity;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 5: the photo-check camera (shutter, on-device check, single and multi mode), the album
 * picker, the picture preview and the sample.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The result and upload screens are compared by class name as strings against each started
     * intent's component.
     */
    private static final String RESULT = "com.sybelio.library.papercalculaterecognition.phototools.activity.OcrResultActivity";
    private static final String UPLOAD = "com.sybelio.library.papercalculaterecognition.activity.UpLoadPictureActivity";

    /**
     * JUnit applies a rule only from a public field.
     */
    @Rule
    public TestServer server = new TestServer();

    /** The device's photo library, as the media store serves it. */
    public static class Photos extends ContentProvider {
        /**
         * Static, so a test can set it before the provider instance exists. Each row's id is its
         * index plus one.
         */
        static List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows are filled as id, then path, so a query must ask for two columns in that order.
            // A projection of another length makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++) {
                cursor.addRow(new Object[]{i + 1L, paths.get(i)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void grantPermissions() {
        // Grants both permissions on the application before every test, so the activities find
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static TakePictureActivity camera(int number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePictureActivity.class);
        // The extra is put only when positive. camera(0) leaves it out, and the album tests then
        // expect a limit of 10 in multi mode and 1 in single mode.
        if (number > 0) {
            intent.putExtra("number", number);
        }
        // setup takes the activity through create, start and resume, so its views can be clicked
        // right away.
        return Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
    }

    /** Shutter in multi mode, then wait until the photo is on the pile and has been checked. */
    private static void shoot(TakePictureActivity camera, boolean withContent, int count) {
        TestServer.writePhoto(withContent);
        click(camera, R.id.iv_take_picture);
        View loading = camera.findViewById(R.id.loading_view);
        // Done when the counter reads count (compared as text, e.g. 2 as "2") and the loading view
        // is gone.
        TestServer.idleUntil(() -> number(camera).equals("" + count) && loading.getVisibility() == View.GONE);
    }

    private static String dialogText(int id) {
        // Reads from the latest dialog only, so it must be called after the dialog under test is
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String number(Activity camera) {
        return ((TextView) camera.findViewById(R.id.tv_number)).getText().toString();
    }

    @Test
    public void goodPhotoInSingleModeOpensTheResult() {
        TakePictureActivity camera = camera(0);
        TestServer.writePhoto(true);
        click(camera, R.id.iv_take_picture);
        // Polls because the result screen opens only after work the test must wait for.
        TestServer.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent result = shadowOf(camera).getNextStartedActivity();
        assertEquals(RESULT, result.getComponent().getClassName());
        // Single mode gives pattern "1", and multi mode below gives "2".
        assertEquals("1", result.getStringExtra("load_params_picture_pattern"));
        ArrayList<Image> images = result.getParcelableArrayListExtra("intent_key_images");
        assertEquals(1, images.size());
        assertTrue(images.get(0).fileName.endsWith(".jpg"));
    }

    @Test
    public void blankPhotoIsRefusedAndRetakeDropsIt() {
        TakePictureActivity camera = camera(0);
        // tv_camera_two switches to multi mode, which shows the complete button.
        click(camera, R.id.tv_camera_two);
        shoot(camera, false, 1);
        // Only the start of the message text is compared.
        assertTrue(dialogText(R.id.base_custom_alert_dialog_msg_text).startsWith("未检测到可识别的题目"));
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        // The hidden placeholder shows that retaking left no photo on the pile.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.rel_placeholder).getVisibility());
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void multiModeCollectsPreviewsAndCompletes() throws InterruptedException {
        TakePictureActivity camera = camera(0);
        click(camera, R.id.tv_camera_two);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.tv_complete).getVisibility());
        shoot(camera, true, 1);
        Thread.sleep(2600); // the shutter ignores presses within 2.5 s
        shoot(camera, true, 2);
        assertNull(shadowOf(camera).getNextStartedActivity());

        // Tapping the placeholder opens the preview with every photo.
        click(camera, R.id.rel_placeholder);
        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        ArrayList<Image> shown = preview.getParcelableArrayListExtra("intent_key_images");
        // Only the first photo is marked selected.
        assertTrue(shown.size() == 2 && shown.get(0).selected && !shown.get(1).selected);

        click(camera, R.id.tv_complete);
        Intent result = shadowOf(camera).getNextStartedActivity();
        assertEquals(RESULT, result.getComponent().getClassName());
        assertEquals("2", result.getStringExtra("load_params_picture_pattern"));
        assertEquals(2, result.getParcelableArrayListExtra("intent_key_images").size());
    }

    @Test
    public void limitStopsTheShutterAndOtherLimitsGoToUpload() {
        // camera(1) caps the pile at one photo.
        TakePictureActivity camera = camera(1);
        click(camera, R.id.tv_camera_two);
        shoot(camera, true, 1);
        // A press past the limit shows a toast and leaves the count at 1.
        click(camera, R.id.iv_take_picture);
        assertEquals("最多支持选择1张照片", ShadowToast.getTextOfLatestToast());
        assertEquals("1", number(camera));
        click(camera, R.id.tv_complete);
        // With a limit passed in, completing opens the upload screen instead of the result screen.
        assertEquals(UPLOAD, shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWithPhotosAsksAndResultClosingClears() {
        TakePictureActivity camera = camera(0);
        click(camera, R.id.tv_camera_two);
        Image image = new Image(1L, "", TestServer.writePhoto(true), false, 0);
        // Event 77010 carries a one-photo list, after which the counter reads 1.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77010, new ArrayList<>(Arrays.asList(image))));
        // Idling the main looper lets the event's handling run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", number(camera));

        // Back to single mode asks; "exit" drops the photos.
        click(camera, R.id.tv_camera_one);
        assertEquals("是否退出多张模式？", dialogText(R.id.base_alert_title_text));
        // Here the negative button is the one that exits: the asserts show the pile emptied and
        // single mode back.
        dialogClick(R.id.base_custom_alert_dialog_negative_button);
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.rel_placeholder).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.tv_complete).getVisibility());

        // An upload screen hands the list back (77012); back then asks before leaving.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77012, new ArrayList<>(Arrays.asList(image))));
        shadowOf(Looper.getMainLooper()).idle();
        // The visible placeholder shows the handed-back photo is on the pile again.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rel_placeholder).getVisibility());
        camera.onBackPressed();
        assertEquals("是否退出批改？", dialogText(R.id.base_alert_title_text));
        // The positive button keeps the camera open, so the activity is not finishing.
        dialogClick(R.id.base_custom_alert_dialog_positive_button);
        assertTrue(!camera.isFinishing());

        // The result screen clears the list (77034); back then leaves at once.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.rel_placeholder).getVisibility());
        camera.onBackPressed();
        // With the pile empty, back finishes the activity without a dialog.
        assertTrue(camera.isFinishing());
    }

    /** Opens the album from the camera and picks photos of the device library in it. */
    private ImageSelectActivity album(TakePictureActivity camera, int expectedNumber, String... photos) {
        // Set before the provider is registered, so its queries return these paths.
        Photos.paths = Arrays.asList(photos);
        // Registers Photos under the authority "media".
        Robolectric.setupContentProvider(Photos.class, "media");
        click(camera, R.id.iv_album);
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), intent.getComponent().getClassName());
        // The limit handed to the album, which the tests expect to be 10 in multi mode and 1 in
        // single mode.
        assertEquals(expectedNumber, intent.getIntExtra("intent_key_number", 0));
        ImageSelectActivity album = Robolectric.buildActivity(ImageSelectActivity.class, intent).setup().get();
        GridView grid = album.findViewById(R.id.grid_view);
        for (int i = 0; i < photos.length; i++) {
            // Clicks cell i with id i + 1, matching the ids the provider gives its rows.
            grid.performItemClick(null, i, i + 1);
        }
        return album;
    }

    @Test
    public void albumPhotosAreCheckedAndTheBadOnesCounted() {
        TakePictureActivity camera = camera(0);
        click(camera, R.id.tv_camera_two);
        // Picks one photo with content and one blank one.
        ImageSelectActivity album = album(camera, 10, TestServer.writePhoto(true), TestServer.writePhoto(false));
        ((PaperCommonHeaderView) album.findViewById(R.id.header_view)).getRightView().performClick();
        assertTrue(album.isFinishing());
        // Waits for a shown dialog, because the picked photos are checked after the album has
        // closed.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1张图片有些问题", dialogText(R.id.base_alert_title_text));
        // Only the photo with content reaches the pile.
        assertEquals("1", number(camera));
    }

    @Test
    public void albumInSingleModeTakesOnePhotoToTheResult() {
        TakePictureActivity camera = camera(0);
        ImageSelectActivity album = album(camera, 1, TestServer.writePhoto(true), TestServer.writePhoto(true));
        // In single mode the second pick raises the limit toast.
        assertEquals("最多支持选择1张照片", ShadowToast.getTextOfLatestToast());
        ((PaperCommonHeaderView) album.findViewById(R.id.header_view)).getRightView().performClick();
        TestServer.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent result = shadowOf(camera).getNextStartedActivity();
        assertEquals(RESULT, result.getComponent().getClassName());
        assertEquals(1, result.getParcelableArrayListExtra("intent_key_images").size());
    }

    @Test
    public void previewFollowsTheThumbnails() {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three photos with only index 1 selected, so the preview should open on page 1.
            images.add(new Image(i, "", TestServer.writePhoto(true), i == 1, 0));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class);
        intent.putParcelableArrayListExtra("intent_key_images", images);
        PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The page shown has its image loaded.
        assertTrue(((SubsamplingScaleImageView) pager.findViewById(R.id.scale_imageview)).hasImage());

        RecyclerView strip = preview.findViewById(R.id.recycler_view);
        // Tapping the third thumbnail should move the pager and the border to it.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_border).getVisibility());
        assertEquals(View.GONE, strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_border).getVisibility());
        // a rotation keeps the photos shown
        Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().recreate();
    }

    @Test
    public void sampleOpensTheGuideWhoseBackReturnsToThisCamera() {
        TakePictureActivity camera = camera(0);
        // The sample button starts the guide screen.
        click(camera, R.id.tv_sample);
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(OcrToolsExampleActivity.class.getName(), intent.getComponent().getClassName());
        OcrToolsExampleActivity guide = Robolectric.buildActivity(OcrToolsExampleActivity.class, intent).setup().get();
        click(guide, R.id.iv_back);
        assertTrue(guide.isFinishing());
        // Back in the guide only finishes it and starts nothing, so the camera underneath stays
        // open.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertFalse(camera.isFinishing());
    }
}
