/*
 * Builds and shows a centered confirmation dialog over a half-dimmed screen. BasicDialog inflates
 * a layout into the dialog and sets its window look in onCreate, and ConfirmDialog extends it with
 * three buttons. The edit and OK buttons report mode 0 and mode 1 to a ConfirmListener, then close
 * the dialog. The third button closes it without calling the listener. showConfirmDialog builds a
 * new ConfirmDialog from the factory's stored context each time it is called.
 */
package com.priridor.shome.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.priridor.smarthome.R;

public class DialogFactory {
	public Context mContext;
	
	public interface GeneralListener {
		void complete(String obj,String password);
	}

    public interface UpdateListener {
        void complete(String obj,String password);
    }
	
	public interface CommonListener {
		void complete(String operation);
	}

	public interface ConfirmListener{
		void onClick(int mode);
	}

   
	/**
	 * Mode values reach the listener as edit = 0 and OK = 1, and the listener runs before the
	 * dialog closes.
	 */
	class ConfirmDialog extends BasicDialog{

        private Button editBtn;
        private Button okBtn;
        private ConfirmListener onclick;

		private Button cancleBtn;

		public ConfirmDialog(Context context,ConfirmListener onclick) {
			super(context);
			this.onclick = onclick;
			// This must run before the findViewById calls, because contentView stays null until
			// setDialogContentView inflates the layout.
			setDialogContentView(R.layout.dialog_confirm_layout);
			editBtn = (Button) contentView.findViewById(R.id.box_edit_btn);
			okBtn = (Button) contentView.findViewById(R.id.box_ok_btn);
            cancleBtn = (Button) contentView.findViewById(R.id.box_del_btn);
            cancleBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            editBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is only dereferenced here, on a click, so a null listener
                    // builds fine but throws a NullPointerException when edit or OK is pressed.
                    onclick.onClick(0);
                    dismiss();
                }
            });
			okBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onclick.onClick(1);
                    dismiss();
                }
            });
		}

	}
	
	class BasicDialog extends Dialog {
		private LayoutInflater inflater = null;
		private Context mContext;
		protected View contentView = null;

		public BasicDialog(Context context) {
			super(context, R.style.Dialog);
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Window settings are applied in onCreate, which the framework calls on the first
			// show, after the constructor has set the content.
			super.onCreate(savedInstanceState);
			setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			// Together with FLAG_DIM_BEHIND below, this darkens the activity behind the dialog to
			// half.
			lp.dimAmount = 0.5f;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		protected void setDialogContentView(int resId) {
			// The layout is inflated with no parent, so the layout_ attributes on the root of its
			// XML are not applied.
			contentView = inflater.inflate(resId, null);
			setContentView(contentView);
		}
	}
	
	public DialogFactory (Context context) {
		mContext = context;
	}

	/**
	 * Nothing is cached, so calling this twice stacks two separate dialogs.
	 */
	public void showConfirmDialog(ConfirmListener onclick) {
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext,onclick);
		confirmDialog.show();
	}
}
