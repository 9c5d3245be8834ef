/*
 * Checks the server for a newer app version and tells the user. checkAppUpdate calls
 * AppAction.loadAppInfo, receives the reply on the network callback, and posts all UI work to the
 * main looper. The server's version name is compared part by part with the installed versionName,
 * and a dialog with the version and change log opens only when the server's version is newer. With
 * isShowMsg false the check stays silent unless there is an update; with true, an up-to-date app,
 * a failed reply or an idle timeout each show a toast.
 */
package com.priridor.shome.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.priridor.shome.api.modules.AppAction;
import com.priridor.shome.entity.AppVersion;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

/**
 * 检查应用更新：向服务端取最新版本信息（/appinfo），比已安装的版本新时提示版本号和更新说明。
 */
public class UpdateManager {

	/**
	 * Created lazily on the first getUpdateManager call and then reused.
	 */
	private static UpdateManager updateManager;

	/** 回调在网络线程上，界面操作转到主线程 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * @param context 显示提示的界面
	 * @param isShowMsg true 时在已是最新版本或取不到版本信息时也提示（手动检查）
	 */
	public void checkAppUpdate(final Context context, final boolean isShowMsg) {
		AppAction.loadAppInfo(new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A failed reply, or one without a single object, is treated as version
						// info that cannot be loaded.
						if (model.isSuccess() && model.getSingleObject() != null) {
							AppVersion version = AppVersion.jsonTransformBean(model.getSingleObject());
							// For example, server "1.10" against installed "1.9" gives 10 - 9 = 1,
							// so the dialog shows; equal versions give 0 and fall through to the
							// up-to-date toast.
							if (compareVersion(version.getAppVersion(), getCurrentVersion(context)) > 0) {
								showNoticeDialog(context, version);
							} else if (isShowMsg) {
								UIHelper.ToastMessage(context, R.string.app_update_version_latest);
							}
						} else if (isShowMsg) {
							UIHelper.ToastMessage(context, R.string.app_update_version_cannot_load);
						}
					}
				});
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				if (isShowMsg) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.ToastMessage(context, R.string.app_update_version_cannot_load);
						}
					});
				}
			}
		});
	}

	private void showNoticeDialog(Context context, AppVersion version) {
		// The screen that asked may have closed while the request was out.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(context.getString(R.string.app_update_version_title) + " " + version.getAppVersion());
		builder.setMessage(version.getChangeLog());
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * The installed version name (manifest android:versionName).
	 */
	private String getCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name splits into one empty part, which toNumber reads as 0, so any server
			// version with a positive part counts as newer.
			return "";
		}
	}

	/**
	 * Compares dotted version names part by part as numbers, so "1.10" is newer than "1.9" and
	 * "1.0.1" newer than "1.0". A part that is not a number counts as 0.
	 * @return a positive number when v1 is newer, 0 when equal, negative when older
	 */
	private int compareVersion(String v1, String v2) {
		String[] p1 = v1 == null ? new String[0] : v1.split("\\.");
		String[] p2 = v2 == null ? new String[0] : v2.split("\\.");
		// The shorter list is padded with 0, so "1.0" and "1.0.0" compare as equal.
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			int n1 = i < p1.length ? toNumber(p1[i]) : 0;
			int n2 = i < p2.length ? toNumber(p2[i]) : 0;
			if (n1 != n2) {
				// Only the sign matters to the caller; for example, "2.1" against "2.3" stops at
				// the second part and returns 1 - 3 = -2.
				return n1 - n2;
			}
		}
		return 0;
	}

	private int toNumber(String part) {
		try {
			// Surrounding spaces are ignored, so " 3" reads as 3; "3a" is not a number and reads
			// as 0.
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
