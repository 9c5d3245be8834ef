/*
 * Shows the users who hold permissions on the current home, and lets each one be added, renamed,
 * enabled or disabled, deleted, or opened for detailed authority editing. The list is loaded by
 * loadAuthUserData: it shows the shared loading dialog and asks AuthorityAction for the entries of
 * the home held by AppContext. Its callback hands the parsed entries to mHandler, which refills
 * homeUsers on the main thread. The adapter reads that same list object. Every other action sends
 * one request with its own callback, and its result returns to the main thread through
 * runOnUiThread or mHandler and dismisses the same loading dialog.
 */
package com.priridor.shome.activity.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.AuthorityAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Silences the lint warning raised by the non-static anonymous Handler held in mHandler.
 */
@SuppressLint("HandlerLeak")
public class PermissionActivity extends FrameTitleActivity implements
		View.OnClickListener {
	/**
	 * Message codes for mHandler, used alongside the literal codes 1 (list loaded) and 4 (server
	 * refused); the byte values widen to int in the switch.
	 */
	private static final byte ERROR = 0x76;
	private static final byte TIMEOUT = 0x77;

	/**
	 * Intent extra keys; this screen writes only USER_HOME_ID_KEY, which carries a row's entry id
	 * to AuthorityUserActivity.
	 */
	public static final String USER_HOME_ID_KEY = "userHomeId";
	public static final String USER_AUTHORITY_KEY = "authority";
	public static final String USER_DOOR_AUTHORITY_KEY = "doorAuthority";
	
	private ListView mAuthListView;
	private AuthorityUserAdapter mListAdapter;
	private AppContext appContext;
	private LoadingDialog mLoading;
	private View rootView;
	/**
	 * The adapter holds this exact list, so it is changed in place and only on the main thread,
	 * and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<AccountHomePermission> homeUsers = new ArrayList<AccountHomePermission>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every request takes its home id from appContext.getUserHome(), so that user home must
		// already be set when this screen opens.
		appContext = (AppContext) getApplication();
		rootView = mInflater.inflate(R.layout.permission_manage, null);
		setMyContentView(rootView);
		// One LoadingDialog serves every request: each request shows it, and each result or
		// timeout path dismisses it.
		mLoading = new LoadingDialog(mContext);
		initView();
	}

	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.add);
		titleView.setTitleString(R.string.permission_title);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);

		mAuthListView = (ListView) rootView.findViewById(R.id.auth_listview);
		// The list starts empty and is filled when the first load reply arrives.
		initAuthUsersData();
	}

	private void initAuthUsersData() {
		mListAdapter = new AuthorityUserAdapter(homeUsers);
		mAuthListView.setAdapter(mListAdapter);
		loadAuthUserData();
	}

	/**
	 * Created while the activity is built, so it binds to the main looper; network callbacks post
	 * here instead of touching views themselves.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The list is refilled with clear and addAll, not reassigned, because the adapter
			// keeps a reference to this same list object.
			case 1:
				mLoading.dismiss();
				homeUsers.clear();
				homeUsers.addAll((ArrayList<AccountHomePermission>) msg.obj);
				mListAdapter.notifyDataSetChanged();
				break;
			// The server refused the load; obj holds its message text.
			case 4:
				mLoading.dismiss();
				String content = (String) msg.obj;
				UIHelper.ToastMessage(mContext, content);
				break;
			case ERROR:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			// Every request's idle callback posts this code, so any stalled request ends with the
			// same timeout toast.
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
			}
		}
	};

	/**
	 * Public, and also called after a successful add and after a failed enable change, to resync
	 * the rows with the server.
	 */
	public void loadAuthUserData() {
		AcceptorCallback<SimpleData> loadPermissionCallback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				// Views are never touched here; the outcome is packed into a Message and sent to
				// mHandler.
				if (model.isSuccess()) {
					JSONArray list = model.getList();
					// Read into a new list; case 1 of the handler refills homeUsers with it on the
					// main thread.
					ArrayList<AccountHomePermission> loaded = new ArrayList<AccountHomePermission>();
					// When notEmpty fails, loaded stays empty and case 1 still clears the rows, so
					// an empty home shows an empty list.
					if (ValidatorUtils.notEmpty(list)) {
						for (int i = 0; i < list.length(); i++) {
							loaded.add(AccountHomePermission
									.jsonTransformBean(list.getJSONObject(i)));
						}
					}
					msg.what = 1;
					msg.obj = loaded;
				} else {
					msg.what = 4;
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
		// The dialog is shown before the request is sent, so it is already up when any reply
		// dismisses it.
		mLoading.show();
		AuthorityAction.findWithHome(appContext.getUserHome().getHomeId(),
				loadPermissionCallback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// A new dialog is built on each tap, so its fields always start blank.
			AddUserAuthorityDialog dialog = new AddUserAuthorityDialog(mContext);
			dialog.show();
			break;
		}
	}

	/**
	 * Collects a username and a comment and asks the server to grant that user access to the
	 * current home.
	 */
	class AddUserAuthorityDialog extends DialogSupport {
		private View contentView;
		private EditTextSupport mUsername;
		private EditTextSupport mComment;

		public AddUserAuthorityDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(
					R.layout.permission_manage_add_user, null);
			initView();
		}

		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.permission_add_user_title);
			setDialogHeight(200);
			mUsername = (EditTextSupport) contentView
					.findViewById(R.id.permission_add_user_username);
			mComment = (EditTextSupport) contentView
					.findViewById(R.id.permission_add_user_comment);
			mOkButton.setText(getString(R.string.finish));
			mOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The && stops early, so the comment is validated only after the username
					// passes.
					if (mUsername.validate() && mComment.validate()) {
						String username = mUsername.getText().toString();
						String comment = mComment.getText().toString();
						submit(username, comment);
					}
				}
			});
		}

		private void submit(String username, String comment) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

				@Override
				public void onResult(final SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mLoading.dismiss();
							if (model.isSuccess()) {
								// dismiss() closes this dialog, not the activity; the list is then
								// reloaded from the server rather than updated locally.
								dismiss();
								loadAuthUserData();
							}
							// The server message is toasted whether or not the add succeeded; the
							// dialog closes and the list reloads only on success.
							UIHelper.ToastMessage(mContext, model.getMessage());
						}
					});
				}

				@Override
				public void readerOrWriterIdleHandler() throws Exception {
					// On timeout the dialog stays open with its input kept, so the user can press
					// finish again.
					Message msg = mHandler.obtainMessage();
					msg.what = TIMEOUT;
					msg.sendToTarget();
				}
			};
			mLoading.show();
			AuthorityAction.add(appContext.getUserHome().getHomeId(),
					username, comment, callback);
		}
	}

	/**
	 * Backs the ListView with the list passed in, which here is homeUsers, so changes made by
	 * mHandler and by delete show up after notifyDataSetChanged.
	 */
	class AuthorityUserAdapter extends BaseAdapter {
		private ArrayList<AccountHomePermission> datas;

		AuthorityUserAdapter(ArrayList<AccountHomePermission> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public AccountHomePermission getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id; the entry's own id is read through getItem when a
			// request needs it.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// itemObj is fixed at bind time, while the listeners that call getItem(position) read
			// the list at click time.
			final AccountHomePermission itemObj = getItem(position);
			AuthItemView itemView;
			// Views are found only when a row is first inflated; later calls reuse them through
			// the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.permission_manage_list_item, parent, false);
				itemView = new AuthItemView();
				itemView.mAlias = (TextView) convertView
						.findViewById(R.id.auth_account_alias);
				itemView.mEnabled = (CheckBox) convertView
						.findViewById(R.id.auth_enabled);
				itemView.mAuthority = (Button) convertView
						.findViewById(R.id.auth_btn);
				itemView.mDelete = (Button) convertView
						.findViewById(R.id.auth_delete_btn);
				convertView.setTag(itemView);
			} else {
				itemView = (AuthItemView) convertView.getTag();
			}
			// Set on every bind, so a reused row acts on the user it now shows.
			itemView.mAlias.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ModifyUserAuthorityDialog modifyDialog = new ModifyUserAuthorityDialog(
							mContext, position);
					modifyDialog.show();
				}
			});
			itemView.mEnabled.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The CheckBox has already toggled when the click arrives, so isChecked is the
					// requested new state.
					boolean enabled = ((CheckBox) v).isChecked();
					// The entry keeps the new state, so the row shows it again when it is redrawn.
					itemObj.setEnabled(enabled);
					enabledAuth(itemObj.getId(), enabled);
				}
			});
			itemView.mAuthority.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							AuthorityUserActivity.class);
					intent.putExtra(USER_HOME_ID_KEY, getItem(position)
							.getId());
					// Request code 10 tags the result that AuthorityUserActivity sends back.
					startActivityForResult(intent, 10);
				}
			});
			itemView.mDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete runs only after the user confirms in this alert.
					UIHelper.buildSimpleAlertDialog(mContext,
							getString(R.string.permission_is_delete),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									delete(getItem(position));
								}
							}).show();
				}
			});
			// An empty comment shows the not_available text instead.
			itemView.mAlias
					.setText(ValidatorUtils.notEmpty(itemObj.getComment()) ? itemObj
							.getComment() : getString(R.string.not_available));
			itemView.mEnabled.setChecked(itemObj.isEnabled());
			return convertView;
		}

		/**
		 * The row is removed locally only after the server confirms, so a failed delete leaves the
		 * list unchanged.
		 */
		private void delete(final AccountHomePermission userHome) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

				@Override
				public void onResult(final SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mLoading.dismiss();
							if (!model.isSuccess()) {
								UIHelper.ToastMessage(mContext,
										model.getMessage());
							} else {
								// datas is homeUsers, so the next load through mHandler also sees
								// the removal.
								datas.remove(userHome);
								notifyDataSetChanged();
							}
						}
					});
				}

				@Override
				public void readerOrWriterIdleHandler() throws Exception {
					Message msg = mHandler.obtainMessage();
					msg.what = TIMEOUT;
					msg.sendToTarget();
				}
			};
			mLoading.show();
			AuthorityAction.delete(userHome.getId(), callback);
		}

		/**
		 * Sends the new enabled state for one entry; on failure the server message is toasted and
		 * the list reloads, so the rows show what the server kept.
		 */
		private void enabledAuth(int userHomeId, boolean enable) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

				@Override
				public void onResult(final SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mLoading.dismiss();
							// On success nothing is redrawn, because the row and itemObj already
							// hold the new state.
							if (!model.isSuccess()) {
								UIHelper.ToastMessage(mContext,
										model.getMessage());
								loadAuthUserData();
							}
						}
					});
				}

				@Override
				public void readerOrWriterIdleHandler() throws Exception {
					Message msg = mHandler.obtainMessage();
					msg.what = TIMEOUT;
					msg.sendToTarget();
				}
			};
			mLoading.show();
			AuthorityAction.updateWithStatus(userHomeId, enable, callback);
		}

		/**
		 * Renames an entry by sending a new alias, which the list shows as the row's comment.
		 */
		class ModifyUserAuthorityDialog extends DialogSupport {
			private View contentView;
			private AccountHomePermission modifyItem;
			private TextView mOldName;
			private EditTextSupport mNewName;

			public ModifyUserAuthorityDialog(Context context, int position) {
				super(context);
				// The entry is resolved when the dialog is built, so later list changes do not
				// change which entry gets renamed.
				modifyItem = getItem(position);
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				contentView = getLayoutInflater().inflate(
						R.layout.permission_manage_modify_user, null);
				initView();
			}

			private void initView() {
				addLayoutContent(contentView);
				setTitleText(R.string.permission_modify_user_title);
				setDialogHeight(200);
				mOldName = (TextView) contentView
						.findViewById(R.id.permission_modify_user_old_name);
				mOldName.setText(modifyItem.getComment());
				mNewName = (EditTextSupport) contentView
						.findViewById(R.id.permission_modify_user_new_name);
				mOkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mNewName.validate()) {
							// Unlike the other requests, this one shows the loading dialog here in
							// the click handler rather than in submit.
							mLoading.show();
							String alias = mNewName.getText().toString();
							submit(alias);
						}
					}
				});
			}

			private void submit(final String alias) {
				AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

					@Override
					public void onResult(final SimpleData model)
							throws Exception {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mLoading.dismiss();
								if (model.isSuccess()) {
									// The alias is written into the entry locally, with no reload;
									// notifyDataSetChanged then redraws the row with the new text.
									modifyItem.setComment(alias);
									dismiss();
									notifyDataSetChanged();
								} else {
									UIHelper.ToastMessage(mContext,
											model.getMessage());
								}
							}
						});
					}

					@Override
					public void readerOrWriterIdleHandler() throws Exception {
						Message msg = mHandler.obtainMessage();
						msg.what = TIMEOUT;
						msg.sendToTarget();
					}
				};
				AuthorityAction.updateWithAlias(modifyItem.getId(), alias,
						callback);
			}
		}

		/**
		 * Caches a row's child views in the row's tag, so findViewById runs only when a row is
		 * first inflated.
		 */
		class AuthItemView {
			TextView mAlias;
			CheckBox mEnabled;
			Button mAuthority;
			Button mDelete;
		}
	}
}
