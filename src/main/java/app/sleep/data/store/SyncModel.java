/*
 * Maps one tb_sync row of the sync database: a section's end id as the key, its start and end
 * times, and pushed and deleted flags. The class is marked deprecated.
 */
package app.sleep.data.store;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Deprecated
@Table(name = "tb_sync")
public class SyncModel {
    /**
     * autoGen is false, so the caller must set sectionId before saving; the key is not generated
     * on insert.
     */
    @Column(name = "_section_end_id", isId = true, autoGen = false)
    private long sectionId;
    @Column(name = "_section_start_date")
    private long startTime;
    @Column(name = "_section_end_date")
    private long endTime;
    /**
     * These columns use the same names, pushed and deleted, as the sync columns of section_table.
     */
    @Column(name = "pushed")
    private int pushed;
    @Column(name = "deleted")
    private int deleted;

    public int getDeleted() {
        return deleted;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getPushed() {
        return pushed;
    }

    public long getSectionId() {
        return sectionId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPushed(int pushed) {
        this.pushed = pushed;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Prints all five fields.
     */
    @Override
    public String toString() {
        return "SyncModel{" +
                "sectionId=" + sectionId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", pushed=" + pushed +
                ", deleted=" + deleted +
                '}';
    }
}
