/*
 * Shows one screen's audio playlist with transport controls, a seek bar, a per-track context menu
 * and a track-info dialog. Playback runs in a bound AudioService, which is driven by action
 * intents and reports back through broadcasts. Loading, expanding and saving the list is sent to
 * Audio202580_PlaylistManager by intent, and its replies arrive as broadcasts that replace the
 * playlist field and pass it to the service. onStart binds the service and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Setting a track as a sound goes
 * through the write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.mivorio.dev624199.app677722;

import android.Manifest;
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
 * Handles clicks on the control buttons, plus the item-click and context-menu callbacks that
 * PlaylistAdapter forwards with a row index.
 */
public class Audio202580 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * -1 marks "no theme color chosen yet"; onCreate replaces it with ColorHelper.defaultColor,
     * and the share actions use it as the fallback label when there is no now-playing text.
     */
    public Audio202580() {
        themeColor = -1;
    }

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * named by "material" can be reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private static boolean enabled = true;

    int themeColor;

    private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved under "StatusText" and restored. The Stopped and NOW_PLAYING_TEXT_CHANGED branches
	 * compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still hold the last
	 * reference after a disconnect or unbind.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound through cacheServiceConnection; most cache menu actions fall back to starting the
     * service by intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's playlist and both
     * services from a worker thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view; captured on save while the dialog
     * shows, reset to 0 for each new result, and reapplied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, saved and restored through the instance
     * bundle, and shown by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose info is being looked up. Context-menu group 6 sets it, onPrepareDialog(3) reads
     * it, and showTrackInfo, cancelling the progress dialog, an asset open failure and onDestroy
     * clear it. It is saved as a parcelable, so a rotation mid-lookup keeps the item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared by isNewErrorHtml: a live item whose URL equals this value skips the network
     * lookup. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.hasBundledFiles finds bundled files for this screen. It selects the
     * manager load/expand/save path in onCreate, onRestart and onStop over building the list
     * straight from resources.
     */
    private boolean playlistExpandable;

    /**
     * True only after a create without saved state. Whichever of onServiceConnected or refreshList
     * first has both a playlist and the service checks for autoplay and clears it, so track 0 can
     * start at most once per fresh create.
     */
    private boolean needsRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for while no refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is built, and the flag is saved across
     * recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the refresh item stays in the options menu; set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills dialog 2 only
     * when it is set, and OK or cancel on the dialog clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Pending sound request: kind 1 is ringtone, 2 notification, 3 alarm, with the track index
	 * beside it. -1 in either means nothing pending; both reset together on denial, cancel and
	 * completion.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Made once by showToast and reused, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors in onCreate and again when the toolbar swatch arrives. The
	 * primary color tints the play, pause, prev and next buttons and the time and title text, and
	 * the secondary color tints the shuffle and repeat indicators.
	 */
	private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is set as soon as bindService is issued, so onStart does not bind twice while
     * a connection is pending.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
    /**
     * These flags decide which entries onContextMenuRequested adds and which groups
     * onContextItemSelected acts on; shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the blinker's next run applies to the current-time view.
     */
    private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; task callbacks post their dialog and view
	 * updates through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

    /**
     * Resolves the service from the binder, reconciles the two playlists and may autoplay track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the bound service to return a ServiceBinder; any other binder throws
            // ClassCastException here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

            // Brings the seek bar, times and buttons in line with the service before the playlists
            // are reconciled.
            updateSeekBar();
            // A paused service shows a steady time rather than a blinking one.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is not sameAs this one is left alone here; only autoplay
                // below, through playTrack, can replace it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds the same list, use the service's instance.
                    if (playlist.sameAs(servicePlaylist)) {
                        // Both sides now share one Playlist object, so index and state changes
                        // made by the service show up in the adapter.
                        playlist = servicePlaylist;
                        // Clears the service's start offset and resume flag before this list is
                        // used.
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service didn't have a playlist, initialize it from this activity's
                    // loaded playlist object.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }

                // needsRefresh is true only on a fresh create. Track 0 autoplays once, from
                // whichever of this callback or refreshList first sees both a playlist and the
                // service, and only when the service is stopped or paused on another list.
                if (needsRefresh) {
                    // Example: the service is paused on a different list, so playTrack(0) hands it
                    // this list and starts the first track; paused on this same list, nothing
                    // starts and the paused position stays.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }

            // The modes come from shared preferences first, so the indicators match what the menus
            // last saved.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding switches the cache service to this screen's own cache file. A disconnect drops
     * cacheStore together with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file once it is bound.
            audioCacheService.switchCache("Audio202580_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so two runs give one
     * hide and one show; how often it runs is up to BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service position, then reposts itself every 1000 ms
     * while the service reports playing. The loop ends when playback stops or when onStop nulls
     * seekBar; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
			}
		}
	};

	/**
	 * Stores the kind and track index, then takes one of three paths. If storage permission is
	 * granted, it applies the sound at once. If a rationale is due, it asks in a dialog before
	 * requesting. Otherwise it requests straight away. A request's answer arrives in
	 * onRequestPermissionsResult, which reads the stored index.
	 */
	private void applyWithPermission(int whatType, int index) {
        pendingPermissionRequest = whatType;
        pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Explain why the permission is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest (1 to 3) is used as the request code,
								// so it matches the cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio202580.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel and any other button drop the pending pair, so a later
								// result cannot act on it.
								pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
				};
                showConfirmDialog(getString(R.string.file_save_permission_request),
						onClickListener, cancelListener);
			} else {
				// whatType is the request code on this path too, so kinds 1 to 3 come back
				// unchanged.
				ActivityCompat.requestPermissions(Audio202580.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, whatType);
			}
		} else {
            // Example: whatType 2 applies the track as a notification sound. A kind outside 1 to 3
            // applies nothing, yet the pending pair is still cleared.
            switch (whatType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
	}

    /**
     * Below API 23 (M), Settings.System.canWrite does not exist, so the check reports true there.
     */
    private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * with request code 50, and onActivityResult re-checks the grant and goes on to
     * applyWithPermission. Cancel or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int whatType, int index) {
		pendingPermissionRequest = whatType;
        pendingTrackIndex = index;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI names this app, so the system screen opens on its
                            // own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev624199.app677722"));
                            startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
							break;
					}
				}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener,
				cancelListener);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio202580_activity_title);

        // Swaps the stub for the music_controls layout; NO_ID lets the inflated root keep its own
        // id rather than taking a replacement id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional, and missing buttons are simply not wired; the play and pause
        // fields are looked up again later by updatePlayPauseButtons if still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is required, since it is used here and later without a null check; fixed
        // size tells it adapter changes don't change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the constructor's -1 sentinel with the default color.
        if (themeColor == -1) {
            themeColor = ColorHelper.defaultColor(this);
        }

        // Becomes true when a lookup was in flight or the dialog was open before recreation, which
        // forces a fresh playlist load below.
        boolean waitForTrackInfo = false;
        // Are we returning from a rotation or something like that?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Were we getting the track info?
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrackInfoItem lets the next showDialog(3) restart the lookup for
            // the same item.
            waitForTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            // Did we have track info text?
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh create is the only case that can autoplay.
        needsRefresh = savedInstanceState == null;
        // When the manager is idle, an expandable list is requested from the saved file and a
        // plain list is built in place. When the manager is busy, the list arrives later by
        // broadcast.
        if (!Audio202580_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasBundledFiles(this,
                    R.array.Audio202580_track_types,
                    R.array.Audio202580_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing, force a fresh load; otherwise accept a saved
                // playlist up to a day old.
                boolean forcePlaylistRefresh = showingTrackInfo || waitForTrackInfo;
                // Normal case: 1000*60*60*24 = 86,400,000 ms, so a saved list up to a day old is
                // accepted; with 0 no saved list is old enough. The reply comes as PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED.
                long maxAgeMillis = forcePlaylistRefresh ? 0 : 86400000L; // 1000ms * 60sec * 60min * 24hrs = 1 day
                loadPlaylistFile(maxAgeMillis);
            } else {
                // This list is not expandable, so build it directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio202580/playlist_677722_624199_202580";
                expander = expander
                        .withResources(this,
                                R.array.Audio202580_track_files,
                                R.array.Audio202580_track_titles,
                                R.array.Audio202580_track_descriptions,
                                R.array.Audio202580_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                // Sets up the adapter now; autoplay only happens here if the service is already
                // bound, otherwise onServiceConnected does it.
                refreshList();
            }
        } else {
            // The playlist manager is already busy with this playlist.
            if (savedInstanceState == null) {
                // After recreation these flags came from the bundle, so they are only worked out
                // again on a fresh create.
                playlistExpandable = Playlist.hasBundledFiles(this, R.array.Audio202580_track_types, R.array.Audio202580_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio202580_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showRefreshProgress just records progressStarted
                // for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * True only when the service exists and holds a list that sameAs this one; it gates every
     * service-driven update of the controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.sameAs(audioService.getPlaylist());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item that we're currently trying to get track info for, if any.
        if (pendingTrackInfoItem != null) {
            // Written only when a lookup is pending; otherwise the key is absent and onCreate
            // reads null.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Grab the scroll position out of the scrollview if we can.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is saved only while the dialog shows; otherwise the key is
                // absent and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save all the strings needed to recreate the track info dialog.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save flag on whether we should show the refresh progress once the menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);

        // Saved so that we can put up the refresh action in onCreateOptionsMenu.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Builds "listening to" text for an item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; with showsUrl the URL follows after a space. With an empty
     * title the URL alone is used, or "" if there is none, and a null item also gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String message;
        String title;
        if (item != null) {
            // Start with the title
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        message = getString(R.string.listening_to, title);
        return message;
    }

    /**
     * Pins the share item as an icon when sharing is enabled, and keeps the refresh item only when
     * a refresh action is needed, replaying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before this menu was built.
            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference keeps showRefreshProgress from touching a removed item and
            // makes it defer.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view when the item exists. Otherwise it
     * sets progressStarted so onCreateOptionsMenu, or a restore through the bundle, can show it
     * later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            // This is saved so that onCreateOptionsMenu can bring it back up.
            progressStarted = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Audio202580.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The grant
		// is found by re-checking canWriteSettings, not from resultCode.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			} else {
				// Continues with the stored pair, which may still stop to ask for storage
				// permission.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					applyWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound kinds that applyWithPermission sent as request codes, and
        // pendingTrackIndex holds the track index. An empty grantResults, as on an interrupted
        // request, applies nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to super.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Only expandable lists react. If the manager reports the list expanded, it is expanded again;
	 * if saved, it is reloaded with the one-day age limit. Any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio202580_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again each time the screen becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The start action and PLAYER_TYPE 0 match the extras the play
        // button sends, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev624199.app677722.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so register and unregister stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev624199.app677722.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

        // Listens for SetRingtoneService reporting success or error.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev624199.app677722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error replies.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// We may have missed some updates to the UI while we were away.
		updateSeekBar();
	}

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list on each stop, except while the manager is loading or expanding.
        if (playlistExpandable && !Audio202580_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or is still pending, then clears both flags so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next use look the views up again. With seekBar null the
        // progressUpdater loop stops, and with trackTitleView null updateSeekBar writes the
        // service's current title again.
        trackTitleView = null;
        seekBar = null;
        // Also drops any deferred spinner request.
        hideRefreshProgress();
    }

	@Override
	protected void onPause() {
		super.onPause();
        savePlaylistState();
        retainingInstance = false;
	}

    /**
     * Saves the first fully visible row, or 0 when there is none (NO_POSITION), in this activity's
     * private preferences, where refreshList reads it. When a playlist exists, its playback state
     * name and current index are saved too. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Brings the seek bar, times and play/pause buttons in line with the audio service.
     */
	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop nulls it. It is enabled only
		// while the service plays this list: max is the duration, progress is the position, and -1
		// for either shows "0:00". While playing, the progressUpdater loop starts, and the
		// play/pause buttons are set from the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the title view is not yet cached, which
                    // happens after onStop or playTrack; otherwise the text from broadcasts stays.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call; seeks go to the service only while it
                // plays this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service. setProgress calls from
                        // progressUpdater, updateSeekBar and POSITION_CHANGED arrive with fromUser
                        // false and are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only when playing and the service is on this list; the play and pause
     * buttons are always set to opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the path stored under the URL and checks that the file exists. It
     * gives false when the service is unbound or the URL is null or empty.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getString(url)).exists();
    }

    /**
     * Clears the task references at once, then on the handler closes progress dialog 3, builds the
     * title and stream-status text, and opens dialog 2. A null or empty result keeps only the item
     * title and an empty status, so the status section is hidden.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != LookupResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song title "Live Set" gives "Radio", two
                            // line separators, then "Live Set".
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines, joined by the line separator: online or offline from
                        // streamStatus, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Cleared every time, so these sections stay hidden for both lookup kinds.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Hands the service the newly loaded playlist, keeping the current track position
     * when the service was playing the same list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers have just set the playlist field to newPlaylist, so isEqualTo compares the
        // service's list with it. If they are not equal and not sameAs, the service list is left
        // alone. Otherwise the playing item's index is carried over to newPlaylist, its playback
        // state is copied, and the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is playing the item at index 4, but that item now sits
                    // at index 2 in the new list; indexOf finds 2, or indexOfUrl finds it by URL.
                    // A missing item gives -1, which isValidIndex rejects, so the new list's index
                    // stays as it was.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.matches(servicePlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Share text: with a service track, "listening to" its title unless the title is empty or
     * equals no_track, plus the URL when showsUrl. With no track, it is built from the playlist's
     * current item. Otherwise it is "", which the share action replaces with the theme label.
     */
    private String getFormattedTitle() {
		String status = "";
		if (audioService != null && audioService.hasTrack()) {
			String sTitle = audioService.getCurrentTitle();
			if (sTitle != null && sTitle.length() > 0 && !sTitle.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to, sTitle);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUrl()) {
				if (status.length() > 0) {
					status += " ";
				}
				status += item.url;
			}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            status = buildNowPlayingText(playlist.getCurrentItem());
		}
		return status;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The track-info dialog is built once and kept, and onPrepareDialog refills its views
            // on each show; OK and cancel clear showingTrackInfo.
            case 2:
				trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
                break;

            // The progress dialog for a lookup. Cancelling it cancels the task, drops the pending
            // item and removes the dialog, so the next showDialog(3) creates it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected decodes. The ringtone entry is added only when the device has a phone
     * radio.
     */
    @Override
    public void onContextMenuRequested(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularRadio()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onContextMenuRequested; -1 goes straight to super.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Example: on API 23+ without write access, group 1 goes to
                    // requestWriteSettingsPermission(1, index), then the system screen, then
                    // onActivityResult with code 50, then applyWithPermission(1, index). The break
                    // inside the if skips the request when write access is already granted.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent share;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String status = buildNowPlayingText(audioItem);
                                // Falls back to the theme label so the shared text is never empty.
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to,
                                            ColorHelper.getLabel(this, themeColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                share = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            share = null;
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Stores the item; showDialog(3) then runs onPrepareDialog, which
                            // starts the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Groups 11 and 12 download with and without autoplay. A bound cache
                        // service is called directly; otherwise the cache service is started with
                        // a DOWNLOAD intent. Live or non-downloadable items are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                    playTrack(itemId);
                    break;

                case 15:
                    playTrack(itemId);
                    break;

                case 16:
                    // Pause (16) and stop (17) act only on this list's current track while the
                    // service holds the same list, and first reset its start offset and resume
                    // flag.
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind: the current track of the service's list seeks to 0 and its stored
                    // position is set to 0. Any other track only has its stored position zeroed,
                    // which needs the cache service. The rows are redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // A bound cache service removes the file directly; otherwise a DELETE
                            // intent starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Treats a missing TelephonyManager as having a radio; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Unhandled ids, and the shuffle items, which leave handled false, also go to super. Refresh
     * saves the scroll position before asking the manager to expand again.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
                handled = true;
				String status = getFormattedTitle();
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ColorHelper.getLabel(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(share);
                break;

			case R.id.stop:
                handled = true;
				// Stop is sent without checking which list the service holds.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                handled = false;
                // The repeat items act only once a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
		}
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Artist, album, year, stream status and description each have a heading, a divider
            // line and a text view, shown or hidden together according to whether the string is
            // empty. An empty title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
                        artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
                } else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
                }

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
                } else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
                }

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
                        yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
                } else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
                }

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
                } else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
                }

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

                        // If the dialog is being restored, restore the scroll position too.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the new description text has been
                            // set, using the offset restored from the bundle or reset by
                            // showTrackInfo.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackInfoItem. The result comes back through
            // showTrackInfo, and a null item posts Audio202580TrackInfoErrorRunnable instead.
            AudioItem item = pendingTrackInfoItem;
            // Live items get a stream lookup unless their URL matches lastBadHtml, in which case
            // an empty result is shown straight away. Other items are read as a local asset or a
            // remote file, and a null item posts the error runnable.
            if (item != null) {
                if (item.source.isLive()) {
                    // Skip the stream lookup when this URL is the one that last returned bad HTML.
                    if (isNewErrorHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        Audio202580TrackResultCallback listener = new Audio202580TrackResultCallback(this, item);
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
					Audio202580TrackInfoCallback listener = new Audio202580TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        MetadataLoadTask myTrackInfoTask = new MetadataLoadTask(listener);
                        trackInfoTask = myTrackInfoTask;
                        try {
                            String fileName = item.url;
                            // Example: with playlist folder "tracks" and URL "a.mp3", the asset
                            // "tracks/a.mp3" is opened; an empty or null folder uses the URL as
                            // is.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            myTrackInfoTask.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio202580ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask myTrackInfoTask =
                                new RemoteTrackInfoTask(listener);
                        trackInfoTask = myTrackInfoTask;
                        myTrackInfoTask.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio202580TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio items that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks "on", and a repeat mode outside the three cases checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem ourMenu = menu.findItem(R.id.shuffle_mode);
        if (ourMenu != null) {
            SubMenu submenu = ourMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int idToCheck = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    idToCheck = R.id.shuffle_mode_off;
                }
                MenuItem mi = submenu.findItem(idToCheck);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        ourMenu = menu.findItem(R.id.repeat_mode);
        if (ourMenu != null) {
            SubMenu submenu = ourMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToCheck;
                switch (repeatMode) {
                    case OFF:
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = submenu.findItem(idToCheck);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any lookup so its callback has nothing left to update; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinker.stop();

        audioService = null;
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list. Prev
     * and next go to the service only while it plays this list; otherwise they just move the
     * list's index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    // Replaces whatever list the service held, even one from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
					Intent action = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
                    action.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    action.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
                    startService(action);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
					Intent action = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
                    startService(action);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
					Intent action = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
                    startService(action);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
					Intent action = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
					Intent action = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
	}

    /**
     * Applies the mode to this list and shuffles it for SHUFFLE. The service's list is shuffled
     * too unless isEquivalentTo says it matches this one. The mode's name is saved under
     * PLAYLIST_MODE, where getShuffleMode reads it back. A null message, as from the options menu,
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isEquivalentTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator and saves the name
     * under REPEAT_MODE; a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any other mode, resets the icon and tints it with the secondary color;
     * SHUFFLE keeps the icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the secondary color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Receives playback state, position, text and error broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // Only respond to updates if the service is playing this activity's playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a null or unknown value makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // A stop resets the bar and time and shows the play button. The title is
                        // cleared unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar restarts the once-a-second progress loop for the new
                            // playback.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row shows the current
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int curPosition = intent.getIntExtra("com.mivorio.dev624199.app677722.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormat.format(curPosition));
                    }
                } else if ("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows no_track. Non-empty text while stopped becomes ""
                    // unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            // Don't put up the title when playback is stopped.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                } else if ("com.mivorio.dev624199.app677722.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result.
			if ("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev624199.app677722.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both take the manager's list, reapply the saved modes, pass it
			// to the service and refresh the rows and indicators. LOADED also saves the list,
			// updates the seek bar and stops blinking when paused. EXPANDED hides the spinner.
			if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds one sameAs the old list.
                boolean syncToServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().sameAs(playlist));

				// Preserve the saved modes regardless of the playlist just loaded.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio202580_PlaylistManager.getPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

                    savePlaylistToFile();

                    if (syncToServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Building the list from resources is the fallback when no saved list is accepted.
                expandPlaylist();
            } else if ("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncToServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(playlist));

                // Preserve the saved modes regardless of the playlist just expanded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio202580_PlaylistManager.getPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncToServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares cache entries with the playlist and the service state on a worker thread; activity
     * must be assigned before execute. Its result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio202580 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed;
            // For each entry: drop the cached flag unless keep is on and the file exists. A queued
            // entry is downloaded when auto-download is on. PLAYING or STREAMING entries that are
            // not the current item become STOPPED. The current item is then marked STREAMING,
            // PLAYING or PAUSED. Without the service, only cached flags are checked.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepEnabled = CachePrefs.keepDownloads();
                boolean downloadsEnabled = CachePrefs.autoDownloadQueued();

                if (activity.audioService != null) {
                    boolean hasCurrentItem = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another list, so
                    // isSameTrack always has an item to compare against.
                    AudioItem currentItem = hasCurrentItem ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.get(url);
                                // Drop the keep flag when the cached file can't be confirmed.
                                if (cacheItem.cached && !(keepEnabled && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!hasCurrentItem || !isCurrentItem)) {
                                    activity.audioCacheService.putWithType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (hasCurrentItem && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putWithType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putWithType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putWithType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.get(url).cached
                                    && !(keepEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean isDirty = (Boolean) o;
            // Redraws only when not cancelled and at least one entry changed.
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sets the list's index, then plays the adapter's item at that index through the service. If
     * the adapter, item or service is missing, only the index changes. An unbound service is bound
     * with the same intent so onServiceConnected can sync; otherwise the seek bar is refreshed.
     */
    private void playTrack(int index) {
        // Keep the playlist's current index in step with the adapter.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio202580.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes the next updateSeekBar write the new track's
                // title.
                trackTitleView = null;
                // Bind if not yet connected so the receiver gets the title messages.
                if (!serviceBound) {
                    bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * One listener serves both buttons; callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio202580.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager to load the list from the JSON file if it is no older than maxAgeMillis;
     * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.LOAD", null,
                Audio202580.this, Audio202580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202580_playlist.json");
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty template carrying the current modes and owner, then sends
     * the resource array ids so it builds the list and saves it after expanding. The spinner stays
     * up until PLAYLIST_EXPANDED or an ERROR_EXPANDING reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.EXPAND", null,
                Audio202580.this.getApplicationContext(), Audio202580_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio202580.this);
        expander.storageKey = "Audio202580/playlist_677722_624199_202580";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = Audio202580.this.getClass().getName();
        Audio202580_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio202580_track_files);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio202580_track_titles);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio202580_track_descriptions);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio202580_track_types);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
                "Audio202580_playlist.json");
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * Audio202580_PlaylistManager.setPlaylist just before the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev624199.app677722.Audio202580.PlaylistManager.action.SAVE", null,
                Audio202580.this, Audio202580_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202580_playlist.json");
        Audio202580_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePlaylistState (default 0). It also makes the once-only autoplay check
     * when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutResID = R.layout.audio_list_row_audio202580;
				recyclerView.setAdapter(new PlaylistAdapter(
						Audio202580.this, this, Audio202580.this, playlist, layoutResID));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean isCurrentList = playlist.sameAs(audioService.getPlaylist());
                // Start from the top when the service is stopped, or paused on another list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default. Since valueOf never returns null, the
     * fallback chain runs only when prefs is null; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity",
				MODE_PRIVATE);
        if (prefs != null) {
            String sShuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, under REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity",
				MODE_PRIVATE);
        if (prefs != null) {
            String stringValue = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

	private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view lookup, so it is saved even when the title view is
     * missing.
     */
    private void setTrackTitle(String title) {
		this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

	/**
	 * Empty or null messages are ignored; others reuse one short toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A bgColor of -1 leaves the controls background as it was; fgColor goes to applyThemeColors,
     * where -1 again means using the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Picks the primary color from the argument or the toolbar theme, and derives the secondary
     * color from the theme when it has a toolbar theme, otherwise using the primary. It then tints
     * the buttons, indicators and time and title text. With -1 and no toolbar theme, the previous
     * primary color stays.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means no swatch color was given; fall back to the toolbar theme's color.
        if (primaryColor == -1) {
            int toolbarThemeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResID != 0) {
                this.primaryColor = ThemeUtils.styleColor(ThemeUtils.resolveStyle(this, toolbarThemeResID));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;

        int toolbarThemeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResID != 0) {
            this.secondaryColor = ThemeUtils.styleSecondaryColor(
                    ThemeUtils.resolveStyle(this, toolbarThemeResID), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

	/**
	 * Needs mounted external storage, a valid index and a non-live item; a ringtone also needs a
	 * phone radio. It then passes the item, the list's folder and the RingtoneManager type to
	 * SetRingtoneService, whose outcome comes back to SetRingtoneReceiver. Each failed check shows
	 * a toast instead.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLive()) {
						// A live stream can't be used as a sound.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // No ringtone on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// There is no external storage mounted.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the alarm, notification and ringtone types are accepted; any other value throws
	 * IllegalArgumentException. setAsSound passes only these three.
	 */
	private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

}
