/*
 * HTTP and stream helpers in which every failure becomes null. reqeust opens the connection,
 * writes a form-encoded body for POST, accepts only 2xx codes and decodes the body; postJson
 * parses that text into a JSONObject. dealResponseToJSONObject parses an already-open stream, and
 * readBytes drains any stream. isNetworkAvailable asks ConnectivityManager for the active network.
 */
package com.telvivia.mamiso.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvivia.mamiso.BLYApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP helpers; failures give null.
 */
public class HttpUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BLYApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network.
        return info != null && info.isConnected();
    }

    /**
     * Sends params (may be null) form-encoded and returns the body, or null on any failure.
     */
    public static String reqeust(String url, String method, Map<String, String> params, String encoding, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method);
            // Only a POST writes a body; any other method is sent with the URL alone.
            if ("POST".equalsIgnoreCase(method)) {
                StringBuilder sb = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (sb.length() > 0) sb.append('&');
                        // URLEncoder turns spaces into '+', so {q="a b", p="1"} with UTF-8 gives
                        // "q=a+b&p=1" in the map's iteration order; a null key or value throws and
                        // the call returns null.
                        sb.append(URLEncoder.encode(e.getKey(), encoding)).append('=')
                                .append(URLEncoder.encode(e.getValue(), encoding));
                    }
                }
                byte[] body = sb.toString().getBytes(encoding);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            // Integer division keeps the class: 204 gives 2 and passes, 302 or 404 give 3 or 4 and
            // return null.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            return readText(conn.getInputStream(), encoding);
        } catch (Exception e) {
            return null;
        } finally {
            // Also runs after each return above.
            if (conn != null) conn.disconnect();
        }
    }

    public static JSONObject postJson(String url, Map<String, String> params, String encoding) {
        // The same 10000 ms applies to both connect and read.
        return postJson(url, params, encoding, 10000);
    }

    public static JSONObject postJson(String url, Map<String, String> params, String encoding, int timeoutMs) {
        String text = reqeust(url, "POST", params, encoding, timeoutMs);
        try {
            // Null text and text that is not a JSON object both give null.
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject dealResponseToJSONObject(InputStream is) {
        try {
            // Always decoded as UTF-8, whatever charset the response names.
            return new JSONObject(readText(is, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String readText(InputStream is, String encoding) throws Exception {
        return new String(readBytes(is), encoding);
    }

    /** The whole stream, which is then closed. */
    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // The stream is closed here once fully read, so callers must not use it again.
        is.close();
        return out.toByteArray();
    }
}
