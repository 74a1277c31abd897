package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.text.TextUtils;

import c.b.a.a.c.h_2;
import c.b.a.a.j.q;
import c.b.a.a.k.e_2;
import c.b.a.a.k.g_2;
import c.b.a.a.k.i_2;
import c.b.a.a.k.j_2;

public class ChartTextRenderer extends q {

    public ChartTextRenderer(j_2 viewPortHandler, h_2 xAxis, g_2 trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void g(Canvas c, String formattedLabel, float x, float y, e_2 anchor, float angleDegrees) {
        // Null or empty labels draw nothing.
        if (TextUtils.isEmpty(formattedLabel)) return;
        String[] strs = formattedLabel.split("\n");
        for (int i = 0; i < strs.length; i++) {
            // Each line of a "\n"-split label is shifted down by two thirds of the text size in e.
            // Example: size 30 gives offsets 0, 20 and 40.
            float lineSpace = i * e.getTextSize() * 2 / 3;
            i_2.g(c, strs[i], x, y + lineSpace, e, anchor, angleDegrees);
        }
    }
}
