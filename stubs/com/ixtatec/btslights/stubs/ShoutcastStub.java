/*
 * An acceptor thread hands each connection to its own daemon thread, which reads the request line,
 * skips the headers and routes on the path. The stream and figures paths share the synchronized
 * listener list and peak count.
 */
package com.ixtatec.btslights.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for a Shoutcast (v1) server, which can't be had here. On a port of this machine it
 * serves one live stream on "/" and "/;" (silent MP3 frames at the stream's bitrate with icy
 * headers, each connection cut after STREAM_MILLIS so that it never hangs a test) and on /7.html
 * the stream's figures, counted as a server counts them:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, where
 * the listeners are the connections to the stream open now and the unique listeners their distinct
 * addresses. Runnable by itself: java com.ixtatec.btslights.stubs.ShoutcastStub [port [song title]]
 * (port 8000 by default, the shipped live stream's).
 */
public class ShoutcastStub implements Closeable {
	public static final int BITRATE = 128;
	public static final int MAX_LISTENERS = 32;
	static final long STREAM_MILLIS = 30000;
	/**
	 * One frame of silence: MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono; 417 bytes, 26 ms.
	 */
	private static final byte[] FRAME = new byte[417];

	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC0;
	}

	private final ServerSocket server;
	private final String songTitle;
	private final List<Socket> listeners = new ArrayList<>();
	private int peakListeners;
	private final Thread acceptor;

	public ShoutcastStub(int port, String songTitle) throws IOException {
		this.songTitle = songTitle;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "ShoutcastStub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * The stream's address, as a playlist names a live stream.
	 */
	public String getStreamUrl() {
		return "http://localhost:" + getPort() + "/;";
	}

	/**
	 * The connections to the stream open now.
	 */
	public synchronized int getListeners() {
		return listeners.size();
	}

	private void accept() {
		while (!server.isClosed()) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(socket);
				}
			}, "ShoutcastStub client");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			for (String header = request; header != null && header.length() > 0; ) {
				header = in.readLine();
			}
			String[] parts = request != null ? request.split(" ") : new String[0];
			String path = parts.length > 1 ? parts[1] : "";
			OutputStream out = socket.getOutputStream();
			if (path.equals("/7.html")) {
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + figures()
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/") || path.equals("/;")) {
				stream(socket, out);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// Closed already.
			}
		}
	}

	private synchronized String figures() {
		Set<InetAddress> addresses = new HashSet<>();
		for (Socket listener : listeners) {
			addresses.add(listener.getInetAddress());
		}
		// The second figure, the stream status, is always 1 here, whereas a Shoutcast server
		// reports 0 while no source feeds it.
		return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + addresses.size() + ","
				+ BITRATE + "," + songTitle;
	}

	private synchronized boolean join(Socket socket) {
		if (listeners.size() >= MAX_LISTENERS) {
			return false;
		}
		listeners.add(socket);
		peakListeners = Math.max(peakListeners, listeners.size());
		return true;
	}

	private synchronized void leave(Socket socket) {
		listeners.remove(socket);
	}

	private void stream(Socket socket, OutputStream out) throws IOException {
		if (!join(socket)) {
			out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		try {
			// A Shoutcast v1 server answers a stream request with an ICY 200 OK status line. This
			// one answers with HTTP/1.0 200 OK.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Shoutcast stand-in\r\nicy-pub: 0\r\n"
					+ "icy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			while (System.currentTimeMillis() < end) {
				out.write(FRAME);
				out.flush();
				Thread.sleep(26);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			leave(socket);
		}
	}

	/**
	 * Stops accepting and cuts every listener.
	 */
	@Override
	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Socket listener : listeners) {
				listener.close();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ShoutcastStub stub = new ShoutcastStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
				args.length > 1 ? args[1] : "Stand-in song");
		System.out.println("Shoutcast stand-in: stream " + stub.getStreamUrl() + ", figures http://localhost:"
				+ stub.getPort() + "/7.html");
		stub.acceptor.join();
	}
}
