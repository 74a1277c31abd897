// Stand-in for AndroidVideoCache's HttpProxyCacheServer and its Builder (not served here): no local
// proxy runs, so getProxyUrl hands the original url back and the player streams it directly.
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;
import com.danikula.videocache.headers.HeaderInjector;

import java.io.File;

/**
 * Answers whether a url is cached from its cache file (the builder's cache directory plus the file
 * name generator's name); it writes no cache files itself.
 */
public class HttpProxyCacheServer {
    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
        fileNameGenerator = builder.fileNameGenerator;
    }

    public String getProxyUrl(String url) {
        return url;
    }

    public boolean isCached(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url)).exists();
    }

    /**
     * Nothing is downloaded through this stand-in, so the listener is never told of progress.
     */
    public void registerCacheListener(CacheListener cacheListener, String url) {
        Log.i("HttpProxyCacheServer", "registerCacheListener " + url);
    }

    public void shutdown() {
        Log.i("HttpProxyCacheServer", "shutdown");
    }

    public static final class Builder {
        private File cacheRoot;
        private FileNameGenerator fileNameGenerator;

        public Builder(Context context) {
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        /**
         * No cache is written here, so the limits and the proxy's request headers go unused.
         */
        public Builder maxCacheSize(long maxSize) {
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            return this;
        }

        public Builder headerInjector(HeaderInjector headerInjector) {
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
