// Stand-in for the AdBrix SDK's HTTP client (not served by Maven Central): runs the request that
// a d describes over HttpURLConnection on a background thread, retrying on failure.
package com.igaworks.v2.core.p.b;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class c {

    /** Receives the response body, or a() when every attempt failed. */
    public interface a {
        void a(String result);

        void a();
    }

    private final a callback;
    private int connectTimeout = 15000;
    private int retries;

    public c(a callback) {
        this.callback = callback;
    }

    /** Connect timeout in milliseconds. */
    public c d(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    /** Attempts made after the first one fails. */
    public c c(int count) {
        retries = count;
        return this;
    }

    public void a(final d request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int attempt = 0; attempt <= retries; attempt++) {
                    try {
                        callback.a(send(request));
                        return;
                    } catch (IOException e) {
                        Log.w("Adbrix_QA", "Request " + request.url + " failed: " + e.getMessage());
                    }
                }
                callback.a();
            }
        }).start();
    }

    private String send(d request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            connection.setRequestProperty("Accept", "application/json");
            if (request.method == d.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(String.valueOf(request.body).getBytes(StandardCharsets.UTF_8));
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
