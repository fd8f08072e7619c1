package com.sybelio.view.dialogs;

import android.app.Dialog;
import android.content.Context;

/** Stand-in for the maker's dialog base (not served by any registry): a plain android.app.Dialog. */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
