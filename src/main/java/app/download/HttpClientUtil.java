package app.download;

import android.util.Log;

import com.evdavan.control.upgrade.UpgradeHelper;

import e.a.l;
import e.a.t.a_2;

import g.a0;
import g.b0;
import g.w;
import g.z;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientUtil {

    /**
     * The same timeout goes to three builder settings. The host lookup also uses it, as seconds
     * regardless of timeUnit.
     */
    public static w buildClient(int timeout, TimeUnit timeUnit) {
        Log.i("OkHttpUtil", "buildClient");
        w.b_2 builder = new w.b_2();
        builder
                .c(timeout, timeUnit)
                .e(timeout, timeUnit)
                .f(timeout, timeUnit)
                .d(hostname -> {
                    List<InetAddress> dns = lookupDns(hostname, timeout);
                    Log.i("OkHttpUtil", "buildClient, dns = " + dns);
                    return dns;
                });
        return builder.a();
    }

    /**
     * Any error while starting or awaiting the lookup is swallowed. In that case the empty list
     * created first is returned.
     */
    public static List<InetAddress> lookupDns(String hostname, int timeoutSeconds) {
        List<InetAddress> inetAddresses = new ArrayList<>();
        try {
            inetAddresses = l.c(() -> {
                try {
                    return resolveHost(hostname);
                } catch (Throwable e) {
                    // ignore
                }
                return null;
            })
                    .h(timeoutSeconds, TimeUnit.SECONDS)
                    .g(a_2.b())
                    .d(a_2.a())
                    .e(new ArrayList<>())
                    .b();
        } catch (Throwable e) {
            // ignore
        }
        return inetAddresses;
    }

    private static List<InetAddress> resolveHost(String host) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            // Failures, including an unknown host, are caught here, so an unresolvable name yields
            // an empty list instead of an exception.
            InetAddress[] adRecords = InetAddress.getAllByName(host);
            addresses = Arrays.asList(adRecords);
        } catch (Throwable t) {
            // ignore
        }
        return addresses;
    }

    /**
     * Builds a fresh client per call so each request gets its own timeout. Only headers[0] and
     * headers[1] are used, as one name-value pair. The response is not closed here; that is left
     * to the caller.
     */
    public static b0 postBody(String url, String[] headers, a0 body, int timeout) throws IOException {
        z.a_2 requestBuilder = new z.a_2();
        if (headers != null && headers.length >= 2) {
            requestBuilder.a(headers[0], headers[1]);
        }
        requestBuilder.h(body);
        requestBuilder.j(url);
        z request = requestBuilder.b();
        w httpClient = HttpClientUtil.buildClient(timeout, TimeUnit.SECONDS);
        b0 response = httpClient.u(request).g();
        Log.i("OkHttpUtil", "postBody, response = " + response);
        return response;
    }

    public static b0 postString(String url, String[] headers, String body) throws IOException {
        // Fixed 5-second timeout; the body is labelled with UpgradeHelper.JSON_MEDIA_TYPE.
        return postBody(url, headers, a0.d(UpgradeHelper.JSON_MEDIA_TYPE, body), 5);
    }

}
