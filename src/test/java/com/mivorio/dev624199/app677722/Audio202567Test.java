/*
 * Drives the screen end to end under Robolectric. setUp starts a loopback HTTP server that serves
 * a generated m3u of twenty tracks and a status page, and builds a ScreenHost whose playlist
 * manager reads its resources with localhost:8000 rewritten to that server. open enters through
 * the home screen, pump runs the looper and the services the screen started, and the row, menu and
 * dialog helpers reach the views the way a user would. The AudioService comes from the host, so
 * playback state set through one screen instance is still there after that screen is destroyed and
 * opened again.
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
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist screen Audio 202567, each job from the launcher's home screen on. The shipped
 * remote playlist and live stream point at localhost:8000; the playlist manager is handed the
 * test's own data instead, a loopback server that serves the remote playlist and the stream's
 * 7.html status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio202567Test {
    /**
     * The m3u lists this many tracks, and the list shows them after the three shipped entries: 3 +
     * 20 = 23 rows, with row k showing "Remote (k - 2)", e.g. row 12 is "Remote 10".
     */
    private static final int REMOTE_TRACKS = 20;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * As the live stream test reads it: 3 listeners, 1 for online, 9 peak, 32 max, 2 unique, 128
     * kbps, then the title. Setting it to null makes the page answer 404.
     */
    private String statusPage = "<html><body>3,1,9,32,2,128,Tune On Air</body></html>";
    private ScreenHost host;
    private AudioService audioService;
    private ActivityController<Audio202567> controller;
    /**
     * Incremented on the server's thread and read on the test thread, hence volatile; lets a test
     * check that the page is fetched only once.
     */
    private volatile int statusRequests;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is the default here; one test unmounts it to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= REMOTE_TRACKS; i++) {
            // Each entry gives a 60-second length, the title "Remote i" and the url base +
            // "/ri.wav", e.g. "Remote 1" at base + "/r1.wav".
            m3u.append("#EXTINF:60,Remote ").append(i).append('\n').append(base).append("/r").append(i).append(".wav\n");
        }
        server.createContext("/Audio202567/playlist.m3u", exchange -> reply(exchange, 200, m3u.toString()));
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // A null statusPage answers 404 with the body "gone", the failing case used by one
            // test.
            reply(exchange, statusPage == null ? 404 : 200, statusPage == null ? "gone" : statusPage);
        });
        server.start();
        // The override hands the host the manager built below, so the playlist is read from the
        // loopback server.
        host = new ScreenHost() {
            @Override
            IntentService playlistManager(Intent intent) {
                return manager();
            }
        };
        // Kept so that tests can check playback state directly instead of only through the views.
        audioService = host.service;
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count of the UTF-8 body, not its character count.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; until then the client keeps waiting for more.
        exchange.close();
    }

    /** Starts the launcher, taps the entry "Audio 202567" and starts the screen it opens. */
    private Audio202567 open() throws Exception {
        Intent started = host.openFromHome("Audio 202567");
        // setup runs create, start, resume and makes the screen visible.
        controller = Robolectric.buildActivity(Audio202567.class, started).setup();
        // Lets the bound service and the playlist manager finish before the screen is used.
        pump();
        return controller.get();
    }

    /**
     * Runs the main looper and, as Android would, the services the screen started: the playback
     * service that the screen is bound to, its playlist manager (with the test's data) and the
     * ringtone service. Waits for tasks on worker threads.
     */
    private void pump() {
        host.run(40);
        for (Intent intent : host.otherServices) {
            // Only the ringtone service is run here; any other started intent is dropped by the
            // clear below.
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                ScreenHost.handleIntent(Robolectric.buildService(SetRingtoneService.class, intent).create().get(), intent);
            }
        }
        // Cleared so that each intent is handled once and not again on the next pump.
        host.otherServices.clear();
    }

    /** The manager, reading the track files with localhost:8000 turned into the loopback server. */
    private IntentService manager() {
        // Built by Robolectric, then given a base context whose resources rewrite the track urls.
        IntentService service = Robolectric.buildService(Audio202567_PlaylistManager.class).create().get();
        Context context = service.getBaseContext();
        Resources real = context.getResources();
        // Same assets, metrics and configuration as the real resources; only getStringArray
        // differs.
        Resources testResources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Cloned so that the rewrite never touches the array the real resources return.
                String[] values = super.getStringArray(id).clone();
                for (int i = 0; i < values.length; i++) values[i] = values[i].replace("http://localhost:8000", base);
                return values;
            }
        };
        // ContextWrapper keeps its base in the private field mBase; replacing it by reflection
        // sends the service's getResources through the wrapper below.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return testResources;
            }
        });
        return service;
    }

    /**
     * Depth-first search of the view tree; returns the first view of the type in child order, or
     * null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView binds only rows near the visible area, so the row is scrolled to the top first;
     * without that, findViewHolderForAdapterPosition gives null for a far row and the call below
     * fails.
     */
    private static View row(Audio202567 screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Idles the main looper so the layout pass that follows the scroll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The action bar's menu, as the screen filled it. */
    private static Menu optionsMenu(Activity activity) {
        // The menu lives on the screen's toolbar, which is found by type in the window.
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** Long-presses a row: the context menu the screen builds for it. */
    private static ContextMenu contextMenu(Audio202567 screen, int position) throws Exception {
        // The platform's internal context menu builder is made by reflection and filled through
        // the row's createContextMenu, the same path a long press takes.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * Context items are told apart by group id, as the tests show: 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info; null when the screen left the group out.
     */
    private static MenuItem item(Menu menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) return menu.getItem(i);
        }
        return null;
    }

    private TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void waitForDialog(int id) throws Exception {
        // Up to 300 pumps, each of which also runs the main looper, give worker threads time; the
        // test fails with the view id if no showing dialog has that view by then.
        for (int i = 0; i < 300; i++) {
            pump();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) return;
        }
        throw new AssertionError("no dialog with the view " + id);
    }

    @Test
    public void opensFromHomeWithTitleListAndUp() throws Exception {
        Audio202567 screen = open();

        assertEquals("Audio 202567", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Three shipped rows plus the twenty remote ones.
        assertEquals(3 + REMOTE_TRACKS, recycler.getAdapter().getItemCount());
        View first = row(screen, 0);
        assertEquals("A Tone", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The description comes from the shipped string array at the row's position.
        assertEquals(app.getResources().getStringArray(R.array.Audio202567_track_descriptions)[0],
                ((TextView) first.findViewById(R.id.description)).getText().toString());
        assertEquals("Remote 1", ((TextView) row(screen, 3).findViewById(R.id.title)).getText().toString());

        // Up from this screen goes to the home screen and finishes this one.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapTrackPlaysAndTheControlsFollow() throws Exception {
        Audio202567 screen = open();

        // Row 1 is "C Sharp Tone".
        row(screen, 1).performClick();
        pump();
        assertTrue(audioService.isPlaying());
        assertEquals("C Sharp Tone", audioService.getCurrentItem().title);
        assertEquals(audioService.getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        // Only the playing row shows its marker.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 30000 ms: the current time label changes at once to "0:30", and
        // the seek reaches the service after the next pump.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(screen, R.id.time_current));
        pump();
        assertTrue(audioService.getCurrentPosition() >= 30000);

        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audioService.isPlaying());

        // Next moves from row 1 to row 2, the live stream, and prev goes back to row 1.
        screen.findViewById(R.id.next).performClick();
        pump();
        assertEquals("Live Stream", audioService.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        pump();
        assertEquals("C Sharp Tone", audioService.getCurrentItem().title);
        assertEquals(audioService.getNowPlayingText(), text(screen, R.id.track_title));
    }

    @Test
    public void leavingStopsTheBlinkAndReopeningLeavesThePausedTrack() throws Exception {
        Audio202567 screen = open();
        row(screen, 1).performClick();
        pump();
        screen.findViewById(R.id.pause).performClick();
        pump();
        TextView time = screen.findViewById(R.id.time_current);
        // Paused, time_current blinks; once the screen is stopped the blink must halt, so the
        // label stays visible across two half-second ticks.
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.destroy();

        // The service outlives the screen, so the reopened screen finds the same paused track.
        open();
        assertTrue(audioService.isPaused());
        assertEquals("C Sharp Tone", audioService.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        Audio202567 screen = open();

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first tap on the repeat indicator gives ONE_TRACK; the options menu then switches it
        // to ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        controller.pause().stop().destroy();

        Audio202567 again = open();
        Menu menu = optionsMenu(again);
        // Called by hand so that the check marks show the modes restored after the restart.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS a tap on the indicator turns repeat off.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndRefreshes() throws Exception {
        Audio202567 screen = open();
        Menu menu = optionsMenu(screen);

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string around the service's now-playing text.
        assertEquals(screen.getString(R.string.listening_to, audioService.getNowPlayingText()),
                share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Nothing has been played yet, so there is no track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        MenuItem refresh = menu.findItem(R.id.refresh);
        // Refresh shows a progress action view and starts the manager's EXPAND action; after the
        // manager runs in pump the view is removed and the list still has 23 rows.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.mivorio.dev624199.app677722.Audio202567.PlaylistManager.action.EXPAND", expand.getAction());
        pump();
        assertNull(refresh.getActionView());
        assertEquals(3 + REMOTE_TRACKS, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTags() throws Exception {
        // Robolectric's metadata shadow keys data sources by string; the transform names a
        // descriptor source "asset@" plus its offset, so the tags added for the asset's offset are
        // the ones the task reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio202567/track2.wav");
        String source = "asset@" + afd.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio202567 screen = open();

        screen.onContextItemSelected(item(contextMenu(screen, 1), 6));
        // A progress dialog shows while the tags are read off the main thread.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        waitForDialog(R.id.artist_text);

        assertEquals("C Sharp Tone", dialogText(R.id.title_text).getText().toString());
        assertEquals("The Tuners", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Sines", dialogText(R.id.album_text).getText().toString());
        assertEquals("2001", dialogText(R.id.year_text).getText().toString());
        // An asset has no status page, so that line is hidden.
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheStatusPage() throws Exception {
        Audio202567 screen = open();
        // the live stream row's uri is turned to the loopback server like the manager's data
        audioServicePlaylistItem(screen, 2);

        screen.onContextItemSelected(item(contextMenu(screen, 2), 6));
        waitForDialog(R.id.shoutcast_text);

        // The title line joins the item's title and the status page's title with a blank line
        // between them.
        assertEquals("Live Stream\n\nTune On Air", dialogText(R.id.title_text).getText().toString());
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text).getText().toString());
        // With a status page the tag lines are hidden.
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailingStatusPageShowsTheEmptyDialogAndIsNotAskedAgain() throws Exception {
        // The status page now answers 404.
        statusPage = null;
        Audio202567 screen = open();
        audioServicePlaylistItem(screen, 2);

        screen.onContextItemSelected(item(contextMenu(screen, 2), 6));
        waitForDialog(R.id.title_text);
        assertEquals("Live Stream", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        // Without status info the dialog falls back to the row's shipped description.
        assertEquals(View.VISIBLE, dialogText(R.id.description_text).getVisibility());
        assertEquals(screen.getResources().getStringArray(R.array.Audio202567_track_descriptions)[2],
                dialogText(R.id.description_text).getText().toString());
        // Exactly one request reached the server.
        assertEquals(1, statusRequests);

        ShadowDialog.getLatestDialog().dismiss();
        // Opening the info again does not fetch the page again: the request count stays at 1.
        screen.onContextItemSelected(item(contextMenu(screen, 2), 6));
        waitForDialog(R.id.title_text);
        assertEquals("Live Stream", dialogText(R.id.title_text).getText().toString());
        assertEquals(1, statusRequests);
    }

    /** The live stream item of the list; its uri is served by the loopback server. */
    private void audioServicePlaylistItem(Audio202567 screen, int position) {
        // Only checks that the manager's rewrite reached this row's uri; nothing is changed.
        assertTrue(audioService.getPlaylist().getItem(position).uri.startsWith(base));
    }

    @Test
    public void contextMenuSharesTheTrack() throws Exception {
        Audio202567 screen = open();

        screen.onContextItemSelected(item(contextMenu(screen, 0), 4));

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // "Listening to " followed by the row's title.
        assertEquals("Listening to A Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsAndSetsTheDefault() throws Exception {
        // WRITE_SETTINGS is refused through app ops and storage through the runtime permission, so
        // the screen has to ask for both, one after the other.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio202567 screen = open();

        ContextMenu menu = contextMenu(screen, 1);
        assertNotNull(item(menu, 1));
        screen.onContextItemSelected(item(menu, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system page for write settings, started for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted before the result comes back, so the screen sees it when the result arrives.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With a rationale due, the screen explains in a dialog before asking for storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        // Granted in the shadow and then reported through onRequestPermissionsResult, as the
        // system would after the user accepts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();

        // The default ringtone now points at a media store row whose bytes match the asset's.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertArrayEquals(read(app.getAssets().open("Audio202567/track2.wav")),
                read(app.getContentResolver().openInputStream(ringtone)));
    }

    private static byte[] read(InputStream in) throws Exception {
        // The stream is closed after it has been read to the end.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void soundsAreRefusedForTheLiveStreamWithoutStorageAndRingtonesWithoutARadio() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio202567 screen = open();

        // Group 3, alarm, on the live stream row is refused with a toast.
        screen.onContextItemSelected(item(contextMenu(screen, 2), 3));
        assertEquals("A live stream cannot be set as the " + screen.getString(R.string.alarm_sound) + ".",
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, a notification sound on an asset is refused and no service is
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(item(contextMenu(screen, 0), 2));
        assertEquals("No external storage to save the " + screen.getString(R.string.notification_sound) + " to.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // With no phone radio the ringtone item, group 1, is left out, while notification, group
        // 2, stays.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = contextMenu(screen, 0);
        assertNull(item(menu, 1));
        assertNotNull(item(menu, 2));
    }

    @Test
    public void aRotationKeepsTheListPositionAndTheTrackInfoDialog() throws Exception {
        Audio202567 screen = open();
        // Scrolls row 12 to the top before the rotation.
        row(screen, 12);
        screen.onContextItemSelected(item(contextMenu(screen, 12), 6));
        waitForDialog(R.id.title_text);
        assertEquals("Remote 10", dialogText(R.id.title_text).getText().toString());

        // recreate destroys and rebuilds the activity as a rotation would; the first fully visible
        // row and the open dialog must survive it.
        controller.recreate();
        pump();
        Audio202567 rotated = controller.get();

        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) rotated.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(12, layout.findFirstCompletelyVisibleItemPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote 10", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The rebuilt screen is a new instance, so what survived was restored rather than kept.
        assertFalse(rotated == screen);

        // Rotated while an asset's tags are read, before the playlist is loaded again
        dialog.dismiss();
        rotated.onContextItemSelected(item(contextMenu(rotated, 1), 6));
        // Rotates while the asset's tags are still being read.
        controller.recreate();
        // Android shows the managed progress dialog again on the restore; Robolectric keeps none
        controller.get().showDialog(3);
        // The tag read started before the rotation still ends in the info dialog for row 1.
        waitForDialog(R.id.title_text);
        assertEquals("C Sharp Tone", dialogText(R.id.title_text).getText().toString());
    }
}
