/*
 * Serves strings from a list by index to a wheel picker, remembers the last string returned and
 * reports the longest string's length.
 */
package com.wellelia.yyc_doctor.weight.wheelView;

import java.util.ArrayList;

public class WheelAdapter {

	private ArrayList<String> dataArray;

	/**
	 * 最后一次请求的值
	 */
	private String values = null;

	public WheelAdapter(ArrayList<String> dataArray) {
		this.dataArray = dataArray;
	}

	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			// An out-of-range index returns null and leaves values unchanged.
			values = dataArray.get(index);
			return dataArray.get(index);
		}
		return null;
	}

	public int getItemsCount() {
		return dataArray.size();
	}

	public int getMaximumLength() {
		int maximumLength = 0;
		// An empty list gives 0.
		for (String item : dataArray) {
			maximumLength = Math.max(maximumLength, item.length());
		}
		return maximumLength;
	}

	public String getValues() {
		return values;
	}
}
