/*
 * Runs an audio playlist screen: it lists the tracks of one playlist in a RecyclerView and drives
 * playback through a bound AudioService, with play, pause, previous, next, seek, shuffle, repeat,
 * share, track info and set-as-sound actions. onCreate either asks Audio202567_PlaylistManager to
 * load the saved playlist or builds one at once from resource arrays. The manager answers by
 * broadcast, and PlaylistManagerReceiver then swaps in the new list, maps the service's track into
 * it and shares it with the service. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so service broadcasts only update the screen between
 * the two. Shuffle and repeat modes live in SharedPreferences and are read back on each use.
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
 * The activity is its own click listener for the transport and mode buttons, and its own row click
 * and row context menu listener for the PlaylistAdapter created in refreshList.
 */
public class Audio202567 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // context menu groups
    private static final int SET_RINGTONE = 1;
    /**
     * The three sound group ids also serve as permission request codes in requestSetSound and
     * onRequestPermissionsResult, so they must stay distinct from each other and from
     * MY_PERMISSIONS_REQUEST_WRITE_SETTINGS (50).
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * In every context menu entry the item id is the row position and the group id is one of these
     * actions; onContextItemSelected decodes the pair in that order.
     */
    private static final int CACHE_AND_PLAY = 11;
    private static final int QUEUE_DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_NOW = 14;
    private static final int PLAY_NEXT = 15;
    private static final int PAUSE_CURRENT = 16;
    private static final int STOP_CURRENT = 17;
    private static final int RESET_RESUME_TIME = 18;
    private static final int DELETE_CACHED_FILE = 19;
    // dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata lookup, which ends by showing
     * DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated each time the track info dialog is created; onPrepareDialog and onSaveInstanceState
     * read its child views, so it stays null until that dialog exists.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; its OK button and its cancel clear it. It is saved
     * across recreation, and when set it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Uri that isNewHtml compares against: a live stream whose uri equals it skips the network
     * fetch and shows an empty result. volatile makes a write from any thread visible to the
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Set by showProgress when the refresh menu item does not exist yet; onCreateOptionsMenu shows
     * the spinner once it finds the item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true together
     * with playlistIsExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It picks load-from-file
     * over build-from-resources in onCreate and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * These three keys live in the activity's own preferences from getPreferences, not in the
     * shared file named by sharedPreferencesName.
     */
    private static final String LIST_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Shared preference file that stores PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private static final String sharedPreferencesName = "com.mivorio.dev624199.app677722.AudioActivity";
    /**
     * True only when onCreate ran without saved state; playerConnection and refreshList use it to
     * start track 0 at most once.
     */
    private boolean initialLoad;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean fallbackEnabled = true;
    /**
     * Static, so one helper serves every instance; here it only answers isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private boolean retainingInstance;
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and dimmed controls; applyColors overwrites both from the toolbar theme or
     * from the swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Action and row waiting for a permission. Both are -1 when nothing is pending, and they are
     * set and reset together once a request is settled by a grant, a denial or a cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The refresh action from the options menu, or null when the menu has none; showProgress and
     * hideProgress swap its action view for a spinner and back.
     */
    private MenuItem refreshItem;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist audioPlaylist;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; callers test it for
     * null because the screen can act before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set by the connection callback and bindRequested as soon as bindService is
     * called. onStart checks both so a pending bind is not repeated, and onStop unbinds when
     * either one is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only if
     * null, and onStop unregisters and nulls it, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flags for which entries the row context menu offers and onContextItemSelected accepts;
     * shareActionEnabled controls the share item of the options menu instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private int rotation = -1;
    /**
     * -1 until onCreate takes ColorHelper's default; the share fallback text uses the title for
     * this index.
     */
    int colorIndex = -1;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted from the lookup callbacks run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState saves them so a recreated dialog shows the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, from the context menu choice until showTrackInfo, a
     * cancel or onDestroy clears it. It is saved as a Parcelable so that onPrepareDialog can
     * restart the lookup when the progress dialog is restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoLoader trackInfoLoader;

    private TrackInfoLoader audioInfoLoader;

    /**
     * Phase of the blink, flipped on each timer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Receives the AudioService once the bindService call from onStart or playTrack completes, and
     * reconciles the service's playlist with the one shown here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service object itself, so the activity calls
            // its methods directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // The seek bar is only enabled when the service already plays a playlist of this
            // source; otherwise it is disabled here.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty list of the same
            // source, the activity adopts the service's object so both share one current index and
            // state; if the service holds none, it gets the activity's list.
            if (audioPlaylist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (audioPlaylist.hasSameSource(currentPlaylist)) {
                        audioPlaylist = currentPlaylist;
                        // Same reset of startPosition and auto resume that playTrack does before
                        // handing a playlist to the service.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(audioPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // initialLoad is true only on a fresh start. It is cleared by whichever runs first
                // with both a playlist and a service: this callback or refreshList. So a fresh
                // start plays track 0 at most once through these two paths, and here too only when
                // the service is stopped, or paused on a playlist from another source.
                if (initialLoad) {
                    // && binds tighter than ||, so track 0 plays when the service is stopped, or
                    // when it is paused on a playlist from another source. Paused on this same
                    // source keeps the paused track.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !audioPlaylist.hasSameSource(audioService.getPlaylist()))
                        playTrack(0);
                    initialLoad = false;
                }
            }
            // Indicators come from the saved preferences, so this repaints them whatever the
            // service reports.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // Each connection switches the cache service to the file named after this class, so
            // later cache reads and writes go to that file.
            cacheService.switchCache("Audio202567" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            audioInfoLoader = null;
        }
    };

    // blinks the current position while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the view when blinkVisible was true and hides it otherwise, then flips the
                // flag, so consecutive ticks alternate; stopBlinking forces it visible again.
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
     * Polls the service once a second by reposting itself through seekBar.postDelayed while the
     * service reports playing; when playback stops the chain ends, and updateSeekBar starts a new
     * one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int p = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar still gets -1, which SeekBar
                // clamps to its minimum, and the label shows 0:00.
                if (p != -1) {
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormat.format(p));
                } else {
                    seekBar.setProgress(p);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * present in parentheses, then the uri if it is a shareable link. Example: title "Song", no
     * artist, album "A", year "1999" gives "Song (A, 1999)". With no title the bare uri is used,
     * and with neither the listening_to string gets an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;
                text = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += item.artist;
                        if (haveAlbum) text += ", " + item.album;
                        if (haveYear) text += ", " + item.year;
                    } else if (haveAlbum) {
                        text += item.album;
                        if (haveYear) text += ", " + item.year;
                    } else if (haveYear) {
                        text += item.year;
                    }
                    text += ")";
                }
                // The uri is only appended after a title; the branch below already uses it as the
                // whole text.
                if (item.isShareableLink()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after canWriteSettings has passed: it checks
     * WRITE_EXTERNAL_STORAGE and either calls setRingtone at once or asks for the permission. The
     * action and row are remembered first, so onRequestPermissionsResult can finish the job; the
     * request code is the menu group id, which maps the result back to a sound type.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial a rationale dialog comes first; only its OK button issues
            // the system request, and any other choice or a cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio202567.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the group id picks the RingtoneManager type. Any other code
            // sets nothing, but the pending state is cleared either way.
            switch (requestCode) {
                case SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist file, passing
     * maxAgeMillisecs through. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.LOAD", null,
                Audio202567.this, Audio202567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202567" + "_playlist.json");
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Completion point for a stream lookup. It clears the loader state at once, then on the main
     * thread replaces the progress dialog with the info dialog. A non-empty result puts the
     * stream's song title under the track title and fills a block of status, listener and bitrate
     * lines; a null or empty one leaves only the title and description.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with LookupResult.empty(), the value onPrepareDialog
                    // passes when a uri equals lastBadHtml.
                    if (result != null && result != LookupResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 shows the offline text; any other value shows
                        // online.
                        String status = result.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        // The five lines are joined with the platform line separator, one fact per
                        // line.
                        trackInfoShoutcast = status + newline
                                + currentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values from an earlier lookup do not
                    // show; onPrepareDialog then hides those empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Only SHUFFLE gets the active tint and keeps its current drawable; SEQUENTIAL and any other
     * mode reset the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's and the service's playlist, repaints the indicator,
     * stores the mode name under PLAYLIST_MODE and toasts when text is given. SHUFFLE reorders the
     * local list first; the service list is shuffled only when there is no local list or
     * hasSameOrder reports a different order, so a list both share is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                audioPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (audioPlaylist == null || !audioServicePlaylist.hasSameOrder(audioPlaylist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit returns after the write is stored, so getShuffleMode right after this
                // call reads the new mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF dims the repeat icon; ALL_TRACKS and ONE_TRACK tint it active, ONE_TRACK with the
     * repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, repaints the indicator and stores
     * the name under REPEAT_MODE; getRepeatMode reads that stored value, so it decides what later
     * code sees.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (audioPlaylist != null) audioPlaylist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; leaving
     * the dialog with back goes to the cancel listener.
     */
    private void showPermissionDialog(String text,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of play and pause: pause only when the argument is true and the service plays this
     * source. Callers pass true for Preparing and Playing, and updateSeekBar passes isPlaying().
     * The buttons are looked up again when null because they come from the ViewStub inflated in
     * onCreate.
     */
    private void updatePlayPauseButtons(boolean preparing) {
        boolean showPause = preparing && isPlayingCurrent();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service maps the uri to a path whose file exists on disk; the path is
     * whatever cacheService.getString returns for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getString(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null uri passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step when Settings.System.canWrite is false: explains the need, then opens the system
     * write-settings screen for this package. The pending action survives the trip, and
     * onActivityResult resumes it through requestSetSound if the permission was granted there.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev624199.app677722"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // moves the given playlist to the track the service is playing and hands it to the service
    private void updatePlaylistIndex(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // An equal service list needs no remapping, so only the playback state is copied.
                // A list from another source returns here, before it is handed to the service.
                if (!servicePlaylist.isEqualTo(audioPlaylist)) {
                    if (!servicePlaylist.hasSameSource(playlist)) {
                        return;
                    }
                    // The service list's index is trusted only when its item is the one the
                    // service is playing; otherwise the new list is searched, first for an equal
                    // item and then by uri. Example: service index -1 while playing "b.mp3", which
                    // sits at row 1 of the new list, gives index 1 through indexOfUri when indexOf
                    // finds no equal item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when nothing
                    // matched, leaves its current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playlist takes over the live playback state so rows and savePlaylistState
                // reflect the service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached for any non-null service unless the source check above returned; with no
            // service playlist the new list is handed over unmapped.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive tints and paints the player controls: title, times and
     * transport buttons get the active color, while shuffle and repeat start dimmed until their
     * indicators are repainted. onCreate calls it with -1, and onToolbarSwatchReady again with the
     * swatch default.
     */
    @SuppressWarnings("deprecation")
    private void applyColors(int themeColor) {
        // -1 means: take the colors from the toolbar theme of the current style
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme in the style, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }

        // inactiveColor falls back to activeColor when the style has no toolbar theme; otherwise
        // ThemeUtils derives a disabled shade of it.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getThemeAttributes(this, toolbarTheme),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: external storage must be
     * mounted, the playlist and row must exist, and live streams are refused. A ringtone also
     * needs a phone radio, while notification and alarm sounds do not. The service gets the item,
     * the playlist folder and the RingtoneManager type, and each refusal shows a long toast
     * instead.
     */
    private void setRingtone(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (audioPlaylist != null) {
                AudioItem audioItem = null;
                if (audioPlaylist.isValidIndex(position)) audioItem = audioPlaylist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                        intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Marks the row current, hands the whole playlist to the service and starts it with the row as
     * TRACK_INDEX. The item is read from the adapter, so nothing starts while there is no adapter
     * or no service yet. titleView is nulled so the next updateSeekBar writes the title from the
     * service.
     */
    private void playTrack(int position) {
        if (audioPlaylist != null) {
            audioPlaylist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(audioPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // After a lost connection the same intent binds again, and playerConnection refreshes
            // the seek bar when it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist
     * carrying the current modes is handed over statically with setCurrentPlaylist, the intent
     * names the four arrays and the JSON file, and the manager saves the result after expanding.
     * The spinner shown here ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio202567_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio202567/playlist_677722_624199_202567";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio202567_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build()
        );
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio202567_track_files);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio202567_track_titles);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio202567_track_descriptions);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio202567_track_types);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202567" + "_playlist.json");
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * statusText keeps the last title even when no view is found yet; it is saved in
     * onSaveInstanceState and put back by onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist, then scrolls to
     * the row savePlaylistState stored. It is one of the two places that may start track 0 on a
     * fresh start; the other is playerConnection, and whichever gets there first with a service
     * clears initialLoad.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, audioPlaylist,
                        R.layout.audio_list_row_audio202567));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(audioPlaylist);
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Defaults to row 0 when no position was saved yet.
                int index = sharedPreferences.getInt(LIST_POSITION, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (initialLoad && audioPlaylist != null && audioService != null) {
                boolean sameSourceAsService = audioPlaylist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameSourceAsService) {
                    // load current playlist and play the first track
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Turns the service's broadcasts into screen updates, but only while the service plays this
     * playlist's source; broadcasts while another playlist plays change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrent()) {
                if ("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
                    // The state extra must be an exact PlaybackState name; valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws all rows so their look follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int positionMS = intent.getIntExtra("com.mivorio.dev624199.app677722.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMS);
                        setCurrentTime(TimeFormat.format(positionMS));
                    }
                } else if ("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. While stopped, a new text
                    // arriving over a title other than no_track blanks the title instead.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                    setTrackTitle(message);
                } else if (!"com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev624199.app677722.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this body, because TRACK_CHANGED makes the first test of
                    // the condition false; the error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that aligns the cache service's per-uri records with reality. It clears the
     * cached flag of entries whose file is missing, or of all entries when downloads are not kept,
     * re-sends queued downloads when enabled, and moves PLAYING, STREAMING and PAUSED marks to the
     * track the service is on. It returns whether any record changed so onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The outer activity, captured once in the constructor; doInBackground reads all state
         * through it on the worker thread.
         */
        Audio202567 activity;

        CacheSyncTask() {
            activity = Audio202567.this;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
            boolean changed;
            // Without a playlist or a cache service there is nothing to check, and the result is
            // false.
            if (activity.audioPlaylist != null && activity.cacheService != null) {
                boolean keepDownloads = CachePrefs.keepDownloads();
                boolean restartDownloads = CachePrefs.autoDownloadQueued();
                if (activity.audioService != null) {
                    boolean sameSourceAsService =
                            activity.audioPlaylist.hasSameSource(activity.audioService.getPlaylist());
                    // For a playlist from another source serviceItem is AudioItem.empty(). Rows
                    // are then never marked below, because the marking also requires
                    // sameSourceAsService.
                    AudioItem serviceItem = sameSourceAsService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int items = activity.audioPlaylist.size();
                    changed = false;
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem audioItem = activity.audioPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSame = audioItem.isSameAs(serviceItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.get(uri);
                                // Example: keepDownloads true with the file present keeps the
                                // flag; keepDownloads false clears it even when the file exists.
                                if (cacheItem.cached && !(keepDownloads && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED entry is sent to download again
                                // unless it is a live stream or not downloadable. Otherwise an
                                // entry marked PLAYING or STREAMING that is not the service's
                                // current item is set back to STOPPED.
                                if (restartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameSourceAsService || !isSame)) {
                                    activity.cacheService.putWithType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves the row as
                            // set above.
                            if (sameSourceAsService && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putWithType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putWithType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putWithType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no AudioService: only check that cached files still exist
                    int items = activity.audioPlaylist.size();
                    changed = false;
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem audioItem = activity.audioPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.get(uri).cached
                                    && !(keepDownloads && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.putBoolean(uri, false);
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

        /**
         * Runs on the main thread after the pass; a cancel in the meantime, as onStop does, skips
         * the redraw.
         */
        @Override
        protected final void onPostExecute(Object changedObj) {
            Boolean changed = (Boolean) changedObj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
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
            if (!"com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev624199.app677722.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both take the manager's static current
     * playlist, reapply the stored modes, map the service's track into it, refresh the list and
     * indicators, and give it to the service if the service had no list or one of the same source.
     * LOADED also saves it back and restarts the seek bar and blinking; EXPANDED ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistMatches;
                if (audioService != null) {
                    // Computed before audioPlaylist is replaced, so the source test runs against
                    // the list shown until now.
                    servicePlaylistMatches = audioService.getPlaylist() == null
                            || audioService.getPlaylist().hasSameSource(audioPlaylist);
                } else
                    servicePlaylistMatches = false;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The playlist travels through a static field of the manager, not through the
                // broadcast intent.
                Playlist newPlaylist = Audio202567_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    audioPlaylist = newPlaylist;
                    // The stored preferences override whatever modes the loaded file carried.
                    audioPlaylist.repeatMode = currentRepeatMode;
                    audioPlaylist.shuffleMode = currentShuffleMode;
                    updatePlaylistIndex(audioPlaylist);

                    refreshList();
                    updateModeIndicators();

                    savePlaylist();
                    // servicePlaylistMatches can only be true with a non-null service, so
                    // audioService is set here.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes only when the service is paused on this same source.
                    if (audioService != null
                            && isPlayingCurrent()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist found, so expand the asset playlist
                expandPlaylist();
            } else if ("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches;
                if (audioService != null) {
                    servicePlaylistMatches = audioService.getPlaylist() == null
                            || audioService.getPlaylist().hasSameSource(audioPlaylist);
                } else
                    servicePlaylistMatches = false;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio202567_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    audioPlaylist = newPlaylist;
                    audioPlaylist.repeatMode = currentRepeatMode;
                    audioPlaylist.shuffleMode = currentShuffleMode;
                    updatePlaylistIndex(audioPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never outlives the
                // expansion.
                hideProgress();
            } else if (!"com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since PLAYLIST_SAVED fails the first test; of its
                // statuses only ERROR_EXPANDING needs action, ending the spinner left by
                // expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // valueOf returns a constant or throws, never null, so these fallbacks only run when no
        // preferences object comes back.
        if (repeatMode == null) {
            if (audioPlaylist != null) {
                repeatMode = audioPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default; the fallbacks again only run
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (audioPlaylist != null) {
                shuffleMode = audioPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, or 0 when none is, for
     * refreshList to scroll back to, plus the playlist's playback state name and current index.
     * Does nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, firstVisiblePosition);
                    if (audioPlaylist != null) {
                        editor.putString(PLAYER_STATE, audioPlaylist.playbackState.name());
                        int trackIndex = audioPlaylist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The test used throughout to decide whether service events belong to this screen: true when
     * the service's playlist has the same source as the shown one, whatever track or state it is
     * in.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && audioPlaylist != null
                && audioPlaylist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no runtime grant for system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE hides the ringtone
     * entry and refuses a ringtone in setRingtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu is not built yet, the request is parked in startProgressWhenReady, which is
     * saved across recreation and replayed by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Neither stops the timer nor touches the view until setCurrentTime or restoration has looked
     * up currentTimeView; afterwards it leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also drops a parked request, so a later menu build does not start the spinner.
     */
    private void hideProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Looks up the bar again on each call because onStop nulls it. The bar is disabled unless the
     * service plays this source; otherwise, once the service is prepared, it sets max to the
     * duration, fills both time labels (0:00 for -1), starts the one-second progress loop if
     * playing, installs the seek listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only written when titleView is null, which is the case after
                    // playTrack or onStop cleared it.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code, as in progressUpdater,
                        // arrives with fromUser false and does not feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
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
            }
        }
    }

    /**
     * Puts the bar and current-time label back to the start, looking the bar up if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Saves the current playlist to the JSON file through the manager service, which replies with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.SAVE", null,
                this, Audio202567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME", "Audio202567" + "_playlist.json");
        // the playlist is handed over statically instead of through the intent
        Audio202567_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index, such as the -1 RecyclerView uses for no position, is ignored.
     */
    @Override
    public final void onItemClick(int rowIndex) {
        if (rowIndex >= 0) {
            playTrack(rowIndex);
        }
    }

    /**
     * Builds a row's context menu only for a valid row. Every entry uses the row as item id and
     * the action as group id, the pair onContextItemSelected decodes; the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onContextMenuRequested(ContextMenu menu, final int position) {
        if (audioPlaylist != null && audioPlaylist.isValidIndex(position)) {
            AudioItem item = audioPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The track info entry above is only added when the row has an item; the sound and
            // share entries are added regardless.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and an action
     * is pending, it continues with the storage check in requestSetSound; otherwise the pending
     * action is dropped. Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestSetSound(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands the playlist to the service and starts at its current
     * index, or 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX",
                                audioPlaylist != null ? audioPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Prev and next go through the service when it plays this source; otherwise
                    // they only move the local current row and redraw, without starting playback.
                    if (isPlayingCurrent()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (audioPlaylist != null) {
                        audioPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrent()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (audioPlaylist != null) {
                        audioPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles on the stored mode: SEQUENTIAL turns shuffle on, anything else turns
                    // it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id with the row taken from the item id. The three sound entries
     * first check the write-settings permission and then the storage permission. Groups not
     * handled here, or an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            int option = item.getGroupId();
            switch (option) {
                case SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(SET_RINGTONE, position);
                        }
                    }
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (audioPlaylist != null) {
                            AudioItem audioItem = audioPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // When the row yields no text the share falls back to the
                                // listening_to string with the screen's title.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorHelper.getTitle(this, colorIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case TRACK_INFO: {
                    if (audioPlaylist != null) {
                        AudioItem trackItem = audioPlaylist.getItem(position);
                        if (trackItem != null) {
                            // Here the item is only stored and the progress dialog shown;
                            // onPrepareDialog picks and starts the loader.
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // With a bound cache service the download starts directly, otherwise an intent
                // starts AudioCacheService with the uri; this entry passes true as the third
                // argument and as AUTOPLAY, while QUEUE_DOWNLOAD below passes false.
                case CACHE_AND_PLAY: {
                    if (audioPlaylist != null) {
                        AudioItem trackItem = audioPlaylist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", trackItem.uri);
                                intent2.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                }
                case QUEUE_DOWNLOAD: {
                    if (audioPlaylist != null) {
                        AudioItem trackItem = audioPlaylist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", trackItem.uri);
                                intent2.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD: {
                    if (audioPlaylist != null && cacheService != null) {
                        AudioItem trackItem = audioPlaylist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                case PLAY_NOW: {
                    playTrack(position);
                    break;
                }
                case PLAY_NEXT: {
                    playTrack(position);
                    break;
                }
                // Pause and stop only act when the row is the current track of a same-source
                // playlist in the service.
                case PAUSE_CURRENT: {
                    if (audioService != null && audioPlaylist != null) {
                        boolean isCurrentTrack = audioPlaylist.hasSameSource(audioService.getPlaylist())
                                && audioPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case STOP_CURRENT: {
                    if (audioService != null && audioPlaylist != null) {
                        boolean isCurrentTrack = audioPlaylist.hasSameSource(audioService.getPlaylist())
                                && audioPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case RESET_RESUME_TIME: {
                    if (audioService != null && audioPlaylist != null) {
                        // changed first means the row is the service's current track, which is
                        // rewound to 0. A bound cache service also gets 0 stored for the row's
                        // uri, and either case redraws the list.
                        boolean changed = audioPlaylist.hasSameSource(audioService.getPlaylist())
                                && audioPlaylist.isCurrentIndex(position);
                        if (changed) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                        }

                        if (cacheService != null) {
                            String uri = audioPlaylist.getUri(position);
                            cacheService.putInt(uri, 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case DELETE_CACHED_FILE: {
                    if (audioPlaylist != null) {
                        AudioItem trackItem = audioPlaylist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.removeCachedFile(trackItem.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev624199.app677722.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI", trackItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed, such as menu entries from the superclass, are passed on.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls, restores the track info and status state, then chooses where the
     * playlist comes from. An expandable playlist is loaded from the saved file by the manager,
     * with max age 0 while track info is being restored and 86400000 ms (24 hours) otherwise; a
     * fixed one is built at once from the resource arrays. If the manager is already busy, no new
     * request is sent and only the spinner is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio202567_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root view instead of assigning a new
            // one.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default comes from ColorHelper the first time; colorIndex is not saved with the
        // instance state.
        if (colorIndex == -1)
            colorIndex = ColorHelper.getDefaultIndex(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // A pending lookup also counts as restoring, so the playlist is then loaded with max
            // age 0.
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Set before any load starts, so refreshList, which may run just below for a fixed
        // playlist, already sees it.
        initialLoad = savedInstanceState == null;
        if (!Audio202567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio202567_track_types,
                    R.array.Audio202567_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio202567/playlist_677722_624199_202567";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio202567_track_files, R.array.Audio202567_track_titles,
                        R.array.Audio202567_track_descriptions,
                        R.array.Audio202567_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                audioPlaylist = playlistExpander.build();
                // For a fixed playlist refreshList runs before the service is bound, so its
                // initial-play branch is skipped and playerConnection starts track 0 instead.
                refreshList();
            }
        } else {
            // Restored state already carries these flags; only a fresh start computes them here.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio202567_track_types, R.array.Audio202567_track_files);
            // The manager keeps working through recreation, so an expansion in progress gets its
            // spinner back.
            if (Audio202567_PlaylistManager.isExpanding(this)) showProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Builds the managed dialogs; their contents are filled in onPrepareDialog, which runs on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With a loader running, the cancel stops it and forgets the pending item;
                        // removeDialog makes the next showDialog build a fresh progress dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
            }
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action with its icon, or removes it. The refresh
     * item is kept only when needRefreshAction is set and is stored so showProgress can replace
     * its view, replaying a parked spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Options menu actions. Share prefers the service's now-playing text and shareable uri when a
     * track is prepared, then the playlist's current item, then the screen title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // The no_track text counts as nothing playing and is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableLink()) {
                            if (shareText.length() > 0) shareText += ' ';
                            shareText += audioItem.uri;
                        }
                    }
                } else if (audioPlaylist != null && audioPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = audioPlaylist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorHelper.getTitle(this, colorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // allow stop button in overflow of toolbar
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu only apply when a playlist exists.
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled)
            return handled;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playback state on each pause, so refreshList finds them on any
     * return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs on each showDialog and on restore, so the views reflect the current trackInfo
        // fields. Each section's heading, divider line and text are shown together or hidden
        // together.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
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
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutHeading != null)
                            shoutHeading.setVisibility(View.VISIBLE);
                        if (shoutLine != null)
                            shoutLine.setVisibility(View.VISIBLE);
                        if (shoutView != null) {
                            shoutView.setText(trackInfoShoutcast);
                            shoutView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutHeading != null)
                            shoutHeading.setVisibility(View.GONE);
                        if (shoutLine != null)
                            shoutLine.setVisibility(View.GONE);
                        if (shoutView != null)
                            shoutView.setVisibility(View.GONE);
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The saved offset is applied through post, after the new text has
                            // been laid out, since the scroll view needs its content size to
                            // scroll to it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Picks the loader by track type. Live streams use MetadataFetchTask when the uri
            // differs from lastBadHtml, and otherwise show the dialog with an empty result. Assets
            // use MetadataLoadTask on the opened asset file. Everything else uses
            // RemoteTrackInfoTask. Streams end in showTrackInfo, tags in
            // Audio202567TrackInfoCallback.
            final AudioItem itemToGet = gettingTrackInfo;
            if (itemToGet != null) {
                if (itemToGet.trackType.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the fetch and goes straight to
                    // showTrackInfo with an empty result.
                    if (isNewHtml(itemToGet.uri)) {
                        gettingTrackInfo = itemToGet;
                        MetadataFetchTask.ResultListener streamListener = new Audio202567TrackResultCallback(this, itemToGet);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                        trackInfoLoader = fetchTask;
                        // Keeping the task in trackInfoLoader lets the progress dialog's cancel
                        // and onDestroy stop it.
                        fetchTask.execute(new String[]{itemToGet.uri});
                    } else {
                        showTrackInfo(itemToGet, LookupResult.empty());
                    }
                } else {
                    this.gettingTrackInfo = itemToGet;
                    TrackInfoListener tagListener = new Audio202567TrackInfoCallback(this, itemToGet);
                    // Assets are read locally from an AssetFileDescriptor, while other non-stream
                    // tracks use RemoteTrackInfoTask with their uri.
                    if (itemToGet.isAsset()) {
                        MetadataLoadTask assetInfoLoader = new MetadataLoadTask(tagListener);
                        trackInfoLoader = assetInfoLoader;

                        try {
                            String assetUri = itemToGet.uri;
                            String assetFolder = audioPlaylist != null ? audioPlaylist.folder : null;
                            // Folder "music" and uri "a.mp3" give "music/a.mp3". Without a folder,
                            // or before a restored screen has its playlist again, the bare uri is
                            // opened.
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetUri
                                    : assetUri;
                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Opening the asset failed: the lookup state is cleared and a runnable
                            // built with the item is posted to run on the main thread.
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio202567ShowTrackInfoRunnable(this, itemToGet));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask localTask
                                = new RemoteTrackInfoTask(tagListener);
                        trackInfoLoader = localTask;
                        localTask.execute(new String[]{itemToGet.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item, for example after the fetch was cancelled, the progress
                // dialog is removed right away and a toast says so.
                handler.post(new Audio202567TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared; a
     * repeat mode outside the three known ones checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemToSelect;
                menuItemToSelect = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuItemToSelect);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemToSelect;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemToSelect = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemToSelect = R.id.repeat_mode_off;
                }
                MenuItem subItem = subMenu.findItem(menuItemToSelect);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request started by requestSetSound: the request code is the sound group
     * and pendingItemIndex the row. A denial, or an empty result when the system cancels the
     * request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending state is cleared whatever the outcome, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist follows the manager's status:
     * EXPANDED triggers a new expansion and SAVED a load with a one-day max age, while other
     * statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio202567_PlaylistManager.getPlaylistStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the status title and the flags onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written while a lookup is pending, so onCreate reads null otherwise.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start, registers the three receivers, and refreshes the seek bar
     * with what is already known; playerConnection refreshes it again on connect.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The bind uses the service's start action with player type 0; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev624199.app677722.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each filter lists the actions its receiver tests, plus CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev624199.app677722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev624199.app677722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop, unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable && !Audio202567_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet; bindService was still
        // called, so it is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlinking();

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

        // The views are dropped so the next start looks them up again, and any spinner is removed
        // along with a parked request.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * -1 means no swatch color: the controls' background stays as it was and only applyColors
     * runs, with the default color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
