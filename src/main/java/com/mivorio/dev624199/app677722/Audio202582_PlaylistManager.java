/*
 * An IntentService that runs load, expand and save requests for playlists one at a time on its
 * worker thread and reports each outcome by broadcast. Load reads a file through
 * Playlist.PlaylistLoader, keeps it only if its timestamp is within a maximum age, and stores it
 * as a static current playlist. Expand rebuilds that current playlist from four string-array
 * resources through Playlist.PlaylistExpander, replaces it, and can save it straight away. Every
 * setStatus call updates both a field and a private shared-preferences entry, so the static
 * helpers can query progress from any ContextWrapper. Cancel is handled on the main thread in
 * onStartCommand, so it can reach a job that is already running.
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

public class Audio202582_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions sent by this service, each with CATEGORY_DEFAULT; NOT_LOADED and ERROR
	 * also carry EXTRA_STATUS.
	 */
	private static final String BROADCAST_LOAD = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPAND = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVE = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.ERROR";
		
	/**
	 * Actions handled in onHandleIntent; any other action is ignored there.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.CANCEL";
		
	/**
	 * Extra keys shared by requests and broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so the playlist outlives a single service instance; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate()
	{
			super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
		// once instead of waiting behind the job in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the playlistLoader into the cancelled state and kill the service
				cancelled = true;
				if (playlistLoader != null) {
					// The cancelled flag is never reset, so any later load or expand handled by
					// this same instance also reports cancellation.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still goes to super and is queued, then reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// If we are saving we don't want to interrupt the process but interrupting of
		// any other process that might be in the queue is OK.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The expander is cancelled only while it is pending or running; a finished expander is
		// left alone.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	public Audio202582_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio202582_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Maximum age in milliseconds, defaulting to 86400000 (24 hours); a value of zero
            	// or less turns off the age check in loadPlaylist.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {
	            	// loadPlaylist sets the status itself, to FRESH, STALE, NOT_FOUND or
	            	// ERROR_LOADING.
	            	final Playlist playlist = loadPlaylist(filename, maxAge); 
	            	// Check for cancelation
		            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
		            	// Cancellation is checked after loading, so a playlist that was read
		            	// successfully is still discarded if any cancel flag was raised, including
		            	// one left on an earlier expander.
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
	            		if (playlist != null) {
		            		// Notify the world that we have a new playlist loaded
		            		final Intent loadedIntent = new Intent();
		            		loadedIntent.setAction(BROADCAST_LOAD);
		            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The current playlist is replaced before the broadcast, so receivers
	            			// calling getCurrentPlaylist see the new one; status stays FRESH.
	            			Audio202582_PlaylistManager.setCurrentPlaylist(playlist);
		            		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		            		Audio202582_PlaylistManager.this.sendBroadcast(loadedIntent);
	            		}
		            } else {
		            	// Notify the world that we couldn't load the demanded playlist
		            	final Intent notLoadedIntent = new Intent();
		            	notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
		            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		            	Audio202582_PlaylistManager.this.sendBroadcast(notLoadedIntent);
		            }
	            } else {
	            	// A null or empty filename never reaches the loader; the error broadcast
	            	// carries ERROR_LOADING.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // The local copy shadows the static field; with no playlist loaded yet, the
	            // request ends in ERROR_EXPANDING with no filename or id extras.
	            final Playlist currentPlaylist = getCurrentPlaylist();
	            if (currentPlaylist != null) {
	            	final String playlistId = currentPlaylist.id;
		            // The four resource ids default to 0, so the caller has to supply all of them
		            // for getStringArray to find the arrays.
		            final int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int res_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A missing filename gives null, and "".equals(null) is false, so the flag
		            // alone decides; savePlaylist then rejects the null name with ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(filename) 
		            	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					Resources resources;
					// Returning early leaves the current playlist untouched.
					if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	return;
					} else if (currentPlaylist != null && (resources = Audio202582_PlaylistManager.this.getResources()) != null) {
						// A new expander is built for each request and kept in the field, so a
						// cancel can stop it while addTracks runs; metadata is copied from the
						// current playlist and tracks come from the arrays.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(res_files);
							String[] titles = resources.getStringArray(res_titles);
							String[] descr = resources.getStringArray(res_descriptions);
							String[] trackTypes = resources.getStringArray(res_trackTypes);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageName = currentPlaylist.imageName;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;
							expanded = playlistExpander.addTracks(files, titles, descr, trackTypes).build();
						}
					}
					
	            	// Check for cancelation
		            if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	// The expander's own state is checked after build, so a cancel that
		            	// arrived during addTracks discards the result.
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (expanded != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		if (expanded != null) {
		            		// Notify the world that we successfully expanded the current playlist
		            		final Intent expandedIntent = new Intent();
		            		expandedIntent.setAction(BROADCAST_EXPAND);
		            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The expanded playlist becomes current before its id is broadcast.
		            		Audio202582_PlaylistManager.setCurrentPlaylist(expanded);
	            			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		            		Audio202582_PlaylistManager.this.sendBroadcast(expandedIntent);
	            		}
	            		if (saveAfterExpanding) {
	            			// The save runs on the same worker thread, moving the status from
	            			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	            			savePlaylist(expanded, filename);
	            		}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }	            
	        } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saves the static current playlist; if it is null or the filename is null or
	            // empty, savePlaylist reports ERROR_SAVING.
	            savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Do nothing here.  This intent should have already been dealt with in onStartCommand()
	        }
        } 
	}
	
	/**
	 * Null until a load or expand has succeeded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;					
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds maxAge, so the status is STALE and null is returned; a timestamp
					// in the future gives a negative age and is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					// A cancelled load that has not failed falls through both branches, so the
					// status stays LOADING and null is returned; the caller's cancel check then
					// handles it.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written; otherwise returns the last value saved
	 * by setStatus, possibly from an earlier run.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev624199.app677722.Audio202582.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Callers can use this to avoid starting work while a save or an expand is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with
	 * whatever filename was given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader kept in the field; onDestroy leaves it
			// running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
            		savedIntent.setAction(BROADCAST_SAVE);
            		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		savedIntent.putExtra(EXTRA_FILENAME, filename);
            		Audio202582_PlaylistManager.this.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The same preferences name and key are read by readStatus.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is updated before any
				// broadcast that follows, and receivers reading it see the matching value.
				editor.commit();
			}
		}
	}
	    
	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.sendBroadcast(errorIntent);
	}
	
}
