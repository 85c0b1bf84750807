/*
 * Holds one screen's tracks and the current position, and moves that position through a sequential
 * or shuffled play order under the repeat mode. PlaylistExpander assembles a Playlist: it copies
 * resource arrays or fetches remote .m3u/.pls playlists and splices in their entries, and build()
 * copies its header fields across by reflection. toJson and fromJson round-trip the whole state,
 * and PlaylistLoader writes and reads that JSON in private app files, with a volatile state
 * another thread may set to CANCELLED. Reflection looks each name in HEADER_FIELDS up as a public
 * field, on both Playlist and PlaylistExpander.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in display order, with a play order for shuffle, the current index
 * (-1 for none), the repeat and shuffle modes and the player state shown by the row markers.
 * Playlists with the same id come from the same source.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is the user's next; END_OF_TRACK is the player's advance when a track completes. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/** Header fields carried from a template playlist through expansion and saved with it. */
	private static final String[] HEADER_FIELDS = { "title", "description", "author", "link", "artwork",
			"artworkUrl", "image", "imageName", "imageUri", "info", "annotation", "creator", "category",
			"comment", "copyright", "fileBase", "descriptionBase", "titleBase", "trackType" };

	public final String id;
	/** Other names for id. */
	public final String uuid, playlistId;
	/** The asset folder: the part of the id before its first '/'. */
	public final String folder;
	public String ownerClass;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public long createdTime;
	public String title, description, author, link, artwork, artworkUrl, image, imageName, imageUri, info,
			annotation, creator, category, comment, copyright, fileBase, descriptionBase, titleBase, trackType;

	private final List<AudioItem> items;
	/** The shuffled play order as display indexes, or null before the first shuffle. */
	private int[] order;
	/**
	 * A display index, not a position in the play order; -1 when no track is current.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = this.uuid = this.playlistId = id;
		// An id with no '/' or with '/' first gives an empty folder; for example "news/today"
		// gives "news".
		this.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
		// The list is stored as given, not copied; build() hands in its own fresh copy.
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	/** Returns null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int currentIndex() {
		return getCurrentIndex();
	}

	/** -1 clears the current track; another index out of range is ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The -1 guard stops a failed lookup (indexOf returning -1) from matching when no track is
		// current.
		return index != -1 && index == currentIndex;
	}

	public boolean isCurrentTrack(int index) {
		return isCurrentIndex(index);
	}

	public boolean isCurrent(int index) {
		return isCurrentIndex(index);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public String getUrl(int index) {
		return getUri(index);
	}

	public String getFile(int index) {
		return getUri(index);
	}

	/** The display index of an equal item, or -1. */
	public int indexOf(AudioItem item) {
		return item != null ? items.indexOf(item) : -1;
	}

	/** The display index of the first item with this uri, or -1. */
	public int indexOf(String uri) {
		// A null uri fails the loop condition at once, so it matches nothing.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		return indexOf(uri);
	}

	public int indexOfUrl(String uri) {
		return indexOf(uri);
	}

	/** Makes a new random play order; the display order stays as it is. */
	public void shuffle() {
		// For 3 items the indexes 0,1,2 may come out as 2,0,1; order[0] = 2 then means display
		// track 2 plays first.
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		// A new Random on each call, so successive shuffles are independent.
		Collections.shuffle(indexes, new Random());
		int[] newOrder = new int[indexes.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = indexes.get(i);
		}
		order = newOrder;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order whose length no longer matches the item count is replaced, so its entries
			// stay within items. An order of the right length is reused, so the shuffle stays
			// stable between calls.
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		// Sequential mode builds the identity order on each call and leaves the saved shuffled
		// order untouched for a later switch back to SHUFFLE.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/**
	 * Linear search for where a display index sits in the play order; gives -1 for currentIndex -1
	 * or for an index not present.
	 */
	private static int positionOf(int index, int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
	 * last track ALL_TRACKS wraps, while OFF stays on the last track for a MANUAL advance and ends
	 * with no current track (-1) at the end of a track.
	 */
	public void next(AdvanceReason reason) {
		int size = items.size();
		// ONE_TRACK holds only on END_OF_TRACK with a track current. A MANUAL next moves on as
		// usual, and with no current track the advance starts from the beginning.
		if (size == 0 || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
				&& currentIndex != -1)) {
			return;
		}
		int[] playOrder = playOrder();
		// With nothing current, position is -1, so position + 1 is 0 and the first track in play
		// order is chosen.
		int position = positionOf(currentIndex, playOrder);
		// With size 3 and position 2 this branch fails. ALL_TRACKS then goes to playOrder[0], OFF
		// or ONE_TRACK with END_OF_TRACK clears to -1, and a MANUAL advance keeps currentIndex.
		if (position + 1 < size) {
			currentIndex = playOrder[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
		} else if (reason != AdvanceReason.MANUAL) {
			currentIndex = -1;
		}
	}

	public void advance(AdvanceReason reason) {
		next(reason);
	}

	/** Moves to the previous track in play order; before the first ALL_TRACKS wraps. */
	public void previous() {
		int size = items.size();
		if (size == 0) {
			return;
		}
		int[] playOrder = playOrder();
		// With no current track, position is -1, and the last branch starts at the first track in
		// play order rather than the last.
		int position = positionOf(currentIndex, playOrder);
		if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[size - 1];
		} else if (position == -1) {
			currentIndex = playOrder[0];
		}
	}

	/** Same source: the same id. */
	public boolean hasSameSource(Playlist other) {
		// A null id never matches, not even this playlist against itself or against another
		// null-id playlist.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameAs(Playlist other) {
		return hasSameSource(other);
	}

	public boolean sameAs(Playlist other) {
		return hasSameSource(other);
	}

	public boolean isSame(Playlist other) {
		return hasSameSource(other);
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// Compares the items and the shuffle order, not currentIndex or the modes; two playlists
		// never shuffled both have order null, which Arrays.equals treats as equal.
		return other == this || (other != null && Arrays.equals(order, other.order) && items.equals(other.items));
	}

	public boolean matches(Playlist other) {
		return hasSameOrder(other);
	}

	public boolean isEquivalentTo(Playlist other) {
		return hasSameOrder(other);
	}

	public boolean matchesOrder(Playlist other) {
		return hasSameOrder(other);
	}

	/**
	 * Playlist does not override equals, so for a plain Playlist this is an identity check.
	 */
	public boolean isEqualTo(Object other) {
		return equals(other);
	}

	/** Debugging hooks called at the start of the service hand-over; they do nothing. */
	static void checkConsistency() {
	}

	static void checkState() {
	}

	static void clearCache() {
	}

	static boolean debugEnabled() {
		return false;
	}

	/** A list is expandable when one of its tracks is a remote playlist. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// The loop follows files; a types array shorter than files passes null as the type for the
		// extra entries.
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i])
					== AudioItem.TrackType.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasBundledFiles(Context context, int trackTypesResId, int filesResId) {
		return isExpandable(context, trackTypesResId, filesResId);
	}

	private static void copyHeader(Object from, Object to) {
		try {
			for (String name : HEADER_FIELDS) {
				// Each field is read by name from the source's class and written by name on the
				// target's class; a name missing from either surfaces as IllegalStateException.
				to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("ownerClass", ownerClass);
		json.put("expandMode", expandMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		// The display index, with -1 kept for no current track.
		json.put("currentIndex", currentIndex);
		json.put("createdTime", createdTime);
		// order is written only after a shuffle has run; otherwise fromJson leaves it null.
		if (order != null) {
			JSONArray jsonOrder = new JSONArray();
			for (int index : order) {
				jsonOrder.put(index);
			}
			json.put("order", jsonOrder);
		}
		try {
			for (String name : HEADER_FIELDS) {
				// JSONObject.put with a null value removes the key, so a null header field is
				// absent from the file and optString reads it back as null.
				json.put(name, getClass().getField(name).get(this));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		JSONArray jsonItems = new JSONArray();
		for (AudioItem item : items) {
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("uri", item.uri);
			jsonItem.put("title", item.title);
			jsonItem.put("description", item.description);
			jsonItem.put("artist", item.artist);
			jsonItem.put("album", item.album);
			jsonItem.put("year", item.year);
			jsonItem.put("trackType", item.trackType.name());
			jsonItems.put(jsonItem);
		}
		json.put("items", jsonItems);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		List<AudioItem> items = new ArrayList<>();
		JSONArray jsonItems = json.getJSONArray("items");
		for (int i = 0; i < jsonItems.length(); i++) {
			JSONObject jsonItem = jsonItems.getJSONObject(i);
			// trackType is required through getString and valueOf, so a missing or unknown type
			// throws. The text fields are optional and default to null.
			items.add(new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
					jsonItem.optString("description", null), jsonItem.optString("artist", null),
					jsonItem.optString("album", null), jsonItem.optString("year", null),
					AudioItem.TrackType.valueOf(jsonItem.getString("trackType"))));
		}
		Playlist playlist = new Playlist(json.optString("id", null), items);
		playlist.ownerClass = json.optString("ownerClass", null);
		// The three modes are required too; an unknown name throws IllegalArgumentException, which
		// PlaylistLoader.load handles like malformed JSON.
		playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.createdTime = json.optLong("createdTime");
		JSONArray jsonOrder = json.optJSONArray("order");
		// A saved order whose length differs from the item count is dropped, and playOrder
		// reshuffles when it is needed.
		if (jsonOrder != null && jsonOrder.length() == items.size()) {
			playlist.order = new int[jsonOrder.length()];
			for (int i = 0; i < playlist.order.length; i++) {
				playlist.order[i] = jsonOrder.getInt(i);
			}
		}
		// Goes through setCurrentIndex, so a saved index out of range for the loaded items is
		// ignored and the index stays -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		try {
			for (String name : HEADER_FIELDS) {
				// Looked up on Playlist.class, since this static method has no instance to call
				// getClass on.
				Field field = Playlist.class.getField(name);
				field.set(playlist, json.optString(name, null));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return playlist;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. lastModified (also under the
	 * names timestamp and lastSaved) is the file's modification time, for the managers' age check.
	 * state may be set to CANCELLED from another thread; a load then stops.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Other names of State, for CANCELLED. */
		public static final class LoadState { public static final State CANCELLED = State.CANCELLED; }
		public static final class FileState { public static final State CANCELLED = State.CANCELLED; }

		/**
		 * volatile, so a CANCELLED written by another thread is seen by the read loop in load.
		 */
		public volatile State state = State.PENDING;
		public long lastModified, timestamp, lastSaved;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a read error IOException; a
		 * file that is not a playlist leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			// Resolved only for its modification time, which is read after the bytes.
			File file = context.getFileStreamPath(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked between buffer reads, so a cancel stops the read. The early return
					// leaves json and the timestamps unchanged and the state CANCELLED.
					if (state == State.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
			}
			// All three names get the same file time.
			lastModified = timestamp = lastSaved = file.lastModified();
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// Parsed here only to validate, and the result is discarded. getPlaylist parses
				// json again, so LOADED means fromJson has already succeeded once.
				Playlist.fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				json = null;
			}
			// A cancel that arrives after the read has finished still takes precedence over LOADED
			// or FAILED.
			if (state != State.CANCELLED) {
				state = (json != null ? State.LOADED : State.FAILED);
			}
		}

		public void open(Context context, String filename) throws IOException {
			load(context, filename);
		}

		public void read(Context context, String filename) throws IOException {
			load(context, filename);
		}

		/** The playlist read by load; throws IOException unless the load succeeded. */
		public Playlist getPlaylist(Context context) throws IOException {
			if (state != State.LOADED) {
				throw new IOException("No playlist loaded: " + state);
			}
			try {
				// Each call builds a new Playlist from the stored JSON, so every caller gets its
				// own instance.
				return Playlist.fromJson(json);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public Playlist read(Context context) throws IOException {
			return getPlaylist(context);
		}

		public Playlist readPlaylist(Context context) throws IOException {
			return getPlaylist(context);
		}

		public Playlist toPlaylist(Context context) throws IOException {
			return getPlaylist(context);
		}

		/** Writes the playlist given to the constructor; a save is not cancelled. */
		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// With the no-argument constructor, playlist is null here; the
				// NullPointerException is caught below as a RuntimeException and ends as FAILED
				// plus IOException.
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			} catch (JSONException | RuntimeException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			state = State.SAVED;
		}

		public void write(Context context, String filename) throws IOException {
			save(context, filename);
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean hasFailed() {
			return isFailed();
		}

		public boolean hasError() {
			return isFailed();
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return isLoading() || isSaving();
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isReading() {
			return isLoading();
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isWriting() {
			return isSaving();
		}
	}

	/** Other names of PlaylistLoader. */
	public static class FileStore extends PlaylistLoader {
		public FileStore() {
		}

		public FileStore(Playlist playlist) {
			super(playlist);
		}
	}

	public static class FileTask extends PlaylistLoader {
		public FileTask() {
		}

		public FileTask(Playlist playlist) {
			super(playlist);
		}
	}

	/**
	 * Builds a playlist. On a screen, PlaylistExpander(Context) takes the id, modes and owner class
	 * and copies the tracks from the four resource arrays as they are. In a manager,
	 * PlaylistExpander(id, title) takes the header fields and expands the four arrays: a remote
	 * playlist (.m3u or .pls on a web server) is fetched and replaced by its entries, other tracks
	 * are copied. cancel() may come from another thread; the expansion then stops and build()
	 * returns null.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		/** Read timeout and connect timeout for a remote playlist, in milliseconds. */
		private static final int TIMEOUT_MILLIS = 10000;

		public String id;
		/** Other names for id and for ownerClass. */
		public String path, cacheName, storageKey, playlistId, className, ownerClassName;
		public String ownerClass;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public long createdTime;
		public String title, description, author, link, artwork, artworkUrl, image, imageName, imageUri, info,
				annotation, creator, category, comment, copyright, fileBase, descriptionBase, titleBase, trackType;

		/**
		 * Accumulates across every withResources and addTracks call, in call order.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;
		private boolean failed;

		/**
		 * The context is not used; every field keeps its default until set.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Copies the tracks of the four resource arrays as they are. */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(trackTypesResId);
			// files sets the count, and shorter titles, descriptions or types give null for the
			// missing entries. Remote playlists stay single tracks here and are not fetched.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null, null, null,
						AudioItem.TrackType.of(at(types, i), files[i])));
			}
			return this;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			return withResources(context, filesResId, titlesResId, descriptionsResId, trackTypesResId);
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			return withResources(context, filesResId, titlesResId, descriptionsResId, trackTypesResId);
		}

		/**
		 * Expands the four arrays (files, titles, descriptions, track types). A remote playlist that
		 * cannot be read is left out.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING moves to RUNNING. A later call after DONE runs with state DONE, and a
			// cancelled expander stays CANCELLED.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// Cancellation is checked before each track, so a cancel during a fetch takes effect
			// at the next track.
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
				if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
					try {
						tracks.addAll(fetch(files[i], at(titles, i), at(descriptions, i)));
					} catch (IOException e) {
						e.printStackTrace();
						// failed only matters in build(), and only when no track at all was added.
						failed = true;
					}
				} else {
					tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null, null, null, type));
				}
			}
			// Synchronized with cancel(), so DONE can never overwrite a CANCELLED set between the
			// check and the write.
			synchronized (this) {
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
			}
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			return addTracks(files, titles, descriptions, types);
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			return addTracks(files, titles, descriptions, types);
		}

		public PlaylistExpander setTrackArrays(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			return addTracks(files, titles, descriptions, types);
		}

		private static String at(String[] array, int index) {
			// Returns null for a null array or an index past its end.
			return (array != null && index < array.length) ? array[index] : null;
		}

		/**
		 * Fetches an .m3u or .pls playlist and returns its entries. An entry with a known positive
		 * length is a remote file, any other a live stream. An entry without a title takes the
		 * track's title.
		 */
		private List<AudioItem> fetch(String playlistUrl, String trackTitle, String trackDescription)
				throws IOException {
			URL base = new URL(playlistUrl);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			// Both timeouts are set, so neither a stalled connect nor a stalled read blocks the
			// expansion indefinitely.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String text;
			try {
				// Any status other than 200 fails this one remote playlist.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					int count;
					// A cancel during the download stops reading; the partial text is still
					// parsed, though build() will return null anyway.
					while ((count = in.read(buffer)) != -1 && state != State.CANCELLED) {
						bytes.write(buffer, 0, count);
					}
				}
				text = bytes.toString("UTF-8");
			} finally {
				// In finally, so the connection is released even when the status check or the read
				// throws.
				connection.disconnect();
			}
			List<String> uris = new ArrayList<>();
			List<String> titles = new ArrayList<>();
			List<Long> lengths = new ArrayList<>();
			// The format is chosen by content, not extension: text starting with [playlist] is
			// read as PLS, anything else as M3U.
			boolean pls = text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]");
			String extinfTitle = null;
			long extinfLength = -1;
			for (String rawLine : text.split("\r?\n")) {
				String line = rawLine.trim();
				if (pls) {
					int equals = line.indexOf('=');
					String key = (equals > 0 ? line.substring(0, equals).toLowerCase(java.util.Locale.US) : "");
					String value = (equals > 0 ? line.substring(equals + 1).trim() : "");
					// PLS keys such as file2, title2 and length2 carry a 1-based entry number.
					// Keys without a number, or keys such as numberofentries, give n < 1 and are
					// skipped.
					int n = plsIndex(key);
					if (n < 1) {
						continue;
					}
					// Pads the three parallel lists up to n, so keys may arrive in any order; a
					// title3 line seen first creates three slots and fills slot 2.
					while (uris.size() < n) {
						uris.add(null);
						titles.add(null);
						lengths.add(-1L);
					}
					if (key.startsWith("file")) {
						uris.set(n - 1, value);
					} else if (key.startsWith("title")) {
						titles.set(n - 1, value);
					} else if (key.startsWith("length")) {
						// A non-numeric length parses as -1, the same as a stream length.
						lengths.set(n - 1, parseLong(value));
					}
				} else if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// "#EXTINF:123,Name" gives length 123 and title Name. Both wait for the next
					// URI line and are cleared after it, so they apply to one entry only.
					extinfLength = parseLong(comma > 0 ? line.substring(8, comma) : line.substring(8));
					extinfTitle = (comma > 0 ? line.substring(comma + 1).trim() : null);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					uris.add(line);
					titles.add(extinfTitle);
					lengths.add(extinfLength);
					extinfTitle = null;
					extinfLength = -1;
				}
			}
			List<AudioItem> entries = new ArrayList<>();
			for (int i = 0; i < uris.size(); i++) {
				// PLS slots that got a title or length but no file line are dropped.
				if (uris.get(i) == null) {
					continue;
				}
				String entryTitle = titles.get(i);
				// Resolving against base turns a relative entry into a sibling of the playlist
				// file and leaves an absolute entry unchanged.
				entries.add(new AudioItem(new URL(base, uris.get(i)).toString(),
						(entryTitle != null && entryTitle.length() > 0) ? entryTitle : trackTitle, trackDescription,
						null, null, null,
						lengths.get(i) > 0 ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.LIVE_STREAM));
			}
			// A playlist with no usable entries counts as a failure, so addTracks sets failed and
			// adds nothing for it.
			if (entries.isEmpty()) {
				throw new IOException("No entries in " + playlistUrl);
			}
			return entries;
		}

		private static int plsIndex(String key) {
			for (String prefix : new String[] { "file", "title", "length" }) {
				if (key.startsWith(prefix)) {
					// For example "file12" gives 12; a non-numeric suffix gives -1.
					return (int) parseLong(key.substring(prefix.length()));
				}
			}
			return -1;
		}

		private static long parseLong(String value) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/**
		 * The playlist, or null when cancelled or when nothing could be expanded.
		 */
		public Playlist build() {
			// Partial failure still builds, with whatever was expanded. Null comes only from a
			// cancel or from a failure that left no tracks; an empty list with no failure builds
			// an empty playlist.
			if (state == State.CANCELLED || (failed && tracks.isEmpty())) {
				return null;
			}
			// The first non-null of id and its other names wins, in this order.
			String playlistIdentifier = firstOf(id, path, cacheName, storageKey, playlistId);
			// Given a copy, so later addTracks calls do not change a playlist already built.
			Playlist playlist = new Playlist(playlistIdentifier, new ArrayList<>(tracks));
			playlist.ownerClass = firstOf(ownerClass, className, ownerClassName);
			playlist.expandMode = expandMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// createdTime 0 means unset, so build stamps the current time.
			playlist.createdTime = (createdTime != 0 ? createdTime : System.currentTimeMillis());
			// Header fields go last, read by name from this expander.
			copyHeader(this, playlist);
			return playlist;
		}

		public Playlist getPlaylist() {
			return build();
		}

		private static String firstOf(String... values) {
			for (String value : values) {
				if (value != null) {
					return value;
				}
			}
			return null;
		}

		public synchronized void cancel() {
			// Only sets the flag; a running addTracks or fetch sees it at its next check.
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isQueued() {
			return isPending();
		}

		public boolean isExpanding() {
			return isRunning();
		}
	}

	/** Another name of the manager-side PlaylistExpander. */
	public static class Builder extends PlaylistExpander {
		public Builder(String id, String title) {
			super(id, title);
		}
	}
}
