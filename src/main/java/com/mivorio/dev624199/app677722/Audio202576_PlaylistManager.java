/*
 * Runs playlist loading, expanding and saving as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled in turn on one worker thread and reported back through broadcasts. A loaded or
 * expanded playlist is kept in a static field that SAVE and later EXPAND requests read, so callers
 * in the same process share it. Every step records a PlaylistStatus in both a volatile field and a
 * private SharedPreferences file, which the static query methods read without a reference to the
 * running service. CANCEL is caught in onStartCommand on the calling thread, so it can flag the
 * current loader or builder while the worker is still busy.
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

public class Audio202576_PlaylistManager extends IntentService
{
    /**
     * Keys for intent extras, used both in incoming requests and in outgoing broadcasts.
     */
    static public final String EXTRA_FILENAME = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = "com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS";
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID";

    static public final String ACTION_LOAD = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.action.LOAD";
    static public final String ACTION_EXPAND = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.action.EXPAND";
    static public final String ACTION_SAVE = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.action.SAVE";
    static public final String ACTION_CANCEL = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.action.CANCEL";
	
    /**
     * Broadcast actions sent back to callers; each goes out with CATEGORY_DEFAULT added.
     */
    static public final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static public final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static public final String ACTION_ERROR = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file that holds the last status under STATUS_KEY.
     */
    static private final String STATUS_FILE = "com.mivorio.dev624199.app677722.Audio202576.PlaylistManager";
    static private final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Builder expander;
    /**
     * Once CANCEL sets this, nothing resets it, so later LOAD or EXPAND intents handled by the
     * same instance are treated as cancelled.
     */
    private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers in the same
	 * process; LOAD and EXPAND replace it on success.
	 */
	static private Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio202576_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so a caller can ask without
	 * holding the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when the preferences file or key is missing; otherwise parses the stored enum
	 * name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusFile = 
			cw.getSharedPreferences(Audio202576_PlaylistManager.STATUS_FILE, Context.MODE_PRIVATE);
		if (statusFile!=null && statusFile.contains(Audio202576_PlaylistManager.STATUS_KEY)) 
		{
			String statusText = 
				statusFile.getString( 
					Audio202576_PlaylistManager.STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name() 
				);
			status = PlaylistStatus.valueOf(statusText);
		}
		
		return status;
	}

    /** Constructor */
    public Audio202576_PlaylistManager() 
	{
        super("Audio202576_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) 
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
					
                // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 
							24 * 60 * 60 * 1000 
						);

				if (filename!=null && !"".equals(filename)) 
				{
	                // Blocks on the worker thread; loadPlaylist sets FRESH, STALE, NOT_FOUND or
	                // ERROR_LOADING, or leaves LOADING when the loader was cancelled.
	                Playlist loaded = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading, so a playlist read while CANCEL
					// arrived is discarded and not stored in currentPlaylist.
					if (!this.cancelled && 
						(this.loader==null || !this.loader.isCancelled()) &&
						(this.expander==null || !this.expander.isCancelled()))
					{
						if (loaded!=null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio202576_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast is sent, so a receiver reacting to
							// PLAYLIST_LOADED can read it through getCurrentPlaylist.
							currentPlaylist = loaded;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} 
						else 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio202576_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// After loadPlaylist the status says why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else 
				{
					// A null or empty filename never reaches the loader and is reported as a load
					// error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
            } 
            else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				Playlist toExpand = currentPlaylist;
				if (toExpand!=null) 
				{
					// Kept for error broadcasts, since expanded is null on failure.
					String playlistId = toExpand.id;
					 
	                int filesResId = 
							intent.getIntExtra(
								EXTRA_FILES_RES_ID, 
								0
							);
	                int titlesResId = 
							intent.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0
							);
	                int descriptionsResId = 
							intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0
							);
	                int trackTypesResId = 
							intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 
								0
							);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = 
						!"".equals(filename) && 
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, 
							false
						);

					Playlist expanded = null;

					// Skip expanding when cancelled
					if (this.cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, toExpand.id);
						return;
					} 
					else if (toExpand!=null) 
					{
						Resources resources = this.getResources();
						if (resources!=null) 
						{
							// The builder is held in a field so onStartCommand and onDestroy can
							// cancel it while addTracks runs.
							this.expander = 
								new Playlist.Builder(toExpand.id, toExpand.title);
							if (this.expander != null) 
							{
								// The four arrays come from the resource ids passed in the intent,
								// each defaulting to 0.
								String[] files = resources.getStringArray(
										filesResId
									);
								String[] titles = resources.getStringArray(
										titlesResId
									);
								String[] descriptions = resources.getStringArray(
										descriptionsResId
									);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId
									);
								// Metadata other than id and title is copied by hand from the
								// source playlist onto the builder.
								this.expander.author = toExpand.author;
								this.expander.image = toExpand.image;
								this.expander.description = toExpand.description;
								this.expander.link = toExpand.link;

								expanded = this.expander.addTracks(files,titles,descriptions,trackTypes)
										.build();
							}
						}
					}

					// Check if expand cancelled during execution
					if (this.expander!=null && this.expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} 
					else if (expanded==null) 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} 
					else 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded!=null) 
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio202576_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							sendBroadcast(broadcast);
						}
						
						// Saving happens only after the EXPANDED broadcast, so receivers see the
						// expansion before PLAYLIST_SAVED or an error arrives.
						if (save) 
						{
							this.savePlaylist(expanded, filename);
						}
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				 
            } 
            else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
                
				// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME) 
				);
            } 
            else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker, so cancelling here reaches the running loader or builder at once.
		if (intent!=null && Audio202576_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) 
		{
	        this.cancelled = true;
			if (this.loader!=null) this.loader.state = Playlist.FileStore.State.CANCELLED;
			if (this.expander!=null) this.expander.cancel();

			this.stopSelf();
		}
		
		// The CANCEL intent is still queued by the superclass and later reaches the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
		// The loader field is shared by load and save; a save in progress is left alone so the
		// file is not cut off mid-write.
		if (this.status != PlaylistStatus.SAVING && this.loader!=null 
				&& (this.loader.isPending()||this.loader.isRunning())) 
		{
			this.loader.state = Playlist.FileStore.State.CANCELLED;
		}
			
		if (this.expander!=null && (this.expander.isPending()||this.expander.isRunning())) 
		{
			this.expander.cancel();
		}
		
        super.onDestroy();
    }
    
    private Playlist loadPlaylist(String name, long maxAge) 
	{
        Playlist playlist = null;
        this.loader = new Playlist.FileStore();
        if (this.loader!=null) 
		{
            try 
			{
                // Taken before loading, so age is measured from when the request began. Example: a
                // file stamped 25 hours earlier gives age 90,000,000 > 86,400,000, so STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, name);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) 
				{
                    long age = now - this.loader.timestamp;
                    // maxAge of zero or less turns off the age check; a negative age, meaning a
                    // timestamp in the future, also counts as stale.
                    if (maxAge<=0 || !(age<0 || age>maxAge)) 
					{
                        // Only fresh files are turned into a Playlist; a stale one returns null
                        // with status STALE.
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } 
					else 
					{
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.isFailed())
				{
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
			catch (FileNotFoundException e) 
			{
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } 
			catch (IOException e) 
			{
                e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reports PLAYLIST_SAVED only when save returns without IOException; a null playlist, null or
     * empty name, or an IOException all end in ERROR_SAVING with the name attached.
     */
    private void savePlaylist(Playlist playlist, String name) 
	{
		boolean saved = false;
        if (playlist!=null && name!=null && !"".equals(name)) {
			setStatus(PlaylistStatus.SAVING);
			
            // Replaces the loader field, so onDestroy afterwards sees a save-side store, not the
            // earlier loader.
            this.loader = new Playlist.FileStore(playlist);
            if (this.loader!=null) 
			{
                try {
                    this.loader.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio202576_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcast.putExtra(EXTRA_FILENAME, name);

                    this.sendBroadcast(broadcast);
                } 
				catch (IOException e) 
				{
                    e.printStackTrace();
                }
            }
        }

        if (!saved) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(name, null);
        }

		return;
    }
    
    /**
     * commit writes synchronously, so a readStatus call right after sees the new value; the field
     * copy is what sendErrorBroadcast and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus status) 
	{
		this.status = status;

        SharedPreferences statusFile = this.getSharedPreferences(
												Audio202576_PlaylistManager.STATUS_FILE, 
												Context.MODE_PRIVATE
											);
        if (statusFile!=null) 
		{
            SharedPreferences.Editor editor = statusFile.edit();
            if (editor!=null) 
			{ 
				editor.putString(Audio202576_PlaylistManager.STATUS_KEY, status.name());
				editor.commit();
			}
        }
    }
    
    /**
     * Reports the current status field, so setStatus must be called before this; filename and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) 
	{
        Intent broadcast = new Intent();
        broadcast.setAction(Audio202576_PlaylistManager.ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(Audio202576_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename!=null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.sendBroadcast(broadcast);
    }
}
