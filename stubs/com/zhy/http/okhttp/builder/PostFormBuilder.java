// Stand-in for the OkHttpUtils library (com.zhy:okhttputils), which no registry serves: only the calls the app makes, handed on to OkHttp 3.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.FormBody;
import okhttp3.Request;

/** Stand-in (com.zhy:okhttputils): a POST with an empty form body; the callers put their parameters in the URL. */
public class PostFormBuilder {
    private String url;

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(new Request.Builder().url(url).post(new FormBody.Builder().build()).build());
    }
}
