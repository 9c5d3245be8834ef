/*
 * Presents the settings menu and dispatches each entry: some open other activities, some call
 * UIHelper or the update manager, and two open inline dialogs for changing the nickname and
 * sending feedback. Both dialogs share the activity's single loading dialog and its application
 * context. Each dialog validates its field, shows the loader, sends the request through UserAction
 * and handles the answer on the UI thread. The nickname dialog also writes the new value into the
 * cached login user, so later reads of that user see the change.
 */
package com.priridor.shome.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.setting.house.MyHouseActivity;
import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.PromptDialog;
import com.priridor.smarthome.R;

public class SystemSettingActivity extends FrameTitleActivity implements View.OnClickListener {
	private Button mChangeNick;
	private Button mShiftAccount;
	private Button mHouseManage;
	private Button mAbout;
	private Button mFeedback;
	private Button mUpdateApp;
	private Button mSafe;
	private Button mExit;
	
	private View rootView;
	private LoadingDialog mLoading;	
	private AppContext appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// appContext must be set before any dialog opens, since both dialogs read the login user
		// from it when they build and submit.
		appContext = (AppContext)getApplication();
		rootView = mInflater.inflate(R.layout.system_setting, null);
		setMyContentView(rootView);
		mLoading = new LoadingDialog(mContext);
		initView();
	}

	public void initView() {
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setLeftButtonString(R.string.back);
		titleView.setTitleVisable(View.VISIBLE);
		titleView.setTitleString(R.string.sys_setting_title);
		titleView.setLeftButtonOnClickListener(this);
		
		mChangeNick = (Button) rootView.findViewById(R.id.system_setting_change_nick);
		mChangeNick.setOnClickListener(this);
		
		mShiftAccount = (Button) rootView.findViewById(R.id.system_setting_shift_account);
		mShiftAccount.setOnClickListener(this);
		
		mHouseManage = (Button) rootView.findViewById(R.id.system_setting_house_manage);
		mHouseManage.setOnClickListener(this);
		
		mAbout = (Button) rootView.findViewById(R.id.system_setting_about);
		mAbout.setOnClickListener(this);
		
		mFeedback = (Button) rootView.findViewById(R.id.system_setting_feedback);
		mFeedback.setOnClickListener(this);
		
		mUpdateApp = (Button) rootView.findViewById(R.id.system_setting_update_app);
		mUpdateApp.setOnClickListener(this);
		
		mSafe = (Button) rootView.findViewById(R.id.system_setting_safe);
		mSafe.setOnClickListener(this);
		
		mExit = (Button) rootView.findViewById(R.id.system_setting_exit);
		mExit.setOnClickListener(this);
	}

	/**
	 * All eight menu buttons and the title's back button share this listener, so each case is
	 * keyed on the view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.system_setting_change_nick:
			// A fresh dialog is built on each tap, so its input starts empty and the old nickname
			// is read again from the login user.
			NickChangedDialog nickChangedDialog = new NickChangedDialog(mContext);
			nickChangedDialog.show();
			break;
		case R.id.system_setting_shift_account:
			UIHelper.shiftAccount(mContext, appContext);
			break;
		case R.id.system_setting_house_manage:
			startActivity(new Intent(this,MyHouseActivity.class));
			break;
		case R.id.system_setting_about:
			startActivity(new Intent(this,AboutActivity.class));
			break;
		case R.id.system_setting_feedback:
			FeedbackDialog feedbackDialog = new FeedbackDialog(mContext);
			feedbackDialog.show();
			break;
		case R.id.system_setting_update_app:
			UpdateManager.getUpdateManager().checkAppUpdate(mContext, true);
			break;
		case R.id.system_setting_safe:
			startActivity(new Intent(this,SecurityActivity.class));
			break;
		case R.id.system_setting_exit:
			UIHelper.Exit(mContext, appContext);
			break;
		default:
			break;
		}
	}
	
	class NickChangedDialog extends DialogSupport {
		private View contentView;
		private TextView mOldNick;
		private EditTextSupport mNewNick;

		public NickChangedDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(R.layout.system_setting_nick_changed, null);
			mOldNick = (TextView) contentView.findViewById(R.id.system_setting_old_nick);
			// The current nickname comes from the cached login user, which submit updates on
			// success, so reopening the dialog shows the new value.
			mOldNick.setText(appContext.getLoginUser().getNick());
			mNewNick = (EditTextSupport) contentView.findViewById(R.id.system_setting_new_nick);
			mOkButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The text is read before validate runs, but it is sent only when validation
					// passes.
					String newNick = mNewNick.getText().toString();
					if(mNewNick.validate()) {
						mLoading.show();
						submit(newNick);
					}
				}
			});
			initView();
		}
		
		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.system_setting_personnel_info);
			setDialogHeight(200);
		}
		
		/**
		 * newNick is final so the anonymous callback can capture it and store it on success.
		 */
		private void submit(final String newNick) {
			// 回调
			final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				
				public void onResult(final SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {
						
						public void run() {
							mLoading.dismiss();
							if (model.isSuccess()) {
								// The local user changes only after the server reports success, so
								// a failed or timed-out request leaves the cached nickname as it
								// was.
								appContext.getLoginUser().setNick(newNick);
								PromptDialog success = new PromptDialog(mContext, PromptDialog.PromptCategory.SUCCESS);
								success.show();
								NickChangedDialog.this.dismiss();
							} else {
								UIHelper.ToastMessage(mContext, model.getMessage());
							}
						}
					});
				}
				
				// A read or write idle event means no answer arrived. The loader is hidden and a
				// timeout toast is shown, leaving the dialog open for another try.
				public void readerOrWriterIdleHandler() throws Exception {
					runOnUiThread(new Runnable() {
						public void run() {
							mLoading.dismiss();
							UIHelper.ToastMessage(mContext, R.string.loading_time_out);
						}
					});
				}
			};
			// The username is taken from the login user at submit time, not when the dialog was
			// built.
			UserAction.nickChanged(appContext.getLoginUser().getUsername(), newNick, callback);
		}
	}
	
	class FeedbackDialog extends DialogSupport {
		private View contentView;
		private EditTextSupport mContent;

		public FeedbackDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(R.layout.system_setting_feedback, null);
			mContent = (EditTextSupport) contentView.findViewById(R.id.system_setting_feedback_value);
			mOkButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					String content = mContent.getText().toString();
					// validate on the feedback field gates submission; when it fails, nothing is
					// sent and the loader is not shown.
					if(mContent.validate()) {
						mLoading.show();
						submit(content);
					}
				}
			});
			initView();
		}
		
		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.dialog_feedback_title);
			// Each dialog sets its own height: 200 for the nickname dialog, 220 here.
			setDialogHeight(220);
		}
		
		private void submit(String content) {
			// 回调
			final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				
				public void onResult(final SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {
						
						public void run() {
							mLoading.dismiss();
							// Unlike the nickname dialog, a successful feedback changes no local
							// state; it only shows the prompt and closes the dialog.
							if (model.isSuccess()) {
								PromptDialog success = new PromptDialog(mContext, PromptDialog.PromptCategory.SUCCESS);
								success.show();
								FeedbackDialog.this.dismiss();
							} else {
								UIHelper.ToastMessage(mContext, model.getMessage());
							}
						}
					});
				}
				
				public void readerOrWriterIdleHandler() throws Exception {
					runOnUiThread(new Runnable() {
						public void run() {
							mLoading.dismiss();
							UIHelper.ToastMessage(mContext, R.string.loading_time_out);
						}
					});
				}
			};
			UserAction.feedback(appContext.getLoginUser().getUsername(), content, callback);
		}
	}
}
