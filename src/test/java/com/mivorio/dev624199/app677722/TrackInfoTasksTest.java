/*
 * Drives three background tasks end to end and records every callback in the order it arrives.
 * MetadataFetchTask is pointed at a local HttpServer, a port with no listener, or urls that are
 * not http. The tests then check either the parsed LookupResult or the url-and-code error followed
 * by a null result. RemoteTrackInfoTask and MetadataLoadTask read tags through
 * ShadowMediaMetadataRetriever, keyed by the data source each task hands the retriever. The await
 * helper idles the main looper so results posted there are delivered.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The stream task (7.html), its error codes, and the two tag tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Set by serve; stopped by fetchPage, by the failure test, or by tearDown when an assert
     * failed first.
     */
    private HttpServer server;
    /**
     * One "path user-agent" entry per request, appended on the server's own thread.
     */
    private final List<String> requests = new ArrayList<>();

    /** Records what a task hands back, in order. */
    static class Recorder implements MetadataFetchTask.ResultListener, TrackInfoListener {
        final List<Object> calls = new ArrayList<>();
        /**
         * Set only by a result, never by onError, so await keeps waiting past an error for the
         * null result that follows it.
         */
        boolean done;

        @Override public void onResult(LookupResult result) { calls.add(result); done = true; }
        @Override public void onError(String url, int code) { calls.add(url + " " + code); }
        @Override public void onTrackInfo(TrackInfo info) { calls.add(info); done = true; }
    }

    /**
     * Polls up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
     * callbacks posted there run, and the method fails if no result arrived.
     */
    static void await(Recorder recorder) throws InterruptedException {
        for (int i = 0; i < 1000 && !recorder.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the task delivered", recorder.done);
    }

    /** Serves 7.html with the given HTTP status and body on 127.0.0.1; returns the stream url. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The status and exact body length are sent for every path, so a 404 still carries a
            // body and the task must reject it by status alone.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // The url ends in /stream, yet the first test shows the task asks this host for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private Recorder fetch(String url) throws InterruptedException {
        Recorder recorder = new Recorder();
        // execute returns at once and the task runs in the background, so the result is collected
        // only through await.
        new MetadataFetchTask(recorder).execute(url);
        await(recorder);
        return recorder;
    }

    private Recorder fetchPage(int status, String body) throws Exception {
        String url = serve(status, body);
        try {
            return fetch(url);
        } finally {
            // Stopped in finally, so the next fetchPage can start a fresh server even if this
            // fetch fails.
            server.stop(0);
        }
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void statusPageParsesGoodAndOfflinePagesAndRejectsGarbage() throws Exception {
        Recorder good = fetchPage(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist - Song, Live</body></html>");
        // The path recorded is /7.html, not the /stream the url named, and the User-Agent header
        // contains Mozilla.
        assertEquals("/7.html", requests.get(0).split(" ")[0]);
        assertTrue(requests.get(0).contains("Mozilla"));
        // A good page gives exactly one call: the result, with no error before it.
        assertEquals(1, good.calls.size());
        LookupResult r = (LookupResult) good.calls.get(0);
        // The body's comma list maps in order to current listeners 12, status 1, peak 30, max 100,
        // unique 9 and bitrate 128. Everything after the sixth comma, its comma included, becomes
        // the song title.
        assertEquals(12, r.currentListeners);
        assertEquals(1, r.streamStatus);
        assertEquals(30, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Artist - Song, Live", r.getSongTitle());

        // An offline page still parses: status 0, and the trailing comma leaves an empty title.
        LookupResult offline = (LookupResult) fetchPage(200, "<html><body>0,0,30,100,0,0,</body></html>").calls.get(0);
        assertEquals(0, offline.streamStatus);
        assertEquals("", offline.getSongTitle());

        // Garbage is a bad page (-1) for the stream's url; a null result still follows.
        Recorder garbage = fetchPage(200, "<html><body>It works!</body></html>");
        // The error string comes first, then the null result, which also sets done.
        assertEquals(2, garbage.calls.size());
        assertTrue(((String) garbage.calls.get(0)).endsWith("/stream -1"));
        assertNull(garbage.calls.get(1));
    }

    @Test
    public void failuresReportTheUrlWithTheirCodeThenANullResult() throws Exception {
        // A 404 status is reported as -3, the same code as a url that cannot be fetched over http.
        String url = serve(404, "no");
        Recorder refused = fetch(url);
        assertEquals(url + " -3", refused.calls.get(0));
        assertNull(refused.calls.get(1));
        // Nulled so tearDown does not stop this server a second time.
        server.stop(0);
        server = null;

        // Nothing listens: an I/O failure, which is neither -1 nor -3, so the url may be tried again.
        int port;
        // The socket closes at the end of the try, so the port was free a moment ago and now has
        // no listener and the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        String closed = "http://127.0.0.1:" + port + "/stream";
        assertEquals(closed + " -2", fetch(closed).calls.get(0));

        // An rtsp url fails as -3 without any network attempt to a real host.
        assertEquals("rtsp://host/stream -3", fetch("rtsp://host/stream").calls.get(0));
        // A url that opens no http connection is a bad url too, and the null result still follows.
        Recorder file = fetch("file:///sdcard/stream");
        assertEquals("file:///sdcard/stream -3", file.calls.get(0));
        assertNull(file.calls.get(1));
    }

    @Test
    public void urlTaskReadsTagsFromAPathOrAnHttpUrl() throws Exception {
        // The shadow answers only for sources registered with it, keyed by the exact path string
        // the task passes.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Both an artist and an album artist are set here, and the asserts expect the artist to
        // win.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder file = new Recorder();
        new RemoteTrackInfoTask(file).execute("/sdcard/a.mp3");
        await(file);
        TrackInfo info = (TrackInfo) file.calls.get(0);
        assertEquals("Title", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        // An http url is read with headers; a missing artist falls back to the album artist.
        String url = "http://127.0.0.1:1/b.mp3";
        // The key must match how the task sets an http source, a url with a header map, and an
        // empty map is expected to match it. Only the album artist is registered, to exercise the
        // fallback.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        Recorder remote = new Recorder();
        new RemoteTrackInfoTask(remote).execute(url);
        await(remote);
        assertEquals("Band", ((TrackInfo) remote.calls.get(0)).artist);
    }

    @Test
    public void assetTaskReadsTheDescriptorsTagsAndGivesEmptyWithout() throws Exception {
        // The transform turns a descriptor and offset into a string key, so tags can be registered
        // under "asset@" plus the start offset the task is expected to pass.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // openFd on an asset that exists in the build gives a real descriptor with a start offset
        // to key on.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio202567/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Recorder asset = new Recorder();
        new MetadataLoadTask(asset).execute(new AssetFileDescriptor[] {afd});
        await(asset);
        assertEquals("Artist", ((TrackInfo) asset.calls.get(0)).artist);
        assertEquals("2001", ((TrackInfo) asset.calls.get(0)).year);

        Recorder none = new Recorder();
        new MetadataLoadTask(none).execute(new AssetFileDescriptor[] {null});
        await(none);
        // assertSame requires the shared instance that TrackInfo.empty() returns, not just an
        // equal empty object.
        assertSame(TrackInfo.empty(), none.calls.get(0));
    }
}
