package com.sybelio.view.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sybelio.utils.SharedPreferencesManager;

/**
 * Stand-in for the maker's toast library (not served by any registry): an Android Toast on the
 * application context kept by SharedPreferencesManager, shown on the main thread.
 */
public class YQZYToast {
    private final String text;

    private YQZYToast(String text) {
        this.text = text;
    }

    public static YQZYToast getCustomToast(String text) {
        return new YQZYToast(text);
    }

    public void show() {
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SharedPreferencesManager.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
