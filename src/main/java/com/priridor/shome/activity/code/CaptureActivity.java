/*
 * Scans a barcode from the camera preview and returns its text to the caller. Frames are requested
 * one at a time with a one-shot preview callback. Each frame goes to a separate decode thread,
 * which posts decode_succeeded with the text, or decode_failed, back to the main-thread handler. A
 * failure requests the next frame, so at most one frame is being decoded at a time, and the loop
 * runs until a code is read or the activity pauses. The camera opens only once the preview surface
 * exists (tracked by hasSurface across onResume and the surface callbacks) and is released in
 * onPause.
 */
package com.priridor.shome.activity.code;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.priridor.shome.core.ActivitySupport;
import com.priridor.smarthome.R;

import java.io.IOException;

/**
 * 扫描二维码：相机预览的每一帧在解码线程里识别，识别出后以 RESULT_OK 返回，结果在 "scan_result" 中。
 */
public class CaptureActivity extends ActivitySupport implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView mPreviewView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to decide whether
	 * the camera can open now or must wait for the surface callback.
	 */
	private boolean hasSurface = false;
	private Camera mCamera;

	private HandlerThread mDecodeThread;
	/** 解码线程的 Handler，处理 R.id.decode */
	private Handler mDecodeHandler;
	/**
	 * Used only from the decode thread and reset after every frame in decode, so it carries no
	 * state from one frame to the next.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	/**
	 * Results of the decode thread, on the main thread: success returns the text, failure asks
	 * for the next frame.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				Intent data = new Intent();
				data.putExtra("scan_result", (String) msg.obj);
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.decode_failed:
				// Asks for exactly one more frame; with the one-shot callback this keeps decode
				// attempts strictly one after another.
				requestPreviewFrame();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		mPreviewView = (SurfaceView) findViewById(R.id.preview_view);

		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		// Bound to the decode thread's looper, so decode never runs on the main thread.
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = mPreviewView.getHolder();
		if (hasSurface) {
			openCamera(holder);
		} else {
			// The surface is not ready yet; surfaceCreated opens the camera once it is.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The order is: drop the frame callback, stop the preview, then release; mCamera is
			// then nulled so requestPreviewFrame does nothing.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quit ends the decode looper, and messages still queued on it are dropped.
		mDecodeThread.quit();
	}

	private void openCamera(SurfaceHolder holder) {
		mCamera = Camera.open();
		// No back camera: nothing to scan with.
		if (mCamera == null) {
			finish();
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
			finish();
			return;
		}
		// The preview must be running before the frame request below can deliver a frame.
		mCamera.startPreview();
		requestPreviewFrame();
	}

	private void requestPreviewFrame() {
		// Null after onPause or a failed open, so a late decode_failed does not touch a released
		// camera.
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size is read from the camera's current parameters so the decode thread can interpret
		// the raw buffer; width travels in arg1 and height in arg2.
		Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * Decodes one NV21 preview frame from its luminance (Y) plane; runs on the decode thread.
	 */
	private void decode(byte[] data, int width, int height) {
		// The crop rectangle covers the whole frame (left 0, top 0, full width and height),
		// unmirrored; for example, a 640x480 frame reads its first 640*480 bytes as luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			// Throws a ReaderException when no code is found, which becomes a decode_failed
			// message.
			Result result = mReader.decode(bitmap);
			mHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} catch (ReaderException e) {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		} finally {
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if the callback fires again while the flag is
		// still set.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
