/*
 * Groups a named, typed list of sound beans with a favorite flag.
 */
package com.evdavan.aio.bean;

import java.util.List;

public class SoundBean2 {
    private String name;
    private int type;
    private boolean favorite;
    private List<SoundBean> sounds;
}
