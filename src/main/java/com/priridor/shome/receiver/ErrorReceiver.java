/*
 * Reacts to three app-defined error broadcasts, always on the activity AppManager reports as
 * current. A not-logged-in broadcast shows a blocking dialog whose OK button clears the activity
 * stack, logs out and opens the login screen. Network and server errors show a toast and then exit
 * the whole app.
 */
package com.priridor.shome.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.core.AppManager;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

public class ErrorReceiver extends BroadcastReceiver {
	
	public static final String NETWORK_ERROR_ACTION = "com.priridor.action.NETWORK_ERROR";
	public static final String SERVER_ERROR_ACTION = "com.priridor.action.SERVER_ERROR";
	public static final String USER_NOT_LOGIN_ACTION = "com.priridor.action.USER_NOT_LOGIN";
	private AppContext appContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Activity activity = AppManager.getAppManager().currentActivity();
		// Kept in a field because the dialog's click listener reads it later to log out. The cast
		// assumes the application class is AppContext.
		appContext = (AppContext) activity.getApplication();
		if(action.equals(USER_NOT_LOGIN_ACTION)) {
			// No prompt is shown when the login screen is already in front, since it would only
			// lead back to itself.
			if( !(activity instanceof LoginActivity) ) {
				AlertDialog notLoginPrompt = showNotLogin(activity);
				notLoginPrompt.show();
			}
			return;
		} else if(action.equals(NETWORK_ERROR_ACTION)) {
			UIHelper.ToastMessage(context, context.getString(R.string.socket_exception_error));
			// The app exits right after the toast, so the message is the user's only notice of the
			// error.
			AppManager.getAppManager().AppExit(context);
		} else if(action.equals(SERVER_ERROR_ACTION)) {
			UIHelper.ToastMessage(context, context.getString(R.string.server_expcetion_error));
			AppManager.getAppManager().AppExit(context);
		}
	}
	
	private AlertDialog showNotLogin(final Activity activity) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(R.string.alert_dialog_default_title);
		// Non-cancelable, so the dialog can only be closed through OK, which always ends in logout
		// and the login screen.
		builder.setCancelable(false);
		builder.setMessage(R.string.not_login_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppManager.getAppManager().finishAllActivity();
				Intent startLogin = new Intent(activity, LoginActivity.class);
				// The launch is made after the activity stack is cleared, so login is started as a
				// new task.
				startLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.logout();
				activity.startActivity(startLogin);
			}
		});
		return builder.create();
	}
}
