/*
 * Saves a cache map on the service's worker thread. The intent names a file, and the map
 * registered under that name in AudioCacheService is written to the app's private file of that
 * name; a local broadcast with the file name reports saved or error. The service stays in the
 * foreground with a notification while it works. AudioCacheUpdater reuses writeMap and
 * createNotification.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered for a file name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Foreground comes first, so the notification shows for the whole write.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        Intent notificationIntent = new Intent();
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FILENAME", filename);
        try {
            writeMap(this, filename, AudioCacheService.findMap(filename));
            notificationIntent.setAction("com.example.player.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            notificationIntent.setAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
        stopForeground(true);
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // A missing registered map throws, so onHandleIntent broadcasts ERROR instead of writing a
        // file.
        if (map == null) {
            throw new IOException("No cache map for " + filename);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    // The notification that a worker service shows while it works in the foreground.
    static Notification createNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
