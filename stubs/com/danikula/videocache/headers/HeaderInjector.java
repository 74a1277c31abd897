// Stand-in for AndroidVideoCache's HeaderInjector (not served here).
package com.danikula.videocache.headers;

import java.util.Map;

/**
 * Gives the extra request headers for a url.
 */
public interface HeaderInjector {
    Map<String, String> addHeaders(String url);
}
