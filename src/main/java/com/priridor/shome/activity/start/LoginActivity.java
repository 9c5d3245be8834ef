/*
 * Runs the login screen: it restores remembered credentials, blocks on a dialog when there is no
 * network, and sends the typed name and password to UserAction.login. The reply arrives in
 * loginCallback, which turns it into a Message for mHandler. mHandler always dismisses the loading
 * dialog first, then either logs the user in and opens the next screen, offers account activation,
 * or shows the error text. The idle callback bypasses mHandler and switches to the UI thread
 * itself. Back always exits the whole app through AppManager.
 */
package com.priridor.shome.activity.start;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.UpdateManager;
import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.core.ActivitySupport;
import com.priridor.shome.core.AppConfig;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.core.AppManager;
import com.priridor.shome.entity.User;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends ActivitySupport implements View.OnClickListener {
	
	/**
	 * The request code is passed to startActivityForResult for the Wi-Fi picker and matched again
	 * in onActivityResult; the LOGIN_* bytes are the msg.what values loginCallback sends to
	 * mHandler.
	 */
	private static final int CONNECT_NETWORK_REQUEST_CODE = 0x0b;
	private static final byte LOGIN_SUCCESS = 0x01;
	private static final byte LOGIN_ACTIVATION = 0x02;
	private static final byte LOGIN_ERROR = 0x03;
	
	private TextView mForgetPassword;
	private Button mOk;
	private Button mRegister;
	private EditTextSupport mUsername;
	private EditTextSupport mPassword;
	private CheckBox mRememberMe;
	private AppContext appContext;
	private LoadingDialog mLoading;
	private View rootView;
	
	/**
	 * 无网络随后弹出的弹出框显示
	 */
	private AlertDialog mNotNetworkDialog;
	
	/**
	 * Socket登录回调方法
	 */
	private AcceptorCallback<SimpleData> loginCallback = new AcceptorCallback<SimpleData>(){
		// Handles the login reply; it only builds and posts a Message, leaving all view work to
		// mHandler.
		@Override
		public void onResult(SimpleData resp) {
			try {
				
				// The raw JSON is used only to read the isactivation flag in the failure branch.
				JSONObject result = new JSONObject(resp.getJSON());
				//消息句柄对象
				Message msg = mHandler.obtainMessage();
				
				// Failure is split in two: an isactivation key whose value is false means the
				// account needs activation, while an absent key or a true value shows the reply
				// message as an error. For example, {"isactivation":false} gives LOGIN_ACTIVATION,
				// and a reply without the key gives LOGIN_ERROR.
				if(resp.isSuccess()){
					JSONObject obj = resp.getSingleObject();
					
					// id, username and nickname use getInt/getString, which throw when the key is
					// missing; phone, email and alias use optString, which yields an empty string
					// instead.
					User user = new User();
					//构造用户对象
					user.setUid(obj.getInt("id"));
					user.setUsername(obj.getString("username"));
					user.setNick(obj.getString("nickname"));
					user.setPhone(obj.optString("phone"));
					user.setEmail(obj.optString("email"));
					user.setAlias(obj.optString("alias"));
					
					// The server's password value goes to appContext; the plain text from the
					// field is put on the user later, in mHandler.
					appContext.setMd5Password(obj.optString("password"));
					//填充消息体
					msg.what = LOGIN_SUCCESS;
					msg.obj = user;
				}else{
					//未激活
					if(result.opt("isactivation") != null && !result.optBoolean("isactivation")){
						msg.what = LOGIN_ACTIVATION;
					}else{
						msg.what = LOGIN_ERROR;
						msg.obj = resp.getMessage();
					}
				}
				//发送消息
				msg.sendToTarget();
			} catch (Exception e) {
				// A parse failure, such as a missing id, ends here before sendToTarget, so no
				// message reaches mHandler for this reply.
				e.printStackTrace(System.err);
			}
		}

		@Override
		public void readerOrWriterIdleHandler() {
			// This callback does not pass through mHandler, so it moves to the UI thread itself
			// before closing the dialog and showing the timeout toast.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLoading.dismiss();
					UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				}
			});
		}
		
	};
	
	
	/**
	 * 消息处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		// The Handler is built while the activity is constructed, so handleMessage runs on that
		// thread's looper; each case starts by closing the dialog that onClick showed.
		@Override
		public void handleMessage(Message msg) {
			//隐藏加载框
			mLoading.dismiss();
			switch (msg.what) {
			case LOGIN_SUCCESS:
				User user = (User) msg.obj;
				//密码字段赋予明文
				user.setPassword(mPassword.getText().toString());
				user.setRememberMe(mRememberMe.isChecked());
				//登录系统
				appContext.login(user);
				//判断是否为第一次启动
				SharedPreferences mSpfs = AppConfig.getSharedPreferences(mContext);
				// APP_FISRT_RUN defaults to true, so a missing preference counts as a first run
				// and leads to GetStartedActivity instead of MainActivity.
				boolean isInit = mSpfs.getBoolean(AppConfig.APP_FISRT_RUN, true);
				
				//如果是第一次启动系统那么将跳向初始化安装页面
				Intent intent = isInit ? new Intent(mContext, GetStartedActivity.class): new Intent(mContext, MainActivity.class);
				startActivity(intent);
				break;
			case LOGIN_ACTIVATION:
				showActivationPrompt();
				break;
			case LOGIN_ERROR:
				String message = (String) msg.obj;
				UIHelper.ToastMessage(mContext,  message);
				break;
			}
			
		}
	};
	
	/**
	 * AppConfig对象
	 */
	private AppConfig appConfig;

	/**
	 * appContext and appConfig must be set before initView, because it reads remembered values
	 * from appConfig and checks the network through appContext.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载AppContext对象
		appContext = (AppContext) this.getApplication();
		//获取APPConfig内容类对象
		appConfig = AppConfig.getAppConfig(mContext);
		//加载布局
		rootView = mInflater.inflate(R.layout.login, null);
		setContentView(rootView);
		initView();
	}
	
	/**
	 * @Title: initView
	 * @描述：初始化视图以及其他默认参数配置
	 * @参数 void
	 * @返回值 void
	 * @throws
	 */
	private void initView(){
		mLoading = new LoadingDialog(mContext);
		mUsername = (EditTextSupport) rootView.findViewById(R.id.login_username_text);
		mPassword = (EditTextSupport) rootView.findViewById(R.id.login_password_text);
		mRememberMe = (CheckBox) rootView.findViewById(R.id.login_remember_me);
		//获取是否记住用户名和密码的值(当登录成功时才可赋值，才有后续过程)
		String isRemember = appConfig.get(AppConfig.APP_REMEMBER_ME);
		// The fields are filled only when the stored flag is non-empty and parses as true,
		// ignoring case; any other value leaves them blank.
		if(ValidatorUtils.notEmpty(isRemember) && Boolean.parseBoolean(isRemember)){
			String username = appConfig.get(AppConfig.APP_USERNAME_KEY);
			String password = appConfig.get(AppConfig.APP_PASSWORD_KEY);
			//设置记住密码选择框选中
			mRememberMe.setChecked(true);
			//设置用户名密码
			mUsername.setText(username);
			mPassword.setText(password);
		}
		//忘记密码、注册账号组件初始化以及注册监听事件
		mForgetPassword = (TextView) rootView.findViewById(R.id.login_forget_password);
		mForgetPassword.setOnClickListener(this);
		mOk = (Button) rootView.findViewById(R.id.login_ok);
		mOk.setOnClickListener(this);
		mRegister = (Button) rootView.findViewById(R.id.login_register);
		mRegister.setOnClickListener(this);
		//初始化数据
		initData();
	}
	
	private void initData() {
		// With no network the update check is skipped, and the dialog is kept in mNotNetworkDialog
		// so that onActivityResult can show it again.
		if(!appContext.isNetworkConnected()){
			//弹出无网络提示信息框(设置网络、关闭应用程序)
			mNotNetworkDialog = notNetworkDialog(mContext);
			mNotNetworkDialog.show();
		}else{
			//检测是否需要更新系统
			UpdateManager.getUpdateManager().checkAppUpdate(mContext, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_forget_password:
			startActivity(new Intent(this, FoundPasswordActivity.class));
			break;
		case R.id.login_ok:
			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();
			
			// Both fields must pass validate, and && stops at the username, so the password is not
			// checked when the username fails. After the request is sent, the loading dialog stays
			// until mHandler or the idle callback closes it.
			if(mUsername.validate() && mPassword.validate()){
				mLoading.setLoadText(getResources(), R.string.login_msg);
				mLoading.show();
				UserAction.login(username, password, appContext.getMacAddress(), loginCallback);
			}
			break;
		case R.id.login_register:
			redirect2Register();
			break;
		}
		
	}


	/**
	 * @Title: redirect2Register
	 * @描述：重定向注册处理
	 * @参数 void
	 * @返回值 void
	 * @throws
	 */
	private void redirect2Register() {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * 登录提示，是否需要激活账号
	 */
	private void showActivationPrompt(){
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.alert_dialog_default_title);
		builder.setMessage(R.string.login_is_activation_account);
		builder.setPositiveButton(R.string.activation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//跳转激活密码界面
				Intent intent = new Intent(mContext, ActivationAccountActivity.class);
				intent.putExtra("username", mUsername.getText().toString());
				intent.putExtra("password", mPassword.getText().toString());
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel,null);
		builder.show();
	}
	

	/**
	 * @Title: notNetworkDialog
	 * @描述：初始化无网络提示框以及内容
	 * @参数 @param mContext
	 * @参数 @return 
	 * @返回值 AlertDialog
	 * @throws
	 */
	public AlertDialog notNetworkDialog(Context mContext) {
		
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.alert_dialog_default_title);
		builder.setMessage(R.string.not_connect_network_notification);
		// Because the dialog cannot be cancelled, back and outside touches leave it open; the user
		// must pick connect or exit.
		builder.setCancelable(false);
		//设置联网入口
		builder.setPositiveButton(R.string.connect_network, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system Wi-Fi picker; its return is routed to onActivityResult under
				// CONNECT_NETWORK_REQUEST_CODE.
				startActivityForResult(new Intent("android.net.wifi.PICK_WIFI_NETWORK"),
						CONNECT_NETWORK_REQUEST_CODE);
			}
		});
		//关闭APP入口
		builder.setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//退出APP
				AppManager.getAppManager().AppExit(mContext);
			
			}
		});
		//返回弹出提示框
		return builder.create();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		//如果请求码为联网请求码(表示需要获取网络连接状态)
		case CONNECT_NETWORK_REQUEST_CODE:
			// resultCode and data are ignored, and only a fresh network check decides whether the
			// dialog comes back. The field is null when the activity started with a network, hence
			// the null check.
			if(!appContext.isNetworkConnected()){
				//再次弹出提示框，在上一个提示框消失之后才弹出(如果提示框没有消失无法显示)
				if (mNotNetworkDialog != null) {
					mNotNetworkDialog.show();
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//监听返回键事件，拦截继续执行，防止退出应用后继续退出其他父类
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//退出应用
			AppManager.getAppManager().AppExit(mContext);
		}
		// Back exits the whole app through AppManager; false is returned for every key.
		return false;//拦截
	}

}
