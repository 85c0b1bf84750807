/*
 * Runs one test class for each of nine playlist managers, each an IntentService picked by its
 * number, with static methods to read and stage its current playlist. Each manager is built by
 * Robolectric, and its string arrays for the ids 1 to 4 are answered by a wrapped Resources. Its
 * onHandleIntent is then called by reflection on the test thread, and the broadcasts it sends are
 * collected. The intents go LOAD, then EXPAND over a staged template, with an M3U list served over
 * loopback, then SAVE, then LOAD again. The action, broadcast and extra names are all built from
 * the package and the manager's number.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each of the nine playlist managers through its own intents: LOAD without a file, EXPAND of the
 * four arrays with a remote playlist served from a loopback server, SAVE, then LOAD of the saved
 * file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	static final String PKG = "com.mivorio.dev624199.app677722.";
	/**
	 * Every manager uses the same extra prefix, while the action and broadcast names carry each
	 * manager's own number.
	 */
	static final String EXTRA = PKG + "PlaylistManager.extra.";
	/**
	 * Two entries: one absolute URL marked -1, which the test expects as a live stream, and one
	 * relative path, which the test expects resolved against the playlist URL.
	 */
	static final String M3U = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n#EXTINF:30,Song\nsong.wav\n";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row holds the number, the class, and the static getter and setter for that
		// manager's playlist, which for some managers have other names.
		return Arrays.asList(new Object[][] {
				{ "67", Audio202567_PlaylistManager.class, (Supplier<Playlist>) Audio202567_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202567_PlaylistManager::setCurrentPlaylist },
				{ "68", Audio202568_PlaylistManager.class, (Supplier<Playlist>) Audio202568_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202568_PlaylistManager::setCurrentPlaylist },
				{ "70", Audio202570_PlaylistManager.class, (Supplier<Playlist>) Audio202570_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202570_PlaylistManager::setCurrentPlaylist },
				{ "71", Audio202571_PlaylistManager.class, (Supplier<Playlist>) Audio202571_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio202571_PlaylistManager::setLoadedPlaylist },
				{ "76", Audio202576_PlaylistManager.class, (Supplier<Playlist>) Audio202576_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202576_PlaylistManager::setCurrentPlaylist },
				{ "80", Audio202580_PlaylistManager.class, (Supplier<Playlist>) Audio202580_PlaylistManager::getPlaylist, (Consumer<Playlist>) Audio202580_PlaylistManager::setPlaylist },
				{ "81", Audio202581_PlaylistManager.class, (Supplier<Playlist>) Audio202581_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202581_PlaylistManager::setCurrentPlaylist },
				{ "82", Audio202582_PlaylistManager.class, (Supplier<Playlist>) Audio202582_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202582_PlaylistManager::setCurrentPlaylist },
				{ "85", Audio202585_PlaylistManager.class, (Supplier<Playlist>) Audio202585_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio202585_PlaylistManager::setCurrentPlaylist },
		});
	}

	private final String nn;
	private final Class<? extends IntentService> managerClass;
	private final Supplier<Playlist> current;
	/**
	 * Puts a playlist in place before an intent runs, or clears it by passing null.
	 */
	private final Consumer<Playlist> stage;
	private HttpServer server;

	public PlaylistManagersTest(String nn, Class<? extends IntentService> managerClass, Supplier<Playlist> current,
			Consumer<Playlist> stage) {
		this.nn = nn;
		this.managerClass = managerClass;
		this.current = current;
		this.stage = stage;
	}

	@Before
	public void setUp() throws Exception {
		server = serve("/list.m3u", M3U);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A loopback server answering path with body; any other path is 404. */
	static HttpServer serve(String path, String body) throws Exception {
		// Port 0 lets the system pick a free port; paths with no context get 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A created manager whose resources answer the ids 1 to 4 with the given arrays. */
	static IntentService create(Class<? extends IntentService> managerClass, String[]... arrays) {
		IntentService service = Robolectric.buildService(managerClass).create().get();
		Context base = service.getBaseContext();
		Resources real = base.getResources();
		// The subclass shares the real assets, metrics and configuration, so only the string-array
		// lookups change.
		Resources testResources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// The ids 1 to n return the given arrays in order, for example id 2 gives the
				// second array, the titles; any other id goes to the real resources.
				return (id >= 1 && id <= arrays.length) ? arrays[id - 1] : super.getStringArray(id);
			}
		};
		// Swaps the service's base context for a wrapper that returns the test resources, so the
		// manager's getResources calls reach the arrays.
		ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return testResources;
			}
		});
		return service;
	}

	static Intent action(String nn, String name) {
		return new Intent(PKG + "Audio2025" + nn + ".PlaylistManager.action." + name);
	}

	/** Handles the intent as the worker thread would and returns the broadcasts it sent. */
	static List<Intent> handle(IntentService service, Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the broadcasts first makes the returned list hold only those sent while this
		// intent was handled.
		shadowOf(app).clearBroadcastIntents();
		// getDeclaredMethod finds only a method the manager class declares itself, and
		// setAccessible allows calling the protected method directly.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		return shadowOf(app).getBroadcastIntents();
	}

	static Intent sent(List<Intent> broadcasts, String nn, String name) {
		for (Intent intent : broadcasts) {
			// Returns the first broadcast with the full name, or null.
			if ((PKG + "Audio2025" + nn + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	static Intent expandIntent(String nn, String filename) {
		// Points the four array extras at the fake ids 1 to 4 and asks for a save once expanding
		// ends.
		return action(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The template a screen stages before EXPAND. */
	static Playlist template(String nn) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		// The path becomes the playlist id, which the EXPANDED broadcast is expected to return.
		expander.path = "Audio2025" + nn + "/playlist_677722_624199_2025" + nn;
		return expander.build();
	}

	@Test
	public void loadsExpandsSavesAndLoadsAgain() throws Exception {
		String filename = "Audio2025" + nn + "_playlist.json";
		IntentService manager = create(managerClass,
				new String[] { "track1.wav", url(server, "/list.m3u") }, new String[] { "One", "Remote" },
				new String[] { "First", "Listed" }, new String[] { "ASSET", "REMOTE_PLAYLIST" });

		// With no saved file yet, LOAD reports NOT_LOADED with the status NOT_FOUND.
		Intent notLoaded = sent(handle(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename)), nn,
				"PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		stage.accept(template(nn));
		List<Intent> broadcasts = handle(manager, expandIntent(nn, filename));
		assertEquals("Audio2025" + nn + "/playlist_677722_624199_2025" + nn,
				sent(broadcasts, nn, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNotNull(sent(broadcasts, nn, "PLAYLIST_SAVED"));
		// The REMOTE_PLAYLIST entry is replaced by the two M3U entries, which gives three items:
		// the asset, the live URL and the resolved song URL with its EXTINF title.
		Playlist expanded = current.get();
		assertEquals(3, expanded.size());
		assertEquals("track1.wav", expanded.getItem(0).uri);
		assertEquals("http://127.0.0.1:1/live", expanded.getItem(1).uri);
		assertEquals(true, expanded.getItem(1).trackType.isLiveStream());
		assertEquals(url(server, "/song.wav"), expanded.getItem(2).uri);
		assertEquals("Song", expanded.getItem(2).title);
		assertEquals("Audio2025" + nn, expanded.folder);

		// The current index is changed before SAVE, so the reload can show that it was written.
		expanded.setCurrentIndex(2);
		assertNotNull(sent(handle(manager, action(nn, "SAVE").putExtra(EXTRA + "FILENAME", filename)), nn,
				"PLAYLIST_SAVED"));
		// Clearing the staged playlist makes the next LOAD rebuild it from the file alone.
		stage.accept(null);
		assertNotNull(sent(handle(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename)), nn,
				"PLAYLIST_LOADED"));
		Playlist loaded = current.get();
		assertEquals(expanded.id, loaded.id);
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			// Each item must equal the saved one, the current index must come back as 2, and
			// getItem past the end returns null.
			assertEquals(expanded.getItem(i), loaded.getItem(i));
		}
		assertEquals(2, loaded.getCurrentIndex());
		assertNull(loaded.getItem(3));
	}

	@Test
	public void aBrokenFileAndAnExpandAfterCancelEndInTheirOwnStatus() throws Exception {
		String filename = "Audio2025" + nn + "_playlist.json";
		// Text that is not a playlist is written under the file name, so the LOAD fails with the
		// status ERROR_LOADING rather than NOT_FOUND.
		try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(filename, 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		IntentService manager = create(managerClass,
				new String[] { "track1.wav" }, new String[] { "One" }, new String[] { "First" }, new String[] { "ASSET" });
		Intent notLoaded = sent(handle(manager, action(nn, "LOAD").putExtra(EXTRA + "FILENAME", filename)), nn,
				"PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));

		stage.accept(template(nn));
		// CANCEL goes through onStartCommand before EXPAND is handled, and the expand then sends
		// exactly one broadcast, an ERROR with the status CANCELLED_EXPANDING.
		manager.onStartCommand(action(nn, "CANCEL"), 0, 1);
		List<Intent> broadcasts = handle(manager, expandIntent(nn, filename));
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", sent(broadcasts, nn, "ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
