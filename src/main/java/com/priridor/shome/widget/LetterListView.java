package com.priridor.shome.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：竖排显示 A-Z，按住或划过某个字母时回调该字母。
 */
public class LetterListView extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private static final int TEXT_COLOR = 0xFF595959;
	private static final int CHOSEN_COLOR = 0xFF0374D9;
	private static final int TOUCH_BACKGROUND = 0x40000000;

	private OnTouchLetterChangeLister onTouchLetterChangeLister;
	/** 当前按住的字母下标，-1 为没有 */
	private int choose = -1;
	private Paint paint;

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics()));
	}

	public void setOnTouchLetterChangeLister(OnTouchLetterChangeLister onTouchLetterChangeLister) {
		this.onTouchLetterChangeLister = onTouchLetterChangeLister;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (choose != -1) {
			canvas.drawColor(TOUCH_BACKGROUND);
		}
		float letterHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? CHOSEN_COLOR : TEXT_COLOR);
			paint.setFakeBoldText(i == choose);
			float y = letterHeight * i + (letterHeight - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Each letter is reported once while the finger stays on it.
			if (index != choose) {
				choose = index;
				if (onTouchLetterChangeLister != null) {
					onTouchLetterChangeLister.onTouchLetterLister(LETTERS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			break;
		}
		return true;
	}

	public interface OnTouchLetterChangeLister {
		void onTouchLetterLister(String letter);
	}
}
