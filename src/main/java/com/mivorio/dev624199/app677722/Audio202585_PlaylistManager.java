/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each status change is also written to a private
 * SharedPreferences file, so the static helpers can read it from any ContextWrapper. LOAD reads a
 * file through a PlaylistLoader and keeps it only if its timestamp is within a maximum age. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist. Successful results go into a static field shared with callers, and CANCEL is
 * handled in onStartCommand by setting flags the worker checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */

public class Audio202585_PlaylistManager extends IntentService {
	/**
	 * Shared by all callers and service instances: replaced after a successful load or expand or
	 * through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; it mirrors the value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; the worker reads it after a load and before building an
	 * expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * creates an IntentService
	 * 
	 */
	public Audio202585_PlaylistManager() {
		super("Audio202585_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise parses the stored enum name, which only
	 * setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivorio.dev624199.app677722.Audio202585.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				currentStatus = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While saving, loader holds the save loader created by savePlaylist, so it is left running;
	 * otherwise a running or pending load is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			// A CANCEL intent still reaches this queue because onStartCommand passes it on to
			// super.
			if ("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing, cancelling is handled in onStartCommand
			} else if ("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.action.LOAD".equals(action)) {
				String fileName = null;

				status = setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					status = setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked only after the blocking load returns, so a playlist
					// that finished loading after a CANCEL is dropped and reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// ignore playlist
						status = setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// didn't load so notify error
						Intent resultIntent = new Intent();
						resultIntent
								.setAction("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						resultIntent.putExtra(
								"com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS",
								status.name());
						resultIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
								fileName);
						this.sendBroadcast(resultIntent);
					} else {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent
									.setAction("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one; the status stays FRESH
							// from loadPlaylist.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
									fileName);
							this.sendBroadcast(resultIntent);
						}
					}
				}
			} else if ("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.action.EXPAND".equals(action)) {
				status = setStatus(PlaylistStatus.EXPANDING);
				String playlistID = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded partway through.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					playlistID = playlistToExpand.id;
					// Each resource id extra defaults to 0 when missing, and all four are passed
					// to getStringArray, so callers must supply valid array resource ids.
					int filesResID = intent.getIntExtra(
							"com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
							"com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResID = intent.getIntExtra(
							"com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra(
							"com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFileName = intent.getStringExtra(
							"com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a name that is not empty;
					// a null name passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveFile = (!("".equals(saveToFileName)) && intent
							.getBooleanExtra(
									"com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						status = setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = this.getResources();
						if(res != null){
							// Assigned to the field so onStartCommand and onDestroy can cancel the
							// build; the new playlist keeps the source's id, title and metadata.
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.title);
							if(expander != null) {
								String[] files = res
									.getStringArray(filesResID);
								String[] titles = res
									.getStringArray(titlesResID);
								String[] descriptions = res
									.getStringArray(descResID);
								String[] types = res
									.getStringArray(typesResID);
								expander.author = playlistToExpand.author;
								expander.info = playlistToExpand.info;
								expander.description = playlistToExpand.description;
								expander.comment = playlistToExpand.comment;
								playlist = expander.addTracks(files,
									titles, descriptions,
									types).build();
							}
						}
					}
					// Catches a cancel that came in while addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						status = setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							status = setStatus(PlaylistStatus.EXPANDED);
							Intent resultIntent = new Intent();
							resultIntent
									.setAction("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The save follows the PLAYLIST_EXPANDED broadcast, so receivers get
							// that broadcast before PLAYLIST_SAVED or an error.
							currentPlaylist = playlist;
							resultIntent.putExtra(
									"com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.sendBroadcast(resultIntent);
							if (saveFile)
								savePlaylist(playlist, saveToFileName);
						} else {
							status = setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					status = setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the current playlist is; when it is null, savePlaylist reports
				// ERROR_SAVING.
				status = setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches work already in
		// progress instead of waiting behind it.
		if (intent != null && "com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and persists the name with commit(), a synchronous write, so getStatus
	 * elsewhere sees the change at once; callers also assign the returned value to status.
	 */
	private PlaylistStatus setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev624199.app677722.Audio202585.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		return newStatus;
	}

	/**
	 * Broadcasts an error carrying the current status; the filename and the
	 * playlist id are only added when they are not null.
	 * 
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(String filename, String playlistID) {
		// Reads the status field, so callers set the error status first.
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistID != null)
			errorIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		this.sendBroadcast(errorIntent);
	}

	/**
	 * Returns null unless the load is fresh. For example, with maxAge 86400000 and a file saved
	 * one hour ago, age is 3600000, giving FRESH. With a positive maxAge, a future timestamp gives
	 * a negative age and falls through to STALE. A cancelled load without an error leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load()
		// blocks.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now = 0;
			long age = 0;
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					age = now - loader.timestamp;
					// a non-positive maxAge means the saved playlist never goes stale
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						status = setStatus(PlaylistStatus.FRESH);
					} else if (maxAge > 0 && age > maxAge) {
						status = setStatus(PlaylistStatus.STALE);
					} else {
						status = setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					status = setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file reports NOT_FOUND and not ERROR_LOADING.
				status = setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				status = setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with a save loader; onDestroy leaves it alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			status = setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			status = setStatus(PlaylistStatus.SAVING);
			// The constructor wraps the given playlist so save() writes it; on success SAVED is
			// stored before the PLAYLIST_SAVED broadcast.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					status = setStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent
							.setAction("com.mivorio.dev624199.app677722.Audio202585.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
							filename);
					this.sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
					status = setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
