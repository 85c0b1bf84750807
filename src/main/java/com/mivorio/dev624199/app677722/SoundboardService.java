/*
 * Turns intent actions into playback commands for an AudioService, naming its own action strings
 * and returning 1 and 2 as its service type and notification id. Commands arrive through
 * onStartCommand, which dispatches each known action to a playback method and ignores other
 * actions and null intents. The play override seeks back to the start when a track is already
 * playing, and onPrepared marks playback as Playing and refreshes the notification text. The track
 * and playback hooks are left empty, so no extra work follows those events. Audio focus is asked
 * for as transient with ducking allowed, and only when the service does not already hold it.
 */
package com.mivorio.dev624199.app677722;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public static final String ACTION_PLAY = "com.mivorio.dev624199.app677722.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev624199.app677722.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev624199.app677722.soundboard.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev624199.app677722.soundboard.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev624199.app677722.soundboard.action.REWIND";
    public static final String ACTION_URL = "com.mivorio.dev624199.app677722.soundboard.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev624199.app677722.soundboard.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev624199.app677722.soundboard.action.PLAY_IF_PAUSED";

    @Override
    public final String getPlayAction() { return ACTION_PLAY; }

    @Override
    public final String getPauseAction() { return ACTION_PAUSE;}

    @Override
    public final String getStopAction() { return ACTION_STOP;}

    @Override
    public final String getSkipAction() { return ACTION_SKIP; }

    @Override
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    protected final void onTrackLoaded(String url) {
    }

    @Override
    protected final void onTrackChanged(String artist, long duration) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    final int getServiceType() { return 1; }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once the MediaPlayer is prepared, so the state turns Playing only when audio is
        // ready to start.
        setPlaybackState(PlaybackState.Playing);
        // The text is the track name followed by the localized playing string in parentheses.
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId)
    {
        // The intent can be null, for example after a restart, and then no command runs.
        if (intent != null) {
            String action = intent.getAction();

            // Just process this command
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
            else if (ACTION_URL.equals(action))
                url(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                playIfPaused(intent);
        }

        // START_NOT_STICKY stops the system from recreating the service on its own after it is
        // killed with no pending commands.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Reset position if previously playing
        if ((playbackState == PlaybackState.Playing) && (player != null) && player.supports(PlayerControls.Capability.SEEK_TO)) {
                player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void requestAudioFocus() {
        // The focus state becomes Active only when focusHelper exists and accepts the request. If
        // either fails, the state stays as it was.
        if (focusState != FocusState.Active && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = FocusState.Active;
        }
    }
}
