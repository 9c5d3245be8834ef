/*
 * Builds dialogs in the app's own layout instead of the platform's. The Builder's setters only
 * store their values. create() inflates custom_alert_dialog and hands it to the platform builder
 * as the whole view. It then fills the icon, title, message, one content area and two buttons,
 * hiding every part that has no data. Every button and list item runs its listener, if any, and
 * then dismisses the dialog; setters the Builder does not override still go to the platform
 * builder.
 */
package com.priridor.shome.widget.dialog.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.smarthome.R;

/**
 * 应用自己样式的提示框（布局 custom_alert_dialog，样式 Custom_alertDialog）。
 */
public class CustomAlertDialog {

	/**
	 * Collects title, message, content and buttons, and puts them into the app's own layout when
	 * the dialog is created. It is an AlertDialog.Builder, so callers may hold it as one.
	 */
	public static class Builder extends AlertDialog.Builder {

		private Context mContext;
		private int mIconId;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mView;
		private CharSequence[] mItems;
		private DialogInterface.OnClickListener mItemsListener;
		private CharSequence mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			// The style is passed to the platform builder, which uses it for the dialog it
			// creates.
			super(context, R.style.Custom_alertDialog);
			this.mContext = context;
		}

		@Override
		public Builder setIcon(int iconId) {
			this.mIconId = iconId;
			return this;
		}

		@Override
		public Builder setTitle(int titleId) {
			// Resource overloads resolve the text through mContext and delegate, so each part is
			// kept in one field.
			return setTitle(mContext.getText(titleId));
		}

		@Override
		public Builder setTitle(CharSequence title) {
			this.mTitle = title;
			return this;
		}

		@Override
		public Builder setMessage(int messageId) {
			return setMessage(mContext.getText(messageId));
		}

		@Override
		public Builder setMessage(CharSequence message) {
			this.mMessage = message;
			return this;
		}

		@Override
		public Builder setView(View view) {
			this.mView = view;
			return this;
		}

		@Override
		public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
			// The string array is read when setItems is called, not at create().
			this.mItems = mContext.getResources().getTextArray(itemsId);
			this.mItemsListener = listener;
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getText(textId), listener);
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.mPositiveText = text;
			this.mPositiveListener = listener;
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getText(textId), listener);
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.mNegativeText = text;
			this.mNegativeListener = listener;
			return this;
		}

		/**
		 * Any click on a button or an item calls its listener (if any) and then closes the dialog.
		 */
		@Override
		public AlertDialog create() {
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_alert_dialog, null);
			// Must come before super.create(), which copies the builder's view into the dialog it
			// makes.
			super.setView(layout);
			// Final so the button and item listeners can pass this dialog to the caller's listener
			// and then dismiss it.
			final AlertDialog dialog = super.create();

			ImageView icon = (ImageView) layout.findViewById(R.id.icon);
			// An id of 0 means no icon was set, since the field starts at 0.
			if (mIconId != 0) {
				icon.setImageResource(mIconId);
			} else {
				icon.setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.alertTitle)).setText(mTitle);

			TextView message = (TextView) layout.findViewById(R.id.message);
			if (mMessage != null) {
				message.setText(mMessage);
			} else {
				message.setVisibility(View.GONE);
			}

			FrameLayout custom = (FrameLayout) layout.findViewById(R.id.custom);
			// A custom view wins over items: when both are set the items are not shown.
			if (mView != null) {
				// create() may be called again (FortifyTimeActivity creates, then shows): move the view
				if (mView.getParent() != null) {
					((ViewGroup) mView.getParent()).removeView(mView);
				}
				custom.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (mItems != null) {
				// A new list is made on each create(), so no list carries over between dialogs.
				ListView list = new ListView(mContext);
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
						android.R.layout.simple_list_item_1, mItems) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						TextView item = (TextView) super.getView(position, convertView, parent);
						// Sets every row black, including rows the list reuses through
						// convertView.
						item.setTextColor(Color.BLACK);
						return item;
					}
				});
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (mItemsListener != null) {
							// The item's position is passed as which.
							mItemsListener.onClick(dialog, position);
						}
						dialog.dismiss();
					}
				});
				custom.addView(list);
			} else {
				// With neither a view nor items, the content area takes no space.
				custom.setVisibility(View.GONE);
			}

			// button1 is always the positive button and button2 the negative one; AccountTest
			// presses them by these ids.
			bindButton(dialog, (Button) layout.findViewById(R.id.button1), mPositiveText,
					mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.button2), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			// With neither text set, the whole button row is hidden as well.
			if (mPositiveText == null && mNegativeText == null) {
				layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
			}
			return dialog;
		}

		private void bindButton(final AlertDialog dialog, Button button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text hides the button even when a listener was given.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// The click is handled on the button itself, so the dialog is dismissed here after the
			// listener runs, and a null listener just closes it.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}
	}
}
