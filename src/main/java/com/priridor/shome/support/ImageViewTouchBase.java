package com.priridor.shome.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 以矩阵缩放显示图片的ImageView: 基础矩阵让图片居中适应控件, 附加矩阵保存用户的缩放
 */
public class ImageViewTouchBase extends ImageView {

	/** 相对适应控件大小的最大放大倍数 */
	private static final float MAX_ZOOM = 4f;

	/** 让图片(含旋转)居中并完整显示在控件中 */
	private final Matrix mBaseMatrix = new Matrix();
	/** 用户的缩放 */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	private RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);
	/** 控件还没有大小时, 等到onLayout再设置图片 */
	private Runnable mOnLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		} else if (mBitmapDisplayed.getBitmap() != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * 显示图片并重算基础矩阵; resetSupp为true时同时清除用户的缩放
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap.getBitmap());
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/** 去掉图片与缩放 */
	public void clear() {
		mOnLayoutRunnable = null;
		mBitmapDisplayed = new RotateBitmap(null, 0);
		super.setImageBitmap(null);
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		setImageMatrix(getImageViewMatrix());
	}

	/** 用户的缩放倍数, 1为适应控件 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** 以控件中心缩放到scale倍(不超过MAX_ZOOM) */
	public void zoomTo(float scale) {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}
		if (scale > MAX_ZOOM) {
			scale = MAX_ZOOM;
		}
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(getImageViewMatrix());
		center();
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** 比控件小的方向居中, 比控件大的方向不留空边 */
	private void center() {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float deltaX = 0, deltaY = 0;
		if (rect.height() < viewHeight) {
			deltaY = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		if (rect.width() < viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	/** 缩放(不超过原大小的3倍)到完整显示在控件中, 并居中 */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		float scale = Math.min(Math.min(viewWidth / w, 3f), Math.min(viewHeight / h, 3f));
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}
}
