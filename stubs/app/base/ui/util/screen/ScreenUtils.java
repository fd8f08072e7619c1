package app.base.ui.util.screen;

import android.content.Context;

/** Stand-in for the host's screen helper (not served by any registry): the screen width in pixels. */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
