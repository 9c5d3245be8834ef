/*
 * Maps an index to the integer minValue + index and formats it as text for a WheelView.
 */
package com.priridor.shome.widget.wheel;

/**
 * 数字滚轮的数据：min 到 max 的整数，按 format 格式化（如 "%02d"）。
 */
public class NumericWheelAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	/**
	 * An empty or null format shows the plain number.
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/**
	 * The range is inclusive, so 0 to 23 gives 24 items. When maxValue is below minValue the count
	 * is 0 or less, and getItem returns null for every index.
	 */
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/**
	 * Text of the item at index, or null when index is out of range.
	 */
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		return format == null || format.length() == 0 ? Integer.toString(value) : String.format(format, value);
	}
}
