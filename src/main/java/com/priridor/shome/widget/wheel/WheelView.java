/*
 * Draws the adapter's items as rows of height itemHeight, with currentItem centred on a highlight
 * band, and lets a vertical drag change it. Dragging adds to scrollingOffset, and doScroll turns
 * each whole row of offset into a step of currentItem through changeItem, which tells the changing
 * listeners. On release the wheel snaps to the nearest row and zeroes the offset. Scrolling
 * listeners hear of the first move and of the release. Until setAdapter is called only the band is
 * drawn and touches go to View.
 */
package com.priridor.shome.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直排列各项文字，中间一项为当前项并高亮，上下拖动切换。
 */
public class WheelView extends View {

	/** 可见的项数 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int TEXT_COLOR = 0xFF969696;
	private static final int CURRENT_TEXT_COLOR = 0xFF0374D9;
	private static final int CURRENT_BACKGROUND = 0x330374D9;

	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;

	private Paint textPaint;
	private Paint currentPaint;
	private Paint bgPaint;
	private int itemHeight;

	/** 拖动时内容相对当前项的偏移（像素，向下为正） */
	private int scrollingOffset = 0;
	private float lastTouchY;
	private boolean isScrolling = false;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				context.getResources().getDisplayMetrics());
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint = new Paint(textPaint);
		currentPaint.setColor(CURRENT_TEXT_COLOR);
		currentPaint.setFakeBoldText(true);
		bgPaint = new Paint();
		bgPaint.setColor(CURRENT_BACKGROUND);
		// Rows are twice the text height: 20 sp at a scaled density of 1 gives 20-pixel text in
		// 40-pixel rows.
		itemHeight = (int) (textSize * 2);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// The offset is cleared, but currentItem keeps its index across adapters.
		scrollingOffset = 0;
		// Layout is requested because the measured width depends on the item texts.
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * An index out of range wraps round on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Wraps with a positive result: with 12 items, -1 becomes 11 and 13 becomes 1.
			index = (index % count + count) % count;
		}
		scrollingOffset = 0;
		changeItem(index);
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Text the adapter gives for index.
	 */
	public String getTextItem(int index) {
		return adapter == null ? null : adapter.getItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void changeItem(int index) {
		// Listeners hear only real changes, with the old and the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	/** Text of the row that is offset rows from the current one, or null when there is none. */
	private String rowText(int offset) {
		int count = adapter.getItemsCount();
		int index = currentItem + offset;
		// A non-cyclic index past either end stays as it is, the adapter returns null for it, and
		// onDraw leaves that row blank.
		if (cyclic && count > 0) {
			index = (index % count + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		if (adapter != null && adapter.getItemsCount() > 0) {
			String last = adapter.getItem(adapter.getItemsCount() - 1);
			// Only the first and last item texts are measured, in the bold paint, and one row
			// height is added as margin.
			width = (int) Math.max(currentPaint.measureText(adapter.getItem(0)), currentPaint.measureText(last));
		}
		width += itemHeight;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centerY = getHeight() / 2;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bgPaint);
		if (adapter == null) {
			return;
		}
		// Baseline that centres a line of text on a row.
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		// Draws three rows above and below the current one, one more than fit, so a row sliding in
		// during a drag is already there. With 200 pixels of height and 40-pixel rows, row -1 sits
		// at 60 plus the offset and the baseline shift.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = rowText(i);
			if (text != null) {
				float y = centerY + i * itemHeight + scrollingOffset + baseline;
				canvas.drawText(text, getWidth() / 2f, y, i == 0 ? currentPaint : textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			// Keeps a scrolling parent from taking the drag away.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The start is reported on the first move, not on down, so a tap gives no scrolling
			// callbacks.
			if (!isScrolling) {
				isScrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			doScroll((int) (event.getY() - lastTouchY));
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Snaps to the nearest row.
			if (scrollingOffset > itemHeight / 2) {
				// Finishes the step to the next row: with 40-pixel rows, an offset of 25 gets 15
				// more, which makes the previous item current.
				doScroll(itemHeight - scrollingOffset);
			} else if (scrollingOffset < -itemHeight / 2) {
				doScroll(-itemHeight - scrollingOffset);
			}
			// Any remainder under half a row is dropped, so the wheel springs back to the current
			// row.
			scrollingOffset = 0;
			invalidate();
			if (isScrolling) {
				isScrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Moves the content by delta pixels. Each whole row passed makes the previous (dragging down)
	 * or next (dragging up) item current; a non-cyclic wheel stops at its first and last items.
	 */
	private void doScroll(int delta) {
		int count = adapter.getItemsCount();
		scrollingOffset += delta;
		// Division truncates toward zero: with 40-pixel rows, an offset of 95 moves two items back
		// and leaves 15.
		int rows = scrollingOffset / itemHeight;
		int pos = currentItem - rows;
		if (cyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0) {
			// Past the first item only currentItem steps are taken. From item 1 with an offset of
			// 95, one step is taken and 55 remains, which the check below clears.
			rows = currentItem;
			pos = 0;
		} else if (pos >= count) {
			// Past the last item this is zero or negative, taking only the steps down to count -
			// 1.
			rows = currentItem - count + 1;
			pos = count - 1;
		}
		scrollingOffset -= rows * itemHeight;
		// Keeps a non-cyclic wheel from being pulled beyond its first or last item.
		if (!cyclic && ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
		}
		changeItem(pos);
		invalidate();
	}
}
