package com.priridor.shome.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.priridor.shome.support.ImageViewTouchBase;

public class ImageViewTouch extends ImageViewTouchBase {
	private boolean isZoom = false;
	private float oldDist;
	private static final float ZOOM_STEP = 0.1f;
	public ImageViewTouch(Context context) {
		super(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index, so a second finger going down or up matches the
		// pointer cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			isZoom = false;
			break;
		// A second finger starts a pinch. The distance at that moment is the baseline for the
		// first move.
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			isZoom = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			isZoom = false;
			oldDist = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isZoom) {

			} else {
				float newDist = spacing(event);
				// Each move event is compared with the one before it and steps the scale by 0.1,
				// so fingers held still stop zooming. From 1.0, three moves apart give 1.3.
				if (newDist > oldDist) {
					zoomTo(getScale() + ZOOM_STEP);
				} else if(newDist < oldDist){
					// Zooming out only steps while the result stays above 1, so a pinch never
					// shrinks the image to its base scale or below.
					if (getScale() - ZOOM_STEP > 1) {
						zoomTo(getScale() - ZOOM_STEP);
					}
				}
				oldDist = newDist;
			}
			break;
		default:
			break;
		}
		// Every event is consumed, including single-finger ones.
		return true;
	}

	/** 触屏两点间距离 */
	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		// getX(1) throws when only one finger is down. Distance is then 0.
		try {
			
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		} catch (Exception e) {
		}
		return 0;
	}
}
