/*
 * Declares the queries and updates the app runs over sleep sections and their samples, marks,
 * ratings and scores, plus the sync digests, and adds them to the recording lookups inherited from
 * Mp3Query. SleepRepositoryFactory hands out one shared implementation.
 */
package app.sleep.data;

import app.sleep.data.store.SectionModel;

import com.evdavan.aio.backup.SyncHelper;

import java.util.List;

public interface SleepRepository extends Mp3Query {

    void reset();

    long getSectionIdByIndex(int indexFromEnd);

    List<SectionModel> getSectionsForSample(long sampleEndId);

    SectionModel getSection(long sectionId);

    SectionModel getSectionByEndId(long endId);

    boolean hasSection(long sectionId);

    boolean hasMark(int mark);

    boolean isAllPushed();

    /**
     * Digests come in four selections: pushed, pending, per sample end id, and all.
     */
    List<SyncHelper.Digest> getPushedSummaries();

    boolean updateSectionMark(long startTime, int mark);

    int countSamples(long sampleEndId);

    boolean updateRatings(long sectionId, int ratingScore);

    List<SectionModel> getAllSections();

    List<SyncHelper.Digest> getPendingSummaries();

    boolean isSampleSynced(long endId);

    long getLastId();

    List<SyncHelper.Digest> getSummariesBySample(long sampleEndId);

    List<SectionModel> getSectionsInRange(int s, int e);

    List<SyncHelper.Digest> getAllSummaries();

    int countSectionsBySample(long endId);

    boolean updateSectionScore(long sectionId, int score);
}
