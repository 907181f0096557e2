// Stand-in for the OkHttpUtils library (com.zhy:okhttputils), which no registry serves: only the calls the app makes, handed on to OkHttp 3.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

/**
 * Stand-in for com.zhy:okhttputils (no registry serves it): the calls the app makes, done with one
 * shared okhttp3 client.
 */
public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
