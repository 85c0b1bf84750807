/*
 * Drives AudioCacheService end to end under Robolectric. Each test binds the service and lets it
 * start AudioCacheLoader, FileDownloader or AudioCacheSaver, runs those started intents through
 * the helpers, and then waits on broadcasts and listener changes. A loopback HttpServer serves two
 * small audio bodies, an HTML page, and a slow body that a latch holds half-sent, so download
 * success, failure and cancel can each be reached. The helpers must follow the order in which the
 * service starts things: runNext for the first intent to a service class, then deliverNext with
 * rising start ids for later intents to that same running instance.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService as the screens use it, with the services it starts run as the platform would
 * run them, and its downloads served by a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The two bodies differ in content and length, so each saved file can be matched to its own
     * download.
     */
    private static final byte[] BODY_A = "first track".getBytes();
    private static final byte[] BODY_B = "second track, longer".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the slow handler blocked after its first half until the cancel test or tearDown counts
     * it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled by the listener that bind installs, one "uri STATE" entry per change, in the order
     * the service reports them.
     */
    private final List<String> changes = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage; the unknown-uri test later switches the state
        // to removed to check that nothing is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound
        // once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", BODY_A);
        serve("/b.mp3", "audio/mpeg", BODY_B);
        // The status is 200 but the content type is HTML, and failedDownloadsEndInError expects
        // this path to end in ERROR all the same.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // It announces 20000 bytes but sends only 10000 before blocking, so the client sees a
            // download that has started and not finished, and the service stays in DOWNLOADING
            // until the latch is released.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            try {
                // Waits at most 10 seconds, and any exception is swallowed, so the exchange is
                // always closed and the server thread is never held forever.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases the latch before stopping the server, so a slow handler still waiting on it
        // finishes instead of blocking; stop(0) waits no time for open exchanges.
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length goes in the header so that the client reads the whole body and
            // then sees the end of the stream.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Creates the service and binds it as the screens do, through the binder's serviceRef. */
    private AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // The controller creates the service but does not start it; the tests then call its
        // methods directly, as a bound screen would.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        LocalBinder binder = (LocalBinder) service.onBind(intent);
        // The instance the test uses from here on is the one the binder's serviceRef returns, not
        // the one the controller built.
        service = (AudioCacheService) binder.serviceRef.get();
        // Every listener call is recorded, so the tests can check both the states reached and
        // their order.
        service.addListener((uri, state) -> changes.add(uri + " " + state));
        return service;
    }

    /** Runs the next service the app started, as the platform would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the intent from the shadow's queue, so each call consumes
        // exactly one started intent, and the assert fails the test if the app started some other
        // service first.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Creates a fresh instance for the intent and delivers it with start id 1, as the platform
        // does for a service that is not yet running.
        return Robolectric.buildService(type, next).create().startCommand(0, 1);
    }

    /** Hands the next started service's intent to a running service. */
    private void deliverNext(ServiceController<?> running, int startId) {
        // Later intents for a service that is already running go to the same controller, with
        // start ids the caller must raise, for example 2 and then 3.
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, startId);
    }

    /**
     * Polls a condition for up to 10 seconds and fails with "timed out" after that.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper on each round delivers broadcasts and callbacks that the
            // worker threads posted there; without it the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void load(AudioCacheService service, String filename) throws InterruptedException {
        service.switchCache(filename);
        runNext(AudioCacheLoader.class);
        // Waits for a LOADED broadcast naming this very file, so a LOADED broadcast left from
        // another file does not end the wait.
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED) != null
                && filename.equals(lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED)
                        .getStringExtra(AudioCacheService.EXTRA_FILENAME)));
        // Clearing the broadcasts makes later lastBroadcast checks see only what happens after the
        // load.
        shadowOf(app).clearBroadcastIntents();
    }

    /** Reads a copy: the started services' worker threads may broadcast meanwhile. */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Loops over an array copy, and a later match replaces an earlier one, so the newest
        // broadcast for the action is returned, or null when there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (intent != null && action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsSavesLoadsAndDeletes() throws Exception {
        AudioCacheService service = bind();
        // No saved file yet: the cache loads empty and is kept under that name
        load(service, "Test_cache.dat");
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // Both calls return true once the uri is queued; b is queued with its third argument set,
        // and the check further down expects the last DOWNLOADED broadcast to carry
        // EXTRA_AUTOPLAY.
        assertTrue(service.download(a, false, false));
        assertTrue(service.download(b, false, true));
        // Only the first download starts FileDownloader; the second download's intent reaches the
        // same running downloader with start id 2.
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        deliverNext(downloader, 2);
        waitFor(() -> service.getType(a) == CacheItem.CacheState.DOWNLOADED
                && service.getType(b) == CacheItem.CacheState.DOWNLOADED);
        // The first change reported for a is QUEUED, and DOWNLOADING always comes before
        // DOWNLOADED.
        assertEquals(a + " QUEUED", changes.get(0));
        assertTrue(changes.indexOf(a + " DOWNLOADING") < changes.indexOf(a + " DOWNLOADED"));
        assertTrue(service.get(a).cached && service.get(b).cached);
        // getString gives the local path of a downloaded file, and its bytes must equal what the
        // server sent.
        assertArrayEquals(BODY_A, Files.readAllBytes(new File(service.getString(a)).toPath()));
        assertArrayEquals(BODY_B, Files.readAllBytes(new File(service.getString(b)).toPath()));
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADED)
                .getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The stored position of 12345 must come back after the save and the reload below.
        service.putInt(a, 12345);

        // Destroying the service saves the loaded file; a new instance loads the same records
        service.onDestroy();
        runNext(AudioCacheSaver.class);
        waitFor(() -> lastBroadcast(AudioCacheSaver.BROADCAST_SAVED) != null);
        AudioCacheService loaded = bind();
        load(loaded, "Test_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getType(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getType(b));
        assertTrue(loaded.get(b).cached);
        // The position written before the save is read back, and putInt then overwrites it in
        // place.
        assertEquals(12345, loaded.get(a).position);
        loaded.putInt(a, 0);
        assertEquals(0, loaded.get(a).position);

        // A cached file is not downloaded again
        assertTrue(loaded.download(b, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, loaded.getType(b));
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE) != null);

        // The path is read before the removal, so the test can check afterwards that the file
        // itself is gone.
        File fileA = new File(loaded.getString(a));
        // Removal keeps the record but clears cached and puts it back to READY, and b's file and
        // flag are left as they were.
        assertTrue(loaded.removeCachedFile(a));
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED) != null);
        assertFalse(fileA.exists());
        assertFalse(loaded.get(a).cached);
        assertEquals(CacheItem.CacheState.READY, loaded.getType(a));
        assertTrue(new File(loaded.getString(b)).exists() && loaded.get(b).cached);

        // A delete that ends after the service is destroyed still reports the deleted file
        File fileB = new File(loaded.getString(b));
        // Clears the DELETED broadcast left from a, so the next wait can only end on the one for
        // b.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(loaded.removeCachedFile(b));
        loaded.onDestroy();
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED) != null);
        assertFalse(fileB.exists());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService service = bind();
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        // Both downloads are requested before the downloader runs, so the second one reaches the
        // running downloader with start id 2.
        service.download(missing, false, false);
        service.download(page, false, false);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        deliverNext(downloader, 2);
        // The missing path gets the server's 404 and the page gets an HTML type; both must end in
        // ERROR.
        waitFor(() -> service.getType(missing) == CacheItem.CacheState.ERROR
                && service.getType(page) == CacheItem.CacheState.ERROR);
        // The error broadcast names the file in EXTRA_FILE, and the name is not empty.
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR)
                .getStringExtra(AudioCacheService.EXTRA_FILE).length() > 0);
        // A failed download leaves no file at the path that getString reports.
        assertFalse(new File(service.getString(missing)).exists());
        assertFalse(new File(service.getString(page)).exists());
        assertFalse(service.get(page).cached);

        // After the server stops, the connection itself fails; that request is the third intent to
        // the same downloader, so it goes in with start id 3.
        server.stop(0);
        String gone = base + "/a.mp3";
        service.download(gone, false, false);
        deliverNext(downloader, 3);
        waitFor(() -> service.getType(gone) == CacheItem.CacheState.ERROR);
        assertFalse(new File(service.getString(gone)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = bind();
        String slow = base + "/slow.mp3";
        service.download(slow, false, false);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // Waits until the download is running, which the slow handler keeps going by blocking
        // after its first half.
        waitFor(() -> service.getType(slow) == CacheItem.CacheState.DOWNLOADING);
        // The cancel is delivered to the running downloader as its second intent, and the latch is
        // released only afterwards, so the cancel meets the download while it is still in
        // progress.
        service.cancelDownload(slow);
        deliverNext(downloader, 2);
        slowRelease.countDown();
        waitFor(() -> service.getType(slow) == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves neither the final file nor its ".part" file.
        assertFalse(new File(service.getString(slow)).exists());
        assertFalse(new File(service.getString(slow) + ".part").exists());
        assertFalse(service.get(slow).cached);
    }

    @Test
    public void unknownUriHasNoRecordAndIsLeftAlone() throws Exception {
        AudioCacheService service = bind();
        String unknown = base + "/unknown.mp3";
        // An unknown uri has no record and its state is NONE, yet get still returns an item, with
        // cached false; removal returns false and cancel starts no service.
        assertFalse(service.contains(unknown));
        assertSame(CacheItem.CacheState.NONE, service.getType(unknown));
        assertFalse(service.get(unknown).cached);
        assertFalse(service.removeCachedFile(unknown));
        service.cancelDownload(unknown);
        assertNull(shadowOf(app).getNextStartedService());
        // A downloader reply for a uri the cache does not hold changes nothing
        Intent reply = new Intent(FileDownloader.BROADCAST_DOWNLOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FROM_URI, unknown);
        app.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.contains(unknown));
        assertTrue(changes.isEmpty());
        // Without writable storage nothing is queued
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(unknown, false, false));
        assertFalse(service.contains(unknown));
    }

    @Test
    public void unreadableCacheFileKeepsTheCurrentRecords() throws Exception {
        AudioCacheService service = bind();
        // A record is made before the switch, and it must still be there, with position 7, after
        // the failed load.
        service.putInt("queued", 7);
        // A short byte sequence is written into the app's private files under the new cache name,
        // and the loader is expected to fail on it.
        try (FileOutputStream out = app.openFileOutput("Broken_cache.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 5, 1});
        }
        service.switchCache("Broken_cache.dat");
        runNext(AudioCacheLoader.class);
        // The load ends with an ERROR broadcast and no LOADED broadcast, and the current records
        // are left unchanged.
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR) != null);
        assertEquals(7, service.get("queued").position);
        assertNull(lastBroadcast(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED));
    }

    @Test
    public void recordsCrossIntentsAsParcel() {
        // On a device the saver and the loader get the records through a parcelled intent
        AudioCacheMap map = new AudioCacheMap();
        // One record is given a state, the cached flag and a local path, then written to a parcel.
        map.putIntWithType("uri", 42, CacheItem.CacheState.DOWNLOADED);
        map.putBoolean("uri", true);
        map.putString("uri", "/cache/uri.mp3");
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel, because CREATOR reads from the current position,
        // which sits at the end after writing.
        parcel.setDataPosition(0);
        // The item is looked up by the string given to putString, and the test expects the state,
        // the cached flag and the position all to survive the round trip.
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).get("/cache/uri.mp3");
        parcel.recycle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(42, item.position);
    }
}
