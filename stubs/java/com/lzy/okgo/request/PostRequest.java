// Stand-in for OkGo 2.x's POST request: a text body through upString.
package com.lzy.okgo.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {
    private String text = "";

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest upString(String text) {
        this.text = text;
        return this;
    }

    @Override
    RequestBody body() {
        return RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), text);
    }
}
