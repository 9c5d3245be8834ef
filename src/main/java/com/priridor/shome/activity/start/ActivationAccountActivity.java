/*
 * Runs a two-page account activation flow held in a ViewSwitcher: page 0 sends the phone number so
 * the server issues an activation code, and page 1 submits that code. When activation succeeds,
 * the activity logs in with the username and password it received through its Intent, stores the
 * user in AppContext, and offers to bind a house or skip to the main screen. Server callbacks only
 * fill a Message and post it to mHandler. The handler dismisses the loading dialog and makes every
 * UI change. The title bar's left button steps back or closes, and the right button advances.
 */
package com.priridor.shome.activity.start;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.house.AddHouseActivity;
import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.core.AppManager;
import com.priridor.shome.entity.User;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import org.json.JSONObject;

/**
 * The lint check is silenced because mHandler is an anonymous inner Handler that holds a reference
 * to the activity.
 */
@SuppressLint("HandlerLeak")
public class ActivationAccountActivity extends FrameTitleActivity implements View.OnClickListener {
    private AppContext appContext;
    /**
     * Both come from the launching Intent; username is sent with the code request and the
     * activation call, and both are used by login().
     */
    private String username;
    private String password;
    private EditTextSupport mPhone;
    private EditTextSupport mActivationCode;
    private Button mResend;
    private LoadingDialog mLoading;
    private ViewSwitcher rootView;

    /**
     * Values placed in msg.what by the callbacks and dispatched in handleMessage; a message left
     * at the default 0 matches no case.
     */
    private static final byte LOGIN_SUCCESS = 1;
    private static final byte SEND_PHONE_SUCCESS = 2;
    private static final byte RESEND_PHONE_SUCCESS = 3;
    private static final byte ERROR = 4;
    private static final byte TIMEOUT = 5;
    /**
     * The no-argument constructor binds to the Looper of the thread that creates the activity, so
     * handleMessage runs on the main thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the switch, so every result closes the loading dialog, including
            // unmatched what values.
            mLoading.dismiss();
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    User user = (User) msg.obj;
                    appContext.login(user);
                    showBindHousePrompt();
                    break;

                case ERROR:
                    // msg.obj carries the server message; the login failure branch sets no obj, so
                    // it arrives here as null.
                    String message = (String) msg.obj;
                    UIHelper.ToastMessage(mContext, message);
                    break;

                case TIMEOUT:
                    UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                    break;

                // The right button becomes finish because the next page is the code page; showNext
                // moves the ViewSwitcher from child 0 to child 1.
                case SEND_PHONE_SUCCESS:
                    titleView.setRightButtonString(R.string.finish);
                    rootView.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in));
                    rootView.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out));
                    rootView.showNext();
                    UIHelper.ToastMessage(mContext, (String) msg.obj);
                    break;

                // A resend leaves the code page displayed and only shows the server message.
                case RESEND_PHONE_SUCCESS:
                    UIHelper.ToastMessage(mContext, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout root must be a ViewSwitcher whose first child is the phone page and second
        // the code page, since onClick and the handler switch on getDisplayedChild.
        rootView = (ViewSwitcher) mInflater.inflate(R.layout.activation_account, null);
        setMyContentView(rootView);
        appContext = (AppContext) getApplication();
        mLoading = new LoadingDialog(mContext);
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        // Must follow the inflate above, because initView looks up its fields inside rootView.
        initView();
    }

    public void initView() {
        titleView.setRightButtonSettingVisable(View.GONE);
        titleView.setLeftButtonString(R.string.back);
        titleView.setRightButtonString(R.string.next);
        titleView.setTitleVisable(View.VISIBLE);
        titleView.setTitleString(R.string.activation_title);
        titleView.setLeftButtonOnClickListener(this);
        titleView.setRightButtonOnClickListener(this);

        mPhone = (EditTextSupport) rootView.findViewById(R.id.activation_mobile_value);
        mActivationCode = (EditTextSupport) rootView.findViewById(R.id.activation_code_value);
        mResend = (Button) rootView.findViewById(R.id.activation_code_resend);
        mResend.setOnClickListener(this);
    }

    /**
     * isResend only chooses between SEND_PHONE_SUCCESS, which advances to the code page, and
     * RESEND_PHONE_SUCCESS, which just shows a toast; both carry the server message.
     */
    private void sendPhone(String phone, final boolean isResend) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();
                if (model.isSuccess()) {
                    if (isResend) {
                        msg.what = RESEND_PHONE_SUCCESS;
                    } else {
                        msg.what = SEND_PHONE_SUCCESS;
                    }
                    msg.obj = model.getMessage();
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
        // The dialog is shown here as well, so the resend path, which does not show it in onClick,
        // still gets one.
        mLoading.setLoadText(getString(R.string.sending));
        mLoading.show();
        UserAction.getAccountActivateCode(phone, username, callback);
    }

