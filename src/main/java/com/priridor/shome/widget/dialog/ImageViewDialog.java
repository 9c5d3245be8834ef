/*
 * Dialog that shows a single bitmap in an ImageViewTouch, with a close button, over a half-dimmed,
 * centered window. The constructor inflates the layout and wires the close button. setImageBitmap
 * loads an image into the view, and dismiss clears the view only when the dialog was showing.
 */
package com.priridor.shome.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.priridor.shome.support.RotateBitmap;
import com.priridor.shome.widget.ImageViewTouch;
import com.priridor.smarthome.R;

public class ImageViewDialog extends Dialog {

    protected Context mContext;
    protected Button mCloseButton;
    protected ImageViewTouch mImageView;
    protected View rootView;

    public ImageViewDialog(Context context) {
        super(context, R.style.Dialog);
        mContext = context;
        rootView = getLayoutInflater().inflate(R.layout.dialog_image_view_layout, null);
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
        mImageView = (ImageViewTouch) rootView.findViewById(R.id.dialog_imageview);
        mCloseButton = (Button) rootView.findViewById(R.id.dialog_close_btn);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setImageBitmap(Bitmap bm) {
        // The bitmap is given to the view twice: first directly, then wrapped in a RotateBitmap
        // with rotation 0.
        mImageView.setImageBitmap(bm);
        mImageView.setImageRotateBitmapResetBase(new RotateBitmap(bm, 0), false);
    }

    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            // super.dismiss runs first and mImageView.clear second. On a hidden dialog neither
            // runs, and the current image stays in the view.
            super.dismiss();
            mImageView.clear();
        }
    }
}
