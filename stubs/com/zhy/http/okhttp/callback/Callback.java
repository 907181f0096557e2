// Stand-in for the OkHttpUtils library (com.zhy:okhttputils), which no registry serves: only the calls the app makes, handed on to OkHttp 3.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/** Stand-in (com.zhy:okhttputils): parseNetworkResponse runs off the main thread, onError/onResponse on it. */
public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
