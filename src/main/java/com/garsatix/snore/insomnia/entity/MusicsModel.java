/*
 * Builds a model from either a track bean or an album bean, and exposes it through getters and
 * setters. Fields annotated with Column are stored as columns of the soundsleeper table. The rest,
 * such as the download progress, the play status and the download, collect and loading flags, are
 * held only in memory. clone makes a shallow copy, so musicsSet and other references are shared
 * with the original.
 */
package com.garsatix.snore.insomnia.entity;

import com.evdavan.control.play.SoundPlayerService;
import com.garsatix.snore.insomnia.lullabies.presenter.AlbumBean;
import com.garsatix.snore.insomnia.lullabies.presenter.LullabyBean;
import com.google.gson.JsonArray;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.Locale;

/**
 * A lullaby track or album as the lists, the player and the favourites table (lullabies.db) hold
 * it. Two models are equal when their musicId is, so rows still match after a JSON round trip.
 */
@Table(name = "soundsleeper")
public class MusicsModel implements Cloneable {
    /**
     * A row key generated by the database. It is independent of musicId, which is the field equals
     * and hashCode use.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private long id;
    @Column(name = "musicId")
    private long musicId;
    @Column(name = "name")
    private String name;
    @Column(name = "cover")
    private String cover;
    /** Play time as "mm:ss". */
    @Column(name = "time")
    private String time;
    /** The file's name in the sound cache: the last segment of fileUrl. */
    @Column(name = "fileName")
    private String fileName;
    /** The name of the category the track is listed under. */
    @Column(name = "classify")
    private String classify;
    @Column(name = "vipOnly")
    private boolean vipOnly;
    @Column(name = "fileUrl")
    public String fileUrl;
    @Column(name = "isMusicsAlbum")
    public boolean isMusicsAlbum;
    @Column(name = "isNew")
    public boolean isNew;
    @Column(name = "authorName")
    public String authorName;
    @Column(name = "authorCover")
    public String authorCover;
    public String desc;
    /** An album's tracks, each a serialised MusicsModel. */
    public JsonArray musicsSet;
    public long position;
    /** Download progress in percent. */
    public int downloadProgress;
    public SoundPlayerService.PlayerStatus playStatus;
    private boolean download;
    private boolean collect;
    private boolean loading;
    private int coverRes;

    public MusicsModel() {
    }

    public MusicsModel(LullabyBean bean) {
        musicId = bean.lu_id;
        position = bean.position;
        name = bean.name;
        cover = bean.cover;
        // The bean's duration in seconds, formatted as minutes and seconds: 185 gives 03:05.
        // Minutes do not roll over into hours, so 3600 gives 60:00.
        time = String.format(Locale.US, "%02d:%02d", bean.duration / 60, bean.duration % 60);
        // vipOnly is the inverse of the bean's free flag.
        vipOnly = !bean.free;
        isNew = bean.newflag;
        fileUrl = bean.url;
        // The last path segment of the URL: a/b/song.mp3 gives song.mp3. A URL with no slash is
        // kept whole, because lastIndexOf returns -1.
        fileName = bean.url == null ? null : bean.url.substring(bean.url.lastIndexOf('/') + 1);
    }

    /**
     * Album models leave time, fileUrl, fileName and vipOnly at their defaults and are marked by
     * isMusicsAlbum.
     */
    public MusicsModel(AlbumBean bean) {
        musicId = bean.album_id;
        position = bean.position;
        name = bean.name;
        cover = bean.cover;
        authorName = bean.author;
        authorCover = bean.avatar;
        desc = bean.desc;
        isMusicsAlbum = true;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMusicId() {
        return musicId;
    }

    public void setMusicId(long musicId) {
        this.musicId = musicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverRes(int coverRes) {
        this.coverRes = coverRes;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public boolean isVipOnly() {
        return vipOnly;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MusicsModel && ((MusicsModel) o).musicId == musicId;
    }

    @Override
    public int hashCode() {
        // Folds the long the same way Long.hashCode does, so models that are equal also hash
        // equal.
        return (int) (musicId ^ (musicId >>> 32));
    }
}
