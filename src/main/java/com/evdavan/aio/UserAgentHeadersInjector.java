/*
 * Supplies request headers to the video cache library: addHeaders returns the map given to the
 * constructor for every url and ignores the url itself.
 */
package com.evdavan.aio;

import android.util.Log;

import com.danikula.videocache.headers.HeaderInjector;

import java.util.HashMap;
import java.util.Map;

public class UserAgentHeadersInjector implements HeaderInjector {
    HashMap<String, String> headers;

    public UserAgentHeadersInjector(HashMap<String, String> header) {
        headers = header;
    }

    @Override
    public Map<String, String> addHeaders(String url) {
    	Log.i("UserAgentHeadersInjctr", "AVC::addHeaders, map = " + headers);
        // The stored reference is returned, so later edits to the caller's map reach subsequent
        // requests.
        return headers;
    }
}
