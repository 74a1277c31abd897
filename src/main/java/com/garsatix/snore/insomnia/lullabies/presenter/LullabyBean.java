/*
 * One track as read from the catalog JSON, with field names matching its keys. loadData turns each
 * one into a MusicsModel, and it also serializes album tracks through MusicsModel into the album's
 * musicsSet array.
 */
package com.garsatix.snore.insomnia.lullabies.presenter;

/**
 * 音乐
 */

public class LullabyBean {

    public long lu_id;
    public long position;
    public String name;
    public String cover;
    public long duration;
    public boolean free;
    public boolean local;
    public long cate_id;
    public boolean fav;//是否收藏
    public boolean newflag; //是否最新
    public String url;

    @Override
    public String toString() {
        return "LullabyBean{" +
                "lu_id=" + lu_id +
                ", position=" + position +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", free=" + free +
                ", newflag=" + newflag +
                ", local=" + local +
                ", cate_id=" + cate_id +
                ", fav=" + fav +
                ", url='" + url + '\'' +
                ", cover='" + cover + '\'' +
                '}';
    }
}
