/*
 * Checks that scanning fills a door's identification code. The door dialog's scan button starts
 * CaptureActivity for a result. The test then raises the preview surface and feeds the camera one
 * frame holding a QR code made with ZXing. The decoded text comes back through the activity result
 * into the dialog's field. The frame builder draws the code centred in the NV21 layout that the
 * preview callback is given.
 */
package com.priridor.shome.house;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.code.CaptureActivity;
import com.priridor.shome.activity.setting.house.BindHouseActivity;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	/** A camera preview frame (NV21) showing a QR code of the text on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code takes three quarters of the shorter side: for a 640x480 preview, side is 360,
		// and if the writer returns a 360 square, left is (640-360)/2 = 140 and top is (480-360)/2
		// = 60.
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 is a width*height luma plane followed by chroma half that size, hence *3/2; the
		// fill covers the chroma bytes, which the loop never touches because it writes only
		// indexes below width*height.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, (byte) 0x80);
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The bounds tests come before code.get, so the matrix is only read for pixels
				// inside the code's box; every other pixel gets the light value.
				boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight() && code.get(x - left, y - top);
				nv21[y * width + x] = (byte) (dark ? 0x10 : 0xEB);
			}
		}
		return nv21;
	}

	@Test
	public void scanningAQrCodeFillsTheDoorsIdCode() throws Exception {
		Intent open = new Intent(TestSupport.app(), BindHouseActivity.class).putExtra("homeId", 1).putExtra("homeName", "我的家");
		BindHouseActivity bind = Robolectric.buildActivity(BindHouseActivity.class, open).setup().get();
		TestSupport.click(bind, R.id.house_bind_add_door);
		Dialog door = Houses.dialog();
		Houses.click(door, R.id.house_bind_door_id_code_scan);
		// The scan is started for a result, so the recorded request is kept to hand back with its
		// request code later.
		ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();

		final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Robolectric does not create the preview surface itself, so surfaceCreated is called by
		// hand; the callbacks are copied first so a callback that changes the live list cannot
		// break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The camera is read from the private field mCamera, so renaming that field breaks this
		// test.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The preview size comes from the camera so the frame's byte count matches what the
		// decoder reads for that size.
		shadowOf(camera).invokePreviewCallback(frame("DOOR-1003", size.width, size.height));
		// Decoding may finish off the main thread, so the activity finishing is polled as the sign
		// that a result was set.
		TestSupport.await("the code read", () -> capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// The result goes to the bind screen with the scan's own intent, so its request code
		// matches the one the dialog started with.
		shadowOf(bind).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("DOOR-1003", ((TextView) door.findViewById(R.id.house_bind_door_id_code)).getText().toString());
	}
}
