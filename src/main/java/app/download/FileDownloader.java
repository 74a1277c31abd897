/*
 * Downloads a URL with one shared OkHttp client into a directory, reporting start, percent
 * progress, error and success through DownloadCallback. download streams the body into a "temp_"
 * file, clearing any leftover with deleteFile first, and then renames it to the final name with
 * renameFile. Both file helpers hold the static LOCK. The volatile running flag is shared by all
 * calls on the singleton, so setRunning(false) from another thread stops a transfer at its next
 * chunk.
 */
package app.download;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class FileDownloader {

    public static String TAG = "DownloadUtil";
    private OkHttpClient client;
    /**
     * Set true at the start of each download, so a setRunning(false) made before the call does not
     * stop it.
     */
    private volatile boolean running;

    /**
     * volatile keeps getInstance's double-checked locking from handing out a half-built instance.
     */
    private static volatile FileDownloader instance = null;
    /**
     * Monitor for the file helpers only; getInstance locks on the class instead.
     */
    private static final byte[] LOCK = new byte[0];

    public interface DownloadCallback {
        void onStart();

        void onProgress(int progress);

        void onError(String fileName, Exception exception);

        void onSuccess(String savePath);
    }

    /**
     * An empty path or a missing file counts as success. A directory is emptied depth first with
     * child results ignored, so the result only says whether the directory itself was removed,
     * which fails if any child remained.
     */
    public static boolean deleteFile(String filePath) {
        synchronized (LOCK) {
            if (TextUtils.isEmpty(filePath)) {
                return true;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return true;
            }
            if (file.isFile()) {
                return file.delete();
            }
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            f.delete();
                        } else if (f.isDirectory()) {
                            deleteFile(f.getAbsolutePath());
                        }
                    }
                }
            } else {
                return false;
            }
            return file.delete();
        }
    }

    public static boolean renameFile(String oldPath, String newPath) {
        synchronized (LOCK) {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);
            if (!oldFile.exists()) {
                return false;
            }
            return oldFile.renameTo(newFile);
        }
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    public void download(String url, String path, String name, DownloadCallback callback) {
        try {
            Log.i(TAG, "download:: url = " + url);
            this.running = true;
            if (callback != null) {
                callback.onStart();
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            Request request = requestBuilder.build();
            Response response = this.client.newCall(request).execute();
            // Only 200 succeeds; any other code, other 2xx codes included, reports onError with a
            // null exception.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                response.close();
                if (callback != null) {
                    callback.onError(name, null);
                }
                return;
            }
            InputStream is = null;
            byte[] buf = new byte[1024];
            FileOutputStream fos = null;
            int len = 0;
            long total;
            long current = 0;
            // With path "/d" and name "a.apk", data goes to "/d/temp_a.apk" and is renamed to
            // "/d/a.apk" once complete.
            String lastPath = path + File.separator + "temp_" + name;
            String savePath = path + File.separator + name;
            Log.i(TAG, "savePath: " + savePath);
            try {
                deleteFile(lastPath);
                is = response.body().byteStream();
                // This is -1 when the server sends no length; then no progress is reported, but
                // the download still finishes.
                total = response.body().contentLength();
                File file = new File(lastPath);
                fos = new FileOutputStream(file);
                int lastProgress = -1;
                while ((len = is.read(buf)) != -1) {
                    // Checked after each read, so the chunk just read is dropped. Returning here
                    // skips both onSuccess and onError and leaves the temp file, though finally
                    // still closes the streams.
                    if (!running) {
                        return;
                    }
                    fos.write(buf, 0, len);
                    current += len;
                    if (total <= 0) {
                        continue;
                    }
                    // 512 of 2048 bytes gives 0.25, so 25. onProgress fires only when the integer
                    // percent changes, and the -1 start makes the first value fire.
                    float fProgress = current * 1.0f / total;
                    int progress = (int) (fProgress * 100.0f);
                    if (lastProgress != progress) {
                        if (callback != null) {
                            callback.onProgress(progress);
                        }
                        lastProgress = progress;
                    }
                }
                fos.flush();
                renameFile(lastPath, savePath);
                if (callback != null) {
                    callback.onSuccess(savePath);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(name, e);
                }
            } finally {
                // Each close is guarded on its own so a failing close does not skip the other.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(name, e);
            }
            Log.e(TAG, "download: " + e);
        }
    }

    public void setRunning(boolean running) {
        Log.i(TAG, "setRunning, running = " + running);
        this.running = running;
    }

    /**
     * Private so instances come only from getInstance; 30 seconds bounds connect, read, write and
     * the DNS lookup.
     */
    private FileDownloader() {
        client = HttpClientUtil.buildClient(30, TimeUnit.SECONDS);
    }
}
