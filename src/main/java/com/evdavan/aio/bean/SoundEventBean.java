/*
 * Carries a timestamp and a list of per-sound events, each keyed by a music id with numeric
 * counters or times.
 */
package com.evdavan.aio.bean;

import java.util.ArrayList;
import java.util.List;

public class SoundEventBean {
    private long timestamp;
    private List<SoundEvent> data = new ArrayList<>();

    public static class SoundEvent {
        private String musicId;
        private long pt;
        private long fcfdown;
        private long fcfplay;
        private long pcplay;
        private long pcdown;
        private long fcps;
        private long fcp;
    }
}
