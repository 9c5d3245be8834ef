/*
 * Runs the registration form under a title bar whose right button sends the form. That button is
 * enabled only while the terms checkbox is ticked. register checks the form locally, shows a
 * loading dialog and calls UserAction.register; the callback posts success, error or timeout to
 * mHandler, which closes the dialog and reacts. Tapping the question field opens a popup list
 * whose pick fills the field and moves a check mark, while isDrop and changeSeletedState flip the
 * field's arrow on each open and close. A successful registration always ends in a prompt that
 * leaves this screen.
 */
package com.priridor.shome.activity.start;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.entity.QuestionType;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends FrameTitleActivity implements View.OnClickListener {
	
	/**
	 * These are the msg.what codes that registerCallback sends to mHandler.
	 */
	private static final byte REGISTER_SUCCESS = 0x01;
	private static final byte REGISTER_ERROR = 0x02;
	private static final byte REGISTER_TIMEOUT = 0x03;
	
	private EditTextSupport mUsername;
	private EditTextSupport mPassword;
	private EditTextSupport mConfirmPassword;
	private EditTextSupport mEmail;
	private EditTextSupport mQuestion;
	private EditTextSupport mAnswer;
	private CheckBox mAgreeProvision;
	private TextView termsOfUse;
	private LoadingDialog mLoading;
	
	/**
	 * Holds the last chosen question across popups; it is null until the first pick, and
	 * QuestionListAdapter reads it to place the check mark.
	 */
	private QuestionType seleted;
	
	/**
	 * Tracks the arrow state, where false means the list is closed; it flips once when the popup
	 * opens and once when it is dismissed.
	 */
	private boolean isDrop = false;
	
	
	private View rootView;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		// Runs on the looper of the thread that built the activity; every case first closes the
		// loading dialog that register showed.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			//隐藏加载框
			mLoading.dismiss();
			switch (msg.what) {
			//注册成功
			case REGISTER_SUCCESS:
				// Success leads to the activation prompt, not back to login, and both of its
				// buttons finish this screen.
				showActivationPrompt();
				break;
			//注册错误，错误提示信息
			case REGISTER_ERROR:
				String error = (String) msg.obj;
				
				UIHelper.ToastMessage(mContext, error);
				break;
			case REGISTER_TIMEOUT:
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.register, null);
		setMyContentView(rootView);
		mLoading = new LoadingDialog(mContext);
		initView();
	}
	
	/**
	 * @Title: initView
	 * @描述：初始化视图内容并且添加监听事件
	 * @参数 void
	 * @返回值 void
	 * @throws
	 */
	private void initView(){
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
		//注册按钮默认禁用
		titleView.rightButton.setEnabled(false);
		titleView.setTitleString(R.string.register_title);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		//初始化注册组件
		mUsername = (EditTextSupport) rootView.findViewById(R.id.register_username_text);
		mPassword = (EditTextSupport) rootView.findViewById(R.id.register_password_text);
		mConfirmPassword = (EditTextSupport) rootView.findViewById(R.id.register_confirm_password_text);
		mEmail = (EditTextSupport) rootView.findViewById(R.id.register_email_text);
		mQuestion = (EditTextSupport) rootView.findViewById(R.id.register_question_text);
		mQuestion.setOnClickListener(this);
		mAnswer = (EditTextSupport) rootView.findViewById(R.id.register_answer_text);
		mAgreeProvision = (CheckBox) rootView.findViewById(R.id.register_agree_provision);
		// The listener is set before setChecked(true) below, so that call fires it and enables the
		// finish button; unticking the box disables the button again.
		mAgreeProvision.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				titleView.rightButton.setEnabled(isChecked);
			}
		});
		termsOfUse = (TextView) rootView.findViewById(R.id.register_terms_of_use);
		termsOfUse.setOnClickListener(this);
		//设置选中
		mAgreeProvision.setChecked(true);
	}
	
	/**
	 * @Title: register
	 * @描述：进行注册处理
	 * @参数 void
	 * @返回值 void
	 * @throws
	 */
	private void register(){
		
		// Both the reply and the idle timeout go through mHandler. msg.obj carries the server
		// message for success and failure alike, though only the error case reads it.
		AcceptorCallback<SimpleData> registerCallback = new AcceptorCallback<SimpleData>(){

			@Override
			public void onResult(SimpleData model) {
				Message msg = mHandler.obtainMessage();
				msg.what = model.isSuccess() ? REGISTER_SUCCESS : REGISTER_ERROR;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() {
				Message msg = mHandler.obtainMessage();
				msg.what = REGISTER_TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		//表单验证
		boolean validSucc = formValidator();
		// On failure nothing is sent and no dialog is shown; formValidator has already shown the
		// reason.
		if(validSucc){
			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();
			String email = mEmail.getText().toString();
			String question = mQuestion.getText().toString();
			String answer = mAnswer.getText().toString();
			
			//显示加载圈
			mLoading.show();
			//注册开始
			UserAction.register(username, password, email, question, answer, registerCallback);
		}
	}
	
	/**
	 * @Title: formValidator
	 * @描述：表单数据验证
	 * @参数 void
	 * @返回值 boolean
	 * @throws
	 */
	private boolean formValidator(){
		//获取密码
		String password = mPassword.getText().toString();
		//验证密码部分
		String cpassword = mConfirmPassword.getText().toString();
		// The password match is checked first; a mismatch shows a toast and reaches the final
		// return false without running any field validators. For example, "abc" against "abd"
		// gives only that toast.
		if(!password.equals(cpassword)){
			UIHelper.ToastMessage(mContext, R.string.register_confirm_password_error);
		}else{
			//表单验证，以及弹出提示信息
			boolean validSucc = mUsername.validate() && mPassword.validate()
					&& mConfirmPassword.validate() && mEmail.validate() 
					&& mQuestion.validate() && mAnswer.validate();  
			//邮箱验证
			String email = mEmail.getText().toString();
			// The validate chain stops at the first failing field, so later fields show no error.
			// The email format is checked even when the chain failed, and a bad format overrides
			// its result. An empty email skips this format check, so whether it is accepted rests
			// on mEmail.validate.
			if(email.length() > 0 && !ValidatorUtils.isEmail(email)){
				mEmail.setError(mContext.getString(R.string.validator_not_available_email));
			}else{
				return validSucc;
			}
		}
		
		return false;
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		case R.id.right_button:
			//进行注册
			register();
			break;
			
		// With isDrop false the up arrow is shown and isDrop becomes true; the popup's dismiss
		// listener does the reverse, so each open and close pair leaves isDrop false again.
		case R.id.register_question_text:
			createQuestionWindow();
			changeSeletedState(isDrop);
			isDrop = !isDrop;
			break;
			
		case R.id.register_terms_of_use:
			Intent intent = new Intent(RegisterActivity.this, TermsOfUseActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	
	private void showActivationPrompt(){
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.alert_dialog_default_title);
		builder.setMessage(R.string.register_success_is_activation_account);
		// Activation hands the typed username and password to ActivationAccountActivity. Finishing
		// here means back does not return to the filled form.
		builder.setPositiveButton(R.string.activation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//跳转激活密码界面
				Intent intent = new Intent(mContext, ActivationAccountActivity.class);
				intent.putExtra("username", mUsername.getText().toString());
				intent.putExtra("password", mPassword.getText().toString());
				startActivity(intent);
				RegisterActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.skip,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				RegisterActivity.this.finish();
			}
		});
		builder.show();
	}
	
	/**
	 * 创建问题选择列表
	 */
	private  void createQuestionWindow() {
		// The list is rebuilt on every open. Entry 0 is the hint text and stands for "no question
		// chosen"; entries 1 to 8 are fixed question texts.
		ListView content = (ListView) getLayoutInflater().inflate(R.layout.property_service_repair_typelist,
								null);
		List<QuestionType> typs = new ArrayList<QuestionType>();
		typs.add(new QuestionType(0, getString(R.string.register_question_hint)));
		typs.add(new QuestionType(1, "你父亲的姓名是?"));
		typs.add(new QuestionType(2, "你母亲的姓名是?"));
		typs.add(new QuestionType(3, "你配偶的生日是?"));
		typs.add(new QuestionType(4, "你母亲的生日是?"));
		typs.add(new QuestionType(5, "你配偶的姓名是?"));
		typs.add(new QuestionType(6, "你的学号(或工号)是?"));
		typs.add(new QuestionType(7, "对你影响最大的人是?"));
		typs.add(new QuestionType(8, "你最好的朋友是?"));
		
		final QuestionListAdapter adapter = new QuestionListAdapter(typs);
		content.setAdapter(adapter);
		// The popup is as wide as the question field's measured width. It is focusable so it takes
		// touches, and together with the background drawable this lets an outside tap dismiss it.
		final PopupWindow pw = new PopupWindow(content,
				mQuestion.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 需要设置一下此参数，点击外边可消失
		pw.setBackgroundDrawable(new ColorDrawable());
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				changeSeletedState(isDrop);
				isDrop = !isDrop;
			}
		});
		pw.showAsDropDown(mQuestion);
		// 设置可触
		content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// Picking id 0 clears the field instead of writing the hint into it;
						// notifyDataSetChanged moves the check mark before the popup closes.
						seleted = (QuestionType) parent.getItemAtPosition(position);
						
						adapter.notifyDataSetChanged();
						if(seleted.getId() != 0){
							mQuestion.setText(seleted.getName());
						}else{
							mQuestion.setText("");
						}
						pw.dismiss();
					}
				});
	}
	
	/**
	 * @Title: changeSeletedState
	 * @描述：根据下拉状态切换右侧箭头图标
	 * @参数 @param isDrop 
	 * @返回值 void
	 * @throws
	 */
	private void changeSeletedState(boolean isDrop){
		//根据右边小图标上下按钮
		if(!isDrop){
			// false sets the up arrow, shown while the list opens; true sets the down arrow, shown
			// after it closes.
			mQuestion.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.up_arrow_selecter), null);
		}else{
			mQuestion.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.down_arrow_selecter), null);
		}
	}
	
	/**
	 * <b>类名：</b>QuestionListAdapter<br>
	 * <b>包名：</b>com.priridor.shome.activity.start<br>
	 * <b>类描述：</b>密保问题列表适配器<br>
	 *
	 */
	private class QuestionListAdapter extends BaseAdapter {
		
		private List<QuestionType> datas;
		
		
		public QuestionListAdapter(List<QuestionType> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassHolder holder = null;
			// A row is inflated, and its views cached in a ClassHolder tag, only when there is no
			// convertView to reuse.
			if (convertView == null) {
				holder = new ClassHolder();
				convertView = getLayoutInflater().inflate(R.layout.property_service_repair_typelist_item, null);
				holder.property_service_repair_type_item = (TextView) convertView.findViewById(R.id.property_service_repair_type_item);
				holder.property_service_repair_type_item_check = (ImageView) convertView.findViewById(R.id.property_service_repair_type_item_check);
				convertView.setTag(holder);
			} else {
				holder = (ClassHolder) convertView.getTag();
			}

			QuestionType type = (QuestionType) getItem(position);
			holder.property_service_repair_type_item.setText(type.getName());
			
			// The check mark goes on the row that equals seleted; before any pick it goes on the
			// id-0 hint row. Every other row sets GONE, because recycled rows keep their old
			// visibility.
			if(seleted != null && seleted.equals(type)){
				holder.property_service_repair_type_item_check.setVisibility(View.VISIBLE);
			}else if(seleted == null && type.getId() == 0){
				holder.property_service_repair_type_item_check.setVisibility(View.VISIBLE);
			}else{
				holder.property_service_repair_type_item_check.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private class ClassHolder {

			public ImageView property_service_repair_type_item_check;
			public TextView property_service_repair_type_item;
		}
}

}
