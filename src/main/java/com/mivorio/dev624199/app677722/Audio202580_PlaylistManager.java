/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. A successfully loaded or expanded
 * playlist replaces the single static playlist that other code reads through getPlaylist, and each
 * outcome is announced by a broadcast carrying the filename or playlist id. Each call to setStatus
 * also writes the status to private shared preferences, so the static helpers such as readStatus
 * can report progress from any context without binding to the service. Cancel requests are caught
 * in onStartCommand on the main thread, where they set a flag and mark the active loader and
 * expander cancelled so the queued work sees it when it checks.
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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding
 * and saving of playlists. An IntentService is a self-terminating service that receives
 * callback Intents and processes them in a worker thread. Clients generate a
 * request by calling
 * {@link android.content.Context#startService(android.content.Intent)}
 * with an appropriate Intent.
 * 
 */
public class Audio202580_PlaylistManager extends IntentService 
{
	/**
	 * Play list that is currently loaded if any.
	 * Only one playlist can be loaded at a time.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these fields on the worker thread; broadcastError reads this field, so callers set
	 * the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader and expander of the running request so a cancel arriving on the main thread
	 * can reach them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets the flag, so after one cancel every later LOAD or EXPAND
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio202580_PlaylistManager() 
	{
		super("Audio202580_PlaylistManager");
	}
	/**
	 * @return the currently loaded playlist, if any
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}	
	/**
	 * Load the serialized data from a file located in the app's private storage.
	 * @param playlistFilename the name of the private file that contains the serialized playlist.
	 * @param maxAgeMillisecs the maximum acceptable age for the file in milliseconds.
	 * @return the playlist deserialized from the file, if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A load that ended cancelled or is still marked as loading yields no playlist and
				// leaves the status unchanged.
				if (loader.isCancelled() || loader.isLoading())
				{
					playlist = null;
				}
				else
				{
					// Worked example: with the default maximum of 86400000 and a file modified
					// 90000000 ms before now, the age exceeds the limit and the result is STALE; a
					// negative age from a future timestamp is also stale, and a maximum of zero or
					// less turns the check off.
					long ageInMillisecs = now - loader.lastModified;
					if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// The contents are read only after the age check passes, so a stale file
						// is never deserialized.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	/**
	 * Save a serialized version of the specified playlist in a file located in the app's private storage.
	 * @param playlist the playlist to save
	 * @param playlistFilename the filename for the file
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING below.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_SAVED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", playlistFilename);
					sendBroadcast(updateIntent);
					// Returning here keeps the error path below for failures only.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra comes from the status field, and the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String statusFilename, String statusPlaylistId)
	{
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.ERROR");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", status.name());
		if (statusFilename != null)
		{
			updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", statusFilename);
		}
		if (statusPlaylistId != null)
		{
			updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", statusPlaylistId);
		}
		sendBroadcast(updateIntent);
	}
	public @Override void onCreate () 
	{
		super.onCreate();
	}
	public @Override void onDestroy () 
	{
		// While the status is SAVING the loader is left alone, so an in-progress write is not
		// marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isSaving() || loader.isReading()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isExpanding() || expander.isQueued()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	public @Override int onStartCommand (Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread,
			// whereas onHandleIntent would only see it after the current request finishes.
			if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);

	}
	/**
	 * Static method that returns true if and only if the stored status says that this
	 * service is expanding a playlist.
	 * @param wrapper the context through which to access shared preferences
	 * @return an indication whether the service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Like the other static checks, this reads the stored status rather than the service fields,
	 * so it works from any context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// Only setStatus writes this key, using status.name(), so the stored text maps back
			// through valueOf.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Lets other code install the playlist that a later EXPAND or SAVE request will work on.
	 */
	static void setPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.LOAD".equals(action)) 
			{
				// The status is set before the filename is checked, so an empty request moves from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age is one day in milliseconds.
				final long maxAge = intent.getLongExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked after loading returns, so a playlist loaded before
					// the cancel arrived is still discarded; && binds tighter than ||, so each
					// null check guards only its own call.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (loadedPlaylist != null) 
					{
						if (loadedPlaylist != null)
						{
							Intent updateIntent = new Intent();
							updateIntent.setAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_LOADED");
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = loadedPlaylist;
							updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(updateIntent);
						}
					}
					else 
					{
						Intent updateIntent = new Intent();
						updateIntent.setAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded, such as STALE
						// or NOT_FOUND as set by loadPlaylist.
						updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS", status.name());
						updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(updateIntent);
					}
				}
			}
			else if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once so the whole expansion works on the same
				// playlist.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					Resources resources = null;
					String playlistId = playlist.playlistId;
					int filesResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
					// Worked example: a null filename passes the empty-string test, so with the
					// save flag set savePlaylist receives null and reports ERROR_SAVING after the
					// expansion succeeds.
					final boolean saveExpandedPlaylist = 
						!"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checking the flag before any resources are read avoids building a playlist
					// that would be thrown away.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else if ((resources = getResources()) == null)
					{
					}
					else if ((expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title)) == null)
					{
					}
					else 
					{
						String files[] = resources.getStringArray(filesResourceId);
						String titles[] = resources.getStringArray(titlesResourceId);
						String descriptions[] = resources.getStringArray(descriptionsResourceId);
						String types[] = resources.getStringArray(trackTypesResourceId);
						// The expander takes the base file, description, title and track type
						// settings from the source playlist before the track arrays are combined.
						expander.fileBase = playlist.fileBase;
						expander.descriptionBase = playlist.descriptionBase;
						expander.titleBase = playlist.titleBase;
						expander.trackType = playlist.trackType;
						expandedPlaylist = expander.setTrackArrays(files, titles, descriptions, types).build();
					}
					// A cancelled expander wins over any result it built, so a cancelled expansion
					// never replaces the shared playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent updateIntent = new Intent();
							updateIntent.setAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so a
							// receiver calling getPlaylist gets the expanded version.
							currentPlaylist = expandedPlaylist;
							updateIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							sendBroadcast(updateIntent);
						}
						if (saveExpandedPlaylist)
						{
							// Saving comes after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						// Reached when getResources returned null or the expander built no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist was loaded, so neither a filename nor a playlist id can be
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.SAVE".equals(action)) 
			{
				// With no current playlist, savePlaylist replaces this SAVING status with
				// ERROR_SAVING and broadcasts the error.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.CANCEL".equals(action)) 
			{
			}
		}

	}
}
