/*
 * Wraps an OkGo GET in a two-method callback. url must be called first, because setOnHttpCallBack
 * starts the request at once. A successful body goes to on200, while a JSONException thrown by
 * on200 or a failed request ends in onError.
 */
package com.Renvomex;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;

public class mHttp {
    private String url;

    public void url(String url) {
        this.url = url;
    }

    public void setOnHttpCallBack(final onHttpCallBack onHttpCallBack) {
        OkGo.get(url).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    onHttpCallBack.on200(s);
                } catch (JSONException e) {
                    onHttpCallBack.onError();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                onHttpCallBack.onError();
            }
        });
    }

    interface onHttpCallBack {
        void on200(String body) throws JSONException;

        void onError();
    }
}
