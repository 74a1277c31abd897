/*
 * Maps one row of section_table in the section database to an object through xUtils annotations. A
 * row holds the section's identity, the sample ids it spans, its start and end times, mark,
 * factors, ratings, scores, duration goals and sync flags. SectionDao's upgrades add section_id,
 * pushed, deleted and section_custom_factors. Its incomplete-section count reads section_end_date
 * and section_mark.
 */
package app.sleep.data.store;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "section_table")
public class SectionModel {
    /**
     * _id is the table key, separate from the section_id column below.
     */
    @Column(name = "_id", isId = true)
    private long id;
    /**
     * Added for databases upgraded from version 17 or earlier.
     */
    @Column(name = "section_id")
    private long sectionId;
    /**
     * The sample id pair in _sample_id and _sample_end_id; several SleepRepository methods take a
     * sample end id to find sections.
     */
    @Column(name = "_sample_id")
    private long sampleId;
    @Column(name = "_sample_end_id")
    private long sampleEndId;
    /**
     * SectionDao counts a section as incomplete when section_end_date is NULL, a state this long
     * field cannot represent.
     */
    @Column(name = "section_date")
    private long startTime;
    @Column(name = "section_end_date")
    private long endTime;
    /**
     * SectionDao.countIncompleteSections picks marks -1 and -4 among sections that have no end
     * date.
     */
    @Column(name = "section_mark")
    private int sectionMark;
    /**
     * There are two factor strings: section_factors, and section_custom_factors, which every
     * upgrade of the section database adds.
     */
    @Column(name = "section_factors")
    private String sectionFactors;
    @Column(name = "section_custom_factors")
    private String sectionCustomFactors;
    /**
     * Ratings and score are ints, and SleepRepository updates them through updateRatings and
     * updateSectionScore.
     */
    @Column(name = "section_ratings")
    private int sectionRatings;
    @Column(name = "section_score")
    private int sectionScore;
    @Column(name = "app_vcode")
    private int appVcode;
    /**
     * text_note is a column of this row, separate from the tb_text table that NoteTextDao keeps in
     * the note database.
     */
    @Column(name = "text_note")
    private String textNote;
    @Column(name = "dur_goal")
    private int durGoal;
    @Column(name = "dur_fall_sleep")
    private int durFallSleep;
    /**
     * new_score is a float, unlike the int section_score.
     */
    @Column(name = "new_score")
    private float newScore;
    /**
     * Added together with deleted when upgrading from version 17 or earlier.
     */
    @Column(name = "pushed")
    private int pushed;
    /**
     * 0 until the section has been deleted on the server; the sync queries pick sections with 0.
     */
    @Column(name = "deleted")
    private int deleted;

    public int getAppVcode() {
        return appVcode;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getDurFallSleep() {
        return durFallSleep;
    }

    public int getDurGoal() {
        return durGoal;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    public float getNewScore() {
        return newScore;
    }

    public int getPushed() {
        return pushed;
    }

    public long getSampleEndId() {
        return sampleEndId;
    }

    public long getSampleId() {
        return sampleId;
    }

    public String getSectionCustomFactors() {
        return sectionCustomFactors;
    }

    public String getSectionFactors() {
        return sectionFactors;
    }

    public long getSectionId() {
        return sectionId;
    }

    public int getSectionMark() {
        return sectionMark;
    }

    public int getSectionRatings() {
        return sectionRatings;
    }

    public int getSectionScore() {
        return sectionScore;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTextNote() {
        return textNote;
    }

    public void setAppVcode(int appVcode) {
        this.appVcode = appVcode;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDurFallSleep(int durFallSleep) {
        this.durFallSleep = durFallSleep;
    }

    public void setDurGoal(int durGoal) {
        this.durGoal = durGoal;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNewScore(float newScore) {
        this.newScore = newScore;
    }

    public void setPushed(int pushed) {
        this.pushed = pushed;
    }

    public void setSampleEndId(long sampleEndId) {
        this.sampleEndId = sampleEndId;
    }

    public void setSampleId(long sampleId) {
        this.sampleId = sampleId;
    }

    public void setSectionCustomFactors(String sectionCustomFactors) {
        this.sectionCustomFactors = sectionCustomFactors;
    }

    public void setSectionFactors(String sectionFactors) {
        this.sectionFactors = sectionFactors;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public void setSectionMark(int sectionMark) {
        this.sectionMark = sectionMark;
    }

    public void setSectionRatings(int sectionRatings) {
        this.sectionRatings = sectionRatings;
    }

    public void setSectionScore(int sectionScore) {
        this.sectionScore = sectionScore;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTextNote(String textNote) {
        this.textNote = textNote;
    }

    /**
     * Lists every mapped field and quotes the three string fields: the two factor strings and the
     * note.
     */
    @Override
    public String toString() {
        return "SectionModel{" +
                "id=" + id +
                ", sectionId=" + sectionId +
                ", sampleId=" + sampleId +
                ", sampleEndId=" + sampleEndId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", sectionMark=" + sectionMark +
                ", sectionFactors='" + sectionFactors + '\'' +
                ", sectionCustomFactors='" + sectionCustomFactors + '\'' +
                ", sectionRatings=" + sectionRatings +
                ", sectionScore=" + sectionScore +
                ", newScore=" + newScore +
                ", appVcode=" + appVcode +
                ", textNote='" + textNote + '\'' +
                ", durGoal=" + durGoal +
                ", durFallSleep=" + durFallSleep +
                ", pushed=" + pushed +
                ", deleted=" + deleted +
                '}';
    }
}
