package com.dalvaza.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    private static final byte[] AUDIO = "ID3 not quite an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private Broadcasts broadcasts;

    @Before
    public void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.startsWith("/missing")) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        broadcasts = Broadcasts.listen(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE",
                "com.example.player.AudioCacheSaver.broadcast.SAVED");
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
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        AudioCacheService service = start(action("START"));
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Runs the next service that was started of the class, as Android would, and returns its intent. */
    private Intent runNext(Class<? extends android.app.Service> serviceClass)
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                return intent;
            }
        }
        fail(serviceClass.getSimpleName() + " was not started");
        return null;
    }

    private Intent nextStarted(Class<?> serviceClass)
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) return intent;
        }
        return null;
    }

    private String download(AudioCacheService service, String uri)
    {
        service.enqueueDownload(uri);
        runNext(FileDownloader.class);
        broadcasts.await(BROADCAST + "DOWNLOADED");
        return service.getCachedPath(uri);
    }

    private PendingIntent autoPlayIntent()
    {
        return PendingIntent.getBroadcast(app, 0, new Intent("com.dalvaza.com.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoPlayed()
    {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalvaza.com.test.AUTOPLAY".equals(intent.getAction())) return true;
        }
        return false;
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath(filename))) {
            map.readFrom(in);
        }
        return map;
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
        assertEquals(AUDIO.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Asked again while cached: no new transfer.
        service.onStartCommand(download, 0, 2);
        assertEquals(uri, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(nextStarted(FileDownloader.class));
    }

    @Test
    public void downloadOfAPageOrAnHttpErrorEndsInError()
    {
        AudioCacheService service = bind();
        for (String path : Arrays.asList("/page.mp3", "/missing.mp3")) {
            String uri = base + path;
            service.startDownload(uri, false, false, null);
            Intent request = runNext(FileDownloader.class);
            String message = broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
        }
    }
}
