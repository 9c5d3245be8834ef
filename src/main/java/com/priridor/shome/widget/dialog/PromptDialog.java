/*
 * Short-lived dialog that shows an icon and a message picked by PromptCategory, then closes itself
 * two seconds after each show. The constructor calls buildStyle, which picks the icon and a
 * default message for the category. setMessageText can replace that message at any time. show
 * clears pending timer messages, shows the dialog, and starts a thread that posts a delayed
 * message. The Handler then calls dismiss on the thread the dialog was built on.
 */
package com.priridor.shome.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priridor.smarthome.R;

public class PromptDialog extends Dialog {

    private Context mContext;
    private TextView messageText;

    /**
     * Delay in milliseconds, 2 × 1000 = 2000, between a show and the automatic dismiss.
     */
    private static final long SHOW_TIME = 2 * 1000;

    public PromptDialog(Context context, PromptCategory category) {
        super(context, R.style.Dialog);
        mContext = context;
        View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_prompt, null);
        buildStyle(layout, category);
        setContentView(layout);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.0f;
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    /**
     * A null category throws a NullPointerException at the switch. Each case decodes only its own
     * icon.
     */
    private void buildStyle(View rootView, PromptCategory category) {
        ImageView dispImage = (ImageView) rootView.findViewById(R.id.prompt_icon);
        messageText = (TextView) rootView.findViewById(R.id.prompt_message_text);
        Bitmap errorBmp = null;
        Bitmap succBmp = null;
        Bitmap warnBmp = null;
        switch (category) {
            case SUCCESS:
                succBmp = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.prompt_dialog_icon_success);
                dispImage.setImageBitmap(succBmp);
                setMessageText(R.string.operation_success);
                break;

            case ERROR:
                errorBmp = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.prompt_dialog_icon_error);
                dispImage.setImageBitmap(errorBmp);
                setMessageText(R.string.operation_error);
                break;

            case WARNING:
                warnBmp = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.prompt_dialog_icon_warn);
                dispImage.setImageBitmap(warnBmp);
                // WARNING reuses the error text, so it differs from ERROR only in its icon.
                setMessageText(R.string.operation_error);
                break;

        }

    }

    @Override
    public void show() {
        // Each call schedules a dismiss two seconds on; one left from an earlier show is dropped
        // so it cannot close this showing early.
        showTimeHanlder.removeCallbacksAndMessages(null);
        super.show();
        // The thread only posts the message. The Handler's looper counts the two seconds and runs
        // dismiss, so the dialog is closed on its own thread, not this one.
        Thread thread = new Thread() {
            @Override
            public void run() {
                showTimeHanlder.sendMessageDelayed(new Message(), SHOW_TIME);
            }
        };
        thread.start();
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * enum dialog match style
     * 
     * @class PromptCategory
     */
    public enum PromptCategory {
        SUCCESS, // 操作成功
        ERROR,// 操作错误
        WARNING// 操作警告
    }

    public void setMessageText(String content) {
        // messageText is set by buildStyle in the constructor, so this works before show.
        messageText.setText(content);
    }

    public void setMessageText(int content) {
        setMessageText(mContext.getResources().getString(content));
    }

    /**
     * A Handler built with no Looper binds to the looper of the thread creating the dialog. That
     * thread must have one, or the Handler constructor throws.
     */
    private Handler showTimeHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // dismiss checks isShowing, so a timer that fires after a manual dismiss does nothing.
            dismiss();
        }
    };
}
