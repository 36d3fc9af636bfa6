// Stand-in for OkGo 2.x's request base: headers, timeouts, execute; sends every request to System property stubs.server when set.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressWarnings("unchecked")
public abstract class BaseRequest<R extends BaseRequest> {
    private final String url;
    private final Headers.Builder headers = new Headers.Builder();
    private long connTimeOut = 10000, writeTimeOut = 10000, readTimeOut = 10000;

    BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    public R connTimeOut(long ms) {
        connTimeOut = ms;
        return (R) this;
    }

    public R writeTimeOut(long ms) {
        writeTimeOut = ms;
        return (R) this;
    }

    public R readTimeOut(long ms) {
        readTimeOut = ms;
        return (R) this;
    }

    abstract RequestBody body();

    public Call newCall(long rangeStart) {
        String target = url;
        String server = System.getProperty("stubs.server");
        HttpUrl u = HttpUrl.parse(url), s = server == null ? null : HttpUrl.parse(server);
        if (u != null && s != null) {
            // When stubs.server is set, every request goes to that server's scheme, host and port
            // but keeps its own path and query. The real OkGo sends to the URL it was given.
            target = u.newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build().toString();
        }
        Request.Builder b = new Request.Builder().url(target).headers(headers.build());
        if (rangeStart > 0) {
            b.header("Range", "bytes=" + rangeStart + "-");
        }
        RequestBody body = body();
        if (body != null) {
            b.post(body);
        }
        return OkGo.client.newBuilder().connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS).readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .build().newCall(b.build());
    }

    public <T> void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Call call;
        try {
            call = newCall(0);
        } catch (final Exception e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(null, null, e);
                }
            });
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T t = callback.convertResponse(response);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(t, call, response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, response, e);
                        }
                    });
                } finally {
                    response.close();
                }
            }
        });
    }
}
