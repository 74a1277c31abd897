/*
 * Holds the state of one playable sound as a recycler list item: favorite, lock, download and
 * playback flags, progress, file and picture paths, ordering and album details.
 */
package com.evdavan.aio.bean;

import app.activity.base.BaseRecyclerActivity;

import java.util.ArrayList;
import java.util.List;

public class SoundBean extends BaseRecyclerActivity.ListItem {
    protected int favorite;
    protected long favoriteDate;
    protected boolean locked;
    protected boolean isAlbum;
    protected boolean isExists;
    protected boolean play;
    protected float progress;
    protected boolean isLoading;
    protected int order;
    protected String name;
    protected int duration;
    protected int selected;
    protected int type;
    protected String file;
    protected int position;
    protected int local;
    protected int isNew;
    protected long downloadDate;
    protected String picture;
    protected int deleted;
    private String album_introduction; // 专辑介绍
    private String album_author;
    /**
     * Starts as an empty list rather than null.
     */
    private List<Album> album = new ArrayList<>();
}
