package com.sybelio.library.papercalculaterecognition.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.view.dialogs.BaseDialog;

/**
 * Alert with a title, a message and one or two buttons. A button runs its callback (if any) and closes the
 * dialog.
 */
public class CommonDialog extends BaseDialog {

    private CommonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Two-button alert.
     *
     * @param first      callback of the first (positive) button, may be null
     * @param second     callback of the second (negative) button, may be null
     * @param cancelable whether back closes the dialog
     */
    public static CommonDialog create(Context context, String title, String msg, ConfirmCallback first,
                                      ConfirmCallback second, boolean cancelable, String firstText,
                                      String secondText) {
        CommonDialog dialog = new CommonDialog(context);
        View view = dialog.inflate(R.layout.common_dialog_layout, title, msg);
        dialog.bindButton(view.findViewById(R.id.base_custom_alert_dialog_positive_button), firstText, first);
        dialog.bindButton(view.findViewById(R.id.base_custom_alert_dialog_negative_button), secondText, second);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * One-button alert.
     *
     * @param callback   callback of the button, may be null
     * @param cancelable whether back closes the dialog
     */
    public static CommonDialog create(Context context, String title, String msg, ConfirmCallback callback,
                                      boolean cancelable, String btnText) {
        CommonDialog dialog = new CommonDialog(context);
        View view = dialog.inflate(R.layout.common_single_dialog_layout, title, msg);
        dialog.bindButton(view.findViewById(R.id.base_custom_alert_dialog_positive_button), btnText, callback);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** Sets the layout as content and fills title (hidden when empty) and message. */
    private View inflate(int layoutId, String title, String msg) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, null, false);
        TextView titleText = view.findViewById(R.id.base_alert_title_text);
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        TextView msgText = view.findViewById(R.id.base_custom_alert_dialog_msg_text);
        msgText.setText(msg);
        setContentView(view);
        return view;
    }

    private void bindButton(Button button, String text, final ConfirmCallback callback) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm();
                }
                dismiss();
            }
        });
    }
}
