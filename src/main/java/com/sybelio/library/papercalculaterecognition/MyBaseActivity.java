package com.sybelio.library.papercalculaterecognition;

import com.qihoo360.replugin.loader.a.PluginActivity;

/**
 * Base of the plug-in's plain screens. It runs as a plug-in Activity of the host and sets no content of
 * its own: subclasses request window features after {@code super.onCreate} and then set their layout.
 */
public class MyBaseActivity extends PluginActivity {
}
