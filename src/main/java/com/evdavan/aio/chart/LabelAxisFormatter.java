/*
 * Turns an axis position into a text label by rounding it and subtracting a fixed offset.
 */
package com.evdavan.aio.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class LabelAxisFormatter extends ValueFormatter {

	private final List<String> labels;
	private final int offset;

	public LabelAxisFormatter(List<String> labels, int offset) {
		this.labels = labels;
		this.offset = offset;
	}

	@Override
	public String getFormattedValue(float value) {
		// Example: offset 2 and value 3.4 round to 3, giving index 1. Anything outside the list
		// gives an empty label.
		int index = Math.round(value) - offset;
		if (index >= 0 && index < labels.size())
			return labels.get(index);
		else
			return "";
	}

}
