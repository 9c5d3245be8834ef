package com.priridor.shome.support;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片及其旋转角度(90的倍数)
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** 先把图片中心移到原点, 旋转, 再移回旋转后的图片中心 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			int cx = mBitmap.getWidth() / 2;
			int cy = mBitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	/** 旋转90或270度时宽高互换 */
	private boolean isOrientationChanged() {
		return (mRotation / 90) % 2 != 0;
	}

	/** 旋转后的宽度 */
	public int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	/** 旋转后的高度 */
	public int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}
}
