package com.garreren.lullaby.baby;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a cursor (the current index, -1 for none) and the repeat
 * and shuffle modes that move it. Shuffling reorders the list itself, keeping the current item
 * current. A playlist's id is its folder: the expander's path, under which its asset tracks lie
 * in assets/.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Who moves the cursor: the user (next button) or the player at the end of a track. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/** How a playlist came to be; the app builds its lists from its resource arrays. */
	public enum Kind { AUTOMATIC }

	/** The keys of the placeholder metadata, in the order of metadata() and setMetadata. */
	static final String[] METADATA_KEYS = { "description", "version", "author", "created",
			"fileBase", "descBase", "titleBase", "typeBase", "imageName", "category", "language" };

	private static Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public String description, version, author, created;
	public String fileBase, descBase, titleBase, typeBase;
	public String imageName, category, language;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;

	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<>(items);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Gives shuffling a fresh random source. */
	public static void prepare() {
		random = new Random();
	}

	/** True when the arrays hold a `playlist` entry with an address, which only expanding can fill. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** The index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).sameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list leaves no current item (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves the cursor on. At the end of a track (AUTOMATIC) ONE_TRACK stays on it. Past the last
	 * item ALL_TRACKS starts again at the first, reshuffled when shuffling; otherwise the list has
	 * ended and no item is current.
	 */
	public void next(AdvanceType type) {
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int index = currentIndex + 1;
		if (index >= items.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					currentIndex = -1;
					shuffle();
				}
				index = 0;
			} else {
				index = -1;
			}
		}
		currentIndex = index;
	}

	/** Moves the cursor back; before the first item ALL_TRACKS goes to the last, otherwise it stays on the first. */
	public void previous() {
		int index = currentIndex - 1;
		if (index < 0) {
			index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		setCurrentIndex(index);
	}

	/** Puts the items in a random order; the current item stays current at its new place. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** The same tracks, in any order. */
	public boolean sameAs(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		List<AudioItem> rest = new ArrayList<>(other.items);
		for (AudioItem item : items) {
			int i = indexOfSame(rest, item);
			if (i == -1) {
				return false;
			}
			rest.remove(i);
		}
		return true;
	}

	private static int indexOfSame(List<AudioItem> list, AudioItem item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).sameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).sameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The very same list (one instance shared by screen, adapter and service). */
	public boolean matches(Object other) {
		return other == this;
	}

	String[] metadata() {
		return new String[] { description, version, author, created, fileBase, descBase, titleBase,
				typeBase, imageName, category, language };
	}

	void setMetadata(String[] m) {
		description = m[0]; version = m[1]; author = m[2]; created = m[3];
		fileBase = m[4]; descBase = m[5]; titleBase = m[6]; typeBase = m[7];
		imageName = m[8]; category = m[9]; language = m[10];
	}


	/**
	 * Reads and writes a Playlist as JSON in a file of the app's files folder: its tracks, current
	 * index, modes and metadata, with the time it was written. The state is volatile, since a
	 * manager marks it CANCELLED from the main thread while its worker thread reads.
	 */
	public static class PlaylistFile {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was written, ms since 1970. */
		public long timestamp;
		private Playlist playlist;

		/** For reading. */
		public PlaylistFile() {
		}

		/** For writing the given playlist. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file. A missing file throws FileNotFoundException, an unreadable one
		 * IOException; content that is not a playlist ends FAILED, a cancel ends CANCELLED.
		 */
		public void read(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist p = fromJson(json);
				timestamp = json.getLong("timestamp");
				playlist = p;
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.LOADED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
			}
		}

		/** The playlist read, or the one handed in for writing. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist to the named file, stamped with the current time. */
		public void write(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				bytes = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(bytes);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			timestamp = now;
			state = LoaderState.SAVED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("folder", p.folder);
			json.put("currentIndex", p.currentIndex);
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			String[] metadata = p.metadata();
			for (int i = 0; i < METADATA_KEYS.length; i++) {
				json.put(METADATA_KEYS[i], metadata[i]);
			}
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject t = new JSONObject();
				t.put("uri", item.uri);
				t.put("title", item.title);
				t.put("description", item.description);
				t.put("type", item.trackType.word());
				t.put("artist", item.artist);
				t.put("album", item.album);
				t.put("year", item.year);
				tracks.put(t);
			}
			json.put("tracks", tracks);
			return json;
		}

		Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.fromWord(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				items.add(item);
			}
			Playlist p = new Playlist(items);
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.folder = json.optString("folder", null);
			p.setCurrentIndex(json.getInt("currentIndex"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			String[] metadata = new String[METADATA_KEYS.length];
			for (int i = 0; i < METADATA_KEYS.length; i++) {
				metadata[i] = json.optString(METADATA_KEYS[i], null);
			}
			p.setMetadata(metadata);
			return p;
		}
	}


	/**
	 * Builds a Playlist from the four track arrays (files, titles, descriptions, types), read
	 * from resources (withResources) or handed in (addTracks). Each `playlist` entry is replaced
	 * by the tracks of the .m3u or .pls file at its address, or left out when that cannot be
	 * fetched. cancel() may come from another thread while build() runs; it stops the build,
	 * which then returns null.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		static final int CONNECT_TIMEOUT_MS = 5000;
		static final int READ_TIMEOUT_MS = 10000;

		/** The folder of the asset tracks, under assets/; it becomes the Playlist's id and folder. */
		public String path;
		private final String name;
		public Kind kind;
		public String ownerClassName;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String description, version, author, created;
		public String fileBase, descBase, titleBase, typeBase;
		public String imageName, category, language;

		private final List<String[]> entries = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		/** A screen's expander, named after the app; the screen sets the path. */
		public PlaylistExpander(Context context) {
			this.name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		/** The expander of an existing playlist; its id is its folder. */
		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays named by their resource ids. */
		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Adds one track per entry of the arrays, which run in step. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
			return this;
		}

		/** Makes the Playlist, fetching each `playlist` entry's tracks; null when cancelled. */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.RUNNING;
			List<AudioItem> items = new ArrayList<>();
			for (String[] e : entries) {
				AudioItem.TrackType type = AudioItem.TrackType.fromWord(e[3]);
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						items.addAll(fetch(e[0], e[2]));
					} catch (IOException ex) {
						// left out: its tracks cannot be had
					}
				} else {
					items.add(new AudioItem(e[0], e[1], e[2], type));
				}
				if (state == State.CANCELLED) {
					return null;
				}
			}
			Playlist p = new Playlist(items);
			p.id = path;
			p.name = name;
			p.folder = path;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			p.setMetadata(new String[] { description, version, author, created, fileBase, descBase,
					titleBase, typeBase, imageName, category, language });
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			state = State.FINISHED;
			return p;
		}

		/** Stops a build: it returns null at its next step, and a fetch under way is broken off. */
		public void cancel() {
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The tracks listed by the .m3u or .pls file at the address, as remote tracks. */
		private List<AudioItem> fetch(String address, String description) throws IOException {
			URL url = new URL(address);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(CONNECT_TIMEOUT_MS);
			c.setReadTimeout(READ_TIMEOUT_MS);
			connection = c;
			String text;
			try {
				if (state == State.CANCELLED || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("not fetched: " + address);
				}
				try (InputStream in = c.getInputStream()) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
					text = bytes.toString("UTF-8");
				}
			} finally {
				connection = null;
				c.disconnect();
			}
			return parse(url, text, description);
		}

		/**
		 * An .m3u lists one address a line, each optionally titled by the #EXTINF line before it;
		 * a .pls ([playlist]) has FileN= and TitleN= lines. Relative addresses are resolved
		 * against the playlist file's.
		 */
		static List<AudioItem> parse(URL base, String text, String description) throws IOException {
			List<String[]> tracks = new ArrayList<>();
			String[] lines = text.split("\r?\n");
			if (text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
				Map<Integer, String[]> numbered = new TreeMap<>();
				for (String line : lines) {
					int eq = line.indexOf('=');
					String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
					int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
					try {
						if (field >= 0) {
							int n = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
							numbered.computeIfAbsent(n, k -> new String[2])[field] = line.substring(eq + 1).trim();
						}
					} catch (NumberFormatException e) {
						// not a numbered entry
					}
				}
				for (String[] t : numbered.values()) {
					if (t[0] != null) {
						tracks.add(t);
					}
				}
			} else {
				String title = null;
				for (String raw : lines) {
					String line = raw.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						tracks.add(new String[] { line, title });
						title = null;
					}
				}
			}
			List<AudioItem> items = new ArrayList<>();
			for (String[] t : tracks) {
				String address = new URL(base, t[0]).toString();
				String title = t[1] != null && t[1].length() > 0 ? t[1] : address.substring(address.lastIndexOf('/') + 1);
				items.add(new AudioItem(address, title, description, AudioItem.TrackType.REMOTE));
			}
			return items;
		}
	}
}
