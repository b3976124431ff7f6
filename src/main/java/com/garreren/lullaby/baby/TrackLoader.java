package com.garreren.lullaby.baby;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server (execute with the stream's address): the
 * page /7.html holds one line, "current listeners,status,peak,max,unique listeners,bitrate,song".
 * A failure goes to onLoadError and then LoadedTrack.empty() to onTrackLoaded, so the info
 * dialog still opens.
 */
final class TrackLoader extends TrackInfoTask<String, LoadedTrack> {

	/**
	 * Told on the main thread. onLoadError(uri, code): uri is the stream's address; code is the
	 * server's HTTP error code, NOT_STATUS (-1) when the page holds no status line, or UNREADABLE
	 * (-3) when the server could not be read.
	 */
	interface TrackLoadListener {

		void onTrackLoaded(LoadedTrack track);

		void onLoadError(String uri, int code);
	}

	static final int NOT_STATUS = -1;
	static final int UNREADABLE = -3;

	private final TrackLoadListener listener;
	private String errorUri;
	private int errorCode;

	TrackLoader(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedTrack doInBackground(String... uris) {
		errorUri = uris[0];
		try {
			String base = uris[0].endsWith("/") ? uris[0].substring(0, uris[0].length() - 1) : uris[0];
			HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
			// SHOUTcast answers a browser's agent with the page, other agents with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				errorCode = connection.getResponseCode();
				if (errorCode != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			errorCode = UNREADABLE;
			return null;
		}
	}

	private LoadedTrack parse(String page) {
		String line = page.replaceAll("<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			errorCode = NOT_STATUS;
			return null;
		}
		LoadedTrack track = new LoadedTrack();
		try {
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.status = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.listenerSlots = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			errorCode = NOT_STATUS;
			return null;
		}
		track.songTitle = fields[6].trim();
		return track;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(LoadedTrack track) {
		if (track == null) {
			listener.onLoadError(errorUri, errorCode);
			track = LoadedTrack.empty();
		}
		listener.onTrackLoaded(track);
	}
}
