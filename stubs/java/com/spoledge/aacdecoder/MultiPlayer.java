/*
 * Stand-in for the AAC decoder library's MultiPlayer, which no registry serves. It does the network
 * part for real: reads the HTTP/ICY stream on its own thread, reports the audio as it arrives and
 * each metadata block's StreamTitle to its PlayerCallback. Decoding and sound output are the
 * device's part and are not rebuilt.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a stream without decoding it: unlike the library's player, which decodes to PCM and
 * creates an AudioTrack, this one never calls playerAudioTrackCreated. The sizes it gives
 * playerPCMFeedBuffer come from bytes read and the icy-br bit rate: 4000 bytes at 32 kbps is
 * 4000*8/32 = 1000 ms.
 */
public class MultiPlayer {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private final PlayerCallback callback;
	private boolean responseCodeCheckEnabled = true;
	private boolean metadataEnabled = false;
	private volatile boolean stopped;
	private volatile Thread reader;
	private volatile HttpURLConnection connection;

	public MultiPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public void setResponseCodeCheckEnabled(boolean enabled) {
		responseCodeCheckEnabled = enabled;
	}

	public void setMetadataEnabled(boolean enabled) {
		metadataEnabled = enabled;
	}

	public void playAsync(final String url) {
		stopped = false;
		reader = new Thread(new Runnable() {
			public void run() {
				play(url);
			}
		}, "MultiPlayer");
		reader.start();
	}

	/** Ends the reading; the reader reports playerStopped before this returns. */
	public void stop() {
		stopped = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		Thread t = reader;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void play(String url) {
		long started = System.currentTimeMillis();
		long audioMs = 0;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			if (metadataEnabled) {
				c.setRequestProperty("Icy-MetaData", "1");
			}
			if (responseCodeCheckEnabled && c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
			}
			int metaint = metadataEnabled ? c.getHeaderFieldInt("icy-metaint", 0) : 0;
			int kbps = c.getHeaderFieldInt("icy-br", 0);
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			callback.playerStarted();
			byte[] buffer = new byte[4096];
			int capacityMs = kbps > 0 ? buffer.length * 8 / kbps : 0;
			int untilMetadata = metaint;
			while (!stopped) {
				int n = in.read(buffer, 0, metaint > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
				if (n < 0) {
					break;
				}
				int chunkMs = kbps > 0 ? n * 8 / kbps : 0;
				audioMs += chunkMs;
				callback.playerPCMFeedBuffer(true, chunkMs, capacityMs);
				if (metaint > 0 && (untilMetadata -= n) == 0) {
					readMetadata(in);
					untilMetadata = metaint;
				}
			}
		} catch (Throwable t) {
			if (!stopped) {
				callback.playerException(t);
				return;
			}
		}
		long elapsed = Math.max(1, System.currentTimeMillis() - started);
		callback.playerStopped((int) (audioMs * 100 / elapsed));
	}

	private void readMetadata(DataInputStream in) throws IOException {
		byte[] block = new byte[in.readUnsignedByte() * 16];
		in.readFully(block);
		Matcher m = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
		if (m.find()) {
			callback.playerMetadata("StreamTitle", m.group(1));
		}
	}
}
