// Stand-in for the OkGo 2.x HTTP library: only the members this app calls.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    public static final OkHttpClient client = new OkHttpClient();

    public static void init(Application app) {
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
