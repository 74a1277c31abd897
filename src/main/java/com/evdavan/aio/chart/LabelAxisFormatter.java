package com.evdavan.aio.chart;

import c.b.a.a.e.f_2;

import java.util.List;

public class LabelAxisFormatter extends f_2 {

	private final List<String> labels;
	private final int offset;

	public LabelAxisFormatter(List<String> labels, int offset) {
		this.labels = labels;
		this.offset = offset;
	}

	@Override
	public String f(float value) {
		// Example: offset 2 and value 3.4 round to index 1. Out-of-range indexes give an empty
		// label.
		int index = Math.round(value) - offset;
		if (index >= 0 && index < labels.size())
			return labels.get(index);
		else
			return "";
	}

}
