package com.wellelia.yyc_doctor.network;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.yyc_doctor.api.OnRespondListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the app's API requests: POST BASE_URL + url with the params form-encoded (UTF-8) on a
 * worker thread, then hands the JSON object answer to the listener on the main thread together
 * with the very url string passed in. A failed connection, a non-2xx answer or a body that is not
 * a JSON object ends in onFailed.
 */
public class RequestService {

    /**
     * The API base, the one setting of the network layer.
     */
    public static String BASE_URL = "http://127.0.0.1:8093";

    private static final int TIMEOUT = 15000;

    private static RequestService instance = new RequestService();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RequestService");
            thread.setDaemon(true);
            return thread;
        }
    });

    private RequestService() {
    }

    public static RequestService getInstance() {
        return instance;
    }

    /**
     * Returns at once; may be called from any thread.
     *
     * @param params form fields, may be null
     * @param url    path below BASE_URL, may carry a query string or be ""
     */
    public void request(final HashMap<String, String> params, final String url, final OnRespondListener listener) {
        final String base = BASE_URL;
        final HashMap<String, String> copy = params == null ? null : new HashMap<>(params);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                try {
                    response = post(base + url, copy);
                } catch (IOException | JSONException | RuntimeException e) {
                    response = null;
                }
                deliver(response, url, listener);
            }
        });
    }

    private void deliver(final JSONObject response, final String url, final OnRespondListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    listener.onSuccess(response, url);
                } else {
                    listener.onFailed(url);
                }
            }
        });
    }

    private static JSONObject post(String address, HashMap<String, String> params) throws IOException, JSONException {
        byte[] body = encode(params).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(escape(address)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            String text = read(connection.getInputStream());
            Object value = new org.json.JSONTokener(text).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Percent-encodes (UTF-8) the characters a request line cannot carry as they are, such as the
     * Chinese user name in the Rong token query.
     */
    static String escape(String address) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c > ' ' && c < 0x7f) {
                builder.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < address.length() ? i + 2 : i + 1;
                for (byte b : address.substring(i, end).getBytes("UTF-8")) {
                    builder.append('%').append(String.format("%02X", b & 0xff));
                }
                i = end - 1;
            }
        }
        return builder.toString();
    }

    private static String encode(HashMap<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
