/*
 * Maps one tb_mp3 row of the recording database to an object through xUtils column annotations.
 * Each field is bound to the column named in its annotation, not to its Java name, so queries must
 * use the column names. Mp3Dao reads and writes these rows, and its version-6 upgrade adds the
 * section_id column.
 */
package app.sleep.data.store;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tb_mp3")
public class Mp3Model {
    @Column(name = "_id", isId = true)
    private long id;
    /**
     * The section this recording belongs to; Mp3Dao.assignSection writes it for each recording in
     * its list.
     */
    @Column(name = "section_id")
    private long sectionId;
    @Column(name = "file_name")
    private String fileName;
    @Column(name = "create_date")
    private long createDate;
    /**
     * The Java name duration maps to the column total_dur, so SQL against this table must use
     * total_dur.
     */
    @Column(name = "total_dur")
    private int duration;
    @Column(name = "avg_db")
    private int avgDb;
    @Column(name = "file_size")
    private int fileSize;
    @Column(name = "file_url")
    private String fileUrl;
    @Column(name = "hour_zone")
    private int hourZone;

    public int getAvgDb() {
        return avgDb;
    }

    public long getCreateDate() {
        return createDate;
    }

    public int getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getHourZone() {
        return hourZone;
    }

    public long getId() {
        return id;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setAvgDb(int avgDb) {
        this.avgDb = avgDb;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setHourZone(int hourZone) {
        this.hourZone = hourZone;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Called by Mp3Dao.assignSection before it writes the row back.
     */
    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * Prints every mapped field and quotes the two string fields, e.g. fileName='a.mp3'.
     */
    @Override
    public String toString() {
        return "Mp3Model{" +
                "id=" + id +
                ", sectionId=" + sectionId +
                ", fileName='" + fileName + '\'' +
                ", createDate=" + createDate +
                ", duration=" + duration +
                ", avgDb=" + avgDb +
                ", fileSize=" + fileSize +
                ", fileUrl='" + fileUrl + '\'' +
                ", hourZone=" + hourZone +
                '}';
    }
}
