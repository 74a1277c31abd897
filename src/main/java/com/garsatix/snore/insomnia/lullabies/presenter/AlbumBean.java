/*
 * Holds one album as Gson parses it from the catalog JSON: its id, name, sort position, author,
 * description, cover, avatar and tracks. toString prints every field except avatar.
 */
package com.garsatix.snore.insomnia.lullabies.presenter;

import java.util.ArrayList;

/**
 * 音乐专辑
 */

public class AlbumBean {

    public long album_id;
    public String name;
    public long position;
    public String author;
    public String desc;
    public ArrayList<LullabyBean> musicSet;
    public String cover;
    public String avatar;//作者头像

    @Override
    public String toString() {
        return "AlbumBean{" +
                "album_id=" + album_id +
                ", name='" + name + '\'' +
                ", position=" + position +
                ", author='" + author + '\'' +
                ", desc='" + desc + '\'' +
                ", musicSet=" + musicSet +
                ", cover=" + cover +
                '}';
    }
}
