/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, keeping the working playlist in a static field that outlives each request. Each step
 * records a status both in a field and in private SharedPreferences, so other components can poll
 * progress through the static getStatus helpers without binding. Results go out as broadcasts
 * (loaded, not loaded, expanded, saved, or an error carrying the status name). EXPAND builds on
 * the playlist left by an earlier LOAD or setCurrentPlaylist, and SAVE writes whichever playlist
 * is current. CANCEL acts in onStartCommand on the main thread, setting flags that the worker
 * checks after loading or expanding.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev624199.app677722.Playlist.PlaylistExpander;
import com.mivorio.dev624199.app677722.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio202568_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and stays set after the service is
	 * destroyed; only a successful load, a successful expansion or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander, cancel flag and status are volatile because the worker thread writes
	 * them while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it affects every later
	 * request handled by the same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio202568_PlaylistManager() {
		super("Audio202568_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable or too old, or when the loader is
	 * cancelled (the status then stays LOADING) or fails without an exception (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				// Example with maxAge 86400000: a file saved 90000000 ms earlier gives age
				// 90000000, which is above maxAge, so the status becomes STALE and nothing is
				// read. A saved time in the future gives a negative age and is also STALE; a
				// maxAge of zero or less turns the check off.
				long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.lastSaved;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(i);
					// Returning here skips the error path below; an IOException from save falls
					// through to it instead.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is what broadcastError reports, while the stored copy is what getStatus reads.
		// commit writes synchronously, so the value is stored before the worker moves on.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the error status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise valueOf turns the stored name,
	 * as written by setStatus, back into the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev624199.app677722.Audio202568.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while saving, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the file name is checked, so an empty name briefly
				// shows LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Any earlier cancellation in this instance counts here, including the sticky flag
				// or an expander left from a cancelled EXPAND, so the result becomes
				// CANCELLED_LOADING even when the load itself succeeded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (loadedPlaylist != null) {
					Intent i = null;
					if (loadedPlaylist != null) {
						i = new Intent();
						i.setAction("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only on success; a failed load keeps the
						// previous one and leaves the status at STALE, NOT_FOUND or ERROR_LOADING.
						currentPlaylist = loadedPlaylist;
						i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", fileName);
					}
					sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(i);
				}
			} else if ("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The template is read once, so a setCurrentPlaylist call during expansion does
				// not change this run.
				Playlist template = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (template != null) {
					playlistId = template.id;

					int filesResId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = false;
					// A missing extra gives a null name, which passes this test, so saving may
					// still be requested; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so CANCEL or
							// onDestroy can cancel it midway.
							expander = new PlaylistExpander(template.id, template.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = template.author;
								expander.artworkUrl = template.artworkUrl;
								expander.description = template.description;
								expander.link = template.link;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// This is checked before the null test, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent i = null;
						if (expandedPlaylist != null) {
							i = new Intent();
							i.setAction("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, so a later SAVE writes
							// the expanded version.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						}
						sendBroadcast(i);

						// The save runs only after the EXPANDED broadcast, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if ("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev624199.app677722.Audio202568.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread even while the worker is busy with another intent,
				// so the flag and the loader or expander states change at once, before the
				// worker's next check. stopSelf then stops the service, which runs onDestroy.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
