/*
 * Exercises the Audio202580 screen end to end under Robolectric: it is opened from the host's
 * launcher entry, then its views, menus and dialogs are worked as a user would. No screen is built
 * in setUp. Each test calls open() itself, so storage state, app ops or fake tags can be staged
 * before the screen first reads them. drive() follows each action that starts or controls
 * playback, so that service starts reach the playback service before anything is asserted. Menus
 * come from the framework's ContextMenuBuilder and are searched by their visible titles. The
 * ringtone flow is followed through both permission steps to the bytes of the ringtone that ends
 * up set.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio202580's jobs, each from the launcher through a tap on the screen's home entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio202580Test {
    private Application app;
    private ScreenHost host;
    /**
     * Taken from the host once and shared for the whole test, so a reopened screen is checked
     * against the same service instance.
     */
    private AudioService service;
    private ActivityController<Audio202580> controller;
    private Audio202580 screen;

    /**
     * Only builds the host; tests open the screen themselves after staging whatever it reads on
     * start.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ScreenHost();
        service = host.service;
    }

    /** Starts the launcher, taps "Audio 202580" and builds the screen it starts. */
    private Audio202580 open() {
        // setup() runs create through resume and makes the activity visible. drive() then lets the
        // start of playback settle.
        controller = Robolectric.buildActivity(Audio202580.class, host.openFromHome("Audio 202580")).setup();
        screen = controller.get();
        drive();
        return screen;
    }

    /** Hands the screen's service starts to the real playback service and lets the player prepare. */
    private void drive() {
        host.run(3);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at a fixed 480 by 800 before each lookup so that
        // findViewByPosition sees bound rows. A row outside that window still comes back null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        drive();
    }

    /** The framework's own menu, as the screen fills it for the options or a row's context menu. */
    private Menu newMenu() throws Exception {
        // Loaded by name and built with its Context constructor. The object is both a Menu and a
        // ContextMenu, and contextMenu relies on that when it casts.
        return (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
    }

    private Menu contextMenu(int index) throws Exception {
        Menu menu = newMenu();
        row(index).createContextMenu((ContextMenu) menu);
        return menu;
    }

    /**
     * Matches the whole visible title exactly and returns null when no entry has it, which the
     * tests use to prove an entry is absent.
     */
    private static MenuItem entry(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        return null;
    }

    private Menu optionsMenu() throws Exception {
        Menu menu = newMenu();
        // Create runs before prepare, so checked states follow the service's current modes.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void awaitDialog(int titleId) throws InterruptedException {
        // At most about five seconds: 500 passes, each idling the main looper and then sleeping 10
        // ms. The title id picks the track-info dialog out from any earlier dialogs.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(titleId) != null) return;
            Thread.sleep(10);
        }
        throw new AssertionError("no track-info dialog");
    }

    private TextView dialogText(int id) {
        // Reads from whichever dialog was shown last, so it is only meaningful after awaitDialog.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void opensFromHomeWithTheTracksAndGoesUp() {
        open();
        assertEquals("Audio 202580", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("G Tone", rowText(row(0), R.id.title));
        assertEquals("A short tone at 587 Hz.", rowText(row(2), R.id.description));

        // Home acts as up: it starts Activity000 and finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aClosedScreenStopsBlinkingAndReopeningLeavesThePlayingTrack() {
        open();
        // Row 1 plays, the time view's visibility is captured at destroy and must stay unchanged
        // over two 500 ms ticks, so no blink keeps running after the screen is gone.
        row(1).performClick();
        drive();
        // This screen blinks the time while a track plays
        TextView time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, time.getVisibility());
        }

        // Reopening must find the same service still playing the row-1 track.
        open();
        assertTrue(service.isPlaying());
        assertEquals(rowText(row(1), R.id.title), service.getCurrentItem().title);
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        open();
        // the fresh start plays the first track
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Row 1 is B Tone. Its one-minute length shows as 1:00, and the seekbar max is that length
        // in milliseconds, 60000.
        row(1).performClick();
        drive();
        assertEquals("B Tone", service.getCurrentItem().title);
        assertEquals("B Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // A pause must show the play button, and a play must bring the service back to Playing.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Next moves to D Tone, and prev returns to B Tone.
        click(R.id.next);
        assertEquals("D Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("B Tone", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // fromUser is true, as a drag reports it. Only the main looper is idled here, not drive(),
        // and the position must be exactly 30000 ms, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndSurviveARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        // The toasts are compared with literal English text, so this test relies on the default
        // locale.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // A fresh options menu is built for every selection, so each one reads the modes as they
        // stand.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));

        // After destroy and reopen, the checked submenu items must still show the last chosen
        // modes.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsShareGoToCurrentAndNoRefreshForThisList() throws Exception {
        open();
        Menu menu = optionsMenu();
        // the shipped list is not expandable, so it has no refresh action
        assertNull(menu.findItem(R.id.refresh));
        // Share sends the current track, G Tone after a fresh start.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to G Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Go to current track only shows a toast here, and the call still reports the item as
        // handled.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesATrackAndOffersRingtoneOnlyWithAPhone() throws Exception {
        open();
        // Row 2 is D Tone. With the default phone, its menu offers the ringtone entry.
        Menu menu = contextMenu(2);
        assertNotNull(entry(menu, "Set as ringtone"));
        assertTrue(screen.onContextItemSelected(entry(menu, "Share")));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to D Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // PHONE_TYPE_NONE removes the ringtone entry but keeps the alarm-sound entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = contextMenu(2);
        assertNull(entry(menu, "Set as ringtone"));
        assertNotNull(entry(menu, "Set as alarm sound"));
    }

    @Test
    public void ringtoneAsksBothRightsThenSetsTheTrack() throws Exception {
        // Storage is mounted before open and the write-settings right is taken away, so the flow
        // must stop at its first dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        canWrite(false);
        screen.onContextItemSelected(entry(contextMenu(1), "Set as ringtone"));
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The app needs permission to change system settings to set the sound.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // back from the system screen with the right: the storage permission is asked next
        canWrite(true);
        // Coming back with RESULT_OK and the right now allowed leads straight to the storage
        // permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is read from the recorded request rather than assumed.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();

        // The last service intent collected must target SetRingtoneService. Its onHandleIntent
        // runs directly on the test thread, so the file is in place when the call returns.
        Intent set = host.otherServices.get(host.otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        // The default ringtone must hold the bytes of row 1's asset, track2.wav.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(read(app.getAssets().open("Audio202580/track2.wav")),
                read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void alarmSoundIsRefusedWithoutExternalStorage() throws Exception {
        open();
        // Both rights are granted, so missing external storage is the only thing that can stop the
        // alarm-sound entry.
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(entry(contextMenu(0), "Set as alarm sound"));
        drive();
        assertEquals("No external storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());
        // No service start was collected, so nothing was handed on to be copied.
        assertTrue(host.otherServices.isEmpty());
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndSurvivesARotation() throws Exception {
        // Descriptors map to a key built from their start offset, and the tags are stored under
        // track3.wav's offset only, so only that asset reports them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio202580/track3.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The descriptor was only needed for its offset.
        afd.close();
        open();
        screen.onContextItemSelected(entry(contextMenu(2), "Track info"));
        // The lookup shows its dialog later, so it is waited for by its title field.
        awaitDialog(R.id.title_text);
        assertEquals("D Tone", dialogText(R.id.title_text).getText().toString());
        assertEquals("Tone Maker", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Tones", dialogText(R.id.album_text).getText().toString());
        assertEquals("2024", dialogText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone at 587 Hz.", dialogText(R.id.description_text).getText().toString());

        // recreate() builds a new activity instance, so the screen is fetched again and driven.
        controller.recreate();
        screen = controller.get();
        drive();
        // Android shows a managed dialog again after the restore; Robolectric's showDialog keeps
        // none, so the test asks for it. No new lookup runs: the fields come from the saved state.
        screen.showDialog(2);
        awaitDialog(R.id.title_text);
        // The dialog shown must belong to the new activity instance.
        assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Tone Maker", dialogText(R.id.artist_text).getText().toString());
        assertEquals("G Tone", rowText(row(0), R.id.title));
        // The rotation must leave the list and the playback state as they were.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    /** The user's answer on the system's write-settings screen. */
    private void canWrite(boolean allowed) {
        // Sets the write-settings op for this uid and package, then checks that
        // Settings.System.canWrite agrees, so a mode that did not take effect fails here rather
        // than later in the flow.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream it is given, and reads until read returns -1.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
