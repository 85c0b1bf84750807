/*
 * Shows one audio playlist in a RecyclerView with transport, shuffle, repeat and seek controls,
 * and drives playback through a bound AudioService. Commands go to the service as intents, and its
 * state comes back through broadcasts caught by AudioServiceReceiver. The playlist is built from
 * resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded and saved by
 * Audio202582_PlaylistManager, which passes results through a static slot and broadcasts caught by
 * PlaylistManagerReceiver. onCreate picks the source, onStart binds and registers receivers,
 * onServiceConnected reconciles the two playlists, and onStop saves, unbinds and unregisters.
 * Long-press menus lead to a track info dialog, sharing, cache actions and a permission chain for
 * setting ringtones.
 */
package com.mivorio.dev624199.app677722;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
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

public class Audio202582 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // Track info state, saved across rotations
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is set before showDialog(3) so
     * onPrepareDialog can choose a lookup, and saved as the "GettingTrackInfo" parcelable so a
     * rotation keeps it. showTrackInfo, a cancelled progress dialog, a failed asset open and
     * onDestroy all clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task: a MetadataFetchTask for live streams, a MetadataLoadTask for assets
     * or a RemoteTrackInfoTask for remote files. It is kept so the progress dialog's cancel
     * listener and onDestroy can call cancel(true) on it. showTrackInfo sets it back to null once
     * a result arrives.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * URI that differsFromLastBadHtml compares against before a live stream lookup. When a
     * stream's URI equals it, onPrepareDialog skips the network fetch and shows the info with
     * LookupResult.empty(). It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it live
     * while the dialog is showing, and onPrepareDialog reapplies it with a posted scrollTo.
     * showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo opens dialog 2 until the user presses OK or cancels.
     * onSaveInstanceState uses it to decide whether to record the scroll offset. onCreate uses it
     * to choose the age limit for loading the saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * ARGB colour of the active controls: alpha 0xdf (223 of 255, about 87 percent opacity) over
     * white. applyTheme overwrites it with a colour from the toolbar theme, or with the text
     * colour passed in from onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * The sentinel -1 means the colour is not yet resolved, so onCreate asks ColorHelper for the
     * accent only while the value is still -1. The int -1 is also opaque white, so that colour
     * cannot be told apart from the unset state. The value feeds the fallback share text through
     * ColorHelper.getColorName.
     */
    int accentColor = -1;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. playTrack skips its own
     * bindService call only while this is true, and refreshes the seek bar directly instead.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. This stops
     * onStart from binding a second time, and lets onStop unbind a connection that was requested
     * but has not yet connected, which it would otherwise skip and leave registered.
     */
    private boolean serviceBindRequested = false;
    /**
     * The feature switches here are each initialised to true. They decide which entries
     * onContextMenuRequested adds and whether onContextItemSelected acts on the ringtone,
     * notification, alarm and share groups. shareOptionEnabled decides whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabledInContext = true;
    private boolean shareOptionEnabled = true;
    /**
     * One Toast reused by showToast, so rapid taps on shuffle or repeat replace the visible
     * message text instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart. The intents built here put a literal 0 in the
     * PLAYER_TYPE extra rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Root view of the track info dialog. It is inflated in onCreateDialog(2) and refilled from
     * the trackInfo fields in each onPrepareDialog(2); onSaveInstanceState reads the scroll
     * position from it.
     */
    private View trackInfoView;

    /**
     * Records that a refresh spinner should be showing while the refresh menu item does not yet
     * exist. onCreateOptionsMenu then calls showRefreshProgress, which clears this flag once the
     * spinner is in place. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable,
     * because a refresh re-expands the playlist through the manager service.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable for the track resources, restored from saved state after a
     * rotation. It decides whether the playlist goes through the manager service (load, expand,
     * save in onStop, reload in onRestart) or is built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start automatically on a fresh launch. It is true after a first
     * onCreate and false after a restore. Whichever of onServiceConnected or refreshList first
     * runs with both a playlist and a service consumes it, since either may run first.
     */
    private boolean needsInitialSync;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheStore cacheStore;
    /**
     * Set to true when the system asks to retain a non-configuration instance, and reset to false
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Kind of ringtone request in flight: 1 ringtone, 2 notification sound, 3 alarm sound,
     * matching the context menu group ids; -1 means none. The same number is used as the storage
     * permission request code. It survives the round trip through the system settings screen so
     * onActivityResult can resume the request.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position the pending ringtone request refers to, or -1 when none. It is reset
     * together with pendingPermissionCode when the chain finishes or the user declines.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by cacheConnection. The download, remove and rewind menu actions call the bound instance
     * directly when it is present; downloads and removals fall back to starting AudioCacheService
     * with an intent when it is absent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Audio202582.CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved under "StatusText" and shown again after a rotation. The Stopped and now-playing
     * handlers compare it against the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Blinks the current time while the player is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view between visible and invisible. blinkVisible
            // starts false, so the first tick hides the text and the second shows it again. Until
            // setCurrentTimeText has looked the view up, the field is null and a tick does
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Static, so a single NavigationHelper is shared by every instance of this activity.
     * isParentReachable asks it about this activity with the key "material".
     */
    private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();
    private boolean blinkVisible = false;
    /**
     * Created as the activity is constructed on the main thread, so it posts to the main looper.
     * Lookup callbacks use it to touch dialogs, toasts and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    private static boolean sFirstRun = true;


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
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on the main thread when the bind from onStart or playTrack completes. It takes the
     * service instance out of the LocalBinder, refreshes the seek bar, and then makes the
     * displayed playlist and the service's playlist agree.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returned this app's LocalBinder; any other IBinder
            // would throw ClassCastException here.
            LocalBinder binderStub = (LocalBinder) service;
            audioService = (AudioService) binderStub.serviceRef.get();
            serviceBound = true;

            // Update the UI if the service is already playing
            updateSeekBar();
            // If playback is already paused when the activity reconnects, the elapsed time starts
            // blinking just as a Paused broadcast would make it.
            AudioService.PlaybackState playerState = audioService.getState();
            if (playerState == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service holds no playlist, it is given this one. If it holds one that isSame
            // as the displayed one, the activity adopts the service's instance, so the list shows
            // the service's current index and state. A different playlist in the service is left
            // alone here.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service doesn't have a playlist, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                }
                else {
                    // The service has a playlist
                    if (playlist.isSame(servicePlaylist)) {
                        // It's the same playlist that is being displayed,
                        // so use the service's instance for the view.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestoring(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Example: the service is paused on another activity's playlist, so isPaused() is
                // true and isSame() is false, and track 0 of this playlist starts. If it is paused
                // on this same playlist, nothing starts. The flag is then cleared so this check
                // runs once.
                if (needsInitialSync == true) {
                    // Fresh start: begin the first track now that both the service and the
                    // playlist exist, if the service is stopped or paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialSync = false;
                }

            }
            // The indicators show the saved preference values, not the modes the service reports.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, so checks for
            // audioService != null still see the old instance.
            serviceBound = false;
        }
    };


    /**
     * Binding callbacks for AudioCacheService. On connect the service is switched to this
     * activity's cache file; on disconnect both the flag and cacheStore are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binderStub = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binderStub.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio202582_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };


    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * when there is no playlist. Previous and next go to the service only when it is playing this
     * playlist; otherwise they just move the local cursor and redraw the list. Shuffle toggles
     * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * change showing a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start playing the service
                if (audioService != null) {
                    // Give the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the player
                    final Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The extras travel on a startService intent, so the service receives them as
                    // a start command even though the activity is also bound to it.
                    playerIntent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
                else if (playlist != null) {
                    // With no matching service playlist only the selection moves; nothing is
                    // played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }

    /**
     * Called when the user clicks on an item in the recycler.
     */
    @Override
    public void onItemClick(int pos) {
        // Determine which item was selected
        if (pos >= 0) {
            // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
            // position goes to playTrack.
            playTrack(pos);
        }
    }

    /**
     * Called when an item on the recycler is long-clicked to request the context menu.
     */
    @Override
    public void onContextMenuRequested(ContextMenu menu, int pos) {
        // Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the track's playlist position in the item id, which
        // onContextItemSelected reads back. An invalid position produces an empty menu. A null
        // item gets a generic header and no track info entry, but still gets the other entries.
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only where hasPhone reports telephony.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabledInContext) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id carrying the
     * playlist position. An item id of -1 goes straight to the superclass, and so does any group
     * not listed here. Groups 11 to 19 handle entries that onContextMenuRequested does not add.
     * The share case only builds an intent, which is started after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int pos = item.getItemId();
        if (pos != -1) {
            handled = true;
            Intent intent = null; // If populated, will be used to start the share activity
            switch (item.getGroupId() ) {
                case 1: // Ringtone
                    // Each ringtone-type group first checks system-settings write access. When
                    // that is missing, the user is sent to the settings screen, and
                    // onActivityResult resumes with the storage permission step using the same
                    // code and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, pos);
                        }
                        else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, pos);
                        }
                        else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, pos);
                        }
                        else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabledInContext) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildItemLabel(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ColorHelper.getColorName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Streams and files take the same path here: the item is remembered
                            // and the progress dialog opened. onPrepareDialog(3) then chooses the
                            // lookup by track type.
                            if (audioItem.trackType.isLiveStream()) {
                                pendingTrackInfoItem = audioItem;
                                showDialog(3);
                            }
                            else {
                                pendingTrackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                // Live streams and items that are not downloadable are ignored. With the cache
                // service bound, the call goes straight to it; otherwise a DOWNLOAD intent
                // carrying the URI and AUTOPLAY true starts AudioCacheService.
                case 11: // Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (audioItem.trackType.isLiveStream() == false) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent(
                                                "com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY",
                                                true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Same as group 11, but with autoplay off in both the direct call's last argument
                // and the AUTOPLAY extra.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (audioItem.trackType.isLiveStream() == false) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent(
                                                "com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev624199.app677722.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                case 13: // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14: // Play
                    playTrack(pos);
                    break;
                case 15: // Play
                    playTrack(pos);
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the
                    // long-pressed row is its current track; otherwise the selection is ignored.
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSame(servicePlaylist);
                        if (samePlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setRestoring(false);
                            final Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSame(servicePlaylist);
                        if (samePlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setRestoring(false);
                            final Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                case 18: // Rewind to the beginning
                    // For the current track, the player seeks to 0 and the int stored under its
                    // URI in the cache service is set to 0. For any other track only that stored
                    // int is reset, which needs the cache service. The list redraws when either
                    // happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean foundTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSame(servicePlaylist);
                        if (samePlaylist && playlist.isCurrentIndex(pos)) {
                            // Seek the current track to the beginning
                            audioService.startPosition = 0;
                            audioService.setRestoring(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(pos), 0);
                            }
                            foundTrack = true;
                        }
                        else { // Not the current track; reset its cached position
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(pos), 0);
                                foundTrack = true;
                            }
                        }
                        if (foundTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Remove cached track
                    // Removes the cached copy directly when the cache service is bound; otherwise
                    // it sends a DELETE intent carrying the URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent removeIntent = new Intent(
                                        "com.mivorio.dev624199.app677722.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev624199.app677722.extra.FROM_URI",
                                        audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled =  super.onContextItemSelected(item);
            }
            // The share chooser starts only after the switch, and only when the share case built
            // an intent.
            if (intent != null) {
                startActivity(intent);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters here. The controls stub must be inflated before the buttons are looked up, the
     * recycler and layout manager must exist before refreshList can run, and needsInitialSync must
     * be set before the playlist branch, which may call refreshList immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio202582_activity_title);

        // setInflatedId(NO_ID) keeps whatever id the music_controls layout root declares instead
        // of replacing it. If inflation yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // A button may already be cached from an earlier lookup; each one is wired to onClick only
        // if the layout contains it.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, so notifyDataSetChanged does not force the list to re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorHelper.getAccentColor(this);
        }

        // Starts true for a fresh launch and is set to false after a restore, so a rotation does
        // not restart playback from track 0.
        needsInitialSync = true;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            needsInitialSync = false;
        }
        // The activity starts playlist work only when the manager is idle. While the manager is
        // loading or expanding, its pending broadcast will deliver the playlist instead.
        if (Audio202582_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio202582_track_types,
                    R.array.Audio202582_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The one-day limit is 1000 * 60 * 60 * 24 = 86,400,000 ms. It fits in an int
                // before being widened to long, since the int maximum is about 2,147,000,000.
                long maxAgeMillis;
                if ((showingTrackInfo == false) && (pendingTrackInfoItem == null)) {
                    // Accept a saved playlist up to a day old
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                else {
                    // Track info is being shown, so load without an age limit
                    maxAgeMillis = 0;
                }
                // The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // The playlist can't be expanded, so build it
                // from the resources here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from four parallel resource arrays, using the saved shuffle
                // and repeat modes. refreshList then attaches it to the recycler and, on a fresh
                // start with a bound service, may start track 0.
                expander.playlistId = "Audio202582/playlist_677722_624199_202582";
                expander = expander.fromResources(this, R.array.Audio202582_track_files,
                        R.array.Audio202582_track_titles, R.array.Audio202582_track_descriptions,
                        R.array.Audio202582_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // It's loading.
            if (savedInstanceState == null) {
                // After a restore the saved flags stand; on a fresh create they are recomputed
                // because nothing was saved.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio202582_track_types,
                        R.array.Audio202582_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress may run before the options menu exists. It then only sets
            // refreshInProgress, and the spinner appears when onCreateOptionsMenu runs.
            if (Audio202582_PlaylistManager.isExpanding(this)) {
                // The service is already expanding the playlist
                // Show progress
                showRefreshProgress();
            }
        }

        // Set the system audio volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

        // The display's current rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyTheme take the control colours from the toolbar theme.
        // onToolbarSwatchReady later reapplies them with an extracted text colour.
        applyTheme(-1);
    }

    /**
     * These are managed dialogs: id 2 shows the track info and id 3 is the indeterminate progress
     * shown during a lookup. Each is created once per id until removeDialog; its content comes
     * from onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                // Both the OK button and a cancel clear showingTrackInfo, so onSaveInstanceState
                // stops recording the scroll offset.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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
                        .create();
                break;
            case 3: // Retrieving track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup with interruption
                        // allowed and forgets the item. removeDialog discards the managed
                        // instance, so the next showDialog(3) builds a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, share is pinned to the toolbar as an icon; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction is true, and holding a reference to it lets
     * showRefreshProgress swap in a spinner later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Give the share menu item an icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        boolean result;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Perform cleanup of this activity when it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled with interruption allowed. audioService is dropped, but the
        // binding itself was already released in onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The share text prefers what the service has loaded. Example: now-playing text "Song" with a
     * remote current item gives the listening_to string for "Song", a space, then the item's URI;
     * the no_track text is not used. With nothing loaded, the cued item is labelled by
     * buildItemLabel. An empty result falls back to the accent colour's name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                // Build the label for the user to share
                String shareText = "";
                if ((audioService != null) && audioService.hasTrackLoaded()) {
                    // Audio is loaded into the service
                    // Append track title
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (trackTitle.equals(getString(R.string.no_track)) == false) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText += serviceItem.uri;
                        }
                    }
                }
                else {
                    // Nothing is loaded in the player
                    // Use the currently-cued track
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildItemLabel(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
                break;
            case R.id.refresh:
                handled = true;
                // Expand the playlist again
                savePlaylistState();
                // Refresh stores the scroll position first, then asks the manager to rebuild the
                // playlist. The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR
                // broadcast reports ERROR_EXPANDING.
                expandPlaylist();
                break;
            // The shuffle entries leave handled false, so the superclass also receives them. The
            // repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Shows a toast only; the list is not scrolled.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                // Do nothing
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onPause() {
        // The scroll position and current track are saved each time the activity leaves the
        // foreground, so refreshList can scroll back on the next build.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * onPrepareDialog runs on every showDialog, before the dialog appears. For id 2 it fills each
     * section and hides empty ones. For id 3 it starts the background lookup that matches the
     * pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section is a heading, a divider line and a text. All three are
                    // shown when the value is non-empty and set to GONE otherwise; for example, an
                    // empty trackInfoYear hides the year heading, line and text together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the ScrollView lays out its
                            // new text. Scrolling earlier would be clamped against the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // A local copy, so the field can be reassigned below without changing which item is
            // looked up.
            AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.trackType.isLiveStream() == true) {
                    // It's a live stream

                    // Skip the lookup if this stream last returned bad HTML
                    if (differsFromLastBadHtml(pendingItem.uri)) {
                        // The stream lookup reports through TrackInfoHandler. A null URI takes the
                        // else branch, because differsFromLastBadHtml returns false for null.
                        pendingTrackInfoItem = pendingItem;
                        MetadataFetchTask.ResultListener dataListener = new Audio202582.TrackInfoHandler(pendingItem);
                        MetadataFetchTask dataSource = new MetadataFetchTask(dataListener);
                        trackInfoLoader = dataSource;
                        dataSource.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        // Show the track info without stream details
                        showTrackInfo(pendingItem, LookupResult.empty());
                    }
                }
                else if (pendingItem.isAsset()) {
                    // It's an asset
                    pendingTrackInfoItem = pendingItem;
                    // Asset path: the playlist folder joined to the item URI, so folder "tracks"
                    // and URI "intro.mp3" give "tracks/intro.mp3". A null or empty folder leaves
                    // the URI unchanged.
                    TrackInfoListener dataListener = new Audio202582TrackInfoCallback(this, pendingItem);
                    trackInfoLoader = new MetadataLoadTask(dataListener);
                    try {
                        String filePath = pendingItem.uri;
                        String assetDirectory = playlist != null ? playlist.folder : null;
                        if ((assetDirectory != null) && !"".equals(assetDirectory)) {
                            filePath = assetDirectory + "/" + filePath;
                        }

                        AssetManager assetManager = getAssets();
                        AssetFileDescriptor afd;

                        // AssetManager.openFd throws a FileNotFoundException, which is an
                        // IOException, for an asset stored compressed; that case lands in the
                        // catch below.
                        afd = assetManager.openFd(filePath);
                        ((MetadataLoadTask) trackInfoLoader).execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        // On failure the loader and item are cleared. The toast and removeDialog
                        // are posted, so they run after showDialog has finished with the dialog.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio202582.this,
                                            R.string.error_loading_audio_file,
                                            Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    // It's a remote file
                    pendingTrackInfoItem = pendingItem;
                    // Remote files use RemoteTrackInfoTask with the same callback class as assets.
                    TrackInfoListener dataListener = new Audio202582TrackInfoCallback(this, pendingItem);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(dataListener);
                    trackInfoLoader = remoteTask;
                    remoteTask.execute(new String[]{pendingItem.uri});
                }
            }
            else {
                // With no item to look up, the user sees missing_track_info and the progress
                // dialog is removed, again through a post.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio202582.this,
                                    getString(R.string.missing_track_info),
                                    Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleOptionId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleOptionId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(shuffleOptionId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatOptionId;
                switch (repeatMode) {
                    case OFF:
                        repeatOptionId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    default:
                        // Shouldn't ever get here
                        repeatOptionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(repeatOptionId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The request code is the ringtone kind chosen in the context menu (1, 2 or 3), mapped here to
     * the RingtoneManager type. An empty grant array means the request was cancelled. The pending
     * state is cleared afterwards whatever the outcome.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reload or re-expand the playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed according to the manager's recorded status, after an
        // interstitial ad is shown. EXPANDED re-expands it and SAVED reloads it with the one-day
        // limit; any other status keeps the current playlist.
        if (playlistExpandable) {
            AdManager.showInterstitial();

            PlaylistStatus status = Audio202582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist from the disk
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks the configuration-change path; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connect to the player and register to receive status
     * broadcasts when this activity comes into the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind that is already in flight is not repeated.
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            serviceBindRequested = true;
            // Bind to the player on the service
            Intent playerIntent = new Intent("com.mivorio.dev624199.app677722.audio.action.START", null, this,
                    AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
            // it up without a separate start.
            playerIntent.putExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive info from the service when it broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start. The null checks pair with onStop, which
            // unregisters each receiver and sets it back to null.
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

        // Register receiver for the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev624199.app677722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up playlist manager
        if (playlistManagerReceiver == null) {
            // Manager broadcasts: loaded, not loaded, saved, expanded and error, all handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects, this disables the seek bar; onServiceConnected calls
        // updateSeekBar again once audioService is set.
        updateSeekBar();
    }

    /**
     * Disconnect from the player and unregister the
     * broadcast receiver when this activity goes into the background.
     */
    @Override
    protected void onStop() {
        // Teardown order: the playlist is saved, the cache task cancelled, the service unbound,
        // blinking stopped with the time left visible, and the receivers unregistered. The cached
        // title and seek bar references are then dropped and the spinner hidden.
        super.onStop();

        // Save an expandable playlist unless it's already being saved
        if (playlistExpandable && !Audio202582_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Unbind from the player
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView makes the next updateSeekBar reload the title from the service's
        // now-playing text, because it does so only when this reference is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A toolbarColor of -1 means there is no swatch colour. The text colour is passed on as is,
     * and applyTheme treats -1 as "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * When the refresh item exists, its action view becomes an indeterminate spinner and the
     * pending flag is cleared. Otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * refreshInProgress is cleared in both cases, so a later menu rebuild does not bring the
     * spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. It is enabled only
     * while the service plays this playlist. A position or duration of -1 is shown as 0:00.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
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
                        // While playing, seekUpdater is scheduled one second out, and it
                        // reschedules itself from then on.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. They seek the service only when it still plays this
                // playlist, but the elapsed-time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause replaces play only when playback is on and the service holds this playlist; a service
     * playing another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable seekUpdater = new Runnable() {

        // Reschedules itself every 1000 ms while the service reports playing; a pause, or a null
        // seekBar after onStop, ends the chain. A position of -1 goes to setProgress, which
        // ProgressBar clamps to 0.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Get the appropriate playlist repeat mode based on what we have saved
     * in the preferences, what the player service returns with its
     * playlist, or the default repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the "AudioActivity" preferences file, key REPEAT_MODE, default OFF. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name. The playlist,
        // service and OFF fallbacks run only if no preferences object is returned.
        Playlist.RepeatMode loadedRepeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeStr = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
            loadedRepeatMode = repeatMode;
        }
        if (loadedRepeatMode == null) {
            if (playlist != null) {
                loadedRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                loadedRepeatMode = audioService.getRepeatMode();
            }
            else {
                loadedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedRepeatMode;
    }

    /**
     * Get the appropriate shuffle mode based on what we have saved
     * in the preferences, what the player service returns with its
     * playlist, or the default shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Same lookup as loadRepeatMode, but under the key PLAYLIST_MODE with default SEQUENTIAL;
        // setShuffleMode writes that same key.
        Playlist.ShuffleMode loadedShuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeStr = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
            loadedShuffleMode = shuffleMode;
        }
        if (loadedShuffleMode == null) {
            if (playlist != null) {
                loadedShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                loadedShuffleMode = audioService.getShuffleMode();
            }
            else {
                loadedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedShuffleMode;
    }

    /**
     * Set the shuffle mode, save it to the activity preferences, update the playlist mode
     * of the player service, and alert the user.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMsg) {
        // Choosing SHUFFLE reshuffles the displayed playlist each time, even if it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist also gets the mode, but it is reshuffled only when matchesOrder
        // says its order differs from the displayed one. When both references are the same object,
        // as onServiceConnected can arrange, a match avoids shuffling it twice.
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist;
                if (playlist != null) {
                    samePlaylist = servicePlaylist.matchesOrder(playlist);
                }
                else {
                    samePlaylist = false;
                }
                if (samePlaylist == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously on the calling thread and returns once the file is
                // written.
                editor.commit();
            }
        }
        if ((alertMsg != null) && (alertMsg.length() > 0)) {
            showToast(alertMsg);
        }
    }

    /**
     * Set the repeat mode, save it to the activity preferences, update the playlist mode
     * of the player service, and alert the user.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMsg) {
        // Repeat goes to the service through its setter, whereas shuffle assigns the field on the
        // service's playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev624199.app677722.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((alertMsg != null) && (alertMsg.length() > 0)) {
            showToast(alertMsg);
        }
    }

    /**
     * The adapter is created once and updated afterwards. The list then scrolls to the "listIndex"
     * that savePlaylistState stored, or to 0 if none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio202582));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Same fresh-start rule as onServiceConnected: a stopped service, or one paused on a
            // different playlist, starts track 0. With no service yet, the flag stays set for
            // onServiceConnected to consume.
            if (needsInitialSync) {
                if ((playlist != null) && (audioService != null)) {

                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        // Start a new playlist
                        playTrack(0);
                    }
                    else if (audioService.isPaused() && (samePlaylist == false)) {
                        // Play the new playlist instead of the paused one
                        playTrack(0);
                    }
                    needsInitialSync = false;
                }
            }
        }
    }

    /**
     * Called from lookup callbacks that may run off the main thread. It clears the loader state at
     * once and posts the UI work. A stream result sets the title to the item title, a blank line
     * and the song title, plus a status block with one line each for online or offline, listeners,
     * peak, maximum and bitrate.
     */
    void showTrackInfo(AudioItem audioItem, LookupResult lookupResult) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final AudioItem finalItem = audioItem;
            final LookupResult finalResult = lookupResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if ((finalResult != null) && (finalResult != LookupResult.empty())) {
                        String nl = System.getProperty("line.separator");

                        if (finalResult.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + nl + nl + finalResult.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Any non-zero streamStatus counts as online. A null result, or one that
                        // is LookupResult.empty() compared by reference, keeps the item title and
                        // leaves the stream block empty. Artist, album and year are reset to "" in
                        // both cases.
                        trackInfoShoutcast = ((finalResult.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + nl + getString(R.string.metadata_current_listeners,
                                finalResult.currentListeners, finalResult.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                finalResult.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners,
                                finalResult.maxListeners)
                                + nl + getString(R.string.metadata_bitrate,
                                finalResult.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * The playlist reaches the manager through its static setter rather than the intent, so it
     * must be set before startService. The file name matches the one used by load and expand.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.SAVE",
                null, this, Audio202582_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
                "Audio202582_playlist.json");
        Audio202582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * The age limit travels as a long extra. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.LOAD",
                null, this, Audio202582_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
                "Audio202582_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Uses getPreferences, the per-activity file, not the shared mode file read by loadRepeatMode.
     * Partly visible rows do not count, and NO_POSITION, when no row is fully visible, is stored
     * as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    // Preserve the scroll index between sessions
                    editor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses Playlist.isSame rather than reference equality, so a reloaded copy of the same playlist
     * still counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * The index is recorded even when the service is not bound, so the selection shows. Playback
     * needs both an adapter item at that index and a bound service. The play intent doubles as the
     * bind intent when not yet bound; when bound, the seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        // Record the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            // Check that the service is connected
            if (audioService != null) {
                // Give the playlist to the player service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestoring(false);

                Intent playIntent;
                // Start the track on the service
                playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev624199.app677722.extra.TRACK_INDEX", index);

                // Clearing the cached title view makes updateSeekBar reload the now-playing text
                // for the new track.
                trackTitleView = null;
                startService(playIntent);

                // Bind to the player if not already bound, also starting it
                if (serviceBound != true) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }

    }

    /**
     * Builds a playlist with only the id, expand mode and saved modes, parks it in the manager's
     * static slot, and passes the resource ids for files, titles, descriptions and types with
     * SAVE_AFTER_EXPANDING set. It uses the application context and then shows the spinner.
     */
    private void expandPlaylist() {
        // Start expanding the audio list
        Intent intent = new Intent("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio202582_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio202582/playlist_677722_624199_202582";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio202582_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio202582_track_files);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio202582_track_titles);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio202582_track_descriptions);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio202582_track_types);
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.FILENAME",
                "Audio202582_playlist.json");
        intent.putExtra("com.mivorio.dev624199.app677722.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * SHUFFLE changes only the tint and keeps the icon already set. SEQUENTIAL and any other value
     * reset the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with the primary tint. ALL_TRACKS uses the plain
     * icon with the primary tint, and OFF uses the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Example: title "Intro", album "Live", no artist or year gives "Intro (Live)"; a remote URI
     * is appended after a space, and the whole is wrapped in listening_to. An empty title gives
     * the URI alone, or "" when that is empty too. A null item also yields listening_to of "".
     */
    private String buildItemLabel(AudioItem audioItem) {
        String shareText;
        if (audioItem != null) {
            shareText = audioItem.title;
            if ((shareText != null) && (shareText.length() > 0)) {
                // Add the item's details in parentheses, after the title
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // Append the URI, if it's remote
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = audioItem.uri;
                }
                else {
                    shareText = "";
                }
            }
        }
        else {
            shareText = "";
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException; the callers here pass only the three handled types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, position valid, not a
     * live stream, and a phone present when the type is a ringtone. Each failure shows its own
     * toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Set as ringtone
        String volumeState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(volumeState)) {
            if (playlist != null) {
                boolean validPos = playlist.isValidIndex(index);
                AudioItem selectedItem = null;
                if (validPos) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasPhone() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its outcome is broadcast back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace the displayed playlist with the
     * manager's, apply the saved modes, carry over the service's current track, and rebind the
     * list. NOT_LOADED starts an expansion, and ERROR hides the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives status broadcasts from the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the playlist that was on screen. Example: a service holding the earlier copy of
                // this playlist gives true, so the service is handed the new one.
                boolean synchronizePlayerAndUi = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist))) ? true : false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio202582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are copied into the new playlist
                    // before the adapter shows it.
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The freshly loaded playlist is written straight back to the file.
                    savePlaylist();
                    if (synchronizePlayerAndUi) {
                        // Give the playlist to the player service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When loading fails, the playlist is rebuilt by expansion, whose result arrives
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Sync the changes
                boolean synchronizePlayerAndUi = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist))) ? true : false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio202582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (synchronizePlayerAndUi) {
                        // Give the newly-expanded playlist to the player service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.mivorio.dev624199.app677722.Audio202582.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING has an effect
                // here, and a missing extra is ignored.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev624199.app677722.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            // No further operations required
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adapts MetadataFetchTask callbacks for live streams. onResult defers to showTrackInfo, which
     * does its own posting to the UI thread.
     */
    class TrackInfoHandler implements MetadataFetchTask.ResultListener {

        private AudioItem audioItem;

        TrackInfoHandler(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(LookupResult data) {
            showTrackInfo(audioItem, data);
        }

        /**
         * The error goes first to an Audio202582TrackResultCallback. The toast and dialog removal
         * are posted only when a status text is present; otherwise the progress dialog stays until
         * the user cancels it.
         */
        @Override
        public void onError(final String status, int code) {
            new Audio202582TrackResultCallback(Audio202582.this, audioItem).onError(status, code);
            if (handler != null) {
                if (status != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio202582.this,
                                    status,
                                    Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. The ringtone code doubles as the
     * permission request code, so onRequestPermissionsResult knows which kind to set. A rationale
     * dialog comes first when the system asks for one. If permission is already granted,
     * setRingtone runs at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int pos) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested once they accept it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialogInterface, int which) {
                                 switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         // Reads pendingPermissionCode at click time rather than
                                         // the parameter, so it uses the value recorded above.
                                         ActivityCompat.requestPermissions(Audio202582.this,
                                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                 pendingPermissionCode);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingPermissionCode = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                 }
                             }
                         },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing but still clears the pending state.
            switch(ringtoneType) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system page for modifying settings, scoped to this package by the "package:" URI,
     * with request code 50. The negative button or a cancel clears the pending state.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int ringtoneType, int pos) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                 new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int which) {
                         switch (which) {
                             case DialogInterface.BUTTON_POSITIVE:
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:com.mivorio.dev624199.app677722"));
                                 startActivityForResult(intent, 50);
                                 break;
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                                 pendingPermissionCode = -1;
                                 pendingTrackIndex = -1;
                                 break;
                         }
                     }
                 },
                 new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                         pendingPermissionCode = -1;
                         pendingTrackIndex = -1;
                     }
                 }
        );
    }

    /**
     * The resultCode is not consulted; write access is checked again instead. If it is now granted
     * and a request is pending, the chain continues to the storage permission step.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Write settings permission granted
                    // Continue with the pending ringtone request
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A single click listener serves both buttons and tells them apart by the which argument.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDialog(String infoMsg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(infoMsg).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * method returns true there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean available = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            available = Settings.System.canWrite(this);
        }
        return available;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Every broadcast is dropped unless the service is playing this playlist. For STATE_CHANGED
     * the buttons, blinking and seek bar follow the new state, and the list redraws so rows can
     * show it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives status broadcasts from the background service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED".equals(action)) {

                    String playerStateStr = intent.getStringExtra("com.mivorio.dev624199.app677722.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev624199.app677722.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing,
                    // and IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(
                            playerStateStr);
                    switch (playerState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again if onStop cleared it. The title is
                            // cleared unless it already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev624199.app677722.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                }
                else if ("com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the field. Example: empty text becomes no_track.
                    // Non-empty text while the service is stopped and the current title is not
                    // no_track becomes "". Otherwise the text is shown as sent.
                    String statusText = intent.getStringExtra(
                            "com.mivorio.dev624199.app677722.extra.NOW_PLAYING_TEXT");
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (Audio202582.this.statusText != null) &&
                            (Audio202582.this.statusText.equals(getString(R.string.no_track)) == false)) {
                        statusText = "";
                    }
                    Audio202582.this.setTrackTitle(statusText);
                }
                else if ("com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED".equals(action)) {
                    /* Nothing to do */
                }
                else if ("com.mivorio.dev624199.app677722.broadcast.ERROR".equals(action)) {
                    // The error message replaces the track title; a missing message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio202582.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives status broadcasts from the ringtone service.
         */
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
     * With -1, primaryColor is taken from the toolbar theme when that resolves, and otherwise
     * keeps its previous value. The secondary colour is derived from the same theme with the
     * primary as its base. Transport buttons, title and times get the primary colour, and the
     * shuffle and repeat icons the secondary.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            // Derive the color from the toolbar theme
            int themeDarkResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeDarkResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeDarkResId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // The secondary colour falls back to the primary when the toolbar theme attribute does not
        // resolve.
        secondaryColor = this.primaryColor;
        int themeDarkResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeDarkResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeDarkResId),
                    this.primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Carries the current track and player state of the service's playlist
     * over to the given playlist, then hands it to the service.
     */
    private void syncPlaylistToService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the displayed one, no index transfer is
                // needed. A playlist that is not the same one ends the method early, without
                // handing anything to the service.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // Example: the service's index is 3 but item 3 is not what it is playing. The
                    // new playlist is then searched for the playing item, first by item and then
                    // by URI. If neither search finds it, the index is -1, which fails
                    // isValidIndex, and the new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in both the equal and same-playlist cases before
                // the service gets the playlist.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once, with empty text, and reused
     * afterwards.
     */
    private void showToast(String alertMsg) {
        if ((alertMsg != null) && (alertMsg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(alertMsg);
                toast.show();
            }
        }
    }

    /**
     * Example: with lastBadHtml null, URI "x" gives true; a URI equal to lastBadHtml gives false;
     * a null URI gives false.
     */
    private boolean differsFromLastBadHtml(String html) {
        boolean differsFromLastBad = false;
        if (html != null) {
            if (html.equals(lastBadHtml) == false) {
                differsFromLastBad = true;
            }
        }
        return differsFromLastBad;
    }

    /**
     * Reconciles each playlist item's cache entry on a background thread. Cached entries whose
     * file is gone are marked uncached, queued items start downloading when preloading is on, and
     * PLAYING or STREAMING rows that are no longer current become STOPPED. The current track's
     * state is then written. owner must be assigned before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio202582 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheFilesChanged = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean keepDownloads = CachePrefs.keepDownloads();
                boolean preload = CachePrefs.autoDownloadQueued();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String identifier = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (owner.audioCacheService.contains(identifier)) {
                                CacheItem cacheItem = owner.audioCacheService.get(identifier);
                                if (cacheItem.cached == true) {
                                    boolean exists = false;
                                    // When keepDownloads is false, exists stays false, so every
                                    // entry marked cached is reset to uncached.
                                    if ((keepDownloads != false) &&
                                            (owner.audioCacheService != null) &&
                                            (identifier != null) && (identifier.length() > 0)) {
                                        String path = owner.audioCacheService.getString(identifier);
                                        if (new File(path).exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists == false) {
                                        owner.audioCacheService.putBoolean(identifier, false);
                                        cacheFilesChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if ((preload != false) &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued to be downloaded, so start downloading it
                                    if (item.isDownloadable() && (item.trackType.isLiveStream() == false)) {
                                        owner.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if ((samePlaylist == false) || (isPlayingItem == false)) {
                                        // No longer playing
                                        // Change the state to Stopped
                                        owner.audioCacheService.putWithType(identifier,
                                                CacheItem.CacheState.STOPPED);
                                        cacheFilesChanged = true;
                                    }
                                }
                            }
                            // The current track's state is rewritten on each pass.
                            // cacheFilesChanged is therefore true whenever something here is
                            // playing or paused, and the list redraws.
                            if (samePlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.putWithType(identifier,
                                                CacheItem.CacheState.STREAMING);
                                        cacheFilesChanged = true;
                                    } else {
                                        owner.audioCacheService.putWithType(identifier,
                                                CacheItem.CacheState.PLAYING);
                                        cacheFilesChanged = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.putWithType(identifier,
                                            CacheItem.CacheState.PAUSED);
                                    cacheFilesChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Not connected to the player; only check the cached files
                    int trackCount = owner.playlist.size();
                    // Without a service, only file existence is checked; queued and playing states
                    // are left untouched.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String identifier = item.uri;
                            if (owner.audioCacheService.contains(identifier)) {
                                CacheItem cacheItem = owner.audioCacheService.get(identifier);
                                if (cacheItem.cached == true) {
                                    boolean exists = false;
                                    if ((keepDownloads != false) &&
                                            (owner.audioCacheService != null) &&
                                            (identifier != null) && (identifier.length() > 0)) {
                                        String path = owner.audioCacheService.getString(identifier);
                                        if (new File(path).exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists == false) {
                                        owner.audioCacheService.putBoolean(identifier, false);
                                        cacheFilesChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheFilesChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object stateChanged) {
            // The list redraws only when the task was not cancelled and something changed.
            // doInBackground returns a Boolean, so the cast holds.
            boolean refreshRecycler = ((Boolean) stateChanged).booleanValue();
            if ((isCancelled() == false) && refreshRecycler && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
