/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action. A load reads a saved playlist through Playlist.FileTask and
 * keeps it in a static field only if its timestamp is within a maximum age. An expand rebuilds
 * that static playlist with Playlist.Builder from four string-array resources, replaces it, and
 * can then save it. Each step writes a PlaylistStatus to SharedPreferences, which the static query
 * methods read, and sends a broadcast with the outcome. Cancel intents are handled in
 * onStartCommand, which flags the service and cancels the task in flight.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio202571_PlaylistManager extends IntentService {
    /**
     * Actions compared in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand, before
     * the intent reaches the worker queue.
     */
    private static final String ACTION_LOAD =           "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =         "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =           "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =         "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.CANCEL";

    /**
     * SharedPreferences file name; PREF_STATUS is the key that holds the PlaylistStatus name
     * written by setStatus.
     */
    private static final String PREFS_KEY =            "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager";
    private static final String PREF_STATUS =           "STATUS";

    /**
     * Outgoing broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_SAVED =         "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED =        "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =    "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =      "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR =                  "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; EXTRA_STATUS carries
     * a PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS";

    /**
     * Default maximum age for LOAD: 24*60*60*1000 = 86,400,000 ms, used when the intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives each service instance within the process; LOAD and EXPAND
     * write it, while EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current file task and builder are kept in fields so onStartCommand and onDestroy,
     * running on the main thread, can cancel them.
     */
    private volatile Playlist.FileTask loader;
    private volatile Playlist.Builder expander;

    @SuppressWarnings("unused")
    public Audio202571_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio202571_PlaylistManager");
    }

    @SuppressWarnings("WeakerAccess")
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the saved playlist only when it is fresh. Otherwise it returns null, with status
     * NOT_FOUND, STALE or ERROR_LOADING. On cancel, status stays as the caller set it.
     * Example: with 86,400,000 ms allowed, a timestamp 90,000,000 ms old gives STALE.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    private Playlist loadPlaylist(String filename, long expirationMillisecs) {
        Playlist playlist = null;
        // A new FileTask for each load, stored in the field so a cancel can reach it while load
        // runs.
        loader = new Playlist.FileTask();
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled load leaves the status untouched and returns null; only a failed
                    // one becomes ERROR_LOADING.
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A timestamp later than now gives a negative age, which the check below
                    // treats as STALE.
                    long age = now - loader.timestamp;
                    // a non-positive expiration means the saved playlist never goes stale
                    if ((expirationMillisecs <= 0) || ((age >= 0) && (age <= expirationMillisecs))) {
                        // The playlist is only built from the task when it passed the age check.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(Audio202571_PlaylistManager.PREFS_KEY, Audio202571_PlaylistManager.MODE_PRIVATE);
        if ((statusPreferences != null) && statusPreferences.contains(Audio202571_PlaylistManager.PREF_STATUS)) {
            returnStatus = PlaylistStatus.valueOf(statusPreferences.getString(Audio202571_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    @SuppressWarnings("SameParameterValue")
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // Reads the persisted status rather than the instance field, so callers outside the
        // service can use it.
        return (Audio202571_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio202571_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio202571_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist; the next SAVE or EXPAND works on this value.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio202571_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with an
     * error broadcast; an IOException falls through to the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with a save task; onDestroy leaves it running while status is
            // SAVING.
            loader = new Playlist.FileTask(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio202571_PlaylistManager.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio202571_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the error path below after a successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then commits to SharedPreferences synchronously, so readStatus sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPreferences = getSharedPreferences(Audio202571_PlaylistManager.PREFS_KEY, Audio202571_PlaylistManager.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor editor = statusPreferences.edit();
            if (editor != null) {
                editor.putString(Audio202571_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the status name that explains the failure; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio202571_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio202571_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio202571_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio202571_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load task is marked cancelled on destroy, but not while status is SAVING, so a save in
        // progress runs on.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.FileTask.State.CANCELLED;
        }
        // An expansion in progress is cancelled so the builder stops.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null here when the service is restarted; there is nothing to do
        // then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (Audio202571_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename check, so an empty filename goes LOADING then
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio202571_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(Audio202571_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            if ((filename != null) && !("".equals(filename))) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel signal wins over the result: the flag, a cancelled loader, or a
                // cancelled builder left from an earlier EXPAND in this instance all give
                // CANCELLED_LOADING, even if a fresh playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio202571_PlaylistManager.PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers can fetch
                        // it with getLoadedPlaylist; status stays FRESH.
                        Audio202571_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra(Audio202571_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio202571_PlaylistManager.PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist,
                    // telling receivers why nothing loaded.
                    broadcast.putExtra(Audio202571_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audio202571_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            } else {
                // A null or empty filename reports ERROR_LOADING without reading any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (Audio202571_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps one playlist for the whole expansion even if setLoadedPlaylist
            // runs meanwhile.
            final Playlist playlist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                String playlistId = playlist.id;
                // A missing resource id extra is 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(Audio202571_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio202571_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio202571_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio202571_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(Audio202571_PlaylistManager.EXTRA_FILENAME);
                // Example: with no filename extra and the flag true, saveFilename is null,
                // "".equals(null) is false, so save is true; savePlaylist then rejects the null
                // name and reports ERROR_SAVING.
                boolean save = (!("".equals(saveFilename))) && intent.getBooleanExtra(Audio202571_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before building starts ends the request without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the id and title, takes description, artwork, author
                        // and link from the source playlist, and gets its tracks from the four
                        // arrays.
                        expander = new Playlist.Builder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder gives CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio202571_PlaylistManager.PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast,
                        // which carries only the playlist id.
                        Audio202571_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(Audio202571_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }else {
                // No playlist was loaded, so there is nothing to expand and no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (Audio202571_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Audio202571_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (Audio202571_PlaylistManager.ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel acts at once instead of waiting behind the running
        // request; other intents are just queued for onHandleIntent.
        if ((intent == null) || !(Audio202571_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Seen by onHandleIntent between steps: before building an expansion and after a load.
        cancelled = true;
        if (loader != null) {
            // Marking the task cancelled lets loadPlaylist and onHandleIntent report the load as
            // cancelled.
            loader.state = Playlist.FileTask.State.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels any task that is still pending or
        // running.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
