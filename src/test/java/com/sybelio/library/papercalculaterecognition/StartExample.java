package com.sybelio.library.papercalculaterecognition;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sybelio.library.papercalculaterecognition.fragment.OrcHomeFragment;
import com.sybelio.utils.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/**
 * The start: the host's part only. With the homework-server stand-in running (TestServer: it
 * also sets the server setting and the stubs' context), a plain FragmentActivity shows the
 * photo-check home, waits until the config from the server is applied, and prints what the home
 * shows and the settings the config wrote. Run: {@code mvn -B -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String PREFS = "shared_preferences_set";

    @Rule
    public TestServer server = new TestServer();

    @Test
    public void showHome() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OrcHomeFragment home = new OrcHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        TestServer.idleUntil(() -> !SharedPreferencesManager.getString(PREFS, "shared_preferences_paper_config_params", "").isEmpty());

        System.out.println("== Photo-check home ==");
        print(home.getView(), "");
        System.out.println("== Settings written by the config ==");
        Map<String, ?> prefs = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : new TreeMap<>(prefs).entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue());
        }
    }

    /** The visible views with an id: their texts, and which ones take taps. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String next = indent;
        // Views with an id of the library's layouts (package 0x7f).
        if (view.getId() >>> 24 == 0x7f) {
            String line = indent + view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                line += ": \"" + ((TextView) view).getText() + "\"";
            }
            if (view.hasOnClickListeners()) {
                line += " [button]";
            }
            System.out.println(line);
            next = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), next);
            }
        }
    }
}
