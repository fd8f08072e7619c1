package com.qihoo360.replugin.loader.a;

import androidx.fragment.app.FragmentActivity;

/** Stand-in for RePlugin's plug-in activity base (the plug-in host, not served by any registry): a plain FragmentActivity. */
public class PluginActivity extends FragmentActivity {
}
