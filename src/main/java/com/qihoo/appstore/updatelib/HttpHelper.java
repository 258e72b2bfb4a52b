/*
 * Provides three HTTP helpers built on HttpURLConnection. Each opens its connection through
 * open(), which sets a 20-second connect timeout and a 20-second read timeout. The first get
 * returns the body as UTF-8 text, or null for any status other than 200. The second get streams
 * the body into a file, reports progress, and throws on any status other than 200. getReslUrl
 * sends a HEAD request without following redirects and returns the Location target. All three
 * disconnect in a finally block, whether they succeed or fail.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpHelper {

    /**
     * 20 * 1000 ms is 20 seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 20 * 1000;

    /**
     * cur is the number of bytes copied so far. total is the value copy was given, which is the
     * content length, or -1 when that length is unknown.
     */
    interface ProgressListener {
        void onProgressChanged(long cur, long total);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    // 返回响应内容, 不是200时返回null
    static String get(Context context, String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // Redirects to the same protocol are followed by default, so a redirected request that
            // ends in 200 still returns its body here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(connection.getInputStream(), body, -1, null);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // 下载到file, 返回file的路径
    static String get(Context context, String url, File file, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Unlike the text get, a failed download throws, so the caller cannot mistake it
                // for an empty file.
                throw new IOException("HTTP " + code + " for " + url);
            }
            // Creates the update directory if it is missing. If that fails, the FileOutputStream
            // on the next line throws.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // getContentLength() is -1 when the server sends no length. NotificationHelper
                // treats such a total as unknown and shows an indeterminate bar.
                copy(connection.getInputStream(), out, connection.getContentLength(), listener);
            }
            return file.getPath();
        } finally {
            connection.disconnect();
        }
    }

    // 跳转后的真实地址
    static String getReslUrl(Context context, String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // This must be set before getResponseCode, so that the 3xx answer itself is returned
            // rather than its target.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 == 3 && location != null) {
                return new URL(new URL(url), location).toString();
            }
            // When there is no redirect, or no Location header, the address is returned unchanged.
            return url;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in 8192-byte chunks and closes only the input stream. The caller owns the output
     * stream: the file is closed by try-with-resources, and ByteArrayOutputStream needs no
     * closing.
     */
    private static void copy(InputStream in, OutputStream out, long total,
            ProgressListener listener) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long cur = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                cur += n;
                if (listener != null) {
                    // Called after every chunk. A 20000-byte body reports 8192, then 16384, then
                    // 20000.
                    listener.onProgressChanged(cur, total);
                }
            }
        } finally {
            in.close();
        }
    }
}
