// Stand-in for OkGo 2.x's callback base: turns the answer into T off the main thread, then reports on it.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class AbsCallback<T> {
    public abstract T convertResponse(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    public void onError(Call call, Response response, Exception e) {
    }
}
