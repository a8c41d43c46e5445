package com.daltalia.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's server. The code names it https://203.0.113.10:8080; the setting hannong.server
 * (a Java system property) replaces that origin in every request.
 */
public class HanNongSite {
    public static final String SERVER = "https://203.0.113.10:8080";

    private static HanNongSite sInstance;

    public static synchronized HanNongSite getInstance() {
        if (sInstance == null) {
            sInstance = new HanNongSite();
        }
        return sInstance;
    }

    /**
     * Appends &name=value for each pair. Values are not encoded: callers encode them.
     */
    public static String generateRequestUrl(String url, String[] nameValues) {
        StringBuilder sb = new StringBuilder(url);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append('&').append(nameValues[i]).append('=').append(nameValues[i + 1]);
        }
        return sb.toString();
    }

    /** The url with the code's origin replaced by the setting hannong.server. */
    public static String toServerUrl(String url) {
        String server = System.getProperty("hannong.server", SERVER);
        if (url.startsWith(SERVER)) {
            return server + url.substring(SERVER.length());
        }
        return url;
    }

    /** GET; returns the body as UTF-8 text. */
    public String httpRequest(String url) throws IOException {
        return new String(httpBytes(url), "UTF-8");
    }

    /** GET; returns the body. */
    public byte[] httpBytes(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** POST of a file's bytes as the body; returns the reply as UTF-8 text. */
    public String httpPost(String url, File file) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode((int) file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return new String(read(conn), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    private byte[] read(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() >= 400) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
