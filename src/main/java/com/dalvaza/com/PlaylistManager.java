package com.dalvaza.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class takes care of background operations on a Playlist object. It can
 * load/save a Playlist from/to a file and it can expand one from string array
 * resources. Results are sent as local broadcasts, and the current status is
 * kept in SharedPreferences so the UI can poll it.
 */
public class PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true; later requests handled by this instance see the cancel too.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance; it is replaced by a successful load or expand,
     * or by setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;


    public PlaylistManager() {
        super("PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Used for every result broadcast; these stay inside this process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding that is still in progress, but leave
        // a running save alone.
        if (status != PlaylistStatus.SAVING) {
            // While saving, loader holds the PlaylistLoader doing the save, since savePlaylist()
            // replaces it, so its state is left untouched.
            if (loader != null && (loader.state == Playlist.PlaylistLoader.State.PENDING || loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /*
     * Cancel requests are handled here rather than in onHandleIntent(), so
     * they take effect even while the worker thread is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Ask the thread to stop ASAP.
                this.cancelled = true;
                // The loader is cancelled only by setting its state, which the worker checks after
                // load() returns.
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() leads to onDestroy(), after which IntentService runs no further
                // queued intents.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the requested load, expand or save on the worker thread. Results
     * are reported through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the filename check so a poller sees LOADING even for a request that
                // fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // createLoadIntent() always sends 0, so the one-day default applies only to
                // intents built elsewhere. A null or empty filename ends the request with
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                // See if we can load the saved list from the previous
                // session.
                final Playlist oldPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
                // An expander left over from an earlier EXPAND on this instance also counts, since
                // the field is never reset.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    // Cancelled!
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // On null, status is whatever loadPlaylist() left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported FAILED without
                    // throwing; the NOT_LOADED broadcast carries that name.
                    if (oldPlaylist != null) {
                        this.broadcastPlaylistLoaded(oldPlaylist, filename);
                    } else {
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                }
                }

            } else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or expand, or from
                // setCurrentPlaylist().
                final Playlist oldPlaylist = PlaylistManager.currentPlaylist;
                if (oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                // Taken now so the error broadcasts below can name the playlist.
                final String oldPlaylistId = oldPlaylist.id;
                // A missing extra gives 0, which names no resource, so each of the four ids must
                // be sent.
                final int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns saving off; a null one passes here and ends in
                // ERROR_SAVING from savePlaylist().
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist newPlaylist;
                // Cancelled before building: CANCELLED_EXPANDING is reported here, and the
                // !cancelled test below keeps it from being reported again as an error.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    newPlaylist = null;
                } else {
                    if (oldPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand() can cancel it.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                final String[] fileStrings = resources.getStringArray(filesResId);
                                final String[] titleStrings = resources.getStringArray(titlesResId);
                                final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes these four from the current one; its
                                // tracks come from the resource arrays.
                                this.expander.source = oldPlaylist.source;
                                this.expander.location = oldPlaylist.location;
                                this.expander.settings = oldPlaylist.settings;
                                this.expander.metadata = oldPlaylist.metadata;
                                newPlaylist = this.expander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                }
                // Checked after building, so a cancel that lands during addTracks() wins over the
                // built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    // Cancelled!
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                } else if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(oldPlaylist);
                    // This also makes newPlaylist the current one, so a later SAVE writes the
                    // expanded list.
                    this.broadcastPlaylistExpanded(newPlaylist);
                    // The EXPANDED broadcast goes out before saving, so status then moves on to
                    // SAVING and to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else if (!this.cancelled) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                }
                }

            } else if (PlaylistManager.ACTION_SAVE.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; no current playlist or a null or empty filename ends
                // in ERROR_SAVING.
                this.savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));

            } else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand() so it can still
                // be processed even if the Intent Service is busy.
            }
        }
    }


    /**
     * Load a saved playlist from a file.
     *
     * @param filename        {@link String} &mdash; Path to file
     * @param maxAgeMilliSecs long &mdash; Time in milliseconds before playlist
     *                                    expires; 0 or less disables the check
     * @return the loaded playlist, or null if it was missing, stale, cancelled
     * or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand() and onDestroy() can cancel it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load() so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel or FAILED, no status is set here and null is returned.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.State.FAILED) {
                    // Playlist should not have been cancelled or failed.
                    long age = now - this.loader.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms, a list saved 90,000,000 ms
                    // ago is STALE, and so is one stamped ahead of now (negative age). With 0 or
                    // less, any age is FRESH.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        // It's from the future or it's older than the threshold,
                        // just not worth it.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Otherwise, get the tracks!
                        playlist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the list before the caller broadcasts it.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Save playlist to a file.
     *
     * @param playlist Playlist &mdash; Playlist to save
     * @param filename {@link String} &mdash; Path to file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because the expand path calls this without having set SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy() checks for SAVING so it does not cancel this
            // one.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            // Also reached from ACTION_SAVE with no current playlist; the error carries the
            // filename if there is one.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PlaylistManager.ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver that calls getCurrentPlaylist() gets this list.
            PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * This is used to tell the UI that the playlist wasn't loaded.
     *
     * @param filename {@link String} &mdash; Path to file
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tell the world we're done expanding, and make the expanded playlist the
     * current one.
     *
     * @param playlist Playlist &mdash; The expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Tell the world we're done saving.
     *
     * @param filename String &mdash; Filename
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tell the world there was an error loading, expanding or saving. Send back
     * the playlist Id and/or filename as far as they are available.
     *
     * @param filename   String &mdash; Filename
     * @param playlistId String &mdash; Playlist Id
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        // Each extra is left out when null, so receivers must allow for its absence.
        if (filename != null) {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Update the internal PlaylistManager status and offer a copy to
     * SharedPreferences (so the ui can use it).
     *
     * @param playlistStatus The new PlaylistStatus
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first so a broadcast sent right after reads the new status.
        this.status = playlistStatus;
        this.putStatus(KEY_STATUS, playlistStatus);
    }

    /**
     * SharedPreferences helper function
     *
     * @param key                  Preference Key
     * @param playlistManagerValue Update value
     */
    private void putStatus(String key, PlaylistStatus playlistManagerValue) {
        SharedPreferences prefs = this.getSharedPreferences(PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistManagerValue.name());
                // commit() writes synchronously, so a poller sees the new status once setStatus()
                // returns; this runs on the worker thread, not the main one.
                editor.commit();
            }
        }
    }

    /**
     * Get status flag. The status is not provided as a broadcast so the UI
     * needs to poll it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistManagerValue = PlaylistStatus.UNKNOWN;
        // The stored value survives the service and the process, so after a run ends it keeps the
        // last status set.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // Stored by name, so a name no longer in PlaylistStatus makes valueOf() throw
                // IllegalArgumentException.
                playlistManagerValue = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistManagerValue;
    }

    /**
     * Convenience function which looks up the status and tells whether it is
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience function which looks up the status and tells whether a
     * load or an expansion is underway. It polls shared preferences for the
     * current status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistManagerValue = getStatus(contextWrapper);
        return (playlistManagerValue == PlaylistStatus.LOADING || playlistManagerValue == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience function which looks up the status and tells whether a
     * save or an expansion is underway. It polls shared preferences for the
     * current status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistManagerValue = getStatus(contextWrapper);
        return (playlistManagerValue == PlaylistStatus.SAVING || playlistManagerValue == PlaylistStatus.EXPANDING);
    }


    /*
     * Intents and actions
     */

    /**
     * Creates an Intent that starts this IntentService to load a playlist
     * from the given file.
     *
     * @param context  Context &mdash; Context to start the service from
     * @param filename String &mdash; Path to the playlist file
     * @return Intent &mdash; A load intent for this IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                PlaylistManager.ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so the saved playlist is
        // used however old it is.
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the prefix that goes in front of this service's action names, e.g.
     * <code>org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.action.LOAD</code>.
     *
     * @return String value &mdash; Fixed string
     */
    public static String getActionPrefix() {
        // Must match the start of the ACTION_ constants below; the EXTRA_ constants use a shorter
        // prefix and do not start with it.
        return "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS = "org.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "org.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "org.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "org.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "org.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "org.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "org.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "org.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "org.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_LOADED = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file shared by setStatus() and getStatus().
     */
    private static final String SHARED_PREFS = "org.example.audioapp.Audioplayer_1605160460_1d247dc437.PlaylistManager";

}
