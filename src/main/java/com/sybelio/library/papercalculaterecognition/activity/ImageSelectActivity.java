package com.sybelio.library.papercalculaterecognition.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;

import app.common.util.json.JsonUtils;

/**
 * Album picker: a grid of the device's photos, newest first. At most "intent_key_number" of them can
 * be chosen; the header's confirm sends them as event 77019 to the camera that opened this screen
 * (ImageSelectHeaderListener).
 */
public class ImageSelectActivity extends MyBaseActivity {

    private final ArrayList<Image> images = new ArrayList<>();
    private final ArrayList<Image> selectedImages = new ArrayList<>();
    private int maxNumber;
    private GridAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        maxNumber = getIntent().getIntExtra("intent_key_number", 1);
        PaperCommonHeaderView headerView = findViewById(R.id.header_view);
        headerView.setLeftImageResource(R.drawable.back03);
        headerView.setRightText("确定");
        headerView.setOnHeaderClickListener(new ImageSelectHeaderListener(this));
        loadImages();
        adapter = new GridAdapter();
        GridView gridView = findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ImageSelectItemClickListener(this));
    }

    /**
     * Reads the device's photos from the media store. They are built as the cameras build theirs,
     * with rotation 0: the compression already turns a photo upright by its EXIF orientation.
     */
    private void loadImages() {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                images.add(new Image(cursor.getLong(0), "", cursor.getString(1), false, 0));
            }
        } finally {
            cursor.close();
        }
    }

    /** The chosen photos, in the order they were tapped. */
    ArrayList<Image> getSelectedImages() {
        return selectedImages;
    }

    /** Tapping a photo chooses it, or un-chooses it; above the limit a toast says the limit. */
    void selectItem(int position) {
        Image image = images.get(position);
        if (image.selected) {
            image.selected = false;
            selectedImages.remove(image);
        } else if (selectedImages.size() >= maxNumber) {
            YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").append(maxNumber).append("张照片").toString()).show();
            return;
        } else {
            image.selected = true;
            selectedImages.add(image);
        }
        adapter.notifyDataSetChanged();
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return images.get(position).imageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(ImageSelectActivity.this).inflate(R.layout.image_select_item, parent, false);
            }
            Image image = images.get(position);
            ImageLoader.with(ImageSelectActivity.this).url(image.fileName).transform(new CenterCrop())
                    .placeHolder(R.drawable.image_placeholder).into((ImageView) view.findViewById(R.id.iv_image));
            view.findViewById(R.id.iv_border).setVisibility(image.selected ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
