/*
 * Loads a cache file on the service's worker thread. The intent names the file, which is read into
 * a new map with the service's default size and registered with AudioCacheService under that name.
 * A local broadcast then reports whether the file loaded, was not found or failed, carrying the
 * file name and the request's merge-and-delete flag.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        Intent notificationIntent = new Intent();
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FILENAME", filename);
        notificationIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        try {
            // The map is registered only once the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.registerMap(filename, readMap(this, filename));
            notificationIntent.setAction("com.example.player.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // This is caught before IOException, its superclass, so a missing file gets its own
            // action.
            notificationIntent.setAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            notificationIntent.setAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }
}
