// Stand-in for AndroidVideoCache's CacheListener (not served here).
package com.danikula.videocache;

import java.io.File;

/**
 * Told how much of a url's cache file is available.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
