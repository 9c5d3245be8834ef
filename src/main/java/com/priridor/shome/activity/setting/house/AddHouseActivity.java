/*
 * Lets the user enter a house name and address and create the house on the server. Saving
 * validates both fields, shows a loading dialog and calls HomeAction.add. The reply arrives off
 * the UI thread, so every outcome is handled inside runOnUiThread, where the dialog is dismissed
 * and the server message toasted. On success the new id from the reply, together with the entered
 * name and address, is passed to BindHouseActivity and this screen finishes; a timeout only shows
 * a toast. Both leaving and a successful save first open MainActivity when
 * previousIsActivationAccount is set.
 */
package com.priridor.shome.activity.setting.house;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.api.modules.HomeAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import org.json.JSONException;

/**
 * 添加房屋：填写名称和地址后保存（/home/save），成功后进入该房屋的设备绑定界面。
 * Opened from the house list (for a result) or right after activating an account, in which case
 * the extra PreviousIsActivationAccount is true and leaving this screen goes on to the main page.
 */
public class AddHouseActivity extends FrameTitleActivity implements View.OnClickListener {

	private View rootView;
	private EditTextSupport mName;
	private EditTextSupport mAddress;
	private LoadingDialog mLoading;
	/**
	 * Read once from the intent extra; when the extra is absent it is false.
	 */
	private boolean previousIsActivationAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is placed inside the title frame via setMyContentView, so views are looked up
		// on rootView.
		rootView = mInflater.inflate(R.layout.house_manage_add, null);
		setMyContentView(rootView);
		previousIsActivationAccount = getIntent().getBooleanExtra("PreviousIsActivationAccount", false);
		// Shared by the click handler and the callbacks: shown before the request and dismissed on
		// every reply or timeout.
		mLoading = new LoadingDialog(mContext);
		initView();
	}

	private void initView() {
		// Only the left button is used here; it is labelled back and routes to back().
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setLeftButtonString(R.string.back);
		titleView.setTitleString(R.string.house_manage_add_title);
		titleView.setLeftButtonOnClickListener(this);

		mName = (EditTextSupport) rootView.findViewById(R.id.house_manage_add_name);
		mAddress = (EditTextSupport) rootView.findViewById(R.id.house_manage_add_address);
		rootView.findViewById(R.id.house_manage_save).setOnClickListener(this);
	}

	/**
	 * Creates the house. On success the binding screen opens for the new house id and this screen
	 * closes with RESULT_OK; the server message is toasted either way.
	 */
	private void save(final String name, final String address) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {
				runOnUiThread(new Runnable() {
					public void run() {
						mLoading.dismiss();
						UIHelper.ToastMessage(mContext, model.getMessage());
						if (model.isSuccess()) {
							try {
								// Throws JSONException when the reply has no integer id, in which
								// case the catch below skips the navigation and the screen stays
								// open after the toast.
								int homeId = model.getSingleObject().getInt("id");
								if (previousIsActivationAccount) {
									// Started before the binding screen, so the binding screen is
									// the last one launched here.
									startActivity(new Intent(mContext, MainActivity.class));
								}
								Intent intent = new Intent(mContext, BindHouseActivity.class);
								intent.putExtra(MyHouseActivity.HOME_ID_KEY, homeId);
								intent.putExtra(MyHouseActivity.HOME_NAME_KEY, name);
								intent.putExtra(MyHouseActivity.HOME_ADDRESS_KEY, address);
								startActivity(intent);
								// Tells a house list that opened this screen for a result that a
								// house was added; callers that did not ask for a result never see
								// it.
								setResult(RESULT_OK);
								finish();
							} catch (JSONException e) {
							}
						}
					}
				});
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {
					public void run() {
						mLoading.dismiss();
						UIHelper.ToastMessage(mContext, R.string.loading_time_out);
					}
				});
			}
		};
		// The arguments go in the order address, then name.
		HomeAction.add(address, name, callback);
	}

	/**
	 * Leaving without saving; after account activation the main page comes next.
	 */
	private void back() {
		// After activation, back opens MainActivity and then finishes; when opened from the house
		// list it only finishes, which returns RESULT_CANCELED by default.
		if (previousIsActivationAccount) {
			startActivity(new Intent(mContext, MainActivity.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			back();
			break;
		case R.id.house_manage_save:
			// Both fields must pass validate; because && short-circuits, the address is checked
			// only when the name passes.
			if (mName.validate() && mAddress.validate()) {
				mLoading.show();
				save(mName.getText().toString(), mAddress.getText().toString());
			}
			break;
		default:
			break;
		}
	}
}
