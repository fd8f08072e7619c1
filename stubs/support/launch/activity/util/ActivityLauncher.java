package support.launch.activity.util;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the host's activity launcher (not served by any registry): starts the intent from the activity. */
public class ActivityLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
