/*
 * Sends open, stop and close commands for one curtain device, whose id comes in the launching
 * intent. Each button calls DeviceControllerAction.drapesOpt with the same optCallback. That
 * callback reports a failed result or an idle timeout by posting a message to mHandler, and the
 * handler shows the matching toast. A successful command shows nothing.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DeviceControllerAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.smarthome.R;

/**
 * 窗帘控制
 */
@SuppressLint("HandlerLeak")
public class DrapesActivity extends FrameTitleActivity implements android.view.View.OnClickListener {
	/**
	 * Message codes passed from optCallback to mHandler; handleMessage only tells them apart.
	 */
	private static final byte ERROR = 0x76;
	private static final byte TIMEOUT = 0x77;
	private View rootView;

	/** 设备号 */
	private int id;

	private ImageButton mOpen;
	/** 关闭 */
	private ImageButton mClose;
	/** 停止 */
	private ImageButton mStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.shome_drapes_controller, null);
		setMyContentView(rootView);

		// getIntExtra yields 0 when the extra is absent, so a launch without an id ends up in the
		// finish branch below.
		id = getIntent().getIntExtra("id", 0);
		// 如果没有设备号，则直接返回
		if (id == 0) {
			finish();

		} else {
			initView();
		}
	}

	private void initView() {
		titleView.setTitleString(R.string.shome_drapes_title);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setLeftButtonOnClickListener(this);

		mOpen = (ImageButton) rootView.findViewById(R.id.shome_drapes_open);
		mStop = (ImageButton) rootView.findViewById(R.id.shome_drapes_stop);
		mClose = (ImageButton) rootView.findViewById(R.id.shome_drapes_close);

		mOpen.setOnClickListener(this);
		mStop.setOnClickListener(this);
		mClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.shome_drapes_open:
			// 0x01 打开窗帘 0x00 关闭窗帘 0x02 停止窗帘
			DeviceControllerAction.drapesOpt(id, 0x01, optCallback);
			break;
		case R.id.shome_drapes_stop:
			// 0x01 打开窗帘 0x00 关闭窗帘 0x02 停止窗帘
			DeviceControllerAction.drapesOpt(id, 0x02, optCallback);
			break;
		case R.id.shome_drapes_close:
			// 0x01 打开窗帘 0x00 关闭窗帘 0x02 停止窗帘
			DeviceControllerAction.drapesOpt(id, 0x00, optCallback);
			break;
		}
	}

	/**
	 * Shared by all three buttons. It never touches views itself and leaves the toasts to
	 * mHandler.
	 */
	private AcceptorCallback<SimpleData> optCallback = new AcceptorCallback<SimpleData>() {
		@Override
		public void onResult(SimpleData model) throws Exception {
			if (!model.isSuccess()) {
				Message msg = mHandler.obtainMessage();
				msg.what = ERROR;
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}
		}

		@Override
		public void readerOrWriterIdleHandler() throws Exception {
			// The timeout message carries no text, so the handler shows a fixed string resource
			// instead.
			Message msg = mHandler.obtainMessage();
			msg.what = TIMEOUT;
			msg.sendToTarget();
		}
	};

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity.
	 * handleMessage runs there, whatever thread the callback used.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR:
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		}
	};

}
