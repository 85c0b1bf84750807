/*
 * Checks AudioService and SoundboardService by calling onStartCommand directly with action
 * intents, then idling the main looper. ShadowMediaPlayer gives every source a 10000 ms duration,
 * so idling just past it plays one track to its completion. The tests read back the current item,
 * the playback state, audio focus requests and sent broadcasts. The shared playlist has three
 * remote tracks; some tests replace it with assets or a live stream before start sets it on the
 * service.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The length every shadow player reports; idling for DURATION + 1 ms ends the current track.
     */
    private static final int DURATION = 10000;

    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any service is created, so each MediaPlayer the service prepares gets this
        // duration and no start delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Each test gets a new three-track list, because the completion test changes its
        // repeatMode field directly.
        playlist = new Playlist("Audio202567/playlist_test", new ArrayList<>(Arrays.asList(
                track("One"), track("Two"), track("Three"))));
    }

    private static AudioItem track(String title) {
        return new AudioItem("http://localhost/" + title + ".mp3", title, "", "", "", "",
                AudioItem.TrackType.REMOTE_FILE);
    }

    private <T extends AudioService> T start(Class<T> type) {
        // The service is created but not bound, and the playlist is handed to it directly before
        // any command is sent.
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    // index -2: no TRACK_INDEX extra
    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // Any index other than -2 is sent as EXTRA_TRACK_INDEX; -2 sends the action alone.
        if (index != -2) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        // Idling runs what the service posted to the main looper, so the state can be asserted
        // right after send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Gathers the chosen extra from every broadcast with the action, in the order they were
        // sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Returns the listener of the service's most recent focus request, so a focus change can
        // be fed to it by hand.
        return shadowOf(audioManager).getLastAudioFocusRequest().listener;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        AudioService service = start(AudioService.class);
        // Starts at index 1; next moves to index 2, the last track.
        send(service, service.getPlayAction(), 1);
        send(service, service.getNextAction(), -2);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        // repeat off: next on the last track stays there
        send(service, service.getNextAction(), -2);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        send(service, service.getPreviousAction(), -2);
        assertSame(playlist.getItem(1), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS set, previous goes from 1 to 0, and the second call, through
        // getPrevAction, wraps from 0 to 2.
        send(service, service.getPreviousAction(), -2);
        send(service, service.getPrevAction(), -2);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void completionAdvancesAsTheRepeatModeSays() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 1);
        // Index 1 completes, and playback moves on to index 2 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // The mode is changed on the playlist itself, not through the service, and the completion
        // of index 2 then wraps to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // ONE_TRACK replays the same track on completion, so the current item stays at index 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // repeat off stops after the last track
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the completion of the last track stops playback and sets the playlist's
        // current index to -1.
        send(service, service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void focusLossPausesAndDuckingPlaysOn() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // Playback asks for lasting AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

        // A loss that allows ducking leaves playback going, while a transient loss pauses it.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        // the focus coming back resumes what the loss paused, though the screens turn auto-resume off
        service.setAutoResume(false);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // a pause the user asked for stays through a loss and a gain
        send(service, service.getPauseAction(), -2);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void assetPlaysFromThePlaylistFolderAndAMissingOneGivesError() {
        playlist = new Playlist("Audio202567/playlist_test", new ArrayList<>(Arrays.asList(
                new AudioItem("track1.wav", "Tone", "", "", "", "", AudioItem.TrackType.ASSET),
                new AudioItem("missing.wav", "Missing", "", "", "", "", AudioItem.TrackType.ASSET))));
        AudioService service = start(AudioService.class);
        // An ASSET item is played from the playlist's folder without streaming.
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(false, service.isStreaming());

        // An asset that is not there stops playback, sends exactly one ERROR broadcast with the
        // error_loading_audio_file text, and leaves the duration at -1.
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(Arrays.asList(app.getString(R.string.error_loading_audio_file)),
                broadcasts(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void cachedFilePlaysWithoutStreaming() throws Exception {
        // The cache path for track 0 comes from AudioCacheMap.EMPTY.getAlias, and an empty file
        // created there is enough for the service to play the track locally instead of streaming
        // it.
        File cached = new File(AudioCacheMap.EMPTY.getAlias(playlist.getItem(0).uri));
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(false, service.isStreaming());
    }

    @Test
    public void liveStreamHasNoDurationAndDoesNotSeek() {
        playlist = new Playlist("Audio202567/playlist_test", new ArrayList<>(Arrays.asList(
                new AudioItem("http://localhost/live", "Live", "", "", "", "", AudioItem.TrackType.LIVE_STREAM))));
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // After 3000 ms of playback, seekTo(0) leaves the position where it is, and a live stream
        // reports a duration of -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        service.seekTo(0);
        assertEquals(-1, service.getDuration());
        assertTrue(service.getCurrentPosition() >= 3000);
    }

    @Test
    public void soundboardActionsDoWhatTheyName() {
        SoundboardService service = start(SoundboardService.class);
        // The soundboard asks for transient focus that allows ducking, and its last broadcast
        // carries EXTRA_PLAYER_TYPE 1.
        send(service, SoundboardService.ACTION_PLAY, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));

        // play while playing restarts the sound
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getCurrentPosition() >= 2000);
        send(service, SoundboardService.ACTION_PLAY, 0);
        assertTrue(service.getCurrentPosition() < 2000);

        send(service, SoundboardService.ACTION_PAUSE, -2);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // PAUSE_IF_PLAYING does nothing while paused, and PLAY_IF_PAUSED resumes; each conditional
        // action changes the state only from the state its name gives.
        send(service, SoundboardService.ACTION_PAUSE_IF_PLAYING, -2);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service, SoundboardService.ACTION_PLAY_IF_PAUSED, -2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(service, SoundboardService.ACTION_PAUSE_IF_PLAYING, -2);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service, SoundboardService.ACTION_PLAY_IF_PAUSED, -2);

        // SKIP moves to index 1 and REWIND back to index 0, and the soundboard's skip action is
        // the same string as its next action.
        send(service, SoundboardService.ACTION_SKIP, -2);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service, SoundboardService.ACTION_REWIND, -2);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(service.getSkipAction(), service.getNextAction());

        // ACTION_URL plays the intent's data uri, and the now-playing text shows that uri.
        Intent url = new Intent(SoundboardService.ACTION_URL, android.net.Uri.parse("http://localhost/extra.mp3"));
        service.onStartCommand(url, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/extra.mp3", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // STOP leaves the player stopped and not prepared.
        send(service, SoundboardService.ACTION_STOP, -2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(false, service.isPrepared());
    }
}
