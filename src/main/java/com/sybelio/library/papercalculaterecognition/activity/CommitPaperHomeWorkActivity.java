/*
 * Reads homework parameters from the launching intent's JSON, saves them and image-quality
 * thresholds to the shared preferences store, and shows a screen for photographing homework pages.
 * onCreate parses the "load_params" JSON, picks which layout block is visible from homeWorkType,
 * fills the practice list for type "0", and registers this activity for three event codes that
 * onDestroy removes again. A camera button click checks that the device has a camera, then
 * requests the CAMERA runtime permission and passes the outcome to PermissionGrantedListener or
 * PermissionDeniedListener. Selected pictures arrive as event 77017, which replaces images and
 * refreshes the "(n/5)" counter, and event 77021 closes the screen.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloud.permission.library.MixPermission;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.PracticesBean;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.view.MeasureListView;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.dialogs.BaseDialog;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommitPaperHomeWorkActivity extends MyBaseActivity implements View.OnClickListener, EventCenterManager.OnHandleEventListener {

	/**
	 * Set only from the load_params JSON in onCreate, so these stay null when that extra is
	 * missing or parsing throws before reaching them.
	 */
	private String homeworkId;
	private String configType;
	private String learningType;

	private TextView picNumberView;
	private ImageView cameraButton;
	private ImageView camera020Button;
	/**
	 * Pictures chosen so far. Event 77017 replaces the whole list, it is passed to the camera
	 * screen as the starting set, and its size drives the counter text.
	 */
	ArrayList<Image> images;
	ViewStub guideViewStub;

	private PaperCommonHeaderView headerView;

	private LinearLayout homeWorkLayout;
	private RelativeLayout homeWorkRelativeLayout;

	/**
	 * Filled only when homeWorkType is "0". PracticesAdapter keeps this same list rather than a
	 * copy, so later changes show up only after notifyDataSetChanged.
	 */
	private ArrayList<PracticesBean> practices = new ArrayList<PracticesBean>();
	/**
	 * The branches below recognise "0", "1", "3", "stuOcrDictation" and "stuOcrComposition". Any
	 * other value, including null, leaves the layouts as inflated and logs nothing in
	 * openTakePicture.
	 */
	String homeWorkType;

	// Logs the take-photo event and opens the camera screen with the current images.
	void openTakePicture() {
		if ("0".equals(homeWorkType)) {
			StatisticsLogger.logEvent("", "page_ocr_tool_takephotoes", "MathO2O");
		} else if ("1".equals(homeWorkType)) {
			StatisticsLogger.logEvent("", "page_ocr_tool_takephotoes", "");
		} else if ("3".equals(homeWorkType) || Utils.isStringEquals("stuOcrDictation", homeWorkType)) {
			StatisticsLogger.logEvent("", "page_ocr_tool_takephotoes", "");
		}
		Intent intent = new Intent(this, HomeWorkTakePictureActivity.class);
		// The limit of 5 matches AppConfig.maxImages set in onCreate and the denominator shown by
		// updatePictureNumber.
		intent.putExtra("number", 5);
		intent.putExtra("homeWorkType", homeWorkType);
		intent.putParcelableArrayListExtra("intent_key_images", images);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Both camera buttons take the same path. A device that reports zero cameras gets a toast
		// and no permission request.
		if (id == R.id.iv_camera || id == R.id.iv_camera_020) {
			if (Camera.getNumberOfCameras() == 0) {
				YQZYToast.getCustomToast("该设备没有摄像头").show();
			} else {

				MixPermission.with(this)
						.runtime()
						.permission(new String[]{Manifest.permission.CAMERA})
						.onGranted(new PermissionGrantedListener(this))
						.onDenied(new PermissionDeniedListener(this))
						.start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commit_paper_home_work);
		// A static shared setting, written here before the user can open the camera screen.
		AppConfig.maxImages = 5;
		SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
		images = new ArrayList<Image>();
		String homeWorkJsonInfo = getIntent().getStringExtra("load_params");
		homeWorkType = getIntent().getStringExtra("homeWorkType");
		// Without load_params the whole block is skipped, and the values stored by an earlier
		// launch stay in preferences.
		if (null != homeWorkJsonInfo) {
			try {
				JSONObject object = new JSONObject(homeWorkJsonInfo);
				String workBookName = object.optString("workBookName");
				String homeworkDetail = object.optString("homeworkDetail");
				homeworkId = object.optString("homeworkId");
				configType = object.optString("configType");
				learningType = object.optString("learningType");
				String homeworkText = object.optString("homeworkText");
				// optLong yields 0 when the key is absent, so 0 is stored as homeworkListenTime.
				Long homeworkListenTime = object.optLong("homeworkListenTime");
				
				// Fallbacks apply when a key is missing: width 1080, quality 0.8, bright 110, dark
				// -110. The clarity threshold is kept as the string "3.5".
				int maxWidth = object.optInt("imageWidth",1080);
				double factor = object.optDouble("imageQuality",0.8);
				int brightTh = object.optInt("imageBrightTh",110);
				int darkTh = object.optInt("imageDarkTh",-110);
				String clearTh = object.optString("imageClearTh","3.5");
				
				SharedPreferencesManager.putString("shared_preferences_set",
						"yqxUserStudentId",
						object.optString("yqxUserStudentId"));
				SharedPreferencesManager.putLong("shared_preferences_set", "consumeTime", System.currentTimeMillis());
				SharedPreferencesManager.putLong("shared_preferences_set",
						"homeworkListenTime", homeworkListenTime);
				// Type "0" clears homeworkText and builds the practice list. A missing "practices"
				// array makes the loop body never run.
				if ("0".equals(homeWorkType)) {
					SharedPreferencesManager.putString("shared_preferences_set", "homeworkText", "");
					JSONArray jsonArray = object.optJSONArray("practices");
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						// An element that is not a JSON object throws here. The catch below then
						// skips every later write, including homeworkId and the compression
						// settings.
						JSONObject json = (JSONObject) jsonArray.get(i);
						String bookName = json.optString("bookName");
						String homeworkDetail1 = json.optString("homeworkDetail");
						PracticesBean bean = new PracticesBean(bookName, homeworkDetail1);
						practices.add(bean);
					}
				}else if ("1".equals(homeWorkType)) {
					SharedPreferencesManager.putString("shared_preferences_set", "homeworkText", homeworkText);
				}
				SharedPreferencesManager.putString("shared_preferences_set", "homeworkId", homeworkId);
				SharedPreferencesManager.putString("shared_preferences_set", "configType", configType);
				SharedPreferencesManager.putString("shared_preferences_set", "learningType", learningType);
				
				SharedPreferencesManager.putInt("shared_preferences_set",  "shared_preferences_max_width_for_compress", maxWidth);
				// Quality is stored as a whole percentage, and the int cast truncates: 0.8 becomes
				// 80 and 0.855 becomes 85.
				SharedPreferencesManager.putInt("shared_preferences_set",  "shared_preferences_factor_for_compress", (int) (factor * 100));
				SharedPreferencesManager.putInt("shared_preferences_set",  "shared_preferences_factor_for_bright", brightTh);
				SharedPreferencesManager.putInt("shared_preferences_set",  "shared_preferences_factor_for_dark", darkTh);
				SharedPreferencesManager.putString("shared_preferences_set",  "shared_preferences_factor_for_clear", clearTh);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		homeWorkLayout = (LinearLayout) findViewById(R.id.ll_home_work);
		homeWorkRelativeLayout = (RelativeLayout) findViewById(R.id.rel_home_work);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		headerView = (PaperCommonHeaderView) findViewById(R.id.paper_header_view);
		// Type "0" shows the practice list layout, while the other recognised types show the
		// relative layout instead.
		if ("0".equals(homeWorkType)) {
			homeWorkLayout.setVisibility(View.VISIBLE);
			homeWorkRelativeLayout.setVisibility(View.GONE);
			headerView.setCenterText("");
		}else if ("1".equals(homeWorkType)) {
			homeWorkLayout.setVisibility(View.GONE);
			homeWorkRelativeLayout.setVisibility(View.VISIBLE);
			headerView.setCenterText("");
			
		}else if ("3".equals(homeWorkType) || Utils.isStringEquals("stuOcrDictation", homeWorkType)) {
			homeWorkLayout.setVisibility(View.GONE);
			homeWorkRelativeLayout.setVisibility(View.VISIBLE);
			headerView.setCenterText("");
			tvName.setText("");
						
		}else if (Utils.isStringEquals(homeWorkType, "stuOcrComposition")) {
			homeWorkLayout.setVisibility(View.GONE);
			homeWorkRelativeLayout.setVisibility(View.VISIBLE);
			headerView.setCenterText("");
			tvName.setText("");
		}

		final MeasureListView listView = (MeasureListView) findViewById(R.id.lv_list);

		final BaseAdapter practicesAdapter = new PracticesAdapter(this, practices);
		listView.setAdapter(practicesAdapter);
		// This may run with an empty list when the type is not "0" or the array is missing, which
		// gives an empty list view.
		practicesAdapter.notifyDataSetChanged();

		picNumberView = (TextView) findViewById(R.id.tv_pic_number);
		cameraButton = (ImageView) findViewById(R.id.iv_camera);
		camera020Button = (ImageView) findViewById(R.id.iv_camera_020);
		View cameraLayout = findViewById(R.id.camera_layout);

		guideViewStub = (ViewStub) findViewById(R.id.guide_view);
		// Called before any event arrives, so the counter starts at "(0/5)".
		updatePictureNumber();

		cameraButton.setOnClickListener(this);
		camera020Button.setOnClickListener(this);

		headerView.setLeftImageResource(R.drawable.back03);
		// Index 0 is the left back image. It goes through onBackPressed so that the
		// discard-confirmation dialog is shown.
		headerView.setOnHeaderClickListener(new PaperCommonHeaderView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(int index) {
				if (index == 0) {
					CommitPaperHomeWorkActivity.this.onBackPressed();
				}
			}
		});

		// The flag defaults to true and is cleared before the guide appears. The guide therefore
		// shows only on the first visit across launches, and never for the composition type.
		if (!Utils.isStringEquals(homeWorkType, "stuOcrComposition")) {
			SharedPreferencesManager.createInstance(this);
			if (SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_one", true)) {
				SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_one", false);
				guideViewStub.setVisibility(View.VISIBLE);
				View guideIKnowView = findViewById(R.id.tv_i_know);
				TextView tvThree = (TextView) findViewById(R.id.tv_three);
				// Only type "3" replaces the third guide line with dictation-specific text.
				if ("3".equals(homeWorkType)) {
					tvThree.setText("3.我们会将听写练习照片上传给老师");
				}
				guideIKnowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						guideViewStub.setVisibility(View.GONE);
					}
				});
			}
		}

		// Each registration here is paired with a removal in onDestroy, so a destroyed activity
		// does not keep receiving events.
		EventCenterManager.addEventListener(77017, this);
		EventCenterManager.addEventListener(77011, this);
        EventCenterManager.addEventListener(77021, this);

	}

	@Override
	protected void onDestroy() {
		EventCenterManager.deleteEventListener(77017, this);
		EventCenterManager.deleteEventListener(77011, this);
        EventCenterManager.deleteEventListener(77021, this);
		super.onDestroy();
	}

	/**
	 * Picks dialog text from whether the reported phone brand is empty and whether this is the
	 * parent app. Both confirm callbacks do nothing, so the dialog only informs the user.
	 */
	final void showCameraPermissionDialog() {
		String content;
		ConfirmCallback callback;
		final String phoneBrand = DeviceInfoManager.getDeviceInfo().getPhoneBrand();
		if (phoneBrand.equals("")) {
			content = AppStyleManager.isParentApp()
					? "请在手机的【设置】-【应用】-【示例家长端】-【权限管理】中，点击允许相机权限"
					: "请在手机的【设置】-【应用】-【示例学生端】-【权限管理】中，点击允许相机权限";
			callback = new ConfirmCallback() {
				@Override
				public void onConfirm() {
				}
			};
		} else {
			content = AppStyleManager.isParentApp() ? "" : "";
			callback = new ConfirmCallback() {
				@Override
				public void onConfirm() {
				}
			};
		}
		BaseDialog dialog = CommonDialog.create(this, "没有相机权限", content, callback, false, "");

		dialog.show();
	}

	private void updatePictureNumber() {
		// Shows the current count over the fixed limit, for example three images gives "(3/5)".
		String str = new StringBuilder("(").append(images.size()).append("/").append(5).append(")").toString();

		picNumberView.setText(str);
	}

	/**
	 * Intercepts back with a confirmation dialog. Only the first callback finishes the activity,
	 * while the second just dismisses it and keeps the pictures.
	 */
	public void onBackPressed() {
		BaseDialog commonDialog = CommonDialog.create(this, "", "返回后已经拍照或者选择的练习将会丢失，是否确定返回？", new ConfirmCallback() {
			@Override
			public void onConfirm() {
				CommitPaperHomeWorkActivity.this.finish();
			}
		}, new ConfirmCallback() {
			@Override
			public void onConfirm() {
			}
		}, false, "", "");
		
		commonDialog.show();
	}

	/**
	 * For 77017, mObject must be an ArrayList<Image>. Clearing before addAll means a repeated
	 * event replaces the list rather than appending duplicates.
	 */
	public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
		switch (eventMessage.mEvent) {
			case 77017:
				images.clear();
				ArrayList<Image> selectedPictures = (ArrayList<Image>) eventMessage.mObject;
				images.addAll(selectedPictures);

				updatePictureNumber();
				break;
			case 77021:
				finish();
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads the outer practices list directly, so row count and content follow that list.
	 */
	public class PracticesAdapter extends BaseAdapter {
		private ArrayList<PracticesBean> practices = null;
		private Context context = null;

		public PracticesAdapter(Context context, ArrayList<PracticesBean> practices) {
			this.practices = practices;
			this.context = context;
		}

		@Override
		public int getCount() {
			return practices.size();
		}

		@Override
		public Object getItem(int position) {
			return practices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when no recycled view is given. A recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.paper_practices_layout, null);
				holder.nameView = ((TextView) convertView.findViewById(R.id.tv_name));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row text joins the two bean fields, for example "Book A: page 12".
			holder.nameView.setText(practices.get(position).bookName + ": " + practices.get(position).homeworkDetail);

			return convertView;
		}

		public final class ViewHolder {
			public TextView nameView;
		}
	}


}
