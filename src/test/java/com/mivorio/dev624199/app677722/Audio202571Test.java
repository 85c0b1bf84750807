/*
 * Drives the Audio202571 screen under Robolectric the way a user would: it is opened through the
 * host's launcher entry by its title, then worked through taps, menus and dialogs. Each step that
 * starts or controls playback is followed by run(), so that service starts and main-thread work
 * settle before anything is asserted. The host and its AudioService live for the whole test while
 * the controller and screen are replaced on every open(), so closing and reopening the screen
 * still talks to the same service; that is how playback and modes are checked across restarts.
 * Menus are filled through the screen's own callbacks, and the chosen entries are fed back through
 * onOptionsItemSelected and onContextItemSelected. Assets, tags, storage state, app ops and the
 * phone type are staged with shadows before the step that reads them.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;

import com.android.internal.view.menu.ContextMenuBuilder;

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

/** Audio202571's jobs, each from the launcher through a tap on the screen's home entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio202571Test {
    private Application app;
    /**
     * Built fresh for each test. Its service field and its otherServices list are where playback
     * and started service intents are observed.
     */
    private ScreenHost host;
    private AudioService service;
    /**
     * Replaced by every open(), so after a reopen or recreate the screen must be read from the
     * controller again.
     */
    private ActivityController<Audio202571> controller;
    private Audio202571 screen;

    /**
     * Opens the screen before every test, so each test begins on a resumed screen whose first
     * service work has already been run.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ScreenHost();
        service = host.service;
        open();
    }

    /** Starts the launcher, taps "Audio 202571" and shows the screen it starts. */
    private void open() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // list rows exist before run() is called.
        controller = Robolectric.buildActivity(Audio202571.class,
                host.openFromHome(app.getString(R.string.Audio202571_activity_title))).setup();
        screen = controller.get();
        run();
    }

    /** Hands the started services their intents, as Android would, and lets the main thread run. */
    private void run() {
        host.run(10);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * screen has no view with that id.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null when no holder is bound for that position,
        // so asking for a row that is not laid out fails with a NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** The entry of that group in the context menu that a long press on the row opens, or null. */
    private MenuItem contextMenuEntry(int position, int group) {
        // A framework menu builder stands in for the menu that a long press shows.
        // createContextMenu lets the row, and whatever is registered for it, add their entries.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Linear scan where the first item in the group wins, so a group with several entries only
        // ever yields its first.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Takes the group first and the position second, the reverse of contextMenuEntry. A missing
     * entry is passed on as null.
     */
    private boolean contextItem(int group, int position) {
        boolean handled = screen.onContextItemSelected(contextMenuEntry(position, group));
        run();
        return handled;
    }

    private Menu optionsMenu() {
        // PopupMenu supplies a real Menu to inflate into. Prepare runs after create, so checked
        // states and hidden items follow the service's current modes.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Waits for the track info dialog (dialog 2) that the lookup task opens. */
    private Dialog awaitTrackInfo() throws InterruptedException {
        // At most 500 passes with a 10 ms sleep, so about five seconds. Each pass idles the main
        // looper so that results posted by the lookup are delivered. A dialog only counts when it
        // is showing and holds title_text, which skips earlier alert dialogs.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * The same read as text(int), but on a dialog's view instead of the screen's.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromHomeWithTitleTracksAndUp() {
        assertEquals("Audio 202571", screen.getSupportActionBar().getTitle().toString());
        assertEquals("B Tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A short tone at 494 Hz.", ((TextView) row(0).findViewById(R.id.description)).getText().toString());
        assertEquals("D Sharp Tone", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Remote Tone", ((TextView) row(2).findViewById(R.id.title)).getText().toString());

        // Home acts as up: it starts Activity000 and finishes this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reopeningLeavesThePlayingTrackAndLeavingStopsTheBlink() {
        // Row 1 starts playing and then the activity is destroyed. Because service is the same
        // AudioService, the reopened screen must find it still playing D Sharp Tone.
        row(1).performClick();
        run();
        controller.pause().stop().destroy();
        open();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("D Sharp Tone", service.getCurrentItem().title);

        // After pausing, stopping the activity must leave the current-time view VISIBLE through
        // two 500 ms ticks, so it no longer toggles while the screen is stopped.
        click(R.id.pause);
        TextView time = screen.findViewById(R.id.time_current);
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void tapPlaysThroughTheServiceAndTheControlsFollow() {
        // A fresh start plays the first track once the service is bound.
        assertEquals("B Tone", text(R.id.track_title));

        row(1).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("D Sharp Tone", text(R.id.track_title));
        // The track lasts one minute: the total reads 1:00, and the seekbar's max is that length
        // in milliseconds, 60000.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // Only the playing row shows its marker; the other rows hold it INVISIBLE.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // A pause swaps the buttons: play becomes VISIBLE and pause becomes GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next moves from row 1 to row 2, the Remote Tone track, and prev comes back.
        click(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("D Sharp Tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as a drag reports it. Seeking to 30000 ms shows 0:30, and after run()
        // the service's position may differ from it by up to 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, service.getPosition(), 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndOutliveARestart() {
        // Each indicator tap changes the service's mode and announces it with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId tells which drawable the repeat indicator now shows: repeat-one for
        // ONE_TRACK, plain repeat for ALL_TRACKS.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The options menu's submenus set the same modes.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // A fresh menu is built for every selection, so each one starts from the checked states of
        // the current modes.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));

        // After destroy and reopen, the menu's checked items and the service's repeat mode must
        // still show repeat-all with shuffle on.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndHasNoRefresh() {
        Menu menu = optionsMenu();
        // The screen's tracks hold no remote playlist, so there is nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));

        // Share sends ACTION_SEND whose text is listening_to with the current track, which is B
        // Tone after a fresh start.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "B Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Go to current track only shows the no_current_track toast here, and the call still
        // reports the item as handled.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // Every file descriptor maps to one key, so the retriever finds these tags whichever asset
        // offset it is handed.
        DataSource.setFileDescriptorTransform((fd, offset) -> "Audio202571 asset");
        ShadowMediaMetadataRetriever.addMetadata("Audio202571 asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("Audio202571 asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("Audio202571 asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");

        // Group 6 on row 0 is the entry that leads to the track info dialog. The dialog comes from
        // a lookup task, so it is waited for rather than read at once.
        assertTrue(contextItem(6, 0));
        Dialog dialog = awaitTrackInfo();
        assertEquals("B Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2025", text(dialog, R.id.year_text));
        assertEquals("A short tone at 494 Hz.", text(dialog, R.id.description_text));
        // The shoutcast field stays GONE for this asset track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // A rotation keeps the dialog's fields. Robolectric's activity keeps its own dialogs and
        // does not bring managed dialogs back as Android does, so dialog 2 is shown again here as
        // Activity.restoreManagedDialogs would.
        controller.recreate();
        // recreate() builds a new activity instance, so the screen is fetched again before it is
        // used.
        screen = controller.get();
        run();
        screen.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog must be a new, showing object that still holds the fields found before the
        // rotation.
        assertTrue(again != dialog && again.isShowing());
        assertEquals("Tone Maker", text(again, R.id.artist_text));
        assertEquals("2025", text(again, R.id.year_text));
        assertEquals("D Sharp Tone", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        // The screen's own private preferences keep listIndex at 0 after the rotation.
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test
    public void trackInfoOnTheRemoteTrackReadsItsUrl() throws Exception {
        // Index 2 of the track file array is the remote track's URL. The tags are keyed by that
        // URL's DataSource with empty headers.
        String url = app.getResources().getStringArray(R.array.Audio202571_track_files)[2];
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Over HTTP");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Server");

        assertTrue(contextItem(6, 2));
        Dialog dialog = awaitTrackInfo();
        // The title tag stands in for the item's title.
        assertEquals("Tone Over HTTP", text(dialog, R.id.title_text));
        assertEquals("Server", text(dialog, R.id.artist_text));
        // No album tag was added, so the album field is hidden instead of left blank.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A tone file on a local server.", text(dialog, R.id.description_text));
    }

    @Test
    public void contextMenuSharesATrack() {
        // Group 4 on row 1 is Share, and its text names that row's track, not the one that is
        // playing.
        assertTrue(contextItem(4, 1));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "D Sharp Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForBothPermissionsThenSetsTheCopiedTrack() throws Exception {
        // Storage is mounted while the write-settings op is errored, so the ringtone flow has to
        // start by asking for the write-settings right.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 1 on row 0 is the ringtone entry.
        contextItem(1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result, which the screen
        // must get back before it goes on.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it; back on the screen, the storage permission is asked with its reason.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the rationale flag set, the screen shows file_save_permission_request before it
        // asks for storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        run();
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The request is only recorded, so the grant is made on the shadow and the answer is
        // delivered by hand with request code 1.
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();

        // The last intent in host.otherServices must target SetRingtoneService. Its onHandleIntent
        // then runs directly on the test thread, so the copy is done when the call returns.
        Intent set = host.otherServices.get(host.otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        byte[] asset;
        // The ringtone now set must hold the same bytes as row 0's asset, track1.wav.
        try (InputStream in = app.getAssets().open("Audio202571/track1.wav")) {
            asset = read(in);
        }
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            assertArrayEquals(asset, read(in));
        }

        // Without a phone radio there is no ringtone entry; without external storage the screen
        // refuses, and says why.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, group 1 disappears from the row's menu while group 3 stays.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextMenuEntry(0, 1));
        assertNotNull(contextMenuEntry(0, 3));
        // With storage removed, group 2 on row 1 is refused with a toast that names the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(2, 1);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads until read returns -1; the caller closes the stream. A read of 0 cannot happen with
     * this non-empty buffer.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
