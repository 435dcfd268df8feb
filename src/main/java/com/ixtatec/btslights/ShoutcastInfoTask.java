/*
 * doInBackground derives the page URL from the stream URL and sends one request with 10 s connect
 * and read timeouts. Only a 200 reply is parsed. The result stays in info, which starts as none(),
 * and onPostExecute hands it to the listener on the main thread.
 */
package com.ixtatec.btslights;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from its Shoutcast server's 7.html (scheme://host:port/7.html of
 * the stream's URL). A server that gives no figures (an error, a timeout, another page) gives
 * ShoutcastInfo.none(), so the dialog opens with the title alone.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

	public interface Listener {
		void onShoutcastInfo(ShoutcastInfo info);
	}

	private static final int TIMEOUT_MILLIS = 10000;
	/**
	 * 7.html is one line of figures; reading stops here, so a server that sends its stream instead
	 * can't keep the task reading.
	 */
	private static final int MAX_PAGE_CHARS = 4096;

	private final Listener listener;
	private ShoutcastInfo info = ShoutcastInfo.none();

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A Shoutcast v1 server gives 7.html only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					info = ShoutcastInfo.parse(read(connection));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Malformed URLs, refused connections and timeouts all land here and leave info as
			// none().
			e.printStackTrace();
		}
		return null;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		StringBuilder page = new StringBuilder();
		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			char[] buffer = new char[1024];
			int count;
			// The limit is checked before each read, so the page can exceed it by up to one
			// buffer: 4095 chars plus a 1024-char read gives 5119.
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return page.toString();
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onShoutcastInfo(info);
	}
}
