/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND builds a new playlist
 * from the current one plus string-array resources, and SAVE writes the current playlist to a
 * file. Each outcome is reported by broadcast. A successful load or expansion is stored in the
 * static current playlist, which EXPAND and SAVE then read. Every step writes its status both to a
 * field and to private SharedPreferences, so other components can poll it through the static read
 * helpers. Queued intents run one at a time on a worker thread, so CANCEL is caught in
 * onStartCommand on the main thread, where it can stop work that is already running.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio202570_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread; volatile makes the
     * latest value visible there. It is also the status that broadcastError sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Kept in a field for the same reason as fileStore, so a CANCEL or onDestroy can call cancel
     * on an expansion that is in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. After one CANCEL, every later LOAD or EXPAND handled by this instance
     * reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance within the process. It is set by a
     * successful LOAD or EXPAND and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio202570_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio202570_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as the intent arrives, not in queue order, so it can flag the loader and
        // expander while the worker thread is still using them.
        if ((intent != null) && ("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty filename fails at once. When the filename is null, the error
                // broadcast carries no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Any one of the three cancel markers discards the result, even if the
                    // playlist was read in full. In that case the current playlist is left
                    // unchanged.
                    if ((!cancelled) && ((fileStore == null) || (!fileStore.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        // The status name tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist itself is not put in the broadcast; it is reachable
                                // through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local variable so a concurrent setCurrentPlaylist cannot swap the
                // template partway through expansion.
                final Playlist templatePlaylist  = currentPlaylist;
                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    final String templatePlaylistId = templatePlaylist.id;
                    // Each of the four ids must name a string-array resource. getStringArray
                    // throws Resources.NotFoundException for an id that does not, such as the
                    // default 0.
                    final int filesResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameToSaveTo = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
                    // An empty filename or a missing flag turns saving off. A null filename passes
                    // the first test, so with the flag set it reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filenameToSaveTo)) && intent.getBooleanExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored before setTracks and build run, so a cancel
                            // arriving during the build can reach it.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResourceId);
                                final String[] trackTitles = res.getStringArray(titlesResourceId);
                                final String[] trackDescriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // Playlist metadata comes from the template; only the tracks come
                                // from the resource arrays.
                                expander.description = templatePlaylist.description;
                                expander.artworkUrl = templatePlaylist.artworkUrl;
                                expander.author = templatePlaylist.author;
                                expander.copyright = templatePlaylist.copyright;
                                expandedPlaylist = expander.setTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist that was built
                    // despite a cancel is reported as cancelled and never becomes current.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as the current one, so a
                            // later SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSaveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                }
            } else if ("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is at this moment. A null playlist, or a
                // null or empty filename, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file reads fully and is fresh. The status is set here for every
     * outcome except a cancelled read.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMilliseconds) {
        Playlist loadedPlaylist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before the read, so age is measured from when loading started
                // rather than from the end of a slow read.
                final long currentTime = System.currentTimeMillis();
                fileStore.read(this, filename);
                if (fileStore.isCancelled()) {
                    // Loading was cancelled
                } else if (fileStore.isFailed()) {
                    // Reading failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long lastModified = fileStore.lastModified;
                    // Example: a file modified one hour ago has an age of 3,600,000 ms. That is
                    // within the default 86,400,000, so it is fresh. A negative age means the
                    // file's time is in the future, and it counts as stale.
                    final long age = currentTime - lastModified;
                    // A max age of zero or less turns the freshness check off, and any successful
                    // read is accepted.
                    if (maxAgeInMilliseconds > 0) {
                        if ((age < 0) || (age > maxAgeInMilliseconds)) {
                            // Stale
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = fileStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        loadedPlaylist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean savedOkay = false;
        if ((playlist != null)  && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileStore with a loader built from the playlist. onDestroy leaves it alone
            // while the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                savedOkay = true;
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // savedOkay becomes true only after write returns. An IOException, or any skipped
        // precondition, ends here with ERROR_SAVING.
        if (!savedOkay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is persisted so the static helpers can read it with any ContextWrapper.
        // commit writes synchronously, so the stored value is current before the next step runs.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the field's current value, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the stored value, which stays in preferences after the service stops until the next
     * setStatus.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean loadingOrExpanding = false;
        final PlaylistStatus playlistStatus = readStatus(context);
        if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean savingOrExpanding = false;
        final PlaylistStatus playlistStatus = readStatus(context);
        if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev624199.app677722.Audio202570.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // A read or write is marked cancelled unless the status is SAVING, so a save in progress
        // is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isReading()) || (fileStore.isWriting()))) {
            fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // Only an expander that is pending or running gets cancelled.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
