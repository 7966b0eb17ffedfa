/*
 * Downloads one URL per intent to a given path on the service's worker thread. It broadcasts
 * DOWNLOADING first, then fails on a non-2xx response or on a content type in the request's
 * unacceptable list. It streams the body to the file with PROGRESS broadcasts at most every half
 * second, and ends with DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes the request's URI,
 * path, cache file name and autoplay fields. The cancelled flag, set when the service is
 * destroyed, is checked before each read; a cancelled or failed download deletes its file.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a file over HTTP and reports its start, progress and end through local broadcasts.
 */
public class FileDownloader extends IntentService
{
    /**
     * This is volatile because onDestroy writes it on the main thread while the worker thread
     * reads it.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // The running read loop sees this before its next read and stops.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uriString = intent.getStringExtra("com.example.player.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.player.extra.TO_PATH"));
        List<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // This is sent before connecting, so ERROR can follow it when the connection fails.
        localBroadcastManager.sendBroadcast(createBroadcast("com.example.player.FileDownloader.broadcast.DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            String acceptHeader = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Only 2xx passes: 206 / 100 is 2, while 304 gives 3 and -1 gives 0, and both of those
            // are errors.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
                // lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
            }

            // This stays -1 when the length is unknown and is sent as it is.
            long totalBytes = connection.getContentLengthLong();
            long readBytes = 0;
            // Starting at 0 makes the first chunk always send progress.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    readBytes += count;
                    long now = System.currentTimeMillis();
                    // Example: chunks at 1000, 1300 and 1550 ms send progress at 1000 and 1550
                    // only.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = createBroadcast("com.example.player.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.example.player.extra.PROGRESS_BYTES", readBytes);
                        progressIntent.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // A cancel that lands after the last read still deletes the finished file and reports
            // CANCELLED.
            if (cancelled) {
                file.delete();
                localBroadcastManager.sendBroadcast(createBroadcast("com.example.player.FileDownloader.broadcast.CANCELLED", intent));
            } else {
                localBroadcastManager.sendBroadcast(createBroadcast("com.example.player.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            Intent errorIntent = createBroadcast("com.example.player.FileDownloader.broadcast.ERROR", intent);
            // Example message: "java.io.IOException: HTTP 404 Not Found".
            errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", e.toString());
            localBroadcastManager.sendBroadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast that echoes the request's fields.
    private static Intent createBroadcast(String action, Intent request)
    {
        // The autoplay flag defaults to false, and the pending intent passes on as it was, null
        // included.
        Intent notificationIntent = new Intent(action);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FROM_URI", request.getStringExtra("com.example.player.extra.FROM_URI"));
        notificationIntent.putExtra("com.example.player.extra.TO_PATH", request.getStringExtra("com.example.player.extra.TO_PATH"));
        notificationIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME"));
        notificationIntent.putExtra("com.example.player.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        PendingIntent autoPlayIntent = request.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
        notificationIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
        return notificationIntent;
    }
}
