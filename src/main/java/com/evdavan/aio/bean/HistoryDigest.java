/*
 * Holds one sleep section's summary: start, end and length times, fall-asleep time, score, goal
 * and counts of noted events, mostly as public fields with only a few accessors.
 */
package com.evdavan.aio.bean;

public class HistoryDigest {
    public long appVcode;
    public long sectionId;
    public long sectionStartDate;   //开始睡眠时间
    public long sectionEndDate;
    public long duration; // 睡眠时长
    public long fallAsleepDuration; //入睡时长
    public float score;     //睡眠得分
    /**
     * The default goal is 8 hours in milliseconds: 8 × 3600 × 1000 = 28,800,000.
     */
    public long goalDuration = 8 * 3600 * 1000L;    //目标时长
    public boolean isRange; //是否曲线
    public boolean isAfterMidnight; //是否是跨天睡眠
    public long noteSexCount;   //性事
    public long noteDrinkCount; //喝水
    public long noteDreamCount; //梦话
    public long noteBabyCount;  //宝宝
    public long noteBathCount;  //如厕

    public long getSectionEndDate() {
        return sectionEndDate;
    }

    public void setSectionEndDate(long sectionEndDate) {
        this.sectionEndDate = sectionEndDate;
    }

    public void setSectionStartDate(long sectionStartDate) {
        this.sectionStartDate = sectionStartDate;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
