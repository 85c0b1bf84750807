/*
 * Checks the playlist rules through the manager service and also directly on the Playlist,
 * AudioItem and expander types. Manager checks use helpers shared with PlaylistManagersTest: an
 * action intent is handled by the manager, and the broadcasts it sends are searched by id and
 * action name. Remote playlists come from a local HttpServer on a free port. One test runs the
 * expander on its own thread so that a cancel can arrive in the middle of a read. The tests share
 * the Robolectric application's file and asset storage.
 */
package com.mivorio.dev624199.app677722;

import static com.mivorio.dev624199.app677722.PlaylistManagersTest.EXTRA;
import static com.mivorio.dev624199.app677722.PlaylistManagersTest.action;
import static com.mivorio.dev624199.app677722.PlaylistManagersTest.handle;
import static com.mivorio.dev624199.app677722.PlaylistManagersTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the managers and screens rest on: file age, cancel, repeat and shuffle advance, the
 * same-source hand-over, AudioItem as a Parcelable, unreadable remote playlists, and the shipped
 * track data.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a list of asset tracks. Each uri doubles as its title, the third array is empty and
	 * every type is ASSET, so items can be compared by uri alone.
	 */
	private static Playlist playlist(String id, String... uris) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "ASSET");
		return expander.addTracks(uris, uris, new String[0], types).build();
	}

	/**
	 * Sends a LOAD for the file and reduces the broadcasts to one word. That is the STATUS of a
	 * PLAYLIST_NOT_LOADED reply if one was sent, LOADED if PLAYLIST_LOADED was sent instead, and
	 * null otherwise. A negative maxAge leaves the MAX_AGE_MILLISECS extra off, so the manager's
	 * default limit applies; 0 is passed as it is.
	 */
	private String load(IntentService manager, long maxAge, String filename) throws Exception {
		Intent load = action("67", "LOAD").putExtra(EXTRA + "FILENAME", filename);
		if (maxAge >= 0) {
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}
		java.util.List<Intent> broadcasts = handle(manager, load);
		Intent notLoaded = sent(broadcasts, "67", "PLAYLIST_NOT_LOADED");
		return notLoaded != null ? notLoaded.getStringExtra(EXTRA + "STATUS")
				: sent(broadcasts, "67", "PLAYLIST_LOADED") != null ? "LOADED" : null;
	}

	@Test
	public void loadRejectsStaleFutureDatedAndUnreadableFiles() throws Exception {
		// Saves a one-track playlist as p.json; getFileStreamPath then reaches that same file to
		// set its modification time.
		new Playlist.PlaylistLoader(playlist("Audio202567/p", "a.wav")).save(app, "p.json");
		IntentService manager = PlaylistManagersTest.create(Audio202567_PlaylistManager.class);
		long now = System.currentTimeMillis();

		// The file is made 25 * 3600 * 1000 ms (twenty-five hours) old. The default limit rejects
		// it as STALE, yet a max age of 0 loads the same file.
		app.getFileStreamPath("p.json").setLastModified(now - 25 * 3600 * 1000L);
		assertEquals("STALE", load(manager, -1, "p.json"));
		assertEquals("LOADED", load(manager, 0, "p.json"));
		// A modification time one hour in the future also counts as STALE, while one hour in the
		// past is within the default limit.
		app.getFileStreamPath("p.json").setLastModified(now + 3600 * 1000L);
		assertEquals("STALE", load(manager, -1, "p.json"));
		app.getFileStreamPath("p.json").setLastModified(now - 3600 * 1000L);
		assertEquals("LOADED", load(manager, -1, "p.json"));

		// A file that is not a playlist fails without an exception: the status is ERROR_LOADING.
		try (OutputStream out = new FileOutputStream(app.getFileStreamPath("p.json"))) {
			out.write("{ not json".getBytes());
		}
		assertEquals("ERROR_LOADING", load(manager, 0, "p.json"));
		// After the failed load, a LOAD with no FILENAME extra draws an ERROR broadcast whose
		// status is still ERROR_LOADING.
		Intent error = sent(handle(manager, action("67", "LOAD")), "67", "ERROR");
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsLoadExpandAndARemoteFetch() throws Exception {
		IntentService manager = PlaylistManagersTest.create(Audio202567_PlaylistManager.class);
		Intent cancel = action("67", "CANCEL");
		// The cancel goes through onStartCommand on the test thread, not through the worker. It
		// still stops both the LOAD and the EXPAND handled afterwards.
		manager.onStartCommand(cancel, 0, 1);
		assertEquals("CANCELLED_LOADING", sent(handle(manager, action("67", "LOAD").putExtra(EXTRA + "FILENAME",
				"p.json")), "67", "ERROR").getStringExtra(EXTRA + "STATUS"));
		// A current playlist is set before the EXPAND, as every expand in this file does.
		Audio202567_PlaylistManager.setCurrentPlaylist(PlaylistManagersTest.template("67"));
		assertEquals("CANCELLED_EXPANDING", sent(handle(manager, PlaylistManagersTest.expandIntent("67", "p.json")),
				"67", "ERROR").getStringExtra(EXTRA + "STATUS"));

		// A cancel from another thread while a remote playlist is being read.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.m3u", exchange -> {
			// A response length of 0 makes the server send a chunked body, so the header line can
			// be flushed while the rest waits.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("#EXTM3U\n".getBytes());
			exchange.getResponseBody().flush();
			// Counted down only once the first bytes are out, so the main thread cancels while the
			// expander is inside the read; the handler waits at most 10 s for release.
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
				exchange.getResponseBody().write("a.mp3\n".getBytes());
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		server.start();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio202567/p", "Title");
		// addTracks runs on its own thread because it blocks on the slow remote playlist; here the
		// titles and descriptions are null.
		Thread worker = new Thread(() -> expander.addTracks(new String[] { "a.wav",
				PlaylistManagersTest.url(server, "/slow.m3u") }, null, null, new String[] { "ASSET", "REMOTE_PLAYLIST" }));
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertTrue(expander.isRunning());
		// The cancel is set before release lets the read go on, and after a cancel build gives
		// null rather than a partial list.
		expander.cancel();
		release.countDown();
		worker.join(10000);
		server.stop(0);
		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		assertNull(expander.build());
	}

	@Test
	public void advanceFollowsRepeatAndShuffleModes() {
		Playlist list = playlist("Audio202567/p", "a", "b", "c");
		// With repeat OFF, a fresh list's manual next gives 0. A manual next on the last track (2)
		// stays at 2, and an end-of-track advance from 2 gives -1, meaning no current track.
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(2);
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(-1, list.getCurrentIndex());

		// ONE_TRACK repeats only at the end of a track: END_OF_TRACK keeps index 1, while a MANUAL
		// next still moves to 2.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(1);
		list.next(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(1, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, list.getCurrentIndex());

		// ALL_TRACKS wraps both ways: the end of track 2 goes to 0, and previous from 0 goes to 2.
		// With OFF, previous from 0 stays at 0.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.next(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		list.previous();
		assertEquals(0, list.getCurrentIndex());

		// Shuffle plays every track once in its own order and leaves the display order alone.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// After shuffle(), three end-of-track advances from -1 visit three different indices and a
		// fourth ends play at -1. Item 0 is still "a", so getItem keeps the display order.
		list.shuffle();
		list.setCurrentIndex(-1);
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			list.next(Playlist.AdvanceReason.END_OF_TRACK);
			played.add(list.getCurrentIndex());
		}
		assertEquals(3, played.size());
		list.next(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(-1, list.getCurrentIndex());
		assertEquals("a", list.getItem(0).uri);
		assertTrue(list.hasSameOrder(list));
		assertFalse(list.hasSameOrder(playlist("Audio202567/p", "a", "b", "c")));
	}

	@Test
	public void handOverMatchesSourceByIdAndItemsByValue() {
		Playlist screen = playlist("Audio202567/p", "a", "b", "c");
		Playlist service = playlist("Audio202567/p", "a", "b", "c");
		// hasSameSource goes by id: the same tracks under another id fail, and so does null.
		// isSame, sameAs and isSameAs hold between two separately built lists, but isEqualTo holds
		// only for the object itself.
		assertTrue(service.hasSameSource(screen) && service.isSame(screen) && service.sameAs(screen)
				&& service.isSameAs(screen));
		assertFalse(service.hasSameSource(playlist("Audio202580/p", "a", "b", "c")));
		assertFalse(service.hasSameSource(null));
		assertFalse(service.isEqualTo(screen));
		assertTrue(service.isEqualTo(service));

		// indexOf finds the service's current item in the screen's list by value; it also takes a
		// uri string, and gives -1 when the uri is absent.
		service.setCurrentIndex(1);
		assertEquals(1, screen.indexOf(service.getCurrentItem()));
		assertEquals(2, screen.indexOf("c"));
		assertEquals(-1, screen.indexOf("x"));
		assertTrue(AudioItem.areSame(service.getItem(1), screen.getItem(1)));
		assertFalse(AudioItem.areSame(service.getItem(1), null));
		assertFalse(screen.getItem(0).isSameAs(AudioItem.empty()));
		// Index 7 on a three-track list leaves the current index at -1, and isCurrentIndex is
		// false for -1.
		screen.setCurrentIndex(7);
		assertEquals(-1, screen.getCurrentIndex());
		assertFalse(screen.isCurrentIndex(-1));
	}

	@Test
	public void audioItemSurvivesParcelAndBundle() {
		// A live stream with every text field set, so the round trip checks each one.
		AudioItem item = new AudioItem("http://127.0.0.1:1/live", "Title", "<b>d</b>", "Artist", "Album", "1999",
				AudioItem.TrackType.LIVE_STREAM);
		Bundle bundle = new Bundle();
		bundle.putParcelable("GettingTrackInfo", item);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// The write left the position at the end, so reading must start again from 0.
		parcel.setDataPosition(0);
		// AudioItem's class loader lets the bundle find the Parcelable class when it unparcels.
		Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
		parcel.recycle();
		AudioItem copy = read.getParcelable("GettingTrackInfo");
		assertEquals(item, copy);
		assertEquals("Artist", copy.artist);
		assertEquals("1999", copy.year);
		// A live stream counts as downloadable and not as an asset, and url reads the same as uri.
		assertTrue(copy.source.isLive() && copy.isDownloadable() && !copy.isAsset());
		assertEquals(copy.uri, copy.url);
	}

	@Test
	public void unreadableRemotePlaylistsAreLeftOut() throws Exception {
		HttpServer server = PlaylistManagersTest.serve("/list.pls",
				"[playlist]\nFile1=http://127.0.0.1:1/live\nTitle1=Radio\nLength1=-1\nFile2=b.mp3\nLength2=60\nNumberOfEntries=2\n");
		// A length of -1 sends headers with no body, so empty.m3u holds nothing. missing.m3u has
		// no context, so the server answers 404.
		server.createContext("/empty.m3u", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		String pls = PlaylistManagersTest.url(server, "/list.pls");
		Playlist list = new Playlist.PlaylistExpander("Audio202567/p", "Title").addTracks(
				new String[] { "a.wav", PlaylistManagersTest.url(server, "/missing.m3u"),
						PlaylistManagersTest.url(server, "/empty.m3u"), pls },
				new String[] { "A", "Missing", "Empty", "Listed" }, null, new String[] { "", "", "", "" }).build();
		// Four inputs give three tracks: the missing and empty lists add nothing and the PLS adds
		// two. Its first entry keeps the PLS title Radio and is a live stream. Its second has no
		// PLS title, so it takes "Listed", the title given for the PLS itself, and b.mp3 is
		// resolved against the PLS url.
		assertEquals(3, list.size());
		assertTrue(list.getItem(0).isAsset());
		assertEquals("Radio", list.getItem(1).title);
		assertTrue(list.getItem(1).trackType.isLiveStream());
		assertEquals(PlaylistManagersTest.url(server, "/b.mp3"), list.getItem(2).uri);
		assertEquals("Listed", list.getItem(2).title);
		assertEquals(AudioItem.TrackType.REMOTE_FILE, list.getItem(2).trackType);

		// With nothing readable the manager reports ERROR_EXPANDING.
		IntentService manager = PlaylistManagersTest.create(Audio202567_PlaylistManager.class,
				new String[] { PlaylistManagersTest.url(server, "/missing.m3u") }, new String[] { "Missing" },
				new String[] { "" }, new String[] { "REMOTE_PLAYLIST" });
		// The server stops before the EXPAND, so no track can be read and the manager reports
		// ERROR_EXPANDING.
		server.stop(0);
		Audio202567_PlaylistManager.setCurrentPlaylist(PlaylistManagersTest.template("67"));
		Intent error = sent(handle(manager, PlaylistManagersTest.expandIntent("67", "p.json")), "67", "ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void shippedTrackDataBuildsTheScreensLists() throws Exception {
		// Only Audio202567's shipped arrays are expandable here, and Audio202580's have no bundled
		// files.
		assertTrue(Playlist.isExpandable(app, R.array.Audio202567_track_types, R.array.Audio202567_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio202571_track_types, R.array.Audio202571_track_files));
		assertFalse(Playlist.hasBundledFiles(app, R.array.Audio202580_track_types, R.array.Audio202580_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio202582_track_types, R.array.Audio202582_track_files));

		// playlistId and ownerClassName are set before fromResources; folder and ownerClass then
		// both come out as the owner class name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.playlistId = "Audio202582/playlist_677722_624199_202582";
		expander.ownerClassName = "Audio202582";
		Playlist list = expander.fromResources(app, R.array.Audio202582_track_files, R.array.Audio202582_track_titles,
				R.array.Audio202582_track_descriptions, R.array.Audio202582_track_types).build();
		assertEquals("Audio202582", list.folder);
		assertEquals("Audio202582", list.ownerClass);
		assertTrue(list.getItem(2).trackType.isLiveStream());
		// Every asset track must open from assets under folder/uri and hold at least one byte,
		// which shows the arrays and the shipped files agree.
		for (int i = 0; i < list.size(); i++) {
			if (list.getItem(i).isAsset()) {
				try (InputStream in = app.getAssets().open(list.folder + "/" + list.getItem(i).uri)) {
					assertTrue(in.read() != -1);
				}
			}
		}
		assertNotNull(list.getItem(0).title);
	}
}
