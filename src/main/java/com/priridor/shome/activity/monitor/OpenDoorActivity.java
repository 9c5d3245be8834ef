/*
 * Shows a live door-camera picture as a stream of still frames and lets the user open that door.
 * Each frame request goes through DoorAction with catchKey, and its reply is passed to mHandler,
 * where playVideo decodes it and at once asks for the next frame. A background thread re-requests
 * frames when no reply arrived in the last 5000 ms. The interceptFlag field pauses every frame
 * request while the open-door dialog or request is running, and after onDestroy.
 */
package com.priridor.shome.activity.monitor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DoorAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OpenDoorActivity extends FrameTitleActivity implements
		View.OnClickListener {
	private static final String tag = OpenDoorActivity.class.getSimpleName();
	/**
	 * Message what-values that loadVideoCallback, openDoor's callback and mHandler share.
	 */
	private static final byte GATHER_VIDEO_SUCCESS = 1;
	private static final byte GATHER_VIDEO_ERROR = 2;
	private static final byte OPEN_DOOR_SUCCESS = 3;
	private static final byte ERROR = 118;
	private static final byte TIMEOUT = 119;
	private Button mOpenDoor;
	private LinearLayout mLoadingVideo;
	private ImageView mVideo;
	private Bitmap mVideoBitmap;
	/**
	 * 当前门口机的ID
	 */
	private int doorId;
	/**
	 * Key sent with every frame request; doorId is used only for opening.
	 */
	private String catchKey;
	private View rootView;
	private LoadingDialog mLoading;
	// 保护视频流
	private boolean interceptFlag = false;
	// 视频流请求是否收到回复
	private boolean pullReceived = false;

	/**
	 * Shared by every frame request. It decodes the Base64 "pic" field and passes the bytes to
	 * mHandler, so the image is built and shown on the handler's thread. Its idle hook is empty,
	 * so a lost reply is recovered only by daemonGatherVideo.
	 */
	private AcceptorCallback<SimpleData> loadVideoCallback = new AcceptorCallback<SimpleData>() {

		@Override
		public void onResult(SimpleData model) throws Exception {
			Message msg = mHandler.obtainMessage();
			if (model.isSuccess()) {
				msg.what = GATHER_VIDEO_SUCCESS;
				JSONObject json = new JSONObject(model.getJSON());
				byte[] data = Base64.decode(json.optString("pic"),
						Base64.DEFAULT);
				msg.obj = data;
			} else {
				msg.what = GATHER_VIDEO_ERROR;
			}
			msg.sendToTarget();
		}

		@Override
		public void readerOrWriterIdleHandler() throws Exception {

		}
	};

	/**
	 * Watchdog for the frame chain. It is started once from initView, and onDestroy interrupts it
	 * to end the loop.
	 */
	private Thread daemonGatherVideo = new Thread() {
		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(5000);
					// A reply (a non-empty frame or a refusal) sets pullReceived and this clears it
					// after each check, so this retries only when no reply came back within the last
					// 5000 ms sleep.
					if (!pullReceived) {
						Log.e(tag, "获取猫眼数据失败, 正在重新连接中..");
						gatherVideo();
					}
					pullReceived = false;
				}
			} catch (InterruptedException e) {
				// onDestroy 时中断线程
			}
		};
	};

	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that built
	 * the activity. Every view change in this class runs here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GATHER_VIDEO_SUCCESS:
				byte[] videoData = (byte[]) msg.obj;
				playVideo(videoData);
				break;
			case GATHER_VIDEO_ERROR:
				OpenDoorActivity.this.mLoadingVideo.setVisibility(View.VISIBLE);
				// After a failed frame, shows the loading view and retries after 2000 ms; the
				// watchdog leaves this retry to itself.
				pullReceived = true;
				postDelayed(new Runnable() {

					@Override
					public void run() {
						gatherVideo();
					}
				}, 2000);
				break;
			// The open callback has already cleared interceptFlag, so this request restarts the
			// paused stream.
			case OPEN_DOOR_SUCCESS:
				gatherVideo();
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			// A failed open does not request a frame itself. The watchdog resumes the stream on
			// its next pass, because interceptFlag is already cleared.
			case ERROR:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.video_opendoor_layout, null);
		setMyContentView(rootView);
		// A missing extra gives 0, which is then passed to the validator.
		doorId = getIntent().getIntExtra("doorId", 0);
		catchKey = getIntent().getStringExtra("catchKey");
		if (ValidatorUtils.isEmpty(doorId)) {
			finish();
		}
		mLoading = new LoadingDialog(mContext);
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		titleView.setTitleString(R.string.video_monitor);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setLeftButtonOnClickListener(this);
		mOpenDoor = (Button) rootView.findViewById(R.id.open_door_button);
		mOpenDoor.setOnClickListener(this);
		mVideo = (ImageView) rootView.findViewById(R.id.open_door_videoview);
		mLoadingVideo = (LinearLayout) rootView
				.findViewById(R.id.open_door_loading);
		gatherVideo();
		daemonGatherVideo.start();
	}

	/*
	 * 获取视频文件流
	 */
	private void gatherVideo() {
		// Every request path goes through this check: the frame chain, the watchdog and the 2000
		// ms retry. So setting interceptFlag stops the stream at its next step.
		if (!interceptFlag) {
			DoorAction.gatherVideo(catchKey, loadVideoCallback);
		}
	}

	/**
	 * 将获取到的视频文件转为Bitmap并显示
	 */
	private synchronized void playVideo(byte[] videoData) {
		// Empty data sets nothing and asks for no new frame, so the chain stops until the watchdog
		// retries.
		if (!ValidatorUtils.isEmpty(videoData)) {
			pullReceived = true;
			// The frame on screen is recycled only once a new one has replaced it in the view.
			Bitmap shown = mVideoBitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// 图片大小类型
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			mVideoBitmap = BitmapFactory.decodeByteArray(videoData, 0,
					videoData.length, options);
			// The next frame is requested before the decode result is checked, so a frame that
			// fails to decode does not stop the stream.
			gatherVideo();
			if (mVideoBitmap != null) {
				mVideo.setImageBitmap(mVideoBitmap);
				if (shown != null) {
					shown.recycle();
				}
				mLoadingVideo.setVisibility(View.GONE);
			} else {
				// Keeps the frame still on screen as the current bitmap, so the next good frame
				// recycles it.
				mVideoBitmap = shown;
				mLoadingVideo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 开门操作
	 */
	private void openDoor(int doorId) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData model) throws Exception {
				interceptFlag = false;
				Message msg = mHandler.obtainMessage();
				msg.what = model.isSuccess() ? OPEN_DOOR_SUCCESS : ERROR;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				// A time-out clears the pause too, so the watchdog restarts the stream.
				interceptFlag = false;
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		// The loading dialog stays up until the callback's message reaches mHandler.
		mLoading.show();
		DoorAction.open(doorId, callback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag stops any retry or reply that is still pending from sending a new request. The
		// interrupt wakes the watchdog from its sleep.
		interceptFlag = true;
		daemonGatherVideo.interrupt();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.open_door_button:
			// The stream is paused while the user decides. Cancel resumes it, and OK keeps it
			// paused until the open result or a time-out arrives.
			interceptFlag = true;
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
					mContext);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.alert_dialog_default_title);
			builder.setMessage(R.string.dialog_message_isopen);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mLoading.setLoadText(getString(R.string.opening));
							openDoor(doorId);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							interceptFlag = false;
							gatherVideo();
						}
					});
			builder.show();
			break;
		}
	}

}
