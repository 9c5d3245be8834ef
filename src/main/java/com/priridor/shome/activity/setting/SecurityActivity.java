/*
 * Shows the signed-in user's bound phone and email in masked form and lets the user change the
 * password through a dialog. onCreate reads the login user from the application context, builds
 * the views, then fills the two labels. The inner dialog validates input, shows the shared loading
 * dialog and sends the change through UserAction. The callback then switches to the UI thread to
 * hide the loader and report the outcome.
 */
package com.priridor.shome.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.StringUtils;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.PromptDialog;
import com.priridor.smarthome.R;

public class SecurityActivity extends FrameTitleActivity implements View.OnClickListener {
	private Button mModifyPassword;
	private TextView mPhoneBinded;
	private TextView mEmailBinded;
	
	private View rootView;
	private LoadingDialog mLoading;	
	private AppContext appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = (AppContext)getApplication();
		rootView = mInflater.inflate(R.layout.system_setting_security, null);
		setMyContentView(rootView);
		// One loading dialog is created per activity and reused by every password submission; each
		// callback path dismisses it.
		mLoading = new LoadingDialog(mContext);
		initView();
		// initData must follow initView because it writes into the two labels that initView looks
		// up.
		initData();
	}

	public void initView() {
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setLeftButtonString(R.string.back);
		titleView.setTitleVisable(View.VISIBLE);
		titleView.setTitleString(R.string.sys_setting_title);
		titleView.setLeftButtonOnClickListener(this);
		
		mModifyPassword = (Button) rootView.findViewById(R.id.security_modify_password_btn);
		mModifyPassword.setOnClickListener(this);
		
		mPhoneBinded = (TextView) rootView.findViewById(R.id.security_phone_binded_text);
		mEmailBinded = (TextView) rootView.findViewById(R.id.security_email_binded_text);
	}
	
	private void initData() {
		String phone = appContext.getLoginUser().getPhone();
		// The number is masked only when it is present and passes the mobile check. Anything else
		// is replaced by the not-available text, so a malformed value is never shown raw.
		if(ValidatorUtils.notEmpty(phone) && ValidatorUtils.isMobile(phone)) {
			phone = StringUtils.replace(phone,3, 7, '*');
		} else {
			phone = getString(R.string.not_available);
		}
		mPhoneBinded.setText(getString(R.string.security_binded, phone));
		
		String email = appContext.getLoginUser().getEmail();
		if(ValidatorUtils.notEmpty(email) && ValidatorUtils.isEmail(email)) {
			email = StringUtils.replace(email, 1, email.indexOf("@"), '*');
		} else {
			email = getString(R.string.not_available);
		}
		mEmailBinded.setText(getString(R.string.security_binded, email));
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.security_modify_password_btn:
			PasswordChangedDialog pwdChangedDialog = new PasswordChangedDialog(mContext);
			pwdChangedDialog.show();
			break;
		default:
			break;
		}
	}
	
	class PasswordChangedDialog extends DialogSupport {
		private View contentView;
		private EditTextSupport mOldPassword;
		private EditTextSupport mNewPassword;
		private EditTextSupport mConfirmPassword;

		public PasswordChangedDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(R.layout.system_setting_password_changed, null);
			mOldPassword = (EditTextSupport) contentView.findViewById(R.id.system_setting_old_password);
			mNewPassword = (EditTextSupport) contentView.findViewById(R.id.system_setting_new_password);
			mConfirmPassword = (EditTextSupport) contentView.findViewById(R.id.system_setting_confirm_new_password);
			
			mOkButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					String oldPwd = mOldPassword.getText().toString();
					String newPwd = mNewPassword.getText().toString();
					String confirmPwd = mConfirmPassword.getText().toString();
					// The match check runs before field validation, so mismatched entries get
					// their own message even when a field would also fail validation.
					if(!newPwd.equals(confirmPwd)) {
						UIHelper.ToastMessage(mContext, R.string.system_setting_validate_two_pwd_different); 
						return;
					}
					// The && chain stops at the first field that fails, so later fields are not
					// validated in that pass. The loader is shown only when all three pass.
					if(mOldPassword.validate() && mNewPassword.validate() && mConfirmPassword.validate()) {
						mLoading.show();
						submit(appContext.getLoginUser().getUsername(), oldPwd, newPwd);
					}
				}
			});
			// This calls the dialog's own initView, not the activity's. It attaches contentView,
			// which must already be inflated above.
			initView();
		}
		
		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.dialog_password_changed_title);
			setDialogHeight(250);
		}
		
		private void submit(String username, String oldPwd, String newPwd) {
			// 回调
			final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				
				public void onResult(final SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {
						
						public void run() {
							mLoading.dismiss();
							// On success the change dialog closes behind a success prompt. On
							// failure it stays open with the server message so the user can retry.
							if (model.isSuccess()) {
								PromptDialog success = new PromptDialog(mContext, PromptDialog.PromptCategory.SUCCESS);
								success.show();
								PasswordChangedDialog.this.dismiss();
							} else {
								UIHelper.ToastMessage(mContext, model.getMessage());
							}
						}
					});
				}
				
				// An idle read or write on the connection is reported as a timeout. The loader is
				// hidden and the dialog stays open so the user can resubmit.
				public void readerOrWriterIdleHandler() throws Exception {
					runOnUiThread(new Runnable() {
						public void run() {
							mLoading.dismiss();
							UIHelper.ToastMessage(mContext, R.string.loading_time_out);
						}
					});
				}
			};
			UserAction.passwordChanged(username, oldPwd, newPwd, callback);
		}
	}	
}
