/*
 * Holds the four digit views of an mm:ss display and fills them from a millisecond duration.
 */
package com.evdavan.aio;

import android.view.View;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;

public class TimeDisplayHolder {

    public View rootView;
    public TextView minHighText;
    public TextView minLowText;
    public TextView secHighText;
    public TextView secLowText;

    TimeDisplayHolder(View view) {
        rootView = view;
        minHighText = view.findViewById(R.id.min_high_text);
        minLowText = view.findViewById(R.id.min_low_text);
        secHighText = view.findViewById(R.id.sec_high_text);
        secLowText = view.findViewById(R.id.sec_low_text);
    }

    /**
     * Each part is space-padded to two characters, then spaces become zeros: 125000 ms is 125 s,
     * giving minutes 02 and seconds 05. At 100 minutes or more the minute string has three
     * characters, so the minute views are left unchanged.
     */
    public void showTime(long ms) {
        long seconds = ms / 1000;
        String minStr = String.format("%2s", seconds / 60).replace(" ", "0");
        if (minStr.length() == 2) {
            minHighText.setText(String.valueOf(minStr.charAt(0)));
            minLowText.setText(String.valueOf(minStr.charAt(1)));
        }
        String secStr = String.format("%2s", seconds % 60).replace(" ", "0");
        if (secStr.length() == 2) {
            secHighText.setText(String.valueOf(secStr.charAt(0)));
            secLowText.setText(String.valueOf(secStr.charAt(1)));
        }
    }
}
