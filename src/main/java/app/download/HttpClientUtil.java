/*
 * Creates OkHttp clients whose connect, read and write timeouts share one value and whose host
 * lookups go through lookupDns. lookupDns runs InetAddress resolution on an RxJava io thread and
 * waits at most that many seconds. postBody builds a fresh client for each call and executes the
 * POST synchronously, returning the open Response. postString wraps a string body with the media
 * type constant from UpgradeHelper and a 5-second limit.
 */
package app.download;

import android.util.Log;

import com.evdavan.control.upgrade.UpgradeHelper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientUtil {

    public static OkHttpClient buildClient(int timeout, TimeUnit timeUnit) {
        Log.i("OkHttpUtil", "buildClient");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder
                .connectTimeout(timeout, timeUnit)
                .readTimeout(timeout, timeUnit)
                .writeTimeout(timeout, timeUnit)
                .dns(hostname -> {
                    // Runs on the thread OkHttp uses to connect; here the timeout number is read
                    // as seconds, whatever timeUnit was given.
                    List<InetAddress> dns = lookupDns(hostname, timeout);
                    Log.i("OkHttpUtil", "buildClient, dns = " + dns);
                    return dns;
                });
        return builder.build();
    }

    public static List<InetAddress> lookupDns(String hostname, int timeoutSeconds) {
        List<InetAddress> inetAddresses = new ArrayList<>();
        try {
            // blockingGet holds the caller until a result, an error or the timeout. Both the
            // timeout and any error become an empty list through onErrorReturnItem, so callers get
            // an empty list rather than an exception.
            inetAddresses = Single.fromCallable(() -> {
                try {
                    return resolveHost(hostname);
                } catch (Throwable e) {
                    // ignore
                }
                return null;
            })
                    .timeout(timeoutSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .onErrorReturnItem(new ArrayList<>())
                    .blockingGet();
        } catch (Throwable e) {
            // ignore
        }
        return inetAddresses;
    }

    /**
     * Any lookup failure yields an empty list; on success the list is a fixed-size view of the
     * resolved array.
     */
    private static List<InetAddress> resolveHost(String host) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            InetAddress[] adRecords = InetAddress.getAllByName(host);
            addresses = Arrays.asList(adRecords);
        } catch (Throwable t) {
            // ignore
        }
        return addresses;
    }

    public static Response postBody(String url, String[] headers, RequestBody body, int timeout) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        // Only the first name and value pair is used: {"X-A", "1", "X-B", "2"} adds just X-A.
        if (headers != null && headers.length >= 2) {
            requestBuilder.addHeader(headers[0], headers[1]);
        }
        requestBuilder.post(body);
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        OkHttpClient httpClient = HttpClientUtil.buildClient(timeout, TimeUnit.SECONDS);
        // The returned Response is left open for the caller, who must close it.
        Response response = httpClient.newCall(request).execute();
        Log.i("OkHttpUtil", "postBody, response = " + response);
        return response;
    }

    public static Response postString(String url, String[] headers, String body) throws IOException {
        return postBody(url, headers, RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, body), 5);
    }

}
