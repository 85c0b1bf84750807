/*
 * Start intents dispatch to play, pause, skip, stop or rewind. load releases the old player, picks
 * a data source and prepares asynchronously, and preparedListener then seeks, applies ducking,
 * starts and reports. Every state, title, track, seek and error change is broadcast to this
 * package only, and the playback state is also copied into the Playlist. Focus callbacks duck,
 * pause or resume; completion advances the Playlist or stops the service. Playing and pausing post
 * the foreground notification again.
 */
package com.mivorio.dev624199.app677722;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The playback service every audio screen binds. It plays the Playlist handed over with
 * setPlaylist (the same instance the screen holds) with one MediaPlayer: an asset from the
 * playlist's folder, the file the audio cache downloaded for a uri, or else the uri as a stream.
 * Each change is broadcast after the service's own fields are updated, because the screens read
 * them back through the binder. Subclasses bring their own actions, hooks and notification id.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

    /**
     * Preparing lasts from load until the prepared callback; Stopped follows stop or fail and is
     * also the state before any load.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * The audio focus state: Active while the service holds the focus, Ducked after a loss that
     * lets it play on at a lower volume, Inactive otherwise.
     */
    enum FocusState { Active, Ducked, Inactive }

    public static final String ACTION_PLAY = "com.mivorio.dev624199.app677722.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev624199.app677722.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev624199.app677722.audio.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev624199.app677722.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev624199.app677722.audio.action.REWIND";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev624199.app677722.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev624199.app677722.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.mivorio.dev624199.app677722.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev624199.app677722.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev624199.app677722.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev624199.app677722.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev624199.app677722.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev624199.app677722.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev624199.app677722.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev624199.app677722.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * Applied to both channels while ducked; onFocusGained puts the volume back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    PlaybackState playbackState = PlaybackState.Stopped;
    /** The loaded track's controls; null while no track is loaded. */
    PlayerControls player;
    FocusState focusState = FocusState.Inactive;
    AudioFocusHelper focusHelper;
    /** The offset in ms a track starts at. */
    public int startPosition;

    /**
     * Recreated by every load and nulled by releasePlayer; pause, resume and onFocusLost call it
     * without a null check, relying on the state being Playing or Paused only while it is set.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True from the prepared callback until releasePlayer; together with item identity it decides
     * in playCurrent whether to reload.
     */
    private boolean prepared;
    private boolean streaming;
    /** Set by the screens beside startPosition, about where a track starts; focus does not read it. */
    private boolean autoResume;
    /**
     * Set only by a pause that came from focus loss, so onFocusGained resumes that pause and
     * leaves a user pause alone.
     */
    private boolean pausedByFocusLoss;
    /**
     * Starts empty rather than null, so the title getters return a string before the first load.
     */
    private String nowPlayingText = "";
    private String notificationText = "";

    // Starts the player whatever a subclass's onPrepared does, then hands on to it.
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set first because getDuration, called below, returns -1 until prepared is true.
            prepared = true;
            // Seeks only when startPosition is positive and the player supports seeking, so a
            // player built without it ignores startPosition.
            if (startPosition > 0 && player.supports(PlayerControls.Capability.SEEK_TO)) {
                mp.seekTo(startPosition);
            }
            // Focus may have been lost with ducking during preparation; the low volume is set
            // before start so the track does not begin at full volume.
            if (focusState == FocusState.Ducked) {
                mp.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
            mp.start();
            // For a url() load currentItem is null, so the artist passed is null; the duration is
            // -1 when it is unknown.
            onTrackChanged(currentItem != null ? currentItem.artist : null, getDuration());
            // The overridable onPrepared runs last, after start, so an override cannot keep the
            // track from starting.
            AudioService.this.onPrepared(mp);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.audioManager.abandonAudioFocus(focusHelper);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unknown action both leave playback untouched.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
                play(intent);
            else if (ACTION_PAUSE.equals(action))
                pause(true);
            else if (ACTION_SKIP.equals(action))
                skip();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_REWIND.equals(action))
                rewind();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // replay a command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getSkipAction() { return ACTION_SKIP; }

    public String getRewindAction() { return ACTION_REWIND; }

    /**
     * Next and previous are the skip and rewind actions under other names.
     */
    public String getNextAction() { return getSkipAction(); }

    public String getPreviousAction() { return getRewindAction(); }

    public String getPrevAction() { return getPreviousAction(); }

    /** Playback hooks for subclasses. */
    protected void onTrackLoaded(String url) {
    }

    protected void onTrackChanged(String artist, long duration) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /** Sent as PLAYER_TYPE with each state change; the screens send 0 for this service. */
    int getServiceType() { return 0; }

    int getNotificationId() { return 1; }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resume calls this too, so a resumed track goes through the same Playing broadcast,
        // notification text and foreground call as a newly prepared one.
        setPlaybackState(PlaybackState.Playing);
        // For a track named Song the text is Song, a space, then the playing string in
        // parentheses.
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * Plays TRACK_INDEX of the playlist, or its current track (the first when there is none) when
     * the index is not valid. The loaded track is not reloaded: it resumes when paused.
     */
    void play(Intent intent) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 is the default. For example, if isValidIndex rejects 7 or a missing extra, the
        // current index is used, or 0 when that is not valid either.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Focus is asked for before loading or resuming, and playback goes ahead even if the
        // request is refused.
        requestAudioFocus();
        // The item is compared by identity: an equal but separate AudioItem reloads, and a
        // released or failed player reloads even the same item. The same prepared item while
        // Playing or Preparing is left alone.
        if (item != currentItem || !prepared) {
            load(item, item.uri);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    // Shows the same as after preparing.
    private void resume() {
        // The player restarts before the flag is cleared and the Playing state is re-sent through
        // onPrepared.
        mediaPlayer.start();
        pausedByFocusLoss = false;
        onPrepared(mediaPlayer);
    }

    /** userRequested is false only for a pause on focus loss, which the focus coming back ends. */
    void pause(boolean userRequested) {
        // A pause in any other state, for example while Preparing, does nothing, so the track
        // still starts once prepared.
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            // pause(true) clears the flag, so a later focus gain leaves a user pause paused.
            pausedByFocusLoss = !userRequested;
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getTrackName());
            updateNotification();
        }
    }

    void stop() {
        // The order is release the player, give up focus, broadcast Stopped, drop the foreground
        // notification, then stopSelf; bound clients keep the service alive until they unbind.
        releasePlayer();
        focusHelper.audioManager.abandonAudioFocus(focusHelper);
        focusState = FocusState.Inactive;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** The next track in the playlist's play order. */
    void skip() {
        if (playlist != null) {
            // MANUAL is passed here, where onCompletion passes END_OF_TRACK.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /** The previous track in the playlist's play order. */
    void rewind() {
        if (playlist != null) {
            playlist.previous();
            playCurrent();
        }
    }

    /** Plays the intent's data uri, outside the playlist. */
    void url(Intent intent) {
        // currentItem becomes null, so the title shown is the uri itself and completion stops the
        // service instead of advancing.
        String url = intent.getDataString();
        if (url != null) {
            requestAudioFocus();
            load(null, url);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a paused service plays, using play's index rules.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Asks for the audio focus unless the service holds it. */
    void requestAudioFocus() {
        // Skipped while Active; a refused request leaves focusState as it was.
        if (focusState != FocusState.Active && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Active;
        }
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.Active;
        if (mediaPlayer != null) {
            // The volume returns to full even if the player was ducked.
            mediaPlayer.setVolume(1f, 1f);
        }
        // Only a pause caused by focus loss is resumed.
        if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean shouldDuck) {
        // For example, shouldDuck true while Playing drops the volume to 0.2 and keeps playing,
        // and false pauses with userRequested false so a focus gain resumes it. In other states
        // only focusState changes, and preparedListener applies any duck later.
        focusState = shouldDuck ? FocusState.Ducked : FocusState.Inactive;
        if (playbackState == PlaybackState.Playing) {
            if (shouldDuck) {
                mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                pause(false);
            }
        }
    }

    private void load(AudioItem item, String uri) {
        // Releasing first also resets prepared and player for the new track.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The second argument is false only for a live stream item; a url() load with a null item
        // passes true.
        player = new PlayerControls(mediaPlayer, item == null || !item.trackType.isLiveStream());
        // The title is the uri for a url() load, else the item's title, else track_n with the
        // 1-based position, so the item at index 2 formats track_n with 3.
        setNowPlayingText(item == null ? uri
                : item.title != null && item.title.length() > 0 ? item.title
                : getString(R.string.track_n, playlist.indexOf(item) + 1));
        // TRACK_CHANGED goes out before the data source is set, so it is sent even if loading then
        // fails.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        try {
            // Only EMPTY's alias path is used: whether a download exists is judged by the file
            // being there, not by a cache record.
            File cached = new File(AudioCacheMap.EMPTY.getAlias(uri));
            streaming = false;
            if (item != null && item.isAsset()) {
                String folder = playlist.folder;
                // A null or empty folder opens the uri at the assets root; otherwise folder music
                // and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cached.isFile()) {
                mediaPlayer.setDataSource(cached.getPath());
            } else {
                streaming = true;
                mediaPlayer.setDataSource(uri);
            }
            // The hook always gets the original uri, even when an asset or cached file is what
            // plays.
            onTrackLoaded(uri);
            // Preparing is broadcast before prepareAsync, so it always comes before the Playing
            // state.
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any of these from opening or setting the source ends in fail, which releases the new
            // player and reports Stopped and then the error.
            fail(getString(R.string.error_loading_audio_file));
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        player = null;
        prepared = false;
    }

    // The state goes to Stopped before the error, because a screen blanks its title on Stopped.
    private void fail(String message) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        sendError(message);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before advancing, while currentItem is still the finished track.
        onPlaybackCompleted();
        AudioItem item = null;
        if (currentItem != null && playlist != null) {
            // If getCurrentItem gives null after the advance, the service stops.
            playlist.next(Playlist.AdvanceReason.END_OF_TRACK);
            item = playlist.getCurrentItem();
        }
        if (item != null) {
            // load is called directly, not playCurrent, so the next item always reloads, even the
            // same one on repeat, and focus is not asked for again.
            load(item, item.uri);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_loading_audio_file));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the shared Playlist so code holding it can read the state without the
            // binder.
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
        sendBroadcast(intent);
        // Hooks run after the broadcast; Preparing has no hook.
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        return intent;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows notificationText as the notification of a foreground service. */
    void updateNotification() {
        // A channel is required from Android O; creating one again with the same id does not make
        // a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        // Called each time, which also replaces the shown notification with the new text.
        startForeground(getNotificationId(), notification);
    }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Stored by reference, so the index, state and mode changes the service makes appear in the
     * caller's object.
     */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** The loaded track, or null. */
    public AudioItem getCurrentItem() { return currentItem; }

    public PlaybackState getPlaybackState() { return playbackState; }

    public PlaybackState getState() { return getPlaybackState(); }

    public String getNowPlayingText() { return nowPlayingText; }

    public String getTrackName() { return getNowPlayingText(); }

    public String getCurrentTitle() { return getNowPlayingText(); }

    /** A prepared track is playing or paused; only then are duration and position known. */
    public boolean isPrepared() {
        // Preparing and Stopped count as not prepared; during prepareAsync, for example, the
        // position is -1.
        return prepared && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean hasTrack() { return isPrepared(); }

    public boolean hasTrackLoaded() { return isPrepared(); }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getPosition() { return getCurrentPosition(); }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        // Only prepared and seek support are checked, so this works inside preparedListener before
        // the state becomes Playing.
        return prepared && player.supports(PlayerControls.Capability.SEEK_TO) ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    public boolean isPaused() { return playbackState == PlaybackState.Paused; }

    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    /** The loaded track plays from the network, not from an asset or a cached file. */
    public boolean isStreaming() { return streaming; }

    public void seekTo(int positionMs) {
        // A seek outside Playing or Paused, or on a player without seek support, is dropped and no
        // POSITION_CHANGED is sent.
        if (isPrepared() && player.supports(PlayerControls.Capability.SEEK_TO)) {
            player.seekTo(positionMs);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, positionMs);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist, so getRepeatMode then still returns OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * This setter and the three below all write the same flag.
     */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public void setAutoStart(boolean autoStart) { setAutoResume(autoStart); }

    public void setResume(boolean resume) { setAutoResume(resume); }

    public void setRestoring(boolean restoring) { setAutoResume(restoring); }
}
