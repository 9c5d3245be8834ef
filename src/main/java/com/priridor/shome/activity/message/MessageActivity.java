/*
 * Shows the push messages stored in the local "jpush_message" table for the logged-in user's
 * alias, newest first, and lets the user agree to or refuse each one. Tapping a row reads its id,
 * content and a userHomeId from its JSON "extra" column, then opens a dialog whose buttons call
 * replyRequest. Replies from AuthorityAction arrive on a callback and are posted to mHandler. On
 * the main thread, mHandler dismisses the loading dialog and, on success, deletes the row, flags
 * MainActivity for a refresh and requeries the list. onDestroy releases the adapter's cursor and
 * the DBHelper.
 */
package com.priridor.shome.activity.message;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.api.modules.AuthorityAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.db.DBHelper;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MessageActivity extends FrameTitleActivity {
	
	/**
	 * Codes for msg.what, which only need to differ from each other; REPLY_SUCCESS carries the row
	 * id in arg1 and ERROR carries the server's text in obj.
	 */
	private static final byte ERROR = 118;
	private static final byte REPLY_SUCCESS = 1;
	private static final byte TIMEOUT = 119;
	
	/**
	 * CursorAdapter needs a column named "_id", so it is queried even though no view shows it;
	 * "extra" is read only in the click handler.
	 */
	private static final String[] columns = {"_id","msgTitle","msgContent","sendTime","extra"};
	private static final int[] childViews = {R.id.message_item_title,R.id.message_item_content,R.id.message_item_sendtime};
	
	private AppContext appContext;
	private LoadingDialog mLoading;
	private DBHelper mDBHelper;
	
	private ListView rootView;
	private SimpleCursorAdapter mMessageAdapter;
	
	/**
	 * Created with no Looper argument while the activity is constructed on the main thread, so
	 * handleMessage runs there even when the socket callbacks post from other threads.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The row is deleted before the requery so the answered message disappears from the
			// list.
			case REPLY_SUCCESS:
				MessageActivity.this.mLoading.dismiss();
				int id = msg.arg1;
				deleteById(id);
				MainActivity.refresheData = true;
				loadAllAndRenderView();
				break;
			case ERROR:
				MessageActivity.this.mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				MessageActivity.this.mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		rootView = (ListView) mInflater.inflate(R.layout.message, null);
		setMyContentView(rootView);
		mLoading = new LoadingDialog(mContext);
		mDBHelper = new DBHelper(mContext);
		initView();
	}
	
	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setTitleString(R.string.message_setting_title);
		titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter moves its cursor to this row, so the values are copied out now,
				// before a later requery can replace the cursor while the dialog is open.
				Cursor mCursor = (Cursor) parent.getItemAtPosition(position);
				final int entityId = mCursor.getInt(mCursor.getColumnIndex("_id"));
				final String message = mCursor.getString(mCursor.getColumnIndex("msgContent"));
				
				int optInt;
				// If "extra" is not valid JSON, the click is ignored and no dialog opens; a
				// missing "userHomeId" key yields 0.
				try {
					optInt = new JSONObject(mCursor.getString(mCursor.getColumnIndex("extra"))).optInt("userHomeId",0);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				final int userHomeId = optInt;
				
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
	            builder.setIcon(android.R.drawable.ic_dialog_info);    
	            builder.setTitle(R.string.alert_dialog_default_title);
	            builder.setMessage(message);
	            builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	replyRequest(entityId,userHomeId,true);
	                }
	            });
	            
	            builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	replyRequest(entityId,userHomeId,false);
	                }
	            });
	            builder.create().show();
			}
		});
		initData();
	}
	
	private void initData() {
		// The adapter starts with no cursor; loadAllAndRenderView supplies the first one.
		mMessageAdapter = new SimpleCursorAdapter(mContext, R.layout.message_item, null, columns, childViews);
		// Columns are mapped one position ahead of the views, so skip "_id" when binding
		mMessageAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			// The cursor columns follow the order of columns, so the title view gets index 0+1
			// (msgTitle), the content view gets 1+1 (msgContent) and the time view gets 2+1
			// (sendTime).
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				((TextView) view).setText(cursor.getString(columnIndex+1));
				return true;
			}
		});
		rootView.setAdapter(mMessageAdapter);
		loadAllAndRenderView();
	}
	
	public void loadAllAndRenderView() {
		// Only rows whose alias matches the logged-in user are read, so getLoginUser must not be
		// null here.
		SQLiteDatabase sqlDb = mDBHelper.getDBConnect().getReadableDatabase();
		StringBuilder orderBy = new StringBuilder("sendTime");
		orderBy.append(" DESC");
		String alias = appContext.getLoginUser().getAlias();
        final Cursor mDataCursor = (sqlDb.query("jpush_message",
        									 columns,
        									 "alias=?",
        									 new String[] {alias},
        									 "",
        									 "",
        									 orderBy.toString()));
		// changeCursor closes the previous cursor, so repeated reloads do not leave cursors open.
		mMessageAdapter.changeCursor(mDataCursor);
		mMessageAdapter.notifyDataSetChanged();
	}
	
	private void replyRequest(final int id, int userHomeId,boolean isAgree) {
		// A message with no home id needs no server answer, so it is treated as an immediate
		// success and routed through the handler to be deleted like any other.
		if(userHomeId == 0) {
			Message msg = mHandler.obtainMessage();
			msg.what = REPLY_SUCCESS;
			msg.arg1 = id;
			msg.sendToTarget();
			return;
		}
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			
			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = model.isSuccess()?REPLY_SUCCESS:ERROR;
				msg.arg1 = id;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}
			
			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				// A timeout leaves the message in place, so the user can answer it again.
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		// Shown before the request so that every handler branch has a dialog to dismiss.
		mLoading.show();
		AuthorityAction.agreeOrRefuseAuthority(userHomeId, isAgree, callback);
	}
	
	private void deleteById(int id) {
		StringBuilder where = new StringBuilder("_id");
		where.append("=?");
		mDBHelper.delete("jpush_message", where.toString(), new String[]{String.valueOf(id)});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the adapter's last cursor before its database.
		mMessageAdapter.changeCursor(null);
		mDBHelper.close();
	}
}
