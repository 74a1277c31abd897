/*
 * Extends ActivityCallback with one notification that delivers the list of loaded record data.
 */
package app.record;

import com.garsatix.snore.common.base.ActivityCallback;
import com.evdavan.aio.record.RecordFragment;

import java.util.List;

public interface RecordCallback extends ActivityCallback {

    void onRecordsLoaded(List<RecordFragment.RecordData> recordList);

}
