/*
 * Builds a dialog with a title, a message and a single confirm button. The Builder collects the
 * texts and the button listener, and CreateOk inflates dialog_custom, fills its views and returns
 * the dialog without showing it. Clicking the button only calls the listener, which receives the
 * dialog and must dismiss it itself if it should close.
 */
package com.brivavan.shopbusiness.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivavan.shopbusiness.R;

/**
 * 只有一个确认按钮的提示框，用 Builder 设置标题、内容和按钮。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        // 生成只有确认按钮的对话框
        public CustomDialog CreateOk() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView below, because Android rejects window features
            // requested after content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

            TextView tv_title = layout.findViewById(R.id.tv_dialog_title);
            // An unset title or message is null, which TextView shows as empty text.
            tv_title.setText(title);
            TextView tv_message = layout.findViewById(R.id.tv_dialog_message);
            tv_message.setText(message);

            Button btn_ok = layout.findViewById(R.id.btn_dialog_ok);
            btn_ok.setText(positiveButtonText);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setPositiveButton must have been called before the click, since the stored
                    // listener is called without a null check.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
