/*
 * Base dialog that wraps caller content in a shared frame with a title, close, cancel and OK
 * buttons, and a container for custom views. The constructor inflates the frame and looks up all
 * views at once, so callers can set the title, height and content before show. onCreate then
 * applies a centered window with a half-dimmed backdrop. show and dismiss check isShowing first,
 * so calling either twice in a row does nothing the second time.
 */
package com.priridor.shome.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priridor.shome.utils.UIHelper;
import com.priridor.smarthome.R;

public class DialogSupport extends Dialog {

    protected Context mContext;
    protected RelativeLayout dialogLayout;
    protected Button mCloseButton;
    protected Button mCancelButton;
    protected Button mOkButton;
    protected LinearLayout customContentLayout;
    protected TextView mTitle;
    protected View rootView;

    public DialogSupport(Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        // The frame is inflated in the constructor so that initView and the public setters can
        // reach its views before the dialog is shown.
        rootView = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        setContentView(rootView);
        initView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void initView() {
        mOkButton = (Button) rootView.findViewById(R.id.dialog_ok_btn);
        mCancelButton = (Button) rootView.findViewById(R.id.dialog_cancel_btn);
        mCloseButton = (Button) rootView.findViewById(R.id.dialog_close_btn);
        // Close and cancel are wired here. OK needs a listener from a subclass or the caller.
        View.OnClickListener dismissListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        mCloseButton.setOnClickListener(dismissListener);
        mCancelButton.setOnClickListener(dismissListener);
        mTitle = (TextView) rootView.findViewById(R.id.dialog_title);
        // These two lookups go through the dialog's findViewById rather than rootView's. That
        // works only because setContentView has already attached rootView.
        customContentLayout = (LinearLayout) findViewById(R.id.dialog_custom_content_layout);
        dialogLayout = (RelativeLayout) findViewById(R.id.dialog_relativelayout);
    }

    /**
     * Each call inflates a fresh view and appends it to the container, so two calls leave two
     * stacked copies.
     */
    public void addLayoutContent(int layout) {
        View userCustomLayout = getLayoutInflater().inflate(layout, null);
        addLayoutContent(userCustomLayout);
    }

    public void addLayoutContent(View layout) {
        customContentLayout.addView(layout);
    }

    public void setDialogHeight(int dip) {
        // Zero or a negative value is ignored, and the layout keeps its current height.
        if (dip > 0) {
            ViewGroup.LayoutParams lp = dialogLayout.getLayoutParams();
            int px = UIHelper.dip2px(mContext, dip);
            lp.height = px;
            // The params object is handed back through setLayoutParams so the changed height leads
            // to a new layout pass.
            dialogLayout.setLayoutParams(lp);
        }
    }

    public void setTitleText(int title) {
        // Resolves the resource id to text with the stored context, then hands it to the String
        // overload.
        setTitleText(mContext.getResources().getString(title));
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    @Override
    public void show() {
        // The guard turns a repeated show into a no-op instead of a second show call.
        if (!isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Both close and cancel lead here, so dismissing a dialog that is already hidden does
        // nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }
}
