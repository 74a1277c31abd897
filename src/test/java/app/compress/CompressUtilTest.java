package app.compress;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backup payload is compressed on upload and read back on restore.
 */
@RunWith(RobolectricTestRunner.class)
public class CompressUtilTest {

    @Test
    public void decompressGivesBackWhatWasCompressed() throws Exception {
        String payload = "{\"sections\":[{\"id\":7,\"note\":\"slept well\"}]}";
        assertEquals(payload, CompressUtil.decompressString(CompressUtil.compressString(payload)));
    }
}
