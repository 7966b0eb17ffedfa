/*
 * Keeps an in-memory audio cache map for the currently selected cache file, starts downloads into
 * it, and saves or restores it through separate saver, loader and updater services. Requests
 * arrive as start commands or as direct calls from bound clients, and each worker service answers
 * with local broadcasts. The four inner receivers turn those answers into status changes on the
 * current map and re-broadcast them as AudioCache events for the rest of the app. A reference
 * counter keeps the service in the foreground while downloads run, and when it drops to zero the
 * map is saved if anything changed since the last completed save. Maps are also kept in a
 * process-wide static registry keyed by cache file name, so the service can find a map again when
 * it switches cache files or is created anew.
 */
package com.dalvaza.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements AudioCacheController, whose setStatusListener lets one in-process observer
 * receive the same status changes that are broadcast.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Time of the most recent change to the current map, such as a status change, a merge or a
     * finished load; isSaveNeeded compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that completed, not its finish time, so changes made
     * while that save was running still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Set when a save is launched and copied into lastSaveTime only if the saver later reports
     * SAVED for the same name.
     */
    private long savingStartTime;
    /**
     * Cache file name of the save in flight, or empty when none is running; a second save of the
     * same name is ignored until the saver answers.
     */
    private String savingFileName;
    /**
     * Cache file name of the load in flight, or empty; used the same way to drop duplicate loads
     * and to match the loader's answers.
     */
    private String loadingFileName;
    /**
     * Cache file name that currentCache belongs to. SAVE_CACHE and LOAD_CACHE fall back to it when
     * no name is given, and download broadcasts carrying this name are treated as belonging to the
     * current map.
     */
    String currentFileName = "";
    /**
     * Name of a load to run once the current save ends; any saver outcome for the running save
     * starts it and clears it, and a direct startLoad of the same name clears it too.
     */
    private String pendingLoadFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Turns the map's own deletion results into DELETED or ERROR broadcasts; it is attached again
     * to every registered map this service adopts.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String filePath, boolean success)
        {
            if (success) broadcastDeleted(key, filePath);
            else broadcastFileError(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Returning true asks the system to call onRebind, rather than onBind again, when clients bind
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates itself.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Created at construction with the delete listener; onCreate replaces it only when it is null
     * or the shared EMPTY map, and then attaches the status listener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the first registerMap call; as a static field it is shared by every instance in
     * the process and still holds its maps after onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys whose download this service started or saw begin; set to null rather than left empty
     * once the last key is removed.
     */
    private Set<String> downloadingUrls;
    /**
     * Number of reasons to stay in the foreground: raised once for each startDownload that gets
     * past the already-running check, lowered on each early exit and on each finished, cancelled
     * or failed download that is followed here, and never left below zero.
     */
    private int foregroundCount;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Replaced, not added to, by each setStatusListener call; stays null until one is given.
     */
    private AudioCacheController.StatusListener listener;  // Optional status listener

    /**
     * Installed on the current map. It stamps lastChangeTime first so the next save check sees the
     * change, then broadcasts the change, then forwards it to the optional listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener()
    {
        @Override
        public final void onStatusChange(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // Notify listener if set
            if (listener != null) {
                listener.onStatusChange(key, status);
            }
        }
    };

    @Override
    public void setStatusListener(AudioCacheController.StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed before any receiver below is registered and before any event can be sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel id matches the one given to
        // the notification builder, and low importance keeps download notifications silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Secret visibility keeps the download notification off the lock screen; badges,
            // lights and vibration are turned off as well.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // The status listener must be attached before any download or load updates the map, or
        // those changes would neither be broadcast nor stamp lastChangeTime.
        currentCache.statusListener = statusListener;

        // Receives the downloader's start, progress and outcome events; each receiver field is
        // filled and registered only while it is still null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is listed there, so
            // adding DEFAULT lets broadcasts that carry it reach this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Receives saver outcomes; savingFileName starts empty so the first save of any name goes
        // ahead.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Receives loader outcomes, including FILE_NOT_FOUND; loadingFileName starts empty so the
        // first load of any name goes ahead.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Receives updater outcomes, which concern downloads recorded into a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM need nothing beyond the service running, which the start request
        // itself already ensures.
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do here.
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file name; if that is empty too,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when some change happened after the start of
            // the last completed save; without it the map is saved anyway.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; startLoad then ignores an empty name and a name that is
            // already being loaded.
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
                filename = currentFileName;
            }
            startLoad(filename);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            // Overwrite only decides whether an existing cached file is reused; the autoplay flag
            // and PendingIntent are handed through to the downloader.
            String uriString = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            startDownload(uriString, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String uriString = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCachedFile(uriString);
        }
        // Not sticky: if the process is killed, the system recreates the service only when new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call raises the counter; startForeground with the same notification id replaces the
     * shown notification, so parallel downloads share a single one.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counterpart of showForegroundNotification. Only when the last reason is gone is the map
     * saved and the notification removed, so one download ending while another runs keeps the
     * service in the foreground. Clamping at zero keeps an extra decrement from carrying over to
     * the next download.
     */
    private void hideForegroundNotification()
    {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under the current name only when isSaveNeeded holds; an empty current
     * name makes startSave do nothing.
     */
    private void saveIfChanged()
    {
        if (isSaveNeeded()) {
            startSave(currentFileName, currentCache);
        }
    }

    final void saveCache(String filename)
    {
        startSave(filename, currentCache);
    }

    /**
     * Needs a non-empty name and a map; a save already running for the same name turns this into a
     * no-op. The map is registered under the name before the saver starts, and the start time is
     * kept so a later SAVED marks every change made up to that moment as saved.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                saveIntent.putExtra("com.example.player.extra.FILENAME", filename);
                savingFileName = filename;
                savingStartTime = System.currentTimeMillis();
                // Started as a foreground service, which Android O and later require for a service
                // started while the app may be in the background.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Ignores an empty name and a name already being loaded; loadingFileName is cleared again by
     * the loader receiver when the load ends.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0) {
                if (!filename.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.player.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loadIntent);

                // Invalidate pending requests for the same file
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry and an empty or null name is ignored. Example: registerMap("a",
     * m) followed by registerMap("a", null) leaves findMap("a") returning null.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name and before anything has been registered.
     */
    public static AudioCacheMap findMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Makes the map registered under filename the current one. Without a registered map, a fresh
     * empty map is made current, registered under the name, and a load for that name is started.
     * With one, it is rebound to this service's listeners and, when merge is set, the previous
     * current map's entries are merged into it. currentFileName follows in both cases.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap associatedMap = findMap(filename);
        if (associatedMap == null) {
            // Create a new empty map
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            currentCache.statusListener = statusListener;

            // Register it
            registerMap(filename, currentCache);

            // Initiate loading
            startLoad(filename);
        } else {
            associatedMap.deleteListener = mapDeleteListener;
            associatedMap.statusListener = statusListener;

            if (merge) {
                // A map is never merged into itself.
                if (currentCache != null && associatedMap != currentCache) {
                    associatedMap.mergeFrom(currentCache);
                }
            }

            currentCache = associatedMap;
        }
        currentFileName = filename;
    }

    /**
     * Example: a save starts at 100 and a status changes at 150; when SAVED arrives lastSaveTime
     * becomes 100, and 150 > 100 keeps a save pending.
     */
    private boolean isSaveNeeded()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set ignores duplicates, so tracking a key that is already tracked changes nothing.
     */
    private void trackDownload(String uriString)
    {
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(uriString);
    }

    /**
     * False for a null key and while no download is tracked.
     */
    final boolean isDownloading(String uriString)
    {
        return downloadingUrls != null && uriString != null && downloadingUrls.contains(uriString);
    }

    /**
     * Plain download: reuses a cached file when present, with no autoplay.
     */
    public final boolean enqueueDownload(String uriString)
    {
        return startDownload(uriString, false, false, null);
    }

    /**
     * Created lazily and reused, so every later notification starts from the title, icon and flags
     * set here plus whatever text and progress were applied last.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the download is already running, when the file is already cached, or when
     * a new download was started; returns false for a missing key or map and when there is no
     * network.
     */
    public final boolean startDownload(String uriString, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // Checked before the counter is raised, so a repeated request for the same key leaves no
        // extra foreground reference.
        if (isDownloading(uriString)) {
            return true;
        }

        // Show service in foreground while downloading.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // From here on, every early return must call hideForegroundNotification to undo this
        // increment.
        showForegroundNotification(notification);

        // 1. Critical fields empty?
        if (null == currentCache || null == uriString || 0 >= uriString.length()) {
            hideForegroundNotification();
            return false;
        }

        // 2. If not overwriting and if the file is available in cache, send a message and finish.
        if (!overwrite && currentCache.isCached(uriString)) {
            // A cache entry whose file has gone missing falls through and is downloaded again.
            String path = currentCache.getFilePath(uriString);
            // Make sure the file is still there, before sending the message.
            File file = new File(path);
            if (file.exists()) {
                currentCache.setStatus(uriString, CacheItem.Status.READY);
                broadcastAlreadyCached(uriString, path);
                hideForegroundNotification();
                return true;
            }
        }

        // 3. Is network available ?
        if (!NetworkChecker.isNetworkAvailable()) {
            hideForegroundNotification();
            return false;
        }

        // 4. Start download
        currentCache.setStatus(uriString, CacheItem.Status.QUEUED);

        // Create the cache directory if it does not exist yet
        File file = new File(currentCache.getDirectory());
        // Creates any missing parent directories as well; an existing directory is left as it is.
        file.mkdirs();

        // Register the download path for the item
        String downloadPath = currentCache.createDownloadPath(uriString);
        // The path is stored on the item first so that the TO_PATH extra below can read it back
        // from the map.
        currentCache.setPath(uriString, downloadPath);

        // Prepare file download
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        // AUDIO_CACHE_FILENAME tags the request with the cache file it was made for; the download
        // receiver compares it with currentFileName to tell whether an answer belongs to the
        // current map.
        downloadIntent.putExtra("com.example.player.extra.FROM_URI", uriString);
        downloadIntent.putExtra("com.example.player.extra.TO_PATH", currentCache.getFilePath(uriString));
        downloadIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
        downloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

        if (null != autoPlayIntent) {
            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // Always false here: the caller's overwrite flag only controls the cached-file shortcut
        // above.
        downloadIntent.putExtra("com.example.player.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
        unacceptableMimeTypeList.add("text/html");

        // We do not want the web to return an html page instead of an audio file
        downloadIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypeList);

        startService(downloadIntent);

        // Tracked only after the downloader is started; the counter raised above stays raised
        // until a DOWNLOADED, CANCELLED or ERROR event for this key lowers it.
        trackDownload(uriString);

        return true;
    }

    /**
     * Returns false when there is no map, no key, no network or no cached entry, and true
     * otherwise, even when the deletion then runs asynchronously and fails; that failure is
     * reported by an ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uriString)
    {
        // 1rst test: Critical fields empty ?
        // No network ?
        // Not cached ?
        if (null == currentCache || null == uriString || 0 >= uriString.length()
                || !NetworkChecker.isNetworkAvailable()
                || !currentCache.isCached(uriString)) {
            return false;
        }

        // 2nd test: No path or already deleted
        final String path = currentCache.getFilePath(uriString);
        // An entry with an empty path is left untouched but still reported as true.
        if (null != path && 0 < path.length()) {
            File file = new File(path);
            // A file that is already gone needs no deletion: the entry is just deselected and
            // marked ready, with no DELETED broadcast.
            if (!file.exists()) {
                currentCache.setFlag(uriString, false); // Deselect, no file here.
                currentCache.setStatus(uriString, CacheItem.Status.READY);
            }
            else {
                // The deletion runs in FileDeleteTask; its callback changes the entry only on
                // success.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean result) {
                        if (result)
                        {
                            currentCache.setFlag(uriString, false); // Deselect, no file here.
                            currentCache.setStatus(uriString, CacheItem.Status.READY);
                            broadcastDeleted(uriString, path);
                        }
                        else
                            broadcastFileError(uriString, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
        }

        return true;
    }

    /**
     * This accessor and the ones below fall back to empty strings, false, an empty item or no
     * action once onDestroy has cleared currentCache.
     */
    public final String getCacheDirectory()
    {
        return null != currentCache ? currentCache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(final String uriString)
    {
        return null != currentCache ? currentCache.getItem(uriString)
                                    : CacheItem.empty();
    }

    public final boolean isTracked(String uriString)
    {
        return null != currentCache ? currentCache.hasItem(uriString) : false;
    }

    public final boolean isCached(String uriString)
    {
        return null != currentCache ? currentCache.isCached(uriString) : false;
    }

    public final void setCacheFlag(String uriString, boolean value)
    {
        if (null != currentCache) currentCache.setFlag(uriString, value);
    }

    public final void setItemSize(String uriString, int size)
    {
        if (null != currentCache) currentCache.setSize(uriString, size);
    }

    public final void setItemStatus(String uriString, CacheItem.Status value)
    {
        if (null != currentCache) currentCache.setStatus(uriString, value);
    }

    public final void setItemSizeAndStatus(String uriString, int size, CacheItem.Status value)
    {
        if (null != currentCache) currentCache.setSizeAndStatus(uriString, size, value);
    }

    public final String getCachedPath(String uriString)
    {
        return null != currentCache ? currentCache.getFilePath(uriString) : "";
    }

    public final String getDownloadPath(String uriString)
    {
        return null != currentCache ? currentCache.getDownloadPath(uriString) : "";
    }

    /**
     * Receivers are unregistered first, so no later event reaches this instance. The pending save
     * runs next, while currentCache is still set, and only then are the map's listeners cleared,
     * because the map can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles downloader events. An event belongs to the current map when its request carried the
     * current cache file name or the key is an item of the current map. A DOWNLOADED event for
     * another cache file is also passed to the updater so that file records the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Downloads started for a different cache file still report the file name they were
            // started with.
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update the currentCache to indicate that file download has started
                String uriString = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // DOWNLOADING also tracks the key, so a download for an item of the current map is
                // followed here even when it was started under another cache file.
                if (uriString != null && uriString.length() > 0 && (
                        isCurrentFile || currentCache.hasItem(uriString))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    currentCache.setStatus(uriString, CacheItem.Status.DOWNLOADING);
                    trackDownload(uriString);
                    broadcastDownloading(uriString, path);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedFileUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (downloadedFileUri != null && downloadedFileUri.length() > 0 && (
                        isCurrentFile || currentCache.hasItem(downloadedFileUri))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    currentCache.setFlag(downloadedFileUri, true); // Select item as file here!
                    currentCache.setStatus(downloadedFileUri, CacheItem.Status.DOWNLOADED);

                    // Autoplay fires before the DOWNLOADED broadcast; a cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (null != autoPlayIntent) {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Nothing to do here !?
                            }
                        }
                    }

                    // Evaluated before the key is removed, since isDownloading would be false
                    // afterwards; only such downloads hold a foreground reference to release.
                    boolean wasDownloading = isCurrentFile || isDownloading(downloadedFileUri);
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(downloadedFileUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null; // Release the empty set
                        }
                    }
                    broadcastDownloaded(downloadedFileUri, path);
                    // Same release as hideForegroundNotification: once the last followed download
                    // ends, the map is saved and the notification removed.
                    if (wasDownloading) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // File has been downloaded to cache, save it.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the block above already handled the key, so the other cache file
                // also records the finished download; a null or empty file name is ignored by
                // updateCacheList.
                if (!isCurrentFile) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    updateCacheList(filename, downloadedFileUri, path, intent);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download progress
                String downloadingFileUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (downloadingFileUri != null && downloadingFileUri.length() > 0 && (
                        isCurrentFile || currentCache.hasItem(downloadingFileUri))) {
                    long readBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);

                    String currentFilePath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    // Example: a TO_PATH of /x/cache/a.mp3 shows a.mp3; a path with no slash or
                    // backslash is shown whole, and a missing path shows no text.
                    String fileName = "";
                    if (currentFilePath != null) {
                        int indexSlash = currentFilePath.lastIndexOf('/');
                        if (indexSlash < 0) {
                            indexSlash = currentFilePath.lastIndexOf('\\');
                        }
                        if (indexSlash >= 0) {
                            fileName = currentFilePath.substring(indexSlash + 1);
                        } else {
                            fileName = currentFilePath;
                        }
                    }

                    // Posted under the foreground notification id, so it updates the shown
                    // notification instead of adding one; the byte counts are narrowed to int for
                    // the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) readBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (cancelledFileUri != null && cancelledFileUri.length() > 0 && (
                        isCurrentFile || currentCache.hasItem(cancelledFileUri))) {
                    // The status changes for any matching key, but a foreground reference is
                    // released only for downloads this service is following.
                    currentCache.setStatus(cancelledFileUri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isDownloading(cancelledFileUri)) { // Ignore other file's cancel event
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(cancelledFileUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null; // Release the empty set
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String failedFileUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (failedFileUri != null && failedFileUri.length() > 0 && (
                        isCurrentFile || currentCache.hasItem(failedFileUri))) {
                    // Without a message, a generic ERROR broadcast with an empty FILE extra is
                    // sent instead.
                    currentCache.setStatus(failedFileUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastFileError(failedFileUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(failedFileUri)) { // Ignore other download's error event
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(failedFileUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null; // Release the empty set
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Only answers for the save in flight count; an answer naming any other file is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save's start time, not the current time, becomes lastSaveTime, so
                    // changes made while it ran still count as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // Every outcome ends the save and starts the deferred load, so a load queued
                    // behind a save still runs when the save is cancelled or fails.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each broadcast below goes through LocalBroadcastManager, so only receivers inside this
     * process see it, and each carries the DEFAULT category.
     */
    final void broadcastSaved(String filename)
    {
        // This notifies any interested service that AudioCacheSaver has finished.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void broadcastDownloading(String cacheKey, String filePath)
    {
        // This notifies any interested service that download has started.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FROM_URI", cacheKey);
        notificationIntent.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void broadcastDownloaded(String cacheKey, String filePath)
    {
        // This notifies any interested service that downloading has succeeded.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FROM_URI", cacheKey);
        notificationIntent.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    private void broadcastAlreadyCached(String cacheKey, String filePath)
    {
        // This notifies any interested service that downloading was skipped because the file is already cached.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FROM_URI", cacheKey);
        notificationIntent.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void broadcastLoaded(String filename)
    {
        // This notifies any interested service that AudioCacheLoader has completed.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void broadcastCancelled(String filename)
    {
        // This notifies any interested service that some operation has been cancelled
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void broadcastDeleted(String cacheKey, String filePath)
    {
        // This notifies any interested service that a cached file has been deleted.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FROM_URI", cacheKey);
        notificationIntent.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Generic failure: the FILE extra is empty and no message is attached.
     */
    final void broadcastError()
    {
        // This notifies any interested service that an operation has failed.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.FILE", "");
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers tell the two apart by a non-empty
     * FILE and the ERROR_MESSAGE extra.
     */
    final void broadcastFileError(String cacheKey, String errorMessage)
    {
        // This notifies any interested service that an operation on a file has failed.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        notificationIntent.putExtra("com.example.player.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * The status travels as its enum name, which Status.valueOf turns back into the constant.
     */
    final void broadcastStatusChange(String cacheKey, CacheItem.Status status)
    {
        // This notifies any interested service that the status of a cache element has changed
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.example.player.extra.STATUS", status.name());
        notificationIntent.putExtra("com.example.player.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Receives broadcasts from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles loader events. A plain load of the current file switches to its map; a
         * merge-and-delete load folds a registered map into the current one and removes its file.
         * Cancellations and errors count only for the load in flight.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose content is folded into the current map
                    // and whose file is then removed, rather than a load that selects a cache
                    // file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The current file's own name is excluded, since this branch deletes the
                        // named file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // Only a map registered under the loaded name can be merged; otherwise
                            // nothing changes and no LOADED is broadcast.
                            AudioCacheMap associatedCache = findMap(filename);
                            if (associatedCache != null) {
                                if (associatedCache != null) {
                                    associatedCache.deleteListener = mapDeleteListener;
                                    associatedCache.statusListener = statusListener;
                                    if (associatedCache != currentCache && currentCache != null) {
                                        associatedCache.mergeFrom(currentCache);
                                    }
                                    // The merged map becomes current and is registered under the
                                    // current file name, so the current name now resolves to the
                                    // merged content.
                                    currentCache = associatedCache;
                                    registerMap(currentFileName, currentCache);
                                }

                                // The loaded file lives in the app's private file storage; it is
                                // deleted asynchronously and only a failure is reported.
                                File mapFile = getFileStreamPath(filename);
                                final String mapPath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            if (!result) {
                                                broadcastFileError(mapPath, getString(R.string.unable_to_delete_file, mapPath));
                                            }
                                        }
                                    }).execute(mapPath);
                                }
                                // The name is also recorded as not found in preferences and
                                // removed from the registry.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Counts as a change, so the merged map is saved under the current
                            // name at the next save check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load of the current file switches to its registered map, merging
                        // in what the previous map collected meanwhile; a load for another name
                        // only reports completion and leaves the current map alone.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // Cancellations count only for the load in flight.
            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // In merge mode a missing file is only recorded; otherwise an error is reported for
            // the load in flight.
            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are ignored.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles updater events, which are keyed by KEY rather than by cache file name. SAVED
         * always re-broadcasts as DOWNLOADED; a key still tracked here is also untracked and its
         * foreground reference released, as for a finished download.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriString = intent.getStringExtra("com.example.player.extra.KEY");
                if (null == uriString || 0 >= uriString.length()) {
                    return;
                }

                String filePath = intent.getStringExtra("com.example.player.extra.PATH");

                if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                    if (null != autoPlayIntent) {
                        try
                        {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Nothing to do here !?
                        }
                    }
                }

                if (isDownloading(uriString)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(uriString);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null; // Release the empty set
                        }
                    }
                    broadcastDownloaded(uriString, filePath);
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // File has been downloaded to cache, save it.
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uriString, filePath);
                }
            }

            if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only release the reference for tracked keys and send no
                // broadcast of their own.
                String uriString = intent.getStringExtra("com.example.player.extra.KEY");
                if (uriString != null && uriString.length() > 0 && isDownloading(uriString)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(uriString);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null; // Release the empty set
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.example.player.extra.KEY");
                if (uriString != null && uriString.length() > 0 && isDownloading(uriString)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(uriString);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null; // Release the empty set
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Asks AudioCacheUpdater to record a download made for another cache file
    private void updateCacheList(String cacheFileName, String key, String path, Intent sourceIntent)
    {
        // Cache file name, key and path must all be non-empty; otherwise nothing is sent.
        if (cacheFileName != null && !cacheFileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // The downloader's extras, including any autoplay ones, are copied first and
                    // the three values are set afterwards, so they replace any copied values with
                    // the same names.
                    if (sourceIntent != null) {
                        updateIntent.putExtras(sourceIntent.getExtras());
                    }
                    updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    updateIntent.putExtra("com.example.player.extra.KEY", key);
                    updateIntent.putExtra("com.example.player.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the file name as true in the service's private preferences, and
     * apply writes it to disk in the background. Example: the name c1 sets the key notfound_c1.
     */
    private static void markFileNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences state = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor ed = state.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

}
