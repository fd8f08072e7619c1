/*
 * Shows one chosen photo as a zoomable page with an optional error line under it. The host sets
 * the path and error code, or passes them as arguments. onSaveInstanceState writes both under the
 * keys onCreateView reads, so a recreated page shows the same photo and message.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.utils.BitmapUtils;
import com.sybelio.utils.Utils;

public class ViewPagerFragment extends Fragment {

    private String imagePath;
    /**
     * Zero means no error line is shown; see the branches in onCreateView.
     */
    private int errorCode;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_viewpager_page, container, false);
        // A page the system makes again gets its photo and error back from its saved state.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            String loadParams = args.getString("load_params");
            // An empty or missing path in the bundle keeps the one given through setImagePath.
            if (!Utils.isStringEmpty(loadParams)) {
                this.imagePath = loadParams;
            }
            // The current field is the default, so a bundle without this key keeps the value from
            // setErrorCode.
            errorCode = args.getInt("errorCode", errorCode);
        }
        SubsamplingScaleImageView scaleImageView = rootView.findViewById(R.id.scale_imageview);
        int degree = 0;
        try {
            degree = BitmapUtils.readPictureDegree(imagePath);
        } catch (Throwable e) {
            // 读取失败时按 0 度处理
        }
        ImageSource source;
        // A non-zero rotation reading makes the page show the bitmap from BitmapLoader instead of
        // letting the view load the path; if decoding returns null it falls back to the path.
        if (degree != 0) {
            Bitmap bitmap = BitmapLoader.loadBitmap(imagePath);
            if (null != bitmap) {
                source = ImageSource.bitmap(bitmap);
            } else {
                source = ImageSource.uri(imagePath);
            }
        } else {
            source = ImageSource.uri(imagePath);
        }
        scaleImageView.setImage(source);
        TextView errorMessage = rootView.findViewById(R.id.tv_error_message);
        // Every non-zero code makes the line visible, but -1, -2 and any code not listed give it
        // empty text.
        if (errorCode == 0) {
            errorMessage.setVisibility(View.GONE);
        } else {
            errorMessage.setVisibility(View.VISIBLE);
            String info;
            if (errorCode == -1) {
                info = "";
            } else if (errorCode == -2) {
                info = "";
            } else if (errorCode == -3) {
                info = "\u4f20\u5165\u56fe\u7247\u901a\u9053\u9519\u8bef";
            } else if (errorCode == 1) {
                info = "\u56fe\u7247\u592a\u4eae\uff0c\u65e0\u6cd5\u4e0a\u4f20\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u65b0\u9009\u62e9";
            } else if (errorCode == 2) {
                info = "\u53ef\u80fd\u662f\u5149\u7ebf\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4e0a\u4f20\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u65b0\u9009\u62e9";
            } else if (errorCode == 3) {
                info = "\u53ef\u80fd\u662f\u7167\u7247\u592a\u6a21\u7cca\uff0c\u65e0\u6cd5\u4e0a\u4f20\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u65b0\u9009\u62e9";
            } else if (errorCode == 4) {
                info = "\u901a\u9053\u7c7b\u578b\u9519\u8bef";
            } else {
                info = "";
            }
            errorMessage.setText(info);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreateView reads, or a recreated page loses its photo
        // and error.
        outState.putString("load_params", imagePath);
        outState.putInt("errorCode", errorCode);
    }
}
