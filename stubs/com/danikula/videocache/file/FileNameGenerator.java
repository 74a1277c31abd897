// Stand-in for AndroidVideoCache's FileNameGenerator (not served here).
package com.danikula.videocache.file;

/**
 * Names the cache file of a url.
 */
public interface FileNameGenerator {
    String generate(String url);
}
