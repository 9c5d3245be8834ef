package com.priridor.shome.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片工具
 */
public class BitmapUtils {

	/**
	 * 返回按degrees度(顺时针)旋转后的新图片, 原图不变
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees == 0 || b == null) {
			return b;
		}
		Matrix m = new Matrix();
		m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}
}
