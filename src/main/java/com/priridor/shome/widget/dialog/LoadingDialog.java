/*
 * Loading indicator dialog that shows a text label with no dimming of the screen behind. Unlike
 * the other dialogs here, its window settings are applied in the constructor. show does nothing if
 * the dialog is already visible or if the keyguard is restricting input, and dismiss acts only
 * while the dialog is showing.
 */
package com.priridor.shome.widget.dialog;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priridor.smarthome.R;

public class LoadingDialog extends Dialog {

    private Context context;
    private TextView mLoadtext;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        // Set before any show, so a tap outside the dialog never closes it.
        setCanceledOnTouchOutside(false);
        View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_loading, null);
        mLoadtext = (TextView) layout.findViewById(R.id.loading_text);
        setContentView(layout);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // A dim of 0 leaves the screen behind unchanged, and an alpha of 1 keeps the dialog fully
        // opaque.
        lp.dimAmount = 0.0f;
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
        // The context is kept only for the keyguard lookup in show.
        this.context = context;
    }

    @Override
    public void show() {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // While the lock screen restricts input, show silently does nothing, so a caller cannot
        // rely on the dialog being visible afterwards.
        if (!isShowing() && !keyguardManager.inKeyguardRestrictedInputMode()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

    public void setLoadText(String content) {
        mLoadtext.setText(content);
    }

    public void setLoadText(Resources res, int resId) {
        mLoadtext.setText(res.getString(resId));
    }
}
