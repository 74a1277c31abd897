/*
 * Holds one day's sleep record for year views: date, duration, start and end strings with separate
 * hour and minute parts, goal, score and counts of noted events. Values are filled either by the
 * full constructor or field by field through setters after the empty constructor. The full
 * constructor leaves the timestamp, the hour and minute parts, year, month and date_time at their
 * defaults. Accessors use camel-case names for the underscore fields, such as getDurGoal for
 * dur_goal.
 */
package com.evdavan.aio.bean;

public class YearData {
    private String date;
    /**
     * Public, and also written by setDateTimeStamp; there is no getter, so readers use the field
     * directly.
     */
    public long dateTimeStamp;
    private long duration;
    private String section_start;
    private String section_end;
    private long dur_goal;
    private int useBathroom;
    private int drinkWater;
    private int love;
    private int dream;
    private int babyCare;
    private float section_score;
    /**
     * The hour and minute parts are stored apart from the section_start and section_end strings,
     * and nothing in this class keeps them in step.
     */
    private int section_start_hour;
    private int section_start_min;
    private int section_end_hour;
    private int section_end_min;
    private int year;
    private int month;
    /**
     * Has no accessor and is not set by either constructor.
     */
    private String date_time;

    /**
     * Leaves every field at its default so that values can be filled through the setters.
     */
    public YearData() {
    }

    public void setSectionEnd(String section_end) {
        this.section_end = section_end;
    }

    public void setSectionEndHour(int section_end_hour) {
        this.section_end_hour = section_end_hour;
    }

    public void setSectionEndMin(int section_end_min) {
        this.section_end_min = section_end_min;
    }



    public void setSectionScore(float section_score) {
        this.section_score = section_score;
    }

    public void setSectionStart(String section_start) {
        this.section_start = section_start;
    }

    public void setSectionStartHour(int section_start_hour) {
        this.section_start_hour = section_start_hour;
    }

    public void setSectionStartMin(int section_start_min) {
        this.section_start_min = section_start_min;
    }

    public void setUseBathroom(int useBathroom) {
        this.useBathroom = useBathroom;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getBabyCare() {
        return babyCare;
    }

    public String getDate() {
        return date;
    }

    public int getDream() {
        return dream;
    }

    public int getDrinkWater() {
        return drinkWater;
    }

    public long getDurGoal() {
        return dur_goal;
    }

    public long getDuration() {
        return duration;
    }

    public int getLove() {
        return love;
    }

    public int getMonth() {
        return month;
    }

    public String getSectionEnd() {
        return section_end;
    }

    public int getSectionEndHour() {
        return section_end_hour;
    }

    public int getSectionEndMin() {
        return section_end_min;
    }

    public float getSectionScore() {
        return section_score;
    }

    public String getSectionStart() {
        return section_start;
    }

    public int getSectionStartHour() {
        return section_start_hour;
    }

    public int getSectionStartMin() {
        return section_start_min;
    }

    public int getUseBathroom() {
        return useBathroom;
    }

    public int getYear() {
        return year;
    }

    public void setBabyCare(int babyCare) {
        this.babyCare = babyCare;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Writes the public dateTimeStamp field, so calling this and assigning the field directly have
     * the same effect.
     */
    public void setDateTimeStamp(long timeStamp) {
            this.dateTimeStamp = timeStamp;
    }

    public void setDream(int dream) {
        this.dream = dream;
    }

    public void setDrinkWater(int drinkWater) {
        this.drinkWater = drinkWater;
    }

    /**
     * Stores into dur_goal; the camel-case parameter name differs from the field name.
     */
    public void setDurGoal(long durGoal) {
        this.dur_goal = durGoal;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLove(int love) {
        this.love = love;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Fills the eleven core values in the order given. Callers must pass section_start before
     * section_end and the counts in bathroom, water, love, dream, baby order; all counts are plain
     * ints, so a swap compiles without error.
     */
    public YearData(String date, long duration, String section_start,
                    String section_end, long dur_goal, int useBathroom, int drinkWater,
                    int love, int dream, int babyCare, float section_score) {
        this.date = date;
        this.duration = duration;
        this.section_start = section_start;
        this.section_end = section_end;
        this.dur_goal = dur_goal;
        this.useBathroom = useBathroom;
        this.drinkWater = drinkWater;
        this.love = love;
        this.dream = dream;
        this.babyCare = babyCare;
        this.section_score = section_score;
    }
}
