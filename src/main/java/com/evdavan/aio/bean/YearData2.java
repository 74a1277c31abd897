/*
 * Wraps a response code, overall duration, score and section strings with a list of daily YearData
 * entries that starts empty.
 */
package com.evdavan.aio.bean;

import java.util.ArrayList;
import java.util.List;

public class YearData2 {
    private int code;
    private long duration;
    private float section_score;
    private String section_start;
    private String section_end;
    private List<YearData> data = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public List<YearData> getData() {
        return data;
    }
}
