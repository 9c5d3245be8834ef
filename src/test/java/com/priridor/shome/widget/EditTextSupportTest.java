package com.priridor.shome.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.priridor.shome.support.RotateBitmap;
import com.priridor.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextSupportTest {

	/** The error the rules give the text, or null when it passes. */
	private static String check(String rules, String text) {
		EditTextSupport field = new EditTextSupport(RuntimeEnvironment.getApplication());
		field.setValidateTypes(rules.split(";"));
		field.setText(text);
		boolean valid = field.validate();
		assertEquals(valid, field.getError() == null);
		return valid ? null : field.getError().toString();
	}

	@Test
	public void eachRuleRefusesWithItsMessageAndTheFirstFailingRuleWins() {
		String empty = RuntimeEnvironment.getApplication().getString(R.string.validator_not_empty);
		assertEquals(empty, check("required;email", " "));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_email), check("required;email", "demo@"));
		assertEquals(null, check("required;email", "demo@service.example"));
		assertEquals("长度应在6到16之间", check("length[6,16]", "12345"));
		assertEquals(null, check("length[6,16]", "123456"));
		assertEquals("不能大于999.0", check("max[999]", "1000"));
		assertEquals("不能小于-20.0", check("min[-20];max[50]", "-21"));
		assertEquals(null, check("domain", "service.example"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_domain), check("domain", "not a domain"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_ip), check("ipv4", "256.1.1.1"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_mobilephone), check("mobile", "1380013800"));
	}

	@Test
	public void aNumberRuleRefusesText() {
		EditTextSupport field = new EditTextSupport(RuntimeEnvironment.getApplication());
		field.setValidateTypes(new String[] {"max[10]"});
		field.setText("abc");
		assertFalse(field.validate());
		field.setText("9");
		assertTrue(field.validate());
	}

	/** A photo's pinch: fingers held still after spreading zoom no further. */
	@Test
	public void aPinchHeldStillStopsZooming() {
		ImageViewTouch image = new ImageViewTouch(RuntimeEnvironment.getApplication());
		image.layout(0, 0, 300, 300);
		image.setImageRotateBitmapResetBase(new RotateBitmap(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888), 0), true);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		for (int i = 0; i < 5; i++) {
			image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 210));
		}
		assertEquals(1.1f, image.getScale(), 0.01f);
	}

	/** A touch event with one pointer per x (all at y 150). */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 150;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
