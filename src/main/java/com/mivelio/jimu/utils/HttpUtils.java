/*
 * Builds a form body from the map, POSTs it with HttpURLConnection and reads the whole reply as
 * text in the same charset; any exception along the way ends in the empty string, so callers get
 * either the body or "".
 */
package com.mivelio.jimu.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = "---HttpUtils";

    /**
     * Posts params form-encoded and returns the response body; on any failure logs it and returns
     * "", which the callers' JSON parsing turns into their error path.
     */
    public static String submitPostData(String strUrl, Map<String, String> params, String encode) {
        try {
            StringBuilder body = new StringBuilder();
            // Keys go in as given and only values are URL-encoded. With {a: "x y", b: "1"} in that
            // iteration order the body is a=x+y&b=1, and an empty map sends an empty body.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
            // Five seconds each to connect and to read; going past either throws, which ends in
            // the empty answer.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(encode));
            out.close();
            // A non-2xx status makes getInputStream throw, so an error reply also becomes ""
            // rather than its body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString(encode);
        } catch (Exception e) {
            Log.e(TAG, "submitPostData " + strUrl + " failed: " + e);
            return "";
        }
    }
}
