/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting results through broadcasts and a status persisted to SharedPreferences. Each request
 * sets a status, works through loadPlaylist, a Playlist.PlaylistExpander or savePlaylist, and then
 * sends a success or error broadcast that carries the status. The loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE requests read, so those need an earlier
 * successful LOAD or a call to setCurrentPlaylist. CANCEL is intercepted in onStartCommand, which
 * flags the loader and expander from the main thread while a request may still be running.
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

@SuppressWarnings("NonAtomicVolatileUpdate")
public class Audio202567_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; replaced only after a successful LOAD or
	 * EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and save; volatile because onStartCommand and onDestroy on the main
	 * thread mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Created for each EXPAND request and cancelled from the main thread in the same way as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same service instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status written by setPlaylistStatus; broadcasts read it from here
	 * rather than from preferences.
	 */
	private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

	public Audio202567_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio202567_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null unless the file opens, is fresh and is read. A cancelled open returns without
	 * changing the status; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		// This should never happen.
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			// The time is taken before opening, so the file's age is measured from the start of
			// the request.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);

			// Stop if cancelled or failed.
			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
				if (playlistLoader.hasError()) setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Is there an age constraint?
			long fileAgeInMillis = now - playlistLoader.lastModified;
			// A maxAge of 0 or less disables the check, and a negative age (a modification time in
			// the future) counts as stale. Example: with the default 86400000 ms limit, a file
			// changed two days ago has an age of 172800000, so the result is STALE and null.
			if ((maxAgeInMillis > 0) && ((fileAgeInMillis < 0) || (fileAgeInMillis > maxAgeInMillis))) {
				setPlaylistStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.read(this);
				// FRESH is set only after read returns, so a read that throws leaves ERROR_LOADING
				// instead.
				setPlaylistStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// Must precede the IOException catch because FileNotFoundException is its subclass;
			// this keeps a missing file apart from other read failures.
			setPlaylistStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// There really isn't anything to do about this, so we'll just log
			// it.
			e.printStackTrace();
			setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty filename before touching storage, and reports
		// ERROR_SAVING with whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves the loader alone while the write
		// runs.
		setPlaylistStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		// This should never happen.
		if (playlistLoader == null) {
			return;
		}

		try {
			// On success the broadcast carries the filename, so receivers can tell which save
			// finished.
			playlistLoader.write(this, filename);
			setPlaylistStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		} catch (IOException e) {
			// There really isn't anything to do about this, so we'll just log
			// it.
			e.printStackTrace();
			setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance's broadcasts, and the preferences copy lets other components
	 * read the status through getPlaylistStatus. commit writes synchronously, so the stored status
	 * is current before any following broadcast goes out.
	 */
	private void setPlaylistStatus(PlaylistStatus status) {
		playlistStatus = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * The status extra comes from playlistStatus, so callers set the error status first; every
	 * call site does so.
	 */
	private void broadcastError(String filename, String uuid) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", playlistStatus.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
		}
		if (uuid != null) {
			i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", uuid);
		}
		sendBroadcast(i);
	}
	
	/**
	 * Reads the persisted status, so any component can call it without a service instance; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getPlaylistStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev624199.app677722.Audio202567.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null
					&& sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each predicate reads the persisted status once and compares it with in-progress values.
	 */
	static boolean isExpanding(ContextWrapper context){
		return getPlaylistStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getPlaylistStatus(context);
		return status== PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getPlaylistStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// A loader still in progress is marked CANCELLED unless a save is running, so an active
		// write can finish; a running or pending expander is cancelled in every case.
		if (playlistStatus != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true from the start of the request.
			setPlaylistStatus(PlaylistStatus.LOADING);
			// Get the filename.
			String filename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
			long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// Check for income filename.
			if (filename == null || "".equals(filename)) {
				setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// After loading, cancellation is checked from three sources: the CANCEL flag, the
			// loader's own state, or an expander cancelled earlier in this instance.
			Playlist tempPlaylist = loadPlaylist(filename, maxAgeInMillis);
			if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				// A null playlist without cancellation sends PLAYLIST_NOT_LOADED with the status
				// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
				if (tempPlaylist != null) {
					// Notify PlaylistManager that the playlist has been loaded.
					if (tempPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// On a load, the shared playlist is replaced only here, before the
						// broadcast, so receivers can read it.
						currentPlaylist = tempPlaylist;
						i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					// Notify PlaylistManager that the playlist couldn't be loaded.
					Intent i = new Intent();
					i.setAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", playlistStatus.name());
					i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
			}
			else { // If we were cancelled no playlist was loaded
				// CANCELLED_LOADING overrides whatever status loadPlaylist set, and any playlist
				// it read is dropped.
				setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.EXPAND".equals(action)) {
			setPlaylistStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist kept by an earlier LOAD or by setCurrentPlaylist;
			// with none, the request ends with ERROR_EXPANDING and no IDs.
			Playlist tempPlaylist = getCurrentPlaylist();
			if (tempPlaylist != null) {
				// The ID is captured before expansion so that error broadcasts name the original
				// playlist.
				String uuid = tempPlaylist.uuid;
				// These will be 0 if not specified.
				int filesId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID",
						0);
				int titlesId = intent.getIntExtra(
						"com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra(
						"com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra(
						"com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent
						.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is not empty; a missing filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				// A CANCEL that arrived before this request returns before any resources are read.
				if (cancelRequested) {
					setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tempPlaylist.uuid);
					tempPlaylist = null;
					return;
				} else if (tempPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's ID and title, has the
						// remaining metadata copied in, and builds the new playlist from four
						// string-array resources named by the intent.
						playlistExpander = new Playlist.PlaylistExpander(
								tempPlaylist.uuid,
								tempPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							playlistExpander.description = tempPlaylist.description;
							playlistExpander.author = tempPlaylist.author;
							playlistExpander.imageUri = tempPlaylist.imageUri;
							playlistExpander.createdTime = tempPlaylist.createdTime;
							tempPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
						} else {
							tempPlaylist = null;
						}
					} else {
						tempPlaylist = null;
					}
				}
				// Cancellation during expansion takes precedence even if a playlist was produced,
				// and that playlist is then not stored.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancelled
					setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uuid);
				} else if (tempPlaylist != null) {
					setPlaylistStatus(PlaylistStatus.EXPANDED);
					// Notify PlaylistManager that the playlist has been
					// expanded.
					if (tempPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers and the save below see the
						// expanded playlist.
						currentPlaylist = tempPlaylist;
						i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID",
								tempPlaylist.uuid);
						sendBroadcast(i);
					}

					if (saveAfterExpanding) {
						// Moves the status on to SAVED or ERROR_SAVING, with a broadcast either
						// way.
						savePlaylist(tempPlaylist, filename);
					}
				} else {
					setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, uuid);
				}
			} else {
				setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
			// playlist or filename.
			setPlaylistStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);			
		} else if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.CANCEL".equals(action)) {
			// The cancel action is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent joins the worker queue, so
	 * CANCEL takes effect while an earlier request is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// After the loader and expander are flagged, the service stops itself, and
				// onDestroy then repeats its cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
