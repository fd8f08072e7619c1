/*
 * Hosts the student and teacher home fragments in a bare FragmentActivity with the TestServer
 * rule, and checks their labels, routes, camera entry, config sync, banner and sharing. show
 * attaches a fragment and polls until the config request has written its image width into shared
 * preferences, so each test that uses it waits for the sync before touching the view. serveConfig
 * swaps in a dispatcher that answers /ocr/config with a chosen body and passes other paths to the
 * rule's dispatcher. Host traffic is seen two ways: EventCenterManager events (5030 share done,
 * 5031 video ended, 77058 and 77059) and the last request ComposeSessionManager recorded. App key
 * and AppStyleManager.newStyle are static, so setUp and tearDown reset them.
 */
package com.sybelio.library.papercalculaterecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.fragment.OrcHomeFragment;
import com.sybelio.library.papercalculaterecognition.fragment.TeacherOcrHomeFragment;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.phototools.activity.RecordActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherTPToolsActivity;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The photo-check homes (jobs J1-J5): buttons and their routes, camera entry with permission and
 * guide video, config sync from the server stand-in, banner and sharing, the teacher home.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The shared-preferences file that every setting below is read from and written to.
     */
    private static final String PREFS = "shared_preferences_set";
    /**
     * After a config sync this path is stored under itself as the key, and it is also what the
     * teacher home opens for the print button.
     */
    private static final String MISTAKES_BOOK = "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml";

    @Rule
    public TestServer rule = new TestServer();

    /**
     * Kept so a test can pause and resume the host activity.
     */
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        BaseAppInfoConfig.setAppKey("17Student");
        AppStyleManager.newStyle = false;
    }

    @After
    public void tearDown() {
        BaseAppInfoConfig.setAppKey("17Student");
        AppStyleManager.newStyle = false;
    }

    /** Shows the fragment as the host does and waits until the server's config is applied (its image width). */
    private View show(Fragment fragment, int configWidth) {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Polls because the config arrives asynchronously; the width shows that the server's
        // config, not a cached one, is applied, so a test whose server sends another width must
        // pass that width here.
        TestServer.idleUntil(() -> SharedPreferencesManager.getInt(PREFS, "shared_preferences_max_width_for_compress", 0) == configWidth);
        return fragment.getView();
    }

    /** Makes the server stand-in answer the config path with this ocr_mental_config. */
    private void serveConfig(String ocrMentalConfig) {
        // Replaces the rule's dispatcher for this test only; other paths fall through to the
        // rule's own dispatcher so the rest of the API still answers.
        rule.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().endsWith("/ocr/config")) {
                    // The given text is spliced in raw, so it must already be a JSON value.
                    return new MockResponse().setBody("{\"data\":{\"ocr_mental_config\":" + ocrMentalConfig + "}}");
                }
                return rule.dispatcher.dispatch(request);
            }
        });
    }

    private static void haveCamera(boolean permission) {
        // Registers camera 0 so the device has a camera; without it the home shows the no-camera
        // toast, as cameraEntryRules checks.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    private Intent nextStarted() {
        // Each call takes the intent it returns off the shadow's queue, so a null afterwards means
        // nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void send(int event) {
        // Sends an event carrying only its code.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(event));
    }

    private static String lastHostRequest() {
        // The most recent call the module made to its host, as a string such as "openPage {...}"
        // or "openUrl <path>".
        return ComposeSessionManager.getInstance().getLastRequest();
    }

    private static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    @Test
    public void studentHomeShowsItsButtonsAndRoutesThem() {
        // newStyle shows the back button and hides title_view.
        AppStyleManager.newStyle = true;
        SharedPreferencesManager.putString(PREFS, "login_user_id", "u1");
        View root = show(new OrcHomeFragment(), 1080);

        assertEquals(10, AppConfig.entryType);
        assertEquals("检查记录", text(root, R.id.tv_check_record).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.common_header_left_button).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.title_view).getVisibility());

        root.findViewById(R.id.tv_check_questions).performClick();
        // openPage carries the config's tab_key (tab_paper here), renderType workBook and, in the
        // student app, the logged-in user's id.
        assertEquals("openPage {\"tab_key\":\"tab_paper\",\"renderType\":\"workBook\",\"studentId\":\"u1\"}", lastHostRequest());

        root.findViewById(R.id.tv_check_record).performClick();
        assertEquals(RecordActivity.class.getName(), nextStarted().getComponent().getClassName());

        root.findViewById(R.id.common_header_left_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentAppOpensTheQuestionsOfTheChild() {
        BaseAppInfoConfig.setAppKey("17Parent");
        SharedPreferencesManager.putString(PREFS, "login_user_id", "u1");
        SharedPreferencesManager.putString(PREFS, "yqxUserStudentId", "child7");
        // In the parent app the studentId comes from yqxUserStudentId rather than login_user_id,
        // and the record label changes.
        View root = show(new OrcHomeFragment(), 1080);

        assertEquals("批改记录", text(root, R.id.tv_check_record).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.title_view).getVisibility());
        root.findViewById(R.id.tv_check_questions).performClick();
        assertTrue(lastHostRequest(), lastHostRequest().contains("\"studentId\":\"child7\""));
    }

    @Test
    public void cameraFirstRunPlaysTheGuideThenOpensTheTools() {
        haveCamera(true);
        View root = show(new OrcHomeFragment(), 1080);

        // First tap, guide not yet seen: the guide video opens, and nothing else starts until it
        // ends.
        root.findViewById(R.id.camera_layout).performClick();
        Intent video = nextStarted();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        // getBoolean defaults to true here, so false proves the seen flag was written.
        assertFalse(SharedPreferencesManager.getBoolean(PREFS, "shared_preferences_paper_calculate_guide_example", true));
        assertNull(nextStarted());

        // 5031 after the guide opens the tools with number 10 and homeWorkType takePictureTools.
        send(5031); // the host's player: video ended
        Intent tools = nextStarted();
        assertEquals(TeacherTPToolsActivity.class.getName(), tools.getComponent().getClassName());
        assertEquals(10, tools.getIntExtra("number", 0));
        assertEquals("takePictureTools", tools.getStringExtra("homeWorkType"));

        // Later taps open the tools at once; a stray 5031 opens nothing more.
        root.findViewById(R.id.animation_view_lottie).performClick();
        assertEquals(TeacherTPToolsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // No guide is pending, so this 5031 starts nothing.
        send(5031);
        assertNull(nextStarted());
    }

    @Test
    public void cameraWithoutPermissionExplainsOnceThenReportsTheDenial() {
        haveCamera(false);
        View root = show(new OrcHomeFragment(), 1080);

        // First tap without permission shows an explanation dialog that also has a negative
        // button.
        root.findViewById(R.id.camera_layout).performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertNotNull(explanation.findViewById(R.id.base_custom_alert_dialog_negative_button));
        explanation.findViewById(R.id.base_custom_alert_dialog_positive_button).performClick();
        assertFalse(explanation.isShowing());
        // Confirming writes the paper permission flag false (default true proves the write), so
        // the explanation is not shown again.
        assertFalse(SharedPreferencesManager.getBoolean(PREFS, "shared_preferences_paper_permission", true));

        // Still denied: the "no camera permission" dialog, closed by its button.
        Dialog denied = ShadowDialog.getLatestDialog();
        // The denial is a new dialog with only a positive button.
        assertTrue(denied != explanation && denied.isShowing());
        assertNull(denied.findViewById(R.id.base_custom_alert_dialog_negative_button));
        denied.findViewById(R.id.base_custom_alert_dialog_positive_button).performClick();
        assertFalse(denied.isShowing());

        // The explanation is not shown again.
        root.findViewById(R.id.camera_layout).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != denied && again.isShowing());
        assertNull(again.findViewById(R.id.base_custom_alert_dialog_negative_button));
        assertNull(nextStarted());
    }

    @Test
    public void cameraEntryRules() {
        // No haveCamera call, so the device has no camera.
        View root = show(new OrcHomeFragment(), 1080);
        // No camera: a toast and nothing else.
        root.findViewById(R.id.camera_layout).performClick();
        assertEquals("该设备没有摄像头", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Student app with the entrance closed and a download page: the download page instead of the tools.
        haveCamera(true);
        // Guide marked seen so the guide video does not take this tap.
        SharedPreferencesManager.putBoolean(PREFS, "shared_preferences_paper_calculate_guide_example", false);
        SharedPreferencesManager.putBoolean(PREFS, "close_entrance", true);
        SharedPreferencesManager.putString(PREFS, "parent_download_url", "https://download.example/parent");
        // In the student app, close_entrance with a download URL sends openDownloadPage to the
        // host and starts a view of that URL.
        root.findViewById(R.id.camera_layout).performClick();
        assertEquals("openDownloadPage https://download.example/parent", lastHostRequest());
        assertEquals("https://download.example/parent", nextStarted().getDataString());

        // Another app: the tools.
        BaseAppInfoConfig.setAppKey("17Parent");
        // The same preferences under the parent key open the tools instead.
        root.findViewById(R.id.camera_layout).performClick();
        assertEquals(TeacherTPToolsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guideVideoButtonOpensTheToolsAfterTheFirstViewingOnly() {
        haveCamera(true);
        View root = show(new OrcHomeFragment(), 1080);

        // The play button always opens the video, but only the first viewing's end opens the
        // tools; the second 5031 starts nothing.
        root.findViewById(R.id.iv_play_video).performClick();
        assertEquals("video/*", nextStarted().getType());
        send(5031);
        assertEquals(TeacherTPToolsActivity.class.getName(), nextStarted().getComponent().getClassName());

        root.findViewById(R.id.iv_play_video).performClick();
        assertEquals("video/*", nextStarted().getType());
        send(5031);
        assertNull(nextStarted());
    }

    @Test
    public void configSyncWritesTheSettings() {
        show(new OrcHomeFragment(), 1080);

        // One show makes exactly one config request.
        assertEquals(1, rule.requests("/ocr/config").size());
        // The raw config is cached whole, which is what the next show applies first.
        assertTrue(SharedPreferencesManager.getString(PREFS, "shared_preferences_paper_config_params", "").contains("ocr_mental_config"));
        assertEquals("tab_paper", SharedPreferencesManager.getString(PREFS, "show_orc_picture_name", ""));
        // The rule's default config gives a compress factor of 80.
        assertEquals(80, SharedPreferencesManager.getInt(PREFS, "shared_preferences_factor_for_compress", 0));
        assertEquals("/resources/apps/student/student-practice/v3.0.0/paper-tool/indexPhoto.vhtml",
                SharedPreferencesManager.getString(PREFS, "/resources/apps/student/student-practice/v3.0.0/paper-tool/indexPhoto.vhtml", ""));
        assertEquals(MISTAKES_BOOK, SharedPreferencesManager.getString(PREFS, MISTAKES_BOOK, ""));
        assertTrue(SharedPreferencesManager.getBoolean(PREFS, "show_mistakes_book", false));
        // A share award of 10 with its show flag on; close_entrance is written false (default true
        // proves the write).
        assertEquals(10, SharedPreferencesManager.getInt(PREFS, "shared_preferences_share_award", 0));
        assertTrue(SharedPreferencesManager.getBoolean(PREFS, "shared_preferences_share_award_show", false));
        assertFalse(SharedPreferencesManager.getBoolean(PREFS, "close_entrance", true));
    }

    @Test
    public void cachedConfigIsAppliedFirstAndAnEmptyTabKeyKeepsTheLastOne() {
        // Cached: tab_book, width 900 and two share channels; the server then sends an empty
        // tab_key, width 1200 and no channels.
        SharedPreferencesManager.putString(PREFS, "shared_preferences_paper_config_params",
                "{\"ocr_mental_config\":{\"tab_key\":\"tab_book\",\"image_width\":900,\"share_channels\":[\"a\",\"b\"]}}");
        serveConfig("{\"tab_key\":\"\",\"image_width\":1200}");
        // Width cleared first, so a 900 right after creation can only come from the cached config.
        SharedPreferencesManager.putInt(PREFS, "shared_preferences_max_width_for_compress", 0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OrcHomeFragment fragment = new OrcHomeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The cached config is in force before the server answers.
        assertEquals(900, SharedPreferencesManager.getInt(PREFS, "shared_preferences_max_width_for_compress", 0));
        // Channels are stored joined, each followed by a comma: ["a","b"] becomes "a,b,".
        assertEquals("a,b,", SharedPreferencesManager.getString(PREFS, "shared_preferences_share_channel", ""));

        // Waits for the served width, 1200, to replace the cached 900.
        TestServer.idleUntil(() -> SharedPreferencesManager.getInt(PREFS, "shared_preferences_max_width_for_compress", 0) == 1200);
        // The empty served tab_key leaves the cached tab_book in place, and the questions button
        // then sends it.
        assertEquals("tab_book", SharedPreferencesManager.getString(PREFS, "show_orc_picture_name", ""));
        // No share_channels in the served config clears the list to ""; the default x proves it
        // was written.
        assertEquals("", SharedPreferencesManager.getString(PREFS, "shared_preferences_share_channel", "x"));
        fragment.getView().findViewById(R.id.tv_check_questions).performClick();
        assertTrue(lastHostRequest(), lastHostRequest().contains("\"tab_key\":\"tab_book\""));
    }

    @Test
    public void shareButtonsShareTheirPageAndTheHostsShareDoneRewardsOnce() {
        View root = show(new OrcHomeFragment(), 1080);
        // With the award of 10 from config, both share buttons show, and the parent one reads +10.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fl_share_parent).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.fl_share_teacher).getVisibility());
        assertEquals("分享给家长", text(root, R.id.tv_share_parent).getText().toString());
        assertEquals("+10", text(root, R.id.tv_award_parent).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_award_teacher).getVisibility());

        root.findViewById(R.id.fl_share_parent).performClick();
        // The share goes through a chooser; the wrapped intent carries the parent share page in
        // EXTRA_TEXT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/paper-tool/share.vhtml?from=parent"));
        assertTrue(lastHostRequest(), lastHostRequest().startsWith("share photo_correction_tool_share "));

        // 5030 after the parent share hides only the parent award, sets the award to 0 and writes
        // the show flag false.
        send(5030); // the host: share done
        assertEquals(View.GONE, root.findViewById(R.id.tv_award_parent).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_award_teacher).getVisibility());
        assertEquals(0, SharedPreferencesManager.getInt(PREFS, "shared_preferences_share_award", -1));
        assertFalse(SharedPreferencesManager.getBoolean(PREFS, "shared_preferences_share_award_show", true));

        // After coming back to the home a late share-done pays nothing.
        SharedPreferencesManager.putInt(PREFS, "shared_preferences_share_award", 10);
        root.findViewById(R.id.fl_share_teacher).performClick();
        controller.pause().resume();
        send(5030);
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_award_teacher).getVisibility());
        assertEquals(10, SharedPreferencesManager.getInt(PREFS, "shared_preferences_share_award", -1));
    }

    @Test
    public void bannerShowsTheConfigAdsAndOpensTheirPage() {
        // The ad image is served by the TestServer; width 1000 is what show waits for.
        serveConfig("{\"image_width\":1000,\"ad_list\":[{\"img\":\"" + rule.server.url("/files/ad.png")
                + "\",\"url\":\"https://ads.example/page\"}]}");
        View root = show(new OrcHomeFragment(), 1000);
        ViewGroup banner = root.findViewById(R.id.banner_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Waits until the banner's inner group holds one ad view.
        TestServer.idleUntil(() -> ((ViewGroup) banner.getChildAt(0)).getChildCount() == 1);
        ((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
        // A tap on the ad hands its page URL to the host through openUrl.
        assertEquals("openUrl https://ads.example/page", lastHostRequest());
    }

    @Test
    public void teacherHomeTakesItsArgumentsAndOpensTheMistakesBooks() {
        BaseAppInfoConfig.setAppKey("17Teacher");
        Bundle args = new Bundle();
        // teacher_home false shows the back button and the header title layout, with title_view
        // hidden.
        args.putBoolean("teacher_home", false);
        TeacherOcrHomeFragment fragment = new TeacherOcrHomeFragment();
        fragment.setArguments(args);
        View root = show(fragment, 1080);

        assertEquals("批改记录", text(root, R.id.tv_check_record).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.common_header_left_button).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.title_view).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.primary_common_header_title_layout).getVisibility());

        root.findViewById(R.id.con_wrong_topic).performClick();
        // The wrong-topic button opens the frequent mistakes page, and the print button opens the
        // mistakes book.
        assertEquals("openUrl /resources/apps/student/student-practice/v3.0.0/paper-tool/frequentMistakes.vhtml", lastHostRequest());
        root.findViewById(R.id.con_print_topic).performClick();
        assertEquals("openUrl " + MISTAKES_BOOK, lastHostRequest());

        // The host asks for the record list and the guide.
        shadowOf(activity).clearNextStartedActivities();
        // 77059 opens the record list and 77058 opens the guide video.
        send(77059);
        assertEquals(RecordActivity.class.getName(), nextStarted().getComponent().getClassName());
        send(77058);
        assertEquals("video/*", nextStarted().getType());

        // key_show_title false hides the header.
        Bundle noTitle = new Bundle();
        // key_show_title false hides the header title layout and the back button.
        noTitle.putBoolean("key_show_title", false);
        TeacherOcrHomeFragment second = new TeacherOcrHomeFragment();
        second.setArguments(noTitle);
        // A second show builds a new host activity and replaces the controller and activity
        // fields.
        View secondRoot = show(second, 1080);
        assertEquals(View.GONE, secondRoot.findViewById(R.id.primary_common_header_title_layout).getVisibility());
        assertEquals(View.GONE, secondRoot.findViewById(R.id.common_header_left_button).getVisibility());
    }
}
