/*
 * Runs JSON POSTs and file downloads on a shared cached thread pool and reports each outcome to a
 * Listener on the main thread. The code is 0 for HTTP 200, the HTTP status otherwise, or -1 on an
 * I/O failure. A POST passes the body, which stays empty unless the status was 200; a download
 * passes the target path whatever the outcome. DOWNLOADING records URLs with a download in flight,
 * and has reports them. host chooses the server from a stored override or the debug flag.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求: 在后台线程执行, 结果回到主线程. code 0 为成功, 否则为 HTTP 状态码或 -1.
 */
public final class HTTPS {
    private static final String TAG = "HTTPS";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The set is synchronized because pool threads add and remove entries while has reads it from
     * the caller's thread.
     */
    private static final Set<String> DOWNLOADING = Collections.synchronizedSet(new HashSet<String>());

    public interface Listener {
        /**
         * @param response post 为响应内容, download 为文件路径.
         */
        void onHttpResponse(int responseCode, String response);
    }

    private HTTPS() {
    }

    /**
     * 服务器地址: settings_grobot 中的 server_host, 否则测试环境 (debug) 或正式环境.
     */
    public static String host(boolean debug) {
        Context ctx = AppContexts.host();
        // A stored non-empty server_host wins over both built-in hosts, whatever debug is. Without
        // a host context the override is skipped.
        String host = ctx == null ? "" : ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE)
                .getString("server_host", "");
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return debug ? "https://staging.example" : "https://service.example";
    }

    public static boolean has(String url) {
        return DOWNLOADING.contains(url);
    }

    public static void post(final String url, final JSONObject params, final Listener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String body = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    code = conn.getResponseCode();
                    // Only 200 counts as success. A 204 or 500, for example, is reported as code
                    // 204 or 500 with an empty body, and the body is not read.
                    if (code == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        copy(conn.getInputStream(), bytes);
                        body = bytes.toString("UTF-8");
                        code = 0;
                    }
                } catch (IOException e) {
                    TLog.d(TAG, "post failed, url=" + url + ", ex=" + e);
                    code = -1;
                }
                deliver(listener, code, body);
            }
        });
    }

    public static void download(final String url, final String path, final Listener listener) {
        // The URL is marked before the task is queued, so has returns true from the moment
        // download is called until the task ends. Two downloads of the same URL share one entry,
        // and the first to finish clears it.
        DOWNLOADING.add(url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // A non-200 response never creates the file, but the path is still
                        // reported with the status code.
                        copy(conn.getInputStream(), new FileOutputStream(path));
                        code = 0;
                    }
                } catch (IOException e) {
                    TLog.d(TAG, "download failed, url=" + url + ", ex=" + e);
                    code = -1;
                }
                // The entry is removed after both success and a caught IOException, before the
                // listener is told.
                DOWNLOADING.remove(url);
                deliver(listener, code, path);
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // copy closes both streams, so the caller hands over ownership of in and out. The loop
            // stops at end of stream, when read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void deliver(final Listener listener, final int code, final String response) {
        if (listener == null) {
            return;
        }
        // Listeners always run on the main thread, never on the pool thread. A null listener means
        // the result is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onHttpResponse(code, response);
            }
        });
    }
}
