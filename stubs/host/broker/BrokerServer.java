/*
 * Replacement for the radio's broker and stream server, which can't be had here. It works from
 * the files in stubs/data ({host} in them becomes this server's host:port):
 *   GET /getStreamAddress/<key>/<uuid>/<os>  "0;<key>;<address>" from stations.txt, "1;<key>;unknown station" else
 *   GET /ping/<key>/<uuid>/<os>              "pong;<key>;<pings from that uuid>", logged
 *   GET /stream                              endless ICY stream of audio.mp3, paced at its bit rate, with a
 *                                            StreamTitle block every second when asked for (Icy-MetaData: 1),
 *                                            titles from titles.txt one after another
 *   GET /<file>                              any other file of stubs/data (playlists, audio)
 * Run alone: java stubs/host/broker/BrokerServer.java [port]
 */
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BrokerServer {

	static final int BIT_RATE_KBPS = 32;
	static final int METAINT = BIT_RATE_KBPS * 1000 / 8;

	private final Path data;
	private final HttpServer server;
	/** Every request's path, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Integer> pings = new ConcurrentHashMap<String, Integer>();
	private int nextTitle = 0;

	public BrokerServer(int port, Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static BrokerServer start(int port) throws IOException {
		BrokerServer broker = new BrokerServer(port, Paths.get("stubs", "data"));
		broker.server.start();
		return broker;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("broker listening on localhost:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		System.out.println("broker: " + exchange.getRequestURI());
		requests.add(exchange.getRequestURI().getPath());
		try {
			if (path[0].equals("getStreamAddress") && path.length == 4) {
				String address = station(path[1], host);
				reply(exchange, 200, address != null ? "0;" + path[1] + ";" + address : "1;" + path[1] + ";unknown station");
			} else if (path[0].equals("ping") && path.length == 4) {
				int count = pings.merge(path[2], 1, Integer::sum);
				System.out.println("broker: ping " + path[1] + " from " + path[2] + " (" + count + ")");
				reply(exchange, 200, "pong;" + path[1] + ";" + count);
			} else if (path[0].equals("stream")) {
				stream(exchange);
			} else if (path.length == 1 && Files.isRegularFile(data.resolve(path[0]))) {
				byte[] body = Files.readAllBytes(data.resolve(path[0]));
				if (!path[0].endsWith(".mp3")) {
					body = new String(body, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				reply(exchange, 404, "not found");
			}
		} finally {
			exchange.close();
		}
	}

	private String station(String key, String host) throws IOException {
		for (String line : Files.readAllLines(data.resolve("stations.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1).replace("{host}", host);
			}
		}
		return null;
	}

	private void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private synchronized String nextTitle() throws IOException {
		List<String> titles = Files.readAllLines(data.resolve("titles.txt"), StandardCharsets.UTF_8);
		return titles.get(nextTitle++ % titles.size());
	}

	/** Sends audio.mp3 over and over, one second of audio a second, until the client goes. */
	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(data.resolve("audio.mp3"));
		boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BIT_RATE_KBPS));
		if (metadata) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		byte[] second = new byte[METAINT];
		int position = 0;
		try {
			while (true) {
				for (int i = 0; i < second.length; i++) {
					second[i] = audio[position];
					position = (position + 1) % audio.length;
				}
				out.write(second);
				if (metadata) {
					out.write(metadataBlock("StreamTitle='" + nextTitle() + "';"));
				}
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException gone) {
			System.out.println("broker: stream closed");
		}
	}

	/** One length byte (the size in 16-byte units), then the text padded with zeros. */
	static byte[] metadataBlock(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int units = (bytes.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}
}
