package com.sybelio.library.papercalculaterecognition;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the screens that hold fragments. It sets no content of its own: subclasses request window
 * features after {@code super.onCreate} and then set their layout.
 */
public class MyBaseFragmentActivity extends FragmentActivity {

    /** Finds a view of the content, as {@link #findViewById(int)}. */
    public View findView(int id) {
        return findViewById(id);
    }
}
