/*
 * Robolectric tests that drive the Audio202582 screen the way a user reaches it: each one opens
 * the launcher's home list and taps the screen's entry to start the activity. A ScreenHost
 * supplies the AudioService and forwards the playback intents the activity starts, so the player's
 * state lives outside the activity and survives teardown, reopening and recreation. Tests act
 * through row clicks, control buttons, options and context menu items and permission results. They
 * then check the service state, visible texts, toasts, started intents and dialogs. The track info
 * tests fetch a live stream's status page from a loopback HTTP server.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio202582's jobs, each from the launcher's home screen through a tap on its entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio202582Test {
    private Application app;
    /**
     * Created fresh for each test; it records the intents the activity starts and replays them
     * into its service when run() is called.
     */
    private ScreenHost host;
    /**
     * The host owns this service, not the activity, so a closed and reopened screen talks to the
     * same player.
     */
    private AudioService service;
    private ActivityController<Audio202582> controller;
    private Audio202582 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ScreenHost();
        service = host.service;
        // Storage is reported as mounted before the screen opens; one test switches it to removed
        // and back to check the alarm refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = open();
    }

    /** The launcher's home screen, a tap on this screen's entry, and the screen it starts. */
    private Audio202582 open() {
        // Fails early if the launcher intent does not target the home list, since every later step
        // depends on tapping an entry there.
        assertEquals(Activity000.class.getName(), host.launchIntent().getComponent().getClassName());
        Activity home = host.startHome();
        ListView list = ScreenHost.findList(home.getWindow().getDecorView());
        // The row is located by the screen class's index in the home list's screen array, so the
        // label check below also proves the array and the list labels line up.
        int entry = Arrays.asList(Activity000.SCREENS).indexOf(Audio202582.class);
        assertEquals("Audio 202582", list.getItemAtPosition(entry));
        // setup() runs create, start and resume before run() delivers any playback intents the
        // screen started.
        controller = Robolectric.buildActivity(Audio202582.class, ScreenHost.tapHomeEntry(home, "Audio 202582")).setup();
        run();
        return controller.get();
    }

    /** Idles the main looper and hands the started playback intents to the service, as Android does. */
    private void run() {
        host.run(5);
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about five seconds in all, and idles the looper
     * after each sleep so results posted from background work reach the UI; the final assert fails
     * the test if the condition never holds.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
            Thread.sleep(20);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Walks the tree depth first and collects the text of every visible TextView, Buttons
     * included; an invisible or gone view hides its whole subtree, so text nested under it is
     * never listed.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // findViewByPosition gives null for a row that is not laid out, so this only serves the
        // three rows that fit on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /**
     * Picks a context action by group id and a track by item id, which is the row position. Going
     * by the tests: 1 is ringtone, 2 notification sound, 3 alarm, 4 share and 6 track info; e.g.
     * context(4, 1) shares "E Tone".
     */
    private boolean context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /**
     * The latest dialog counts only while it is showing and contains the title field, so a waiting
     * dialog shown first yields null and waitFor keeps polling.
     */
    private Dialog trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /**
     * A hidden field reads as null, so assertNull on this result means the dialog hid that field
     * rather than leaving it empty.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * A new menu goes through create and then prepare, so item visibility and checked states set
     * during prepare are read as the user would see them.
     */
    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package to allowed or errored, which
     * switches the path the ringtone action takes.
     */
    private void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracksAndGoesUpBack() {
        List<String> shown = texts(screen.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Audio 202582", "C Tone",
                "A short tone at 523 Hz.", "E Tone", "A short tone at 659 Hz.", "Live Stream",
                "A live stream on a local server.")));

        // The home item returns true and starts the home list activity, which is the up
        // navigation.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reopeningLeavesThePlayingTrackAndLeavingStopsTheBlink() {
        // Row 1 is "E Tone"; the screen is then fully destroyed and opened again through the home
        // list.
        row(1).performClick();
        run();
        controller.pause().stop().destroy();
        screen = open();
        assertTrue(service.isPlaying());
        assertEquals("E Tone", service.getCurrentItem().title);

        // Pausing makes the current time blink. After the activity stops, two idles of 500 ms each
        // must leave the time visible, so no blink tick runs while the screen is stopped.
        screen.findViewById(R.id.pause).performClick();
        run();
        TextView time = screen.findViewById(R.id.time_current);
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheService() {
        row(1).performClick();
        run();
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals("E Tone", text(R.id.track_title));
        // The total time "1:00" matches the seek bar maximum of 60000 ms checked below.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("C Tone", text(R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("E Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // The change is reported with fromUser true, so it counts as a user seek to 30000 ms
        // rather than a progress update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        // The player goes on from the new place while the looper runs.
        assertTrue(String.valueOf(service.getCurrentPosition()), service.getCurrentPosition() / 1000 == 30);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeByIndicatorAndMenuAndOutliveARestart() {
        // From the starting state, one tap on the repeat indicator gives ONE_TRACK and its
        // one-track icon; the menu then sets ALL_TRACKS and the icon follows.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The modes must survive a full destroy and reopen, which the checked menu items show. A
        // tap from ALL_TRACKS turns repeat off.
        controller.pause().stop().destroy();
        screen = open();
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesTheTrackAndAnswersGoToCurrent() {
        // Before any tap the now playing text is already "C Tone", yet going to the current track
        // answers that there is none, and the menu offers no refresh item.
        assertEquals("C Tone", service.getNowPlayingText());
        MenuBuilder menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));

        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to C Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrack() {
        assertTrue(context(4, 1));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to E Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void tagAsset(String path) throws Exception {
        // The transform keys every file descriptor data source as "asset@" plus its offset.
        // Metadata stored under the asset's own start offset is therefore what the retriever
        // returns when the app opens that asset by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        String source = "asset@" + afd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsAndOutlivesARotation() throws Exception {
        tagAsset("Audio202582/track2.wav");
        // Context track info on row 1, the tagged track2.wav asset. The first dialog shown may
        // lack the title field, so the test waits for the full one.
        assertTrue(context(6, 1));
        run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> trackInfoDialog() != null);
        Dialog dialog = trackInfoDialog();
        // The title field shows the playlist title, not the "Tag Title" tag, while artist, album
        // and year come from the tags.
        assertEquals("E Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A short tone at 659 Hz.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // After recreation the dialog is shown again with the same tag values, and the list still
        // shows the track.
        controller.recreate();
        screen = controller.get();
        run();
        dialog = trackInfoDialog();
        assertNotNull(dialog);
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertTrue(texts(screen.getWindow().getDecorView(), new ArrayList<>()).contains("E Tone"));
    }

    /** Points the shipped live stream item at a loopback server. */
    private HttpServer liveServer(String[] page, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the stream
        // url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // page is a one-element array, so a caller can change or clear the body between requests;
        // requests counts every hit on the status page path.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes("UTF-8");
            // A null page answers 404 with no body; -1 tells HttpServer there is no response body,
            // and writing the empty array adds nothing.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Position 2 is the "Live Stream" item; its public uri field is pointed at /stream on the
        // loopback server so the app asks this server for the status page.
        AudioItem live = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(2);
        Field uri = AudioItem.class.getField("uri");
        uri.setAccessible(true);
        uri.set(live, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        return server;
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsItsStatusPage() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The page holds one comma-separated line. As the assertions show, 3 becomes the listener
        // count, 10 the peak, 100 the maximum, 2 the unique listeners and 128 the bitrate, and the
        // song is appended to the item title after a blank line.
        HttpServer server = liveServer(new String[] {"<html><body>3,1,10,100,2,128,Artist - Song</body></html>"},
                requests);
        try {
            assertTrue(context(6, 2));
            waitFor(() -> trackInfoDialog() != null);
            Dialog dialog = trackInfoDialog();
            // The app joins dialog lines with the platform line separator, so the expected text is
            // built the same way.
            String nl = System.getProperty("line.separator");
            assertEquals("Live Stream" + nl + nl + "Artist - Song", text(dialog, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            // A stream's dialog hides the tag fields, while the status field is filled.
            assertNull(text(dialog, R.id.artist_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailingStatusPageShowsTheEmptyDialogAndIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A null page makes every request get a 404.
        HttpServer server = liveServer(new String[] {null}, requests);
        try {
            assertTrue(context(6, 2));
            waitFor(() -> trackInfoDialog() != null);
            assertEquals("Live Stream", text(trackInfoDialog(), R.id.title_text));
            assertNull(text(trackInfoDialog(), R.id.shoutcast_text));
            assertEquals(1, requests.get());
            trackInfoDialog().dismiss();

            // The url that gave a bad page is skipped: the dialog shows without a request.
            assertTrue(context(6, 2));
            run();
            assertEquals("Live Stream", text(trackInfoDialog(), R.id.title_text));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneAfterBothPermissionsBecomesTheDefault() throws Exception {
        // A GSM phone type means the device has a phone, so the ringtone action is not refused on
        // that ground.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // With write settings denied, the action first shows an explanation dialog; its positive
        // button asks the system settings screen for that permission with a result.
        setCanWriteSettings(false);
        assertTrue(context(1, 0));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());

        // The op is allowed before the result is delivered, so the app goes on to ask for storage
        // permission, which is then granted and answered.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();

        // The last intent the host saw must start SetRingtoneService. Its work is run here
        // directly and synchronously rather than on a service thread.
        Intent set = host.otherServices.get(host.otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        // Position 0 is "C Tone", so the new default ringtone must read back byte for byte as
        // track1.wav.
        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
             InputStream track = app.getAssets().open("Audio202582/track1.wav")) {
            assertArrayEquals(read(track), read(copy));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; any chunk read is copied before
        // the next read.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageOrWithoutAPhone() {
        // Both permissions are granted first, so each refusal below comes from the checked
        // condition and not from a permission request.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(context(2, 2));
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm sound for "C Tone" is refused; storage is mounted again
        // before the phone check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(context(3, 0));
        assertEquals("No external storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(context(1, 0));
        assertEquals("This device has no phone, so no ringtone can be set.", ShadowToast.getTextOfLatestToast());
        // After the looper runs, no SetRingtoneService intent may have been sent, proving the
        // refusal started no work.
        run();
        assertFalse(host.otherServices.stream().anyMatch(
                i -> SetRingtoneService.class.getName().equals(i.getComponent().getClassName())));
    }
}
