/*
 * Records a finished download in the cache file named by the intent. It uses the map registered in
 * AudioCacheService, or else reads the file, or starts an empty map when there is no file, then
 * marks the key downloaded at the given path and writes the map back. A local broadcast carrying
 * the key reports saved, with the path, autoplay flag and pending intent copied from the request,
 * or reports error. The saver's notification keeps the service in the foreground meanwhile.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of another cache file than the current one, and saves it.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions return at once, with no foreground and no broadcast.
        if (!"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        Intent notificationIntent = new Intent();
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.KEY", key);
        try {
            // A registered map is changed in place, so anything holding it sees the new item.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the download starts a new map.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            // Status is set last, so its listener sees the path and flag already set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            notificationIntent.setAction("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            notificationIntent.putExtra("com.example.player.extra.PATH", path);
            notificationIntent.putExtra("com.example.player.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            notificationIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
        } catch (IOException e) {
            notificationIntent.setAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
        stopForeground(true);
    }
}