    /**
     * On success this chains into login(); the message it posts then keeps what 0, so the handler
     * only dismisses the loading dialog while login runs.
     */
    public void userActivation(String code) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();
                if (model.isSuccess()) {
                    // No what is set on this path, so the message sent below reaches the handler
                    // as an empty result.
                    login();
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
        UserAction.accountActivate(code, username, callback);
    }

    /**
     * Builds a User from the login response and posts LOGIN_SUCCESS, ERROR or TIMEOUT to mHandler.
     */
    private void login() {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData resp) {
                Message msg = mHandler.obtainMessage();
                try {
                    if (resp.isSuccess()) {
                        // id, username and nickname are read with getInt and getString, which
                        // throw when a key is missing; phone, email and alias use optString, which
                        // yields an empty string instead.
                        JSONObject obj = resp.getSingleObject();
                        User user = new User();
                        user.setUid(obj.getInt("id"));
                        user.setUsername(obj.getString("username"));
                        user.setNick(obj.getString("nickname"));
                        user.setRememberMe(false);
                        user.setPhone(obj.optString("phone"));
                        user.setEmail(obj.optString("email"));
                        user.setAlias(obj.optString("alias"));
                        // The User keeps the plain password from the Intent, while the response's
                        // password field goes to AppContext.setMd5Password.
                        user.setPassword(password);
                        appContext.setMd5Password(obj.optString("password"));

                        msg.what = LOGIN_SUCCESS;
                        msg.obj = user;
                    } else {
                        // No msg.obj is set here, unlike the other ERROR paths.
                        msg.what = ERROR;
                    }
                } catch (Exception e) {
                }
                msg.sendToTarget();
            }

            @Override
            public void readerOrWriterIdleHandler() {
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
        };
        // The device MAC address from AppContext is sent with the credentials.
        UserAction.login(username, password, appContext.getMacAddress(), callback);
    }

    /**
     * The dialog is not cancelable, so the user must choose bind or skip; both choices start the
     * next activity and then finish this one, so Back does not return to activation.
     */
    private void showBindHousePrompt() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.alert_dialog_default_title);
        builder.setMessage(R.string.activation_success_is_bind_house);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.bind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, AddHouseActivity.class);
                intent.putExtra("PreviousIsActivationAccount", true);
                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // On the phone page, left closes the activity; on the code page, it slides back to
                // page 0 and restores the next label.
                if (rootView.getDisplayedChild() == 0) {
                    finish();
                } else {
                    titleView.setRightButtonString(R.string.next);
                    rootView.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in));
                    rootView.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out));
                    rootView.showPrevious();
                }
                break;

            case R.id.right_button:
                if (rootView.getDisplayedChild() == 0) {
                    // A request is sent only when the field's validate() passes; otherwise nothing
                    // is shown or sent.
                    if (mPhone.validate()) {
                        mLoading.setLoadText(getString(R.string.sending));
                        mLoading.show();
                        sendPhone(mPhone.getText().toString(), false);
                    }
                } else {
                    if (mActivationCode.validate()) {
                        mLoading.setLoadText(getString(R.string.sending));
                        mLoading.show();
                        userActivation(mActivationCode.getText().toString());
                    }
                }
                break;

            case R.id.activation_code_resend:
                // The resend uses whatever is in the phone field now, without calling validate()
                // first.
                sendPhone(mPhone.getText().toString(), true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
}
