/*
 * Maps one row of sample_table in the section database through xUtils annotations. The table comes
 * from SampleDbHelper's create statement, which SectionDao's open hook runs. Rows are tied to a
 * section by _section_id, which SampleDao rewrites by range.
 */
package app.sleep.data.store;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "sample_table")
public class SampleModel {
    @Column(name = "_id", isId = true)
    private long id;
    /**
     * Matched by range in SampleDao.reassignSectionRange, so its values are compared with the
     * start and end times passed there.
     */
    @Column(name = "_section_id")
    private long sectionId;
    @Column(name = "date")
    private long date;
    @Column(name = "duration")
    private int duration;
    @Column(name = "count")
    private int count;
    @Column(name = "channel")
    private int channel;
    /**
     * The level statistics are floats, while duration, count and channel are ints.
     */
    @Column(name = "max")
    private float max;
    @Column(name = "min")
    private float min;
    @Column(name = "avg")
    private float avg;
    /**
     * The three acc_max columns hold one value per axis. Their Java names keep the column spelling
     * with underscores, and the getter and setter names follow from that.
     */
    @Column(name = "acc_max_dx")
    private float acc_max_dx;
    @Column(name = "acc_max_dy")
    private float acc_max_dy;
    @Column(name = "acc_max_dz")
    private float acc_max_dz;
    /**
     * The Java name baseDb maps to the column base_db.
     */
    @Column(name = "base_db")
    private float baseDb;

    public float getAcc_max_dx() {
        return acc_max_dx;
    }

    public float getAcc_max_dy() {
        return acc_max_dy;
    }

    public float getAcc_max_dz() {
        return acc_max_dz;
    }

    public float getAvg() {
        return avg;
    }

    public float getBaseDb() {
        return baseDb;
    }

    public int getChannel() {
        return channel;
    }

    public int getCount() {
        return count;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public long getSectionId() {
        return sectionId;
    }

    /**
     * The setters keep the underscored names too, so callers use setAcc_max_dx rather than a
     * camel-case form.
     */
    public void setAcc_max_dx(float acc_max_dx) {
        this.acc_max_dx = acc_max_dx;
    }

    public void setAcc_max_dy(float acc_max_dy) {
        this.acc_max_dy = acc_max_dy;
    }

    public void setAcc_max_dz(float acc_max_dz) {
        this.acc_max_dz = acc_max_dz;
    }

    public void setAvg(float avg) {
        this.avg = avg;
    }

    public void setBaseDb(float baseDb) {
        this.baseDb = baseDb;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }
}
