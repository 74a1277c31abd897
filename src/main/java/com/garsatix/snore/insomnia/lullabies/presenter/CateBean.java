/*
 * One catalog category with its tracks and albums. In the category whose cate_id is 3, musicSetId
 * and albumSetId hold ids that loadData adds to its favorite set; other categories' id lists are
 * not read.
 */
package com.garsatix.snore.insomnia.lullabies.presenter;

import java.util.ArrayList;

/**
 * 分类lullabies
 */

public class CateBean {

    public long cate_id;
    public String name;
    public long position;
    public ArrayList<LullabyBean> musicSet;
    public ArrayList<AlbumBean> albumSet;
    public ArrayList<Long> musicSetId;
    public ArrayList<Long> albumSetId;

    @Override
    public String toString() {
        return "CateBean{" +
                "cate_id=" + cate_id +
                ", name='" + name + '\'' +
                ", position=" + position +
                ", musicSet=" + musicSet +
                ", albumSet=" + albumSet +
                ", musicSetId=" + musicSetId +
                ", albumSetId=" + albumSetId +
                '}';
    }
}
