/*
 * Walks a user through recovering a password on one ViewFlipper: page 0 takes the username, page 1
 * offers a mobile or email method, page 2 takes the code sent by that method, and the last page
 * takes the new password. Each title-bar Next press validates the current page and starts one
 * UserAction request with an AcceptorCallback. That callback turns the reply, or an idle timeout,
 * into a Message for mHandler. The handler dismisses the loading dialog, shows toasts and advances
 * the flipper, so a page only moves forward after the server accepts it. The radio buttons, code
 * fields and mUsername are read again on later pages, so their state carries through the whole
 * flow.
 */
package com.priridor.shome.activity.start;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FoundPasswordActivity extends FrameTitleActivity implements View.OnClickListener {

	/**
	 * Holds the recovery pages as children; getDisplayedChild() is the step number that onClick
	 * branches on.
	 */
	private ViewFlipper rootView;
	
	private RadioButton mMobileRadio;
	private View mMobileRadioLayout;
	private RadioButton mEmailRadio;
	private View mEmailRadioLayout;
	private EditTextSupport mUsername;
	private LinearLayout mMobileLinearLayout;
	private EditTextSupport mMobileAnswer;
	private EditTextSupport mMobileCode;
	private LinearLayout mEmailLinearLayout;
	private EditTextSupport mEmailCode;
	
	private EditTextSupport mNewPassword;
	private EditTextSupport mConfirmPassword;
	
	private TextView mMobileQuestion;
	private Button mMobileResend;
	private Button mEmailResend;
	
	/**
	 * Shown before every request and dismissed in each handled message case, so it stays up until
	 * a reply or a timeout arrives.
	 */
	private LoadingDialog mLoading;

	private static final byte CHECK_MOBILE_OR_EMAIL_SUCCESS = 0x01;
	private static final byte SEND_MOBILE_SUCCESS = 0x02;
	private static final byte RESEND_MOBILE_SUCCESS = 0x03;
	private static final byte SEND_EMAIL_SUCCESS = 0x04;
	private static final byte RESEND_EMAIL_SUCCESS = 0x05;
	private static final byte CHECK_EMAIL_SUCCESS = 0x06;
	private static final byte CHECK_MOBILE_SUCCESS = 0x07;
	private static final byte CHANGE_PASSWORD_SUCCESS = 0x08;
	private static final byte ERROR = 0x09;
	private static final byte TIMEOUT = 0x10;
	
	/**
	 * Created on the activity's thread, so the request callbacks can post results here and all
	 * view changes run on that thread.
	 */
	private Handler mHandler = new Handler() { 
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_MOBILE_OR_EMAIL_SUCCESS:
				mLoading.dismiss();
				int isExist = msg.arg1;
				String message = (String)msg.obj;
				
				// Next stays disabled on the method page until a radio button is checked, because
				// the radio listeners are what enable it again.
				titleView.rightButton.setEnabled(false);
				// isExist comes from the reply's "isexist" field, or 0 when that field is missing,
				// so a reply without it is handled like an account with neither contact.
				switch (isExist) {
				case 0: // 既不存在邮箱，也不存在手机
					// No method to offer: the user stays on the username page, with its button.
					UIHelper.ToastMessage(mContext, message);
					titleView.rightButton.setEnabled(true);
					return;
				case 1: // 邮箱和手机都存在
					mMobileRadioLayout.setVisibility(View.VISIBLE);
					mEmailRadioLayout.setVisibility(View.VISIBLE);
					break;
				case 2: // 存在手机
					mMobileRadioLayout.setVisibility(View.VISIBLE);
					mEmailRadioLayout.setVisibility(View.GONE);
					break;
				case 3: // 存在邮箱
					mMobileRadioLayout.setVisibility(View.GONE);
					mEmailRadioLayout.setVisibility(View.VISIBLE);
					break;
				}
				// Moves from the username page to the method page, showing only the radio rows the
				// account can use.
				rootView.showNext();
				break;
			case SEND_MOBILE_SUCCESS:
				mLoading.dismiss();
				// Unlike the other success cases, obj is the whole SimpleData, because the
				// security question is read from its JSON.
				SimpleData model = (SimpleData) msg.obj;
				try {
					// If the JSON cannot be parsed, the trace is printed but the toast and page
					// change still happen, leaving the question text unchanged.
					JSONObject jsonObj = new JSONObject(model.getJSON());
					jsonObj.optString("question");
					mMobileQuestion.setText(jsonObj.optString("question"));
				} catch (JSONException e) {
					e.printStackTrace(System.err);
				}
				UIHelper.ToastMessage(mContext, model.getMessage());
				rootView.showNext();
				break;
			// A resend refreshes the question and shows the message but stays on the code page.
			case RESEND_MOBILE_SUCCESS:
				mLoading.dismiss();
				SimpleData data = (SimpleData) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(data.getJSON());
					jsonObj.optString("question");
					mMobileQuestion.setText(jsonObj.optString("question"));
				} catch (JSONException e) {
					e.printStackTrace(System.err);
				}
				UIHelper.ToastMessage(mContext, data.getMessage());
				break;
			case SEND_EMAIL_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				rootView.showNext();
				break;
			case RESEND_EMAIL_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case CHECK_EMAIL_SUCCESS:
				mLoading.dismiss();
				rootView.showNext();
				// The code was accepted, so the flipper is now on the password page and Next
				// becomes the finish action.
				titleView.setRightButtonString(R.string.finish);
				break;
			case CHECK_MOBILE_SUCCESS:
				mLoading.dismiss();
				rootView.showNext();
				titleView.setRightButtonString(R.string.finish);
				break;
			case CHANGE_PASSWORD_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				// Closes the whole recovery flow once the server confirms the new password.
				finish();
				break;
			// Errors never change the page, so the user can correct the input and press Next
			// again.
			case ERROR:
				mLoading.dismiss();
				String error = (String) msg.obj;
				UIHelper.ToastMessage(mContext, error);
				break;
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = (ViewFlipper) mInflater.inflate(R.layout.found_password_layout, null);
		setMyContentView(rootView);
		mLoading = new LoadingDialog(mContext);
		// 初始化视图
		initView();
	}
	
	private void initView() {
		titleView.setTitleString(R.string.getback_password);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.next);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		
		mUsername = (EditTextSupport) rootView.findViewById(R.id.found_password_for_username);
		mMobileRadio = (RadioButton) rootView.findViewById(R.id.found_password_for_method_group_item_mobile);
		mMobileRadioLayout = rootView.findViewById(R.id.found_password_for_method_group_item_mobile_layout);
		// The two radios are kept mutually exclusive by hand: checking one unchecks the other. Any
		// change, including an uncheck, enables Next.
		mMobileRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mEmailRadio.setChecked(false);
				}
				titleView.rightButton.setEnabled(true);
			}
		});
		mEmailRadio = (RadioButton) rootView.findViewById(R.id.found_password_for_method_group_item_email);
		mEmailRadioLayout = rootView.findViewById(R.id.found_password_for_method_group_item_email_layout);
		mEmailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mMobileRadio.setChecked(false);
				}
				titleView.rightButton.setEnabled(true);
			}
		});
		
		mEmailLinearLayout = (LinearLayout) rootView.findViewById(R.id.found_password_method_for_email);
		mEmailCode = (EditTextSupport) rootView.findViewById(R.id.found_password_method_for_email_code);
		mEmailResend = (Button) rootView.findViewById(R.id.found_password_method_for_email_resend);
		mEmailResend.setOnClickListener(this);
		
		mMobileLinearLayout = (LinearLayout) rootView.findViewById(R.id.found_password_method_for_mobile);
		mMobileCode = (EditTextSupport) rootView.findViewById(R.id.found_password_method_for_mobile_code);
		mMobileResend = (Button) rootView.findViewById(R.id.found_password_method_for_mobile_resend);
		mMobileResend.setOnClickListener(this);
		mMobileQuestion = (TextView) rootView.findViewById(R.id.found_password_method_for_mobile_question);
		mMobileAnswer = (EditTextSupport) rootView.findViewById(R.id.found_password_method_for_mobile_answer);
		
		mNewPassword = (EditTextSupport) rootView.findViewById(R.id.found_password_setting_new_password);
		mConfirmPassword = (EditTextSupport) rootView.findViewById(R.id.found_password_setting_new_password_confirm);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.found_password_method_for_email_resend:
			sendForEmail(true);
			break;
		case R.id.found_password_method_for_mobile_resend:
			sendForMobile(true);
			break;
		case R.id.left_button: 
			// Animations are set before each flip, because ViewFlipper uses whichever ones are
			// current; going back slides right and going forward slides left.
			rootView.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in));
			rootView.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out));
			
			if(rootView.getDisplayedChild() == 0) {
				this.finish();
			} else if(rootView.getDisplayedChild() == 1) {
				// Returning to the username page re-enables Next, which was disabled on entering
				// the method page, and clears both radios so the method must be chosen again.
				titleView.rightButton.setEnabled(true);
				mMobileRadio.setChecked(false);
				mEmailRadio.setChecked(false);
				rootView.showPrevious();
			} else {
				rootView.showPrevious();
			}
			break;
		case R.id.right_button:
			rootView.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in));
			rootView.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out));
			
			int page = rootView.getDisplayedChild();
			// The last page is tested first, so the password step takes priority over the
			// page-number branches below.
			if(page == (rootView.getChildCount() - 1)) {
				String password = mNewPassword.getText().toString();
				String confirmPwd = mConfirmPassword.getText().toString();
				if(!password.equals(confirmPwd)) {
					UIHelper.ToastMessage(mContext, R.string.system_setting_validate_two_pwd_different);
					// Leaves the switch without a request, so mismatched passwords never reach the
					// server.
					break;
				}
				
				if(mNewPassword.validate() && mConfirmPassword.validate()) {
					// The code sent with the new password is the one from the chosen method: the
					// email code if email is checked, otherwise the mobile code.
					changePassword(mEmailRadio.isChecked() ?
							mEmailCode.getText().toString() : mMobileCode.getText().toString(), password);
				}
				break;
			}
			if(page == 1) {
				// The matching field group is shown before sending, so page 2 displays only the
				// inputs for that method once the send succeeds. With neither radio checked,
				// nothing happens.
				if(mEmailRadio.isChecked()) {
					mEmailLinearLayout.setVisibility(View.VISIBLE);
					mMobileLinearLayout.setVisibility(View.GONE);
					sendForEmail(false);
				} else if(mMobileRadio.isChecked()) {
					mEmailLinearLayout.setVisibility(View.GONE);
					mMobileLinearLayout.setVisibility(View.VISIBLE);
					sendForMobile(false);
				}
			} else if(page == 2) {
				if(mEmailRadio.isChecked() && mEmailCode.validate()) { // 验证邮箱验证码
					checkForEmail(mEmailCode.getText().toString());
				} else if(mMobileRadio.isChecked() && mMobileAnswer.validate() && mMobileCode.validate()) { // 验证手机动态密码和答案
					checkForMobile(mMobileCode.getText().toString(), 
							mMobileQuestion.getText().toString(), mMobileAnswer.getText().toString());
				}
			} else if(page == 0 && mUsername.validate()) { // 验证是否存在手机或邮箱
				checkEmailOrMobileIsExist(mUsername.getText().toString());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 
	 * @description: 检查手机或邮箱是否存在
	 * @param username 手机或邮箱
	 */
	private void checkEmailOrMobileIsExist(String username) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				// The JSON is parsed before the success check, because the "isexist" value is only
				// read on success. The server message goes into obj for both outcomes.
				JSONObject jsonObj = new JSONObject(model.getJSON());
				
				if(model.isSuccess()) {		
					msg.what = CHECK_MOBILE_OR_EMAIL_SUCCESS;
					msg.arg1 = jsonObj.optInt("isexist", 0); 
				} else {
					msg.what = ERROR;
				}
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		
		mLoading.show();
		// The handler receives CHECK_MOBILE_OR_EMAIL_SUCCESS with the existence code in arg1, or
		// ERROR, or TIMEOUT.
		UserAction.checkPhoneOrEmailState(username, callback);
	}
	
	/**
	 * 
	 * @description: 发送邮件验证码
	 * @return void
	 */
	private void sendForEmail(final boolean isResend) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if(model.isSuccess()) {
					// isResend decides whether the handler advances the page: false (first send
					// from page 1) moves to the code page, and true (the resend button) stays put.
					msg.what = isResend ? RESEND_EMAIL_SUCCESS : SEND_EMAIL_SUCCESS;
				} else {
					msg.what = ERROR;
				}
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		mLoading.show();
		// The address comes from mUsername, which still holds the name validated on page 0.
		UserAction.retrievePasswordWithEmail(mUsername.getText().toString(), callback);
	}
	
	/**
	 * 
	 * @description: 发送手机动态密码
	 * @return void
	 */
	private void sendForMobile(final boolean isResend) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if(model.isSuccess()) {
					// The whole model is passed on success so the handler can take the security
					// question from its JSON; on failure only the message string is sent.
					msg.what = isResend ? RESEND_MOBILE_SUCCESS : SEND_MOBILE_SUCCESS;
					msg.obj = model;
				} else {
					msg.what = ERROR;
					msg.obj = model.getMessage();
				}
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		mLoading.show();
		UserAction.retrievePasswordWithPhone(mUsername.getText().toString(), callback);
	}
	
	/**
	 * 
	 * @description: 验证邮箱验证码是否正确
	 * @return void
	 */
	private void checkForEmail(String code) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = model.isSuccess() ? CHECK_EMAIL_SUCCESS : ERROR;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		mLoading.show();
		// Success makes the handler move to the password page and relabel Next as finish.
		UserAction.retrievePasswordWithCheckEmail(mUsername.getText().toString(),
				code, callback);
	}
	
	/**
	 * 
	 * @description: 验证手机动态密码和答案
	 * @return void
	 */
	private void checkForMobile(String code, String question, String answer) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = model.isSuccess() ? CHECK_MOBILE_SUCCESS : ERROR;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		mLoading.show();
		// The arguments are passed in a different order from this method's parameters: username,
		// question, answer, then code.
		UserAction.retrievePasswordWithCheckPhone(mUsername.getText().toString(), question, 
				answer, code, callback);
	}

	/**
	 * 
	 * @description: 修改密码
	 * @return void
	 */
	private void changePassword(String code, String password) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = model.isSuccess() ? CHANGE_PASSWORD_SUCCESS : ERROR;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		mLoading.show();
		// Here the code comes first and the username second, unlike the other UserAction calls.
		// Success toasts the message and closes the activity.
		UserAction.retrievePasswordWithChanged(code, mUsername.getText().toString(), 
				password, callback);
	}
}
