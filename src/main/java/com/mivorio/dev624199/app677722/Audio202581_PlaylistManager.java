package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev624199.app677722.Playlist.PlaylistExpander;
import com.mivorio.dev624199.app677722.Playlist.PlaylistLoader;
import com.mivorio.dev624199.app677722.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists.
 * This service runs on a separate thread to avoid blocking the UI while playlists are loaded, saved, or expanded.
 */
public class Audio202581_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev624199.app677722.Audio202581.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is used when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 86400000L;

	/**
	 * These are volatile because onStartCommand runs on the main thread while onHandleIntent runs
	 * on the worker thread. A cancel there writes to these objects while the worker may still be
	 * using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * This is static, so the playlist outlives the service instance. Callers read it through
	 * getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it. It stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructor.
	 */
	public Audio202581_PlaylistManager() {
		super("Audio202581_PlaylistManager");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * 
	 * Performs an action held in an Intent sent to the playlist manager by a caller.
	 * Supports loading, saving, and expanding playlists.
	 * 
	 * Transitions the playlist manager through a series of statuses, such as LOADING or EXPANDING,
	 * before ending at a terminal status such as SAVED or ERROR_SAVING.
	 * 
	 * Broadcasts success and failure via Intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Playlist playlist;
		String playlistId;
		Intent broadcast;
		long maxAgeInMillis;
		int filesResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int trackTypesResourceId;
		boolean shouldSave;
		Resources res;
		String[] fileNames;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;		
		
		if(intent != null){
			action = intent.getAction();

			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
					// what is the max age of the request?
				maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				
				if(filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAgeInMillis);
					
					// Cancellation may show up as this flag or as the loader or expander state,
					// because onStartCommand sets all three.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if(playlist != null){
						if(playlist != null){
								// send the broadcast to let the user know that the playlist has been loaded
							broadcast = new Intent();
								// PLAYLIST_LOADED broadcast intent
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist is replaced before broadcasting, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);
						}
					}else{
							// tell the user that the playlist was not loaded...
						broadcast = new Intent();
							// PLAYLIST_NOT_LOADED broadcast intent
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status holds the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcast);
					}
				}else{
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist kept from an earlier load. With none, it ends at
				// ERROR_EXPANDING with no id.
				playlist = getCurrentPlaylist();
				playlistId = null;

				if(playlist != null){
					playlistId = playlist.id;
					
					// Each extra falls back to 0 when absent. All four must name string-array
					// resources, since getStringArray throws Resources.NotFoundException
					// otherwise.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
	
						// should the playlist be saved after expanding it?
					shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}else if(playlist != null){
						res = getResources();
						
						if(res != null){
							// The expander is kept in the field so onStartCommand and onDestroy
							// can cancel it mid-expand.
							expander = new PlaylistExpander(playlist.id, playlist.title);

							if(expander != null){
								fileNames = res.getStringArray(filesResourceId);
								titles = res.getStringArray(titlesResourceId);
								descriptions = res.getStringArray(descriptionsResourceId);
								trackTypes = res.getStringArray(trackTypesResourceId);
	
								// The header fields are copied so the expanded playlist keeps the
								// creator, image, annotation and info of the source.
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}else{
								playlist = null;
							}
						}else{
							playlist = null;
						}
					}

					// Cancellation is tested before the result, so a cancel during expand wins
					// even if expand returned a playlist.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);

							// send the broadcast to let the user know that the playlist has been expanded
						if(playlist != null){
							broadcast = new Intent();
								// PLAYLIST_EXPANDED broadcast intent
							broadcast.setAction(Audio202581_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(broadcast);
						}
						
							// save the playlist, if requested
						if(shouldSave){
							// Saving follows the EXPANDED broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// This saves whatever playlist is currently held. A null playlist, or a null or
				// empty filename, ends at ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}else if(ACTION_CANCEL.equals(action)){
				// cancelling is done in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * Cancel actions are handled here as they arrive, rather than being queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if(intent != null){
			action = intent.getAction();
			
			// This runs on the main thread as soon as the intent arrives, so it can interrupt an
			// action the worker is still busy with.
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				
				if(loader != null){
		    		loader.state = LoadState.CANCELLED;
				}
				
				if(expander != null){
					expander.cancel();
				}
				
	    		// stopSelf() without a start id stops the service even if other intents are still
	    		// queued.
	    		stopSelf();
			}
		}

		// Every intent, CANCEL included, is passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Cancel any in-flight actions.
	 * If the playlist is being saved, the loader is not stopped.
	 * Expanding is always stopped.
	 */
	@Override
	public void onDestroy() {
    	// The loader is left alone while saving, so a save in progress is allowed to finish
    	// writing.
    	if(status != PlaylistStatus.SAVING){
	    	if(loader != null && (loader.isPending() || loader.isRunning())){
	    		loader.state = LoadState.CANCELLED;
			}
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Sets the status and persists it to shared preferences using {@link #SHARED_PREFERENCES_KEY_STATUS}.
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status){
	    SharedPreferences sp;
	    Editor spEditor;
	    
		// The in-memory copy is set first, because the broadcasts read this.status.
		this.status = status;
		
		sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(sp != null){
			spEditor = sp.edit();

			if(spEditor != null){
		        spEditor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
		        // commit() writes synchronously. readStatus in another component sees the new
		        // value once this returns, and blocking is acceptable on the worker thread.
		        spEditor.commit();
			}
		}
	}
	
	/**
	 * The status is UNKNOWN until the first setStatus. Nothing is persisted before then.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * 
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
	    SharedPreferences sp;
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(sp != null && sp.contains(SHARED_PREFERENCES_KEY_STATUS)){
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Broadcasts information about an error.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast;
		
		broadcast = new Intent();
			// ERROR broadcast intent
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers tell the failure apart by this status, such as CANCELLED_LOADING or
		// ERROR_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}
	
	/**
	 * Persists a playlist.
	 * @param playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);

			// The loader is kept in the field. onDestroy does not cancel it while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);

			if(loader != null){
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					// send the broadcast to let the user know we have succeeded
					if(filename != null){
						Intent broadcast = new Intent();
							// PLAYLIST_SAVED broadcast intent
						broadcast.setAction(ACTION_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcast);
					}
					// Returning here means the error status below is reached only on failure.
					return;
				} catch (IOException e) {
					// An IOException falls through to ERROR_SAVING below.
					e.printStackTrace();
				}
			}else{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * 
	 * @param filename
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		long now;
		long lastModified;
		long age;
		Playlist playlist;
		
		loader = new PlaylistLoader();

		playlist = null;

		if(loader != null){
			try{
				// The time is taken before loading, so time spent loading is not counted in the
				// age.
				now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load returns null and leaves the status unchanged, and the caller
				// then checks the cancel flags. A failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()){
					lastModified = loader.lastModified;
					age = now - lastModified;
					
					// With the default max age of 86,400,000 and a file modified 90,000,000 ms
					// ago, the file is STALE. A modification time in the future, giving a negative
					// age, is also stale. A max age of 0 or less turns the check off.
					if(maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)){
						setStatus(PlaylistStatus.STALE);
					}else{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException fnfe){
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ioe){
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * 
	 * @return True if the playlist is expanding. False otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper){
		// These helpers read the persisted status, so they reflect the last setStatus even after
		// the service has stopped.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @return True if the playlist is loading or expanding. False otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @return True if the playlist is saving or expanding. False otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper){
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
