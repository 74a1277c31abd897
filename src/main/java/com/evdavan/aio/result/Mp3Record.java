/*
 * Carries one recording's metadata as a list item: identity, title, file name, timing, size,
 * flags, level and selection state. lastModified starts at -1 rather than 0, and getMp3Path
 * appends fileName directly to the directory from Mp3Helper.
 */
package com.evdavan.aio.result;

import android.content.Context;

import app.activity.base.BaseRecyclerActivity;
import com.evdavan.aio.mp3.Mp3Helper;

public class Mp3Record extends BaseRecyclerActivity.ListItem {
    public long id;
    public String title;
    public String fileName;
    public long duration;
    public long size;
    public long startTime;
    public long endTime;
    public long lastModified;
    public int sortOrder;
    public boolean favorite;
    public boolean shared;
    public boolean deleted;
    public boolean synced;
    public int level;

    public boolean selected = false;

    public Mp3Record() {
        this.lastModified = -1;
    }

    public String getMp3Path(Context context) {
        return Mp3Helper.getMp3Path(context) + fileName;
    }
}
