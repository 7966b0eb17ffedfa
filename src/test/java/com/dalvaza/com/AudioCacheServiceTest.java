package com.dalvaza.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioCacheService against a local HTTP server and real files; Robolectric does not run
 * started services on its own, so runNext() does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes the service uses for its broadcasts and extras; names built from them must match
     * exactly.
     */
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    /**
     * Only compared byte for byte with the cached file; its length, 20, is also the expected
     * progress maximum.
     */
    private static final byte[] AUDIO = "ID3 not quite an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private Broadcasts broadcasts;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; base uses the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /page answers HTML as text/html, /missing answers 404 with no body, anything else
            // answers AUDIO as audio/mpeg.
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.startsWith("/missing")) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registered before any service starts so no awaited broadcast is missed.
        broadcasts = Broadcasts.listen(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE",
                "com.example.player.AudioCacheSaver.broadcast.SAVED", "com.example.player.FileDownloader.broadcast.DOWNLOADED");
    }

    @After
    public void stopAll()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        if (controller != null && controller.get().localBroadcastManager != null) {
            controller.destroy();
        }
        server.stop(0);
    }

    private static Intent action(String name)
    {
        return new Intent("com.example.player.AudioCache.action." + name);
    }

    private AudioCacheService start(Intent intent)
    {
        // Start id 1; later onStartCommand() calls in the tests pass 2, 3, 4 so each counts as a
        // new start.
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        AudioCacheService service = start(action("START"));
        // Binding needs a started service; the binder hands back the service itself.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** The intent of the next service that was started of the class, or null. */
    private Intent nextStarted(Class<?> serviceClass)
    {
        Intent intent;
        // getNextStartedService() removes each intent it returns, so intents of other classes
        // passed over here are lost to later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) return intent;
        }
        return null;
    }

    /** Runs the next service that was started of the class, as Android would, and returns its intent. */
    private Intent runNext(Class<? extends android.app.Service> serviceClass)
    {
        Intent intent = nextStarted(serviceClass);
        assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        return intent;
    }

    private String download(AudioCacheService service, String uri)
    {
        // Only queues the transfer; nothing happens until runNext() runs FileDownloader.
        service.enqueueDownload(uri);
        runNext(FileDownloader.class);
        broadcasts.await(BROADCAST + "DOWNLOADED");
        return service.getCachedPath(uri);
    }

    private PendingIntent autoPlayIntent()
    {
        // Same action and request code each call, so every call yields a matching PendingIntent;
        // autoPlayed() looks for its broadcast.
        return PendingIntent.getBroadcast(app, 0, new Intent("com.dalvaza.com.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoPlayed()
    {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalvaza.com.test.AUTOPLAY".equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() throws Exception
    {
        String uri = base + "/song.mp3";
        Intent download = action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent());
        AudioCacheService service = start(download);
        // The progress notification, as it stands once the service has had the progress broadcast.
        Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                progress[0] = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter);
        runNext(FileDownloader.class);
        broadcasts.await(BROADCAST + "DOWNLOADING");
        broadcasts.await(BROADCAST + "DOWNLOADED");

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flag);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(uri)).toPath()));
        assertTrue(autoPlayed());
        // AUDIO is 20 bytes, so the progress maximum is 20.
        assertEquals(AUDIO.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Asked again while cached: no new transfer.
        service.onStartCommand(download, 0, 2);
        assertEquals(uri, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // Null here means no FileDownloader was started for the repeat.
        assertNull(nextStarted(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAPageOrAnHttpErrorEndsInError()
    {
        AudioCacheService service = bind();
        for (String path : Arrays.asList("/page.mp3", "/missing.mp3")) {
            String uri = base + path;
            // Started through the binder rather than an intent; runNext() below gets the request
            // the service made.
            service.startDownload(uri, false, false, null);
            Intent request = runNext(FileDownloader.class);
            String message = broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The message names the content type for the page and the status code for the missing
            // file.
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            // No file is left at the target path after either failure.
            assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception
    {
        AudioCacheService service = bind();
        String uri = base + "/delete.mp3";
        String path = download(service, uri);
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting keeps the item tracked, reset to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);

        // A file that can't be deleted: a folder that isn't empty stands at its path.
        String stuckUri = base + "/stuck.mp3";
        File stuck = new File(download(service, stuckUri));
        assertTrue(stuck.delete() && new File(stuck, "inside").mkdirs());
        // The call returns true; the failure comes only as an ERROR broadcast, and the item stays
        // cached.
        assertTrue(service.deleteCachedFile(stuckUri));
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(stuckUri));
    }

    @Test
    public void saveCacheWritesTheMapWhenAskedAndWhenDestroyed() throws Exception
    {
        AudioCacheService service = bind();
        service.setItemSizeAndStatus(base + "/saved.mp3", 3, CacheItem.Status.READY);
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // ONLY_IF_CHANGED: this first save goes ahead because an item was just set.
        service.onStartCommand(save, 0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals("save.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, AudioCacheLoader.readMap(app, "save.cache").getItem(base + "/saved.mp3").size);

        // Unchanged since: nothing to save.
        service.onStartCommand(save, 0, 3);
        assertNull(nextStarted(AudioCacheSaver.class));

        // Changed, then destroyed: saved to the current file.
        service.switchCache("destroy.cache", false);
        service.setItemStatus(base + "/late.mp3", CacheItem.Status.READY);
        // Destroying the service starts the saver; runNext() then runs it.
        controller.destroy();
        runNext(AudioCacheSaver.class);
        broadcasts.await("com.example.player.AudioCacheSaver.broadcast.SAVED");
        assertTrue(AudioCacheLoader.readMap(app, "destroy.cache").hasItem(base + "/late.mp3"));
    }

    @Test
    public void switchCacheLoadsTheFileAndMergesWhatTheServiceHad() throws Exception
    {
        AudioCacheService first = bind();
        first.setItemSizeAndStatus(base + "/kept.mp3", 10, CacheItem.Status.READY);
        first.saveCache("switch.cache");
        runNext(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");
        controller.destroy();
        AudioCacheService.registerMap("switch.cache", null);  // Known only from its file from now on.

        AudioCacheService service = bind();
        // The item set next comes after the switch but before the loader runs, and must survive
        // the merge.
        service.switchCache("switch.cache", true);
        service.setItemStatus(base + "/new.mp3", CacheItem.Status.READY);
        runNext(AudioCacheLoader.class);
        assertEquals("switch.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(10, service.getCacheItem(base + "/kept.mp3").size);
        assertTrue(service.isTracked(base + "/new.mp3"));

        // LOAD_CACHE reads the current file again.
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        // Checked on the intent the service sent to the loader.
        assertEquals("switch.cache", runNext(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        broadcasts.await(BROADCAST + "LOADED");
        assertTrue(service.isTracked(base + "/kept.mp3"));

        service.switchCache("missing.cache", false);
        runNext(AudioCacheLoader.class);
        // A file that does not exist ends in ERROR.
        broadcasts.await(BROADCAST + "ERROR");

        // A file other than the current one can be loaded, and loaded again.
        Intent loadOther = action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "switch.cache");
        service.onStartCommand(loadOther, 0, 3);
        runNext(AudioCacheLoader.class);
        assertEquals("switch.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Loading the same file twice still starts a second loader.
        service.onStartCommand(loadOther, 0, 4);
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        AudioCacheService service = bind();
        String uri = base + "/other.mp3";
        // The download is recorded for first.cache; switching before FileDownloader runs must not
        // move it to second.cache.
        service.switchCache("first.cache", false);
        service.startDownload(uri, false, true, autoPlayIntent());
        service.switchCache("second.cache", false);
        runNext(FileDownloader.class);
        broadcasts.await("com.example.player.FileDownloader.broadcast.DOWNLOADED");
        // AudioCacheUpdater is started after FileDownloader's broadcast; only after it runs does
        // the service report DOWNLOADED.
        runNext(AudioCacheUpdater.class);
        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap saved = AudioCacheLoader.readMap(app, "first.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
        // The service now works on second.cache, so it does not track this URI.
        assertFalse(service.isTracked(uri));
        assertTrue(autoPlayed());
    }

    @Test
    public void boundServiceQueriesAndUpdatesItems()
    {
        AudioCacheService service = bind();
        String uri = base + "/item.mp3";
        List<String> told = new ArrayList<>();
        // The listener gets the key and the new status, as the broadcast does.
        service.setStatusListener((key, status) -> told.add(key + " " + status));
        assertFalse(service.isTracked(uri));

        service.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList(uri + " DOWNLOADING"), told);
        assertTrue(service.isTracked(uri));
        // DOWNLOADING alone does not make an item cached; the flag does.
        assertFalse(service.isCached(uri));

        service.setCacheFlag(uri, true);
        service.setItemSize(uri, 5);
        assertTrue(service.isCached(uri));
        assertEquals(5, service.getCacheItem(uri).size);
        service.setItemSizeAndStatus(uri, 7, CacheItem.Status.READY);
        assertEquals(7, service.getCacheItem(uri).size);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);

        String downloadPath = service.getDownloadPath(uri);
        // The download path sits in the cache directory, keeps the .mp3 ending and differs per
        // URI.
        assertEquals(service.getCacheDirectory(), new File(downloadPath).getParent());
        assertTrue(downloadPath.endsWith(".mp3"));
        assertNotEquals(downloadPath, service.getDownloadPath(base + "/other-item.mp3"));
        // Flagged as cached yet never downloaded: no cached path, an empty string.
        assertEquals("", service.getCachedPath(uri));
    }

    @Test
    public void cacheDropsTheLeastRecentlyUsedFilePastItsSize() throws Exception
    {
        AudioCacheService service = bind();
        String used = base + "/used.mp3";
        String unused = base + "/unused.mp3";
        String usedPath = download(service, used);
        String unusedPath = download(service, unused);
        // Reading used makes it the more recent, so unused is the one to drop.
        service.getCacheItem(used);
        // With a cache size N, fillers 2..N add N-1 items; with the two downloads that is N+1, one
        // over.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setCacheFlag(base + "/filler" + i, false);
        }
        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(unused, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(unusedPath, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(unusedPath).exists());
        assertFalse(service.isTracked(unused));
        assertTrue(new File(usedPath).exists());
        assertTrue(service.isCached(used));
    }
}
