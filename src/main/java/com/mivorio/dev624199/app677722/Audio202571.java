/*
 * Drives a playlist screen with transport controls, handing playback to a bound AudioService and
 * keeping the list, seek bar, time labels and title in step with it through broadcasts. The
 * playlist is built straight from resource arrays or, when expandable, comes from
 * Audio202571_PlaylistManager, which is started with LOAD, EXPAND or SAVE actions and answers with
 * broadcasts; the playlist object itself passes through that class's static setLoadedPlaylist and
 * getLoadedPlaylist. onStart binds the service and registers three receivers, and onStop unbinds
 * and unregisters them, so broadcast handling only happens between those two calls. Row context
 * menus set a track as a ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share it, manage its cached download, or open a track info dialog filled by a
 * background lookup. Shuffle and repeat modes persist in a shared preferences file and are pushed
 * to both the local playlist and the service's playlist.
 */
package com.mivorio.dev624199.app677722;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity state falls into four groups: playback state mirrored from AudioService, the track info
 * dialog state that survives recreation through the saved bundle, the pending permission request,
 * and lazily looked-up views. Several view fields are cleared in onStop so the next lookup finds
 * the views again.
 */
public class Audio202571 extends MivorioActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen. It differs from the codes 1 to 3 that
	 * requestStoragePermission passes to requestPermissions, so onActivityResult can tell this
	 * result apart from the permission results.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Background pass over the playlist that brings cache entries in line with the files on disk
	 * and with the service's playback state, returning a Boolean that says whether any entry was
	 * written. onPostExecute uses that flag to redraw the list once, instead of once per track.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute: doInBackground dereferences it without a null check.
		 */
		Audio202571 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dataChanged = false;
			// With no playlist or no cache service there is nothing to reconcile, so the pass
			// reports no change and the list is not redrawn.
			if (activity.playlist == null || activity.cacheService == null)
			{
				return Boolean.valueOf(dataChanged);
			}
			// Both settings are read once per pass, so a change made while the pass runs takes
			// effect on the next pass.
			boolean keepDownloads = CachePrefs.keepDownloads();
			boolean autoDownloadQueued = CachePrefs.autoDownloadQueued();
			if (activity.audioService != null)
			{
				boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is playing some other playlist, the empty item stands in for
				// the current item, and playingThisPlaylist is false, so every PLAYING or
				// STREAMING entry in this playlist is treated as stale below.
				AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();
				int trackIndex = 0;
				while (trackIndex < trackCount)
				{
					// Cancellation is checked once per track; a cancelled pass still returns
					// whatever dataChanged holds so far, but onPostExecute skips the redraw.
					if (isCancelled())
					{
						break;
					}
					AudioItem item = activity.playlist.getItem(trackIndex);
					if (item != null)
					{
						String path = item.path;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.contains(path))
						{
							CacheItem cacheItem = activity.cacheService.get(path);
							if (cacheItem.cached)
							{
								boolean fileExists;
								// A cached flag survives only when keepDownloads is on and the
								// file named by the stored string exists. Example: with
								// keepDownloads off, an entry with cached true takes the else
								// branch, so putBoolean(path, false) runs and dataChanged becomes
								// true.
								if (keepDownloads && activity.cacheService != null && path != null && path.length() > 0
									&& new File(activity.cacheService.getString(path)).exists())
								{
									fileExists = true;
								}
								else
								{
									fileExists = false;
								}
								if (!fileExists)
								{
									activity.cacheService.putBoolean(path, false);
									dataChanged = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only when the auto-download setting
							// is on and the item is downloadable and not live; the else-if means a
							// queued entry is never also checked for a stale playing state.
							if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.source.isLive())
								{
									activity.cacheService.download(item.path, false, false);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
								(!playingThisPlaylist || !isCurrentItem))
							{
								activity.cacheService.putWithType(path, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// This runs even when the path has no cache entry, so the current track's
						// PLAYING, STREAMING or PAUSED state is written from the service's live
						// state, which overrides anything set for it above.
						if (playingThisPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.putWithType(path, CacheItem.CacheState.STREAMING);
									dataChanged = true;
								}
								else
								{
									activity.cacheService.putWithType(path, CacheItem.CacheState.PLAYING);
									dataChanged = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.putWithType(path, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
					++trackIndex;
				}
			}
			else
			{
				// Without a bound audio service only the cached-flag check runs; playback states
				// are left as they are because there is no current item to compare with.
				int trackCount = activity.playlist.size();
				int trackIndex = 0;
				for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
				{
					AudioItem trackItem = activity.playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						String trackPath = trackItem.path;
						if (activity.cacheService.contains(trackPath) && activity.cacheService.get(trackPath).cached
							&& !(keepDownloads && activity.cacheService != null && trackPath != null && trackPath.length() > 0
							&& new File(activity.cacheService.getString(trackPath)).exists()))
						{
							activity.cacheService.putBoolean(trackPath, false);
							dataChanged = true;
						}
					}
				}
			}
			return Boolean.valueOf(dataChanged);
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			// The redraw happens only when the pass changed something, was not cancelled and the
			// list view still exists.
			Boolean dataChanged = (Boolean)obj;
			if (!isCancelled() && dataChanged && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean firstRun;
	/**
	 * One helper is shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static NavigationHelper navigationHelper;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity; showTrackInfo and onPrepareDialog post dialog work through it instead of running
	 * it inline.
	 */
	private final Handler handler;
	/**
	 * Compared with an item's path in isNewBadHtml: a live item whose path equals this value skips
	 * the network lookup. It is saved in and restored from the instance bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * These six strings are filled by fillTrackInfo, saved across recreation and rendered by
	 * onPrepareDialog for dialog 2; a null or empty value hides that section of the dialog.
	 */
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	/**
	 * Inflated when dialog 2 is created and kept so onSaveInstanceState can read the scroll
	 * position of the live dialog.
	 */
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the broadcast receiver
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the track info dialog: captured on save, reset to 0 for each new lookup,
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * True when the track type and file arrays describe an expandable playlist. It gates loading
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean expandable;
	/**
	 * Records a showProgress call made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * The lookup currently running for the info dialog; cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Item whose info was requested. It is set before showDialog(3) so onPrepareDialog can read
	 * it, and saved across recreation so a lookup in progress restarts.
	 */
	AudioItem pendingItem;
	/**
	 * True from the moment dialog 2 is shown until it is confirmed or cancelled; drives saving of
	 * the scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * The refresh menu item, or null when it was removed or the menu is not built yet;
	 * showProgress and hideProgress swap its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * -1 means not yet chosen; onCreate replaces it with ColorHelper.defaultColor, and the share
	 * fallback text uses it.
	 */
	int themeColor;
	private Playlist playlist;
	/**
	 * True only when onCreate had no saved bundle. It is consumed by refreshPlaylistAdapter or by
	 * the playback connection, whichever first sees both a playlist and the service, so track 0
	 * starts at most once per fresh launch.
	 */
	private boolean needsRefresh;
	/**
	 * 1 ringtone, 2 notification, 3 alarm, -1 none. Together with pendingTrackIndex it carries a
	 * context menu choice across the confirm dialog, the system settings screen and the permission
	 * prompt, and every outcome resets both to -1.
	 */
	private int pendingRequestCode;

	/**
	 * Views looked up lazily by their setters; trackTitleView and seekBar are cleared in onStop
	 * and by playTrack so the next call looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * updatePlayPauseButtons shows exactly one of these two at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private CacheStore cacheStore;
	private int pendingTrackIndex;


	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast;
	/**
	 * Both start as 0xdfffffff and are recomputed by applyColors from the theme or the toolbar
	 * swatch.
	 */
	private int activeColor;
	private int inactiveColor;
	private int toolbarColor;

	/**
	 * Service instance taken from the binder on connect. It stays set after a disconnect and is
	 * cleared only in onDestroy, so callers check isPlayingCurrentPlaylist or null before using
	 * it.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Receivers are created and registered in onStart only when null, and unregistered and cleared
	 * in onStop, which keeps each one registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * All true after construction; they decide which context menu entries are added and whether
	 * the matching selections act.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;

	/**
	 * Phase of the paused-time blink; flipped on each blink tick.
	 */
	private boolean blinkOn;

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation;

	static
	{
		navigationHelper = new NavigationHelper();
		firstRun = true;
	}

	/**
	 * Sets defaults and builds the two service connections, the blink runnable and the progress
	 * updater, which are declared at the end of the class; the handler is created here too, so it
	 * exists before onCreate.
	 */
	public Audio202571()
	{
		themeColor = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkOn = false;
		handler = new Handler();
		lastRotation = -1;
		playbackConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				// The service instance is read from the binder's reference field, so binding only
				// works with a LocalBinder from the same process.
				audioService = (AudioService)((LocalBinder)iBinder).serviceRef.get();
				serviceBound = true;
				// The seek bar could not be set up before the service existed, so it is refreshed
				// as soon as the connection arrives.
				updateSeekBar();
				// A service that is already paused on connect resumes the blinking time display
				// that a paused state shows.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startTimeBlink();
				}
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, is given this screen's playlist
					// without autostart, so binding alone never starts playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						// When both hold the same playlist, the activity adopts the service's
						// instance and gives it to the adapter, so index and state changes made by
						// the service show in the list without copying.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recycler.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.setPlaylist(servicePlaylist);
						}
					}
					// On a fresh launch, track 0 starts once the service is ready, if it is
					// stopped or paused on another playlist, as in refreshPlaylistAdapter.
					// Clearing the flag keeps later rebinds from restarting playback.
					if (needsRefresh)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						{
							playTrack(0);
						}
						needsRefresh = false;
					}
				}
				// Indicators are drawn from the stored preferences once the service can also be
				// consulted.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				cacheService = (AudioCacheService)((LocalBinder)iBinder).serviceRef.get();
				cacheBound = true;
				// Each bind points the cache service at this screen's cache file, so entries read
				// and written here belong to this playlist.
				cacheService.switchCache("Audio202571_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName)
			{
				cacheBound = false;
				// A disconnect clears the flag and the cache store but leaves cacheService set.
				cacheStore = null;
			}
		};
		// Toggles the current time display on each tick while playback is paused
		blinkController = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				// blinkOn starts false, so the first tick hides the time and sets blinkOn true,
				// and the next tick shows it again; stopTimeBlink forces it visible so it is never
				// left hidden.
				if (currentTimeView != null)
				{
					if (blinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// Polls the service once a second. It reschedules itself only while the service reports
		// playing, so the loop ends by itself on pause or stop; updateSeekBar and this runnable
		// are what post it.
		progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int pos = audioService.getPosition();
						// A position of -1 means the service has none; the label then reads 0:00
						// instead of a formatted negative time.
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormat.format(pos));
						}
						else
						{
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	}

	/**
	 * Builds share text as title plus details in parentheses, wrapped in the listening_to string.
	 * Example: title Song, album A, artist B, empty year gives "Song (A, B)"; with no album,
	 * artist B and year 1999 it gives "Song (B, 1999)"; with no details it is just "Song".
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		String text;
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String albumName = selectedItem.album;
				String performers = selectedItem.artist;
				String year = selectedItem.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = performers != null && performers.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum)
					{
						text += albumName;
						if (hasArtist)
						{
							text += ", " + performers;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += performers;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				// For items that show their path, the path follows the text after one space.
				if (selectedItem.showsPath())
				{
					if (text.length() > 0)
					{
						text += ' ';
					}
					text += selectedItem.path;
				}
			} else {
				// Without a title the path alone is used, and with neither the empty string goes
				// into the resource format.
				String path = selectedItem.path;
				if (path != null && path.length() > 0) {
					text = selectedItem.path;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Below Android 6.0 there is no runtime grant for writing system settings, so the check
	 * passes; from 6.0 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Maps the three RingtoneManager types to their display names for error toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; a phone type of PHONE_TYPE_NONE, as
	 * on devices without a radio, reports false and keeps the ringtone option away.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Second step of the set-sound flow, after canWriteSettings passed. With the storage
	 * permission granted it acts at once; otherwise it asks, via a rationale dialog when the
	 * platform suggests one, using type as the request code so onRequestPermissionsResult can map
	 * 1, 2 or 3 back to a sound type.
	 */
	private void requestStoragePermission(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored pendingRequestCode, which equals type here, as
								// the request code.
								ActivityCompat.requestPermissions(Audio202571.this, new String[]{
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
							{
								// Declining clears the pending choice so a later permission or
								// settings result cannot act on a stale track index.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			}
		}
		else
		{
			// Codes map to sound types as 1 ringtone, 2 notification, 3 alarm; any other code does
			// nothing but clear the pending request.
			switch (type)
			{
				case 1:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step of the set-sound flow when writing settings is not yet allowed. OK opens the
	 * system write-settings screen for this package with REQUEST_WRITE_SETTINGS, and
	 * onActivityResult then continues with requestStoragePermission using the stored code and
	 * index.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface di, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app so the system screen opens directly on
						// its own toggle.
						request.setData(Uri.parse("package:com.mivorio.dev624199.app677722"));
						startActivityForResult(request, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface di)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; the back key or
	 * an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Fills the info fields for a live-stream lookup. A result that is neither null nor the object
	 * returned by LookupResult.empty() adds the song title under the item title after two line
	 * separators, plus a status block of online state, listeners, peak, maximum and bitrate;
	 * otherwise only the title remains and the status section is hidden.
	 */
	private void fillTrackInfo(AudioItem item, LookupResult info)
	{
		if (info != null && info != LookupResult.empty())
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so their sections stay hidden for items
		// filled through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completion point for lookups. It clears the task and pending item at once, then on the
	 * handler closes progress dialog 3, fills the fields, resets the scroll to the top and opens
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.path);
				}
			});
		}
	}

	/**
	 * Gives a freshly loaded playlist to the service without losing its place. If the service's
	 * playlist equals the old local one, only the state is copied; if it differs and is not the
	 * same playlist as the new one, the service is left alone; otherwise the current index is
	 * carried over, located by item and then by path when the service's index no longer points at
	 * its current item.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.debugEnabled();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.currentIndex();
					// Example: the service's index is 4 but item 4 is not its current item;
					// indexOf finds the current item at 6 in the new playlist, so the new playlist
					// is set to 6. An index that is -1 or otherwise invalid leaves the new
					// playlist's own index.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.path);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list can mark the current row
				// correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Stores the first fully visible row, with -1 turned into 0, plus the playlist's state name
	 * and current index in this activity's private preferences. commit writes synchronously, so
	 * the values are on disk before the refresh or pause that follows.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == AdapterView.INVALID_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen; it guards
	 * every action that would otherwise drive playback of another playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Null counts as not new; any other path is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Selects the row, gives the playlist to the service and starts it with the track index. It
	 * needs a non-null recycler, and nothing happens when the adapter has no item at that position
	 * or the service is not yet bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recycler.getAdapter();
		if (recyclerAdapter != null) {
			selectedItem = (AudioItem)recyclerAdapter.getItem(position);
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX", position);
			// The service is started before binding so it keeps running after onStop unbinds it.
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar look it up again and
			// load the new track name, because it sets the title only when this field is null.
			trackTitleView = null;
			// Binding uses the same play intent; when already bound, the seek bar is refreshed at
			// once instead of waiting for the connection.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps in the current playlist afterwards, then
	 * scrolls to the row saved under listIndex, which is 0 when nothing was saved.
	 */
	private void refreshPlaylistAdapter() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio202571);
				recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recycler.getAdapter();
				if (recyclerAdapter != null)
				{
					recyclerAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				int scrollIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollIndex);
				}
			}
			// Same start rule as the playback connection: on a fresh launch track 0 plays if the
			// service is stopped, or paused on a different playlist; the flag is cleared in either
			// case.
			if (needsRefresh && playlist != null && audioService != null)
			{
				boolean notChanged = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped() || (audioService.isPaused() && !notChanged)))
				{
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * The checks run in this order: storage mounted, playlist present, valid index, not a live
	 * stream, then telephony for ringtones. The work itself runs in SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem selectedItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null)
				{
					if (selectedItem.source.isLive() )
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist's asset folder and the sound
						// type; its RINGTONE_SET and ERROR broadcasts come back to
						// SetRingtoneReceiver.
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtone.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtone);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant and never returns null,
	 * so the playlist, service and OFF fallbacks below apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Null or empty messages are dropped; otherwise the single Toast is created on first use and
	 * its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * name synchronously. A null or empty message, as passed from the options menu, skips the
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK has its own drawable; ALL_TRACKS and OFF share one and differ only in tint. For
	 * ALL_TRACKS the second setColorFilter call replaces the first, so the active color is what
	 * shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL resets the drawable
	 * and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pause shows only when the service is playing and holds this playlist. Example: while another
	 * playlist plays, playing is true but isPlayingCurrentPlaylist is false, so play stays visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean thisPlaylistPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (thisPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (thisPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts
	 * the service, so the service finds it when it handles the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.SAVE", null, this, Audio202571_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202571_playlist.json");
		Audio202571_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink()
	{
		if (blinkController != null)
		{
			blinkController.startBlinking();
		}
	}

	/**
	 * Needs the time view; the view is forced visible so a stop between ticks never leaves it
	 * hidden.
	 */
	private void stopTimeBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again. It is enabled only while the service plays this
	 * playlist; then it takes duration, position and title from the service, shows 0:00 for a
	 * value of -1, starts the once-a-second updater while playing, and reinstalls the seek
	 * listener on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackName());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags count; they seek the service only while it plays this
						// playlist, but the time label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTotalTime(String totalTimeTxt)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeTxt);
		}
	}

	private void setCurrentTime(String currentTimeTxt)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeTxt);
		}
	}

	/**
	 * A color of -1 means the toolbar theme supplies the active color, and when that attribute
	 * resolves to 0 the previous activeColor stays. The inactive color comes from the same theme
	 * with activeColor as fallback. Controls get the active color and the shuffle and repeat
	 * indicators the inactive one until their own update retints them.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				activeColor = ThemeUtils.readColor(ThemeUtils.obtainTheme(this, attr));
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.readColor(ThemeUtils.obtainTheme(this, attr), activeColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Without the refresh menu item the request is deferred through progressPending, and
	 * onCreateOptionsMenu replays it.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}

	/**
	 * Builds an empty seed playlist with the cache name, modes and owner class, publishes it
	 * through the manager's static slot, then starts EXPAND with the resource array ids and
	 * SAVE_AFTER_EXPANDING. The spinner shown here is hidden by a PLAYLIST_EXPANDED broadcast or
	 * an ERROR_EXPANDING status.
	 */
	private void startPlaylistExpansion()
	{
		Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio202571_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheName = "Audio202571/playlist_677722_624199_202571";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio202571_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID", R.array.Audio202571_track_files);
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio202571_track_titles);
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio202571_track_descriptions);
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio202571_track_types);
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202571_playlist.json");
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgress();
	}

	/**
	 * Asks the manager to load the saved playlist file subject to a maximum age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms, 24 hours, or 0
	 * while a track info dialog is being restored.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.action.LOAD", null, this, Audio202571_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202571_playlist.json");
		intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist and then the service's playlist, skipping
	 * the second shuffle when the two match; switching to SEQUENTIAL only changes the mode fields
	 * here. The name is stored synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title is saved and reapplied
	 * after recreation.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Inflates the control stub, wires the buttons and the list, and restores dialog and title
	 * state from the bundle. The playlist then comes one of three ways: when the manager is
	 * already busy it arrives later by broadcast; when expandable it is loaded from the saved
	 * file; otherwise it is built from the resource arrays right here.
	 */
	@Override
	public void onCreate(Bundle restoreData) {
		super.onCreate(restoreData);
		setToolbarTitle(R.string.Audio202571_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of music_controls find
			// the inflated layout.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (themeColor == -1)
		{
			themeColor = ColorHelper.defaultColor(this);
		}
		boolean restoringTrackInfo = false;
		if (restoreData != null)
		{
			showingTrackInfo = restoreData.getBoolean("ShowingTrackInfo");
			lastBadHtml = restoreData.getString("LastBad7Html");
			pendingItem = restoreData.getParcelable("GettingTrackInfo");
			// A pending lookup or an open info dialog both count as restoring, which changes the
			// load age passed below.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = restoreData.getString("TrackInfoTitle");
			trackInfoAlbum = restoreData.getString("TrackInfoAlbum");
			trackInfoArtist = restoreData.getString("TrackInfoArtist");
			trackInfoYear = restoreData.getString("TrackInfoYear");
			trackInfoShoutcast = restoreData.getString("TrackInfoShoutcast");
			trackInfoDescription = restoreData.getString("TrackInfoDescription");
			trackInfoScrollY = restoreData.getInt("TrackInfoScrollY", 0);
			statusText = restoreData.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = restoreData.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = restoreData.getBoolean("NeedRefreshAction");
			expandable = restoreData.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = restoreData == null;
		if (Audio202571_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (restoreData == null)
			{
				// On a fresh start while the manager is busy, expandable and the refresh action
				// are set up without starting another load.
				expandable = Playlist.isExpandable(this, R.array.Audio202571_track_types, R.array.Audio202571_track_files);
				needRefreshAction = expandable;
			}
			if (Audio202571_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}
		else
		{
			boolean isExpandable = Playlist.isExpandable(this,  R.array.Audio202571_track_types, R.array.Audio202571_track_files);
			expandable = isExpandable;
			if (isExpandable)
			{
				needRefreshAction = true;
				// Normal starts accept a saved playlist up to 24 hours old; while an info dialog
				// is being restored 0 is passed instead.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheName = "Audio202571/playlist_677722_624199_202571";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio202571_track_files, R.array.Audio202571_track_titles,
					R.array.Audio202571_track_descriptions, R.array.Audio202571_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				// Non-expandable playlists are built synchronously, so the adapter can be filled
				// before the first frame.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 selects the theme's toolbar colors until onToolbarSwatchReady supplies a swatch.
		applyColors(-1);
	}

	/**
	 * Keeps share as a permanent action when enabled, keeps refresh only when needRefreshAction is
	 * set, and replays a deferred spinner now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
	 * preferences, including changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text is chosen in order: the service's track name unless it equals no_track, plus the
	 * path when the item shows one; otherwise the playlist's current item; otherwise a fallback
	 * built from the theme color. The shuffle cases leave handled false, so super also sees those
	 * items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getTrackName();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsPath())
					{
						if (text.length() > 0)
						{
							text += ' ';
						}
						text += currentItem.path;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ColorHelper.withFallback(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expansion so refreshPlaylistAdapter can
				// restore it when the expanded playlist arrives.
				savePlaylistState();
				startPlaylistExpansion();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes from the menu need a playlist; without one they fall through to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The helper decides with the "material" argument whether navigating up to the parent is
	 * allowed.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Keys mirror those read in onCreate. The scroll position is read from the live dialog only
	 * while it is showing; otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}



	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set whenever the framework asks for a non-configuration instance and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// The list position is saved on every pause, so a later recreation scrolls back to it.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Binds the service with START and player type 0 unless a bind is already done or under way,
	 * registers the three receivers, and refreshes the seek bar, which stays disabled until the
	 * service connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev624199.app677722.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev624199.app677722.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status from the manager
	 * triggers a new expansion, SAVED reloads with the 24 hour limit, and any other status leaves
	 * the playlist as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (expandable) {
			AdManager.resume();
			PlaylistStatus status = Audio202571_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is saving or expanding.
		if (expandable && !Audio202571_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheUpdateTask != null)
		{
			// The cache pass is cancelled because it reads the service and the list, which become
			// stale once the activity stops.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopTimeBlink();
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so that after a restart the setters and updateSeekBar look the views up again.
		trackTitleView = null;
		seekBar = null;
		// hideProgress also clears progressPending, so no spinner is replayed after a restart.
		hideProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The lookup is cancelled so its callback does not try to show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A palette color of -1 leaves the controls background unchanged; resolvedColor goes to
	 * applyColors, where -1 again means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int resolvedColor) {
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(resolvedColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the system settings screen the flow goes on to the storage permission
		// only if writing is now allowed and a choice is still pending; otherwise the choice is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are those set by requestStoragePermission and use the stored track
	 * index. The pending choice is cleared after every result, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * Encodes the action in the group id and the row position in the item id, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
	 * ringtone entry also requires telephony.
	 */
	@Override
	public final void onContextMenuRequested(ContextMenu menu, int positionNow) {
		if (playlist != null)
		{
			if (playlist.isValidIndex(positionNow))
			{
				AudioItem item = playlist.getItem(positionNow);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, positionNow, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, positionNow, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, positionNow, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, positionNow, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, positionNow, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Managed dialogs: 3 is the progress dialog for a lookup and 2 the info dialog.
	 * onPrepareDialog runs on every showDialog, so lookups start and content is filled there
	 * rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner aborts the lookup and drops the pending item, so
						// no info dialog follows.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				// The inflated view is kept in trackInfoView for onPrepareDialog and for saving
				// the scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 3) {
			// item is captured because pendingItem is cleared before the lookup callback runs.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live item whose path equals lastBadHtml skips the network lookup and shows
					// the dialog with LookupResult.empty().
					if (isNewBadHtml(item.path)) {
						// pendingItem is set again so a lookup in progress is restored after
						// recreation.
						pendingItem = item;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackResultCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {
							item.path
						});
					}
					else {
						showTrackInfo(item, LookupResult.empty());
					}
				}
				else {
					pendingItem = item;
					// Tag lookups report to this callback; local items read from the app's assets
					// and all others are looked up by path.
					TrackInfoListener tagListener = new TrackInfoCallback(this, item);
					if (item.isLocal()) {
						MetadataLoadTask assetInfoTask = new MetadataLoadTask(tagListener);
						trackInfoTask = assetInfoTask;
						try {
							String audioFile = item.path;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set.
							// Example: folder "music" and path "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								audioFile = folder + "/" + audioFile;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(audioFile) });
						}
						catch (IOException io) {
							// When the asset cannot be opened the lookup is dropped and the
							// runnable posted to the handler continues without metadata.
							io.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoTask mediaInfoTask = new RemoteTrackInfoTask(tagListener);
						trackInfoTask = mediaInfoTask;
						mediaInfoTask.execute(new String[] { item.path });
					}
				}
			}

			else if (handler != null) {
				// Dialog 3 prepared with no pending item, such as after a restore that lost it,
				// posts the error runnable instead of starting a lookup.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
		else if (id == 2) {
			// Each section, made of heading, divider line and text, is shown only when its field
			// is non-empty; the title instead falls back to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView contentsText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contentsText != null) {
						contentsText.setText(trackInfoShoutcast);
						contentsText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contentsText != null) {
						contentsText.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog's layout, when
						// the content height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Play restarts the service on the playlist's current index, or 0 without a playlist. Previous
	 * and next go to the service while it plays this playlist; otherwise they only move the local
	 * index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action. Groups 1 to 3 check
	 * write-settings before storage; 11 and 12 download with and without autoplay through the
	 * bound cache service or an intent; 13 cancels; 14 and 15 play; 16 and 17 pause or stop only
	 * the service's current track; 18 rewinds; 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String text = buildNowPlayingText(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ColorHelper.withFallback(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.path, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", selectedItem.path);
								intent.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.path, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", selectedItem.path);
								intent.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.path);
						}
					}
					handled = true;
					break;
				}
				case 14: {
					playTrack(position);
					handled = true;
					break;
				}
				case 15: {
					playTrack(position);
					handled = true;
					break;
				}
				case 16: {
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case 17: {
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean needsRefresh;
						// Rewind seeks the service to 0 when the row is playing and resets the
						// stored position in the cache in both branches; without a cache service a
						// row that is not playing is left as is and the list is not redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getFile(position), 0);
							}
							needsRefresh = true;
						}
						else if (cacheService != null) {
							cacheService.putInt(playlist.getFile(position), 0);
							needsRefresh = true;
						}
						else {
							needsRefresh = false;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.removeCachedFile(selectedItem.path);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", selectedItem.path);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				default: {
					break;
				}
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
	 * updates buttons, blink and seek bar for each state and then redraws the list; an unknown
	 * state name makes valueOf throw. The last branch's condition reduces to the ERROR action, so
	 * TRACK_CHANGED leaves the screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				String stateName;
				if ("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED".equals(intentAction))
				{
					stateName = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.STATE");
					intent.getIntExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackName());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Stopped:
						{
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							// A stop blanks the title unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						}
						default:
						{
							break;
						}
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED".equals(intentAction))
				{
					if (seekBar != null)
					{
						int pos = intent.getIntExtra("com.mivorio.dev624199.app677722.extra.SEEK_POSITION", 0x0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
				}
				else if ("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
				{
					String text = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Example: a stopped service sends text "X" while
					// the title shows "Song", so the title is blanked rather than set to "X".
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.mivorio.dev624199.app677722.broadcast.ERROR".equals(intentAction))
				{
					String text = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE");
					if (text != null)
					{
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev624199.app677722.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist results from the manager. nowPlaying is computed before the local playlist
	 * is replaced, so it compares the service with the old playlist. Loaded and expanded playlists
	 * get the stored modes, are synced to the service and shown; a loaded one is also saved back,
	 * and NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean nowPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio202571_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (nowPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused service on this playlist resumes the blinking time after the list
					// is replaced.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpansion();
			}
			else if ("com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean nowPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio202571_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (nowPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner started by startPlaylistExpansion is hidden even when no expanded
				// playlist is available.
				hideProgress();
			}
			else if (!"com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev624199.app677722.Audio202571.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideProgress();
							break;
						}
						default: {}
					}
				}
			}
		}
	}

	/**
	 * These four are created in the constructor and keep their instances for the activity's
	 * lifetime.
	 */
	private Runnable progressUpdater;
	private BlinkController blinkController;
	private ServiceConnection cacheConnection;
	private ServiceConnection playbackConnection;
}
