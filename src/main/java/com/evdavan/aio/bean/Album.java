/*
 * Sound bean variant that adds only an album identifier field.
 */
package com.evdavan.aio.bean;

public class Album extends SoundBean {
    private int album_id;
}
