/*
 * Uploads local files one at a time on a background daemon thread and reports to an
 * OnProgressChangeListener on the main thread. upload copies the lists and loops over the paths.
 * For each index send streams the file and reads the JSON answer, then post sends the result to
 * the main looper through the Handler. Because all posts come from the one worker thread and go
 * onto one queue, every index gets its progress calls before its single success or failed call,
 * and indices are reported in order.
 */
package com.wellelia.yyc_doctor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wellelia.yyc_doctor.api.OnProgressChangeListener;
import com.wellelia.yyc_doctor.network.RequestService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Uploads local files to the image store of the server (POST RequestService.BASE_URL +
 * "/upload?name=..." with the raw bytes), one after another on a worker thread. For each index it
 * reports upDate while sending and then exactly one success or failed; all on the main thread.
 */
public class FileUploader {

    /**
     * In milliseconds; used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Buffer size for both the file read and the server answer; it also sets how often progress is
     * reported.
     */
    private static final int CHUNK = 8192;
    /**
     * PROGRESS, SUCCESS and FAILED only tell post which listener method to call.
     */
    private static final int PROGRESS = 0;
    private static final int SUCCESS = 1;
    private static final int FAILED = 2;

    private final OnProgressChangeListener listener;
    /**
     * Bound to the main looper, so the listener runs on the UI thread whichever thread calls post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context unused; the uploader needs no Android resources
     */
    public FileUploader(Context context, OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads filePaths.get(i) under the name fileNames.get(i), reporting position i.
     */
    public void upload(ArrayList<String> fileNames, ArrayList<String> filePaths) {
        // The worker reads these copies, so a caller changing its lists after the call does not
        // affect the running loop.
        final ArrayList<String> names = new ArrayList<>(fileNames);
        final ArrayList<String> paths = new ArrayList<>(filePaths);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Driven by the paths. An index without a name reports failed without a request;
                // for example, 3 paths and 2 names give failed for index 2. Names beyond the last
                // path are ignored.
                for (int i = 0; i < paths.size(); i++) {
                    String name = i < names.size() ? names.get(i) : null;
                    // The short circuit keeps send from being called with a null name.
                    boolean ok = name != null && send(name, paths.get(i), i);
                    post(ok ? SUCCESS : FAILED, 0, 0, i);
                }
            }
        }, "FileUploader");
        thread.setDaemon(true);
        thread.start();
    }

    public void uploadSingleFile(String fileName, String filePath) {
        ArrayList<String> names = new ArrayList<>();
        names.add(fileName);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(filePath);
        upload(names, paths);
    }

    private void post(final int kind, final long total, final long current, final int position) {
        // Without a listener the uploads still run, but nothing is reported.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (kind == PROGRESS) {
                    listener.upDate(total, current, position);
                } else if (kind == SUCCESS) {
                    listener.success(position);
                } else {
                    listener.failed(position);
                }
            }
        });
    }

    /**
     * Sends one file; true when the server answered {"status":1}.
     */
    private boolean send(String name, String path, int position) {
        HttpURLConnection connection = null;
        try {
            File file = new File(path);
            // A missing path or a directory returns false before any progress is posted, so that
            // index gets only failed.
            if (!file.isFile()) {
                return false;
            }
            long total = file.length();
            // The name is URL-encoded so spaces and non-ASCII characters survive in the query
            // string.
            URL url = new URL(RequestService.BASE_URL + "/upload?name=" + URLEncoder.encode(name, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Sends a Content-Length of total and streams the file without buffering all of it. If
            // the bytes written differ from total, HttpURLConnection throws, which ends in false.
            connection.setFixedLengthStreamingMode(total);
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[CHUNK];
            long current = 0;
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // With a 20000-byte file, progress is reported at 8192, 16384 and 20000.
                    current += n;
                    // UploadDialog divides by total, so an empty file reports no progress
                    post(PROGRESS, total, current, position);
                }
            } finally {
                in.close();
            }
            out.close();
            // Reading the code completes the request. Any non-2xx answer counts as failed without
            // its body being read.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            InputStream answer = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while ((n = answer.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            answer.close();
            // A missing or non-numeric status gives optInt 0 and so false. A body that is not JSON
            // throws and is caught below.
            return new JSONObject(body.toString("UTF-8")).optInt("status") == 1;
        } catch (Exception e) {
            // Any I/O, URL or JSON error ends as a failed report for this index instead of
            // stopping the loop.
            return false;
        } finally {
            if (connection != null) {
                // Runs for every outcome, so each file's connection is released before the next
                // one starts.
                connection.disconnect();
            }
        }
    }
}
