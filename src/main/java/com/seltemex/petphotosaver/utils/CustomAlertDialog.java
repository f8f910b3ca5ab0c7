package com.seltemex.petphotosaver.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seltemex.petphotosaver.R;

/**
 * The app's alert: a title, a message and up to two buttons. A button is shown only once it is
 * set. A button set with a null listener just dismisses the dialog; a button with a listener
 * only calls it, so the listener dismisses the dialog itself when it should close.
 */
public class CustomAlertDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    private String message = "";
    private boolean cancelable = true;

    public CustomAlertDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_alert);

        titleView = findViewById(R.id.tv_custom_alert_title);
        messageView = findViewById(R.id.tv_custom_alert_message);
        positiveButton = findViewById(R.id.btn_custom_alert_positive);
        negativeButton = findViewById(R.id.btn_custom_alert_negative);
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        messageView.setText(message);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    public void setPositiveButton(String text, @Nullable View.OnClickListener listener) {
        setUpButton(positiveButton, text, listener);
    }

    public void setNegativeButton(String text, @Nullable View.OnClickListener listener) {
        setUpButton(negativeButton, text, listener);
    }

    private void setUpButton(Button button, String text, @Nullable View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        if (listener == null) {
            button.setOnClickListener(v -> dismiss());
        } else {
            button.setOnClickListener(listener);
        }
    }
}
