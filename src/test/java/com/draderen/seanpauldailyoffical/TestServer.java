/*
 * Lazily starts one JDK HttpServer on a free loopback port that every test shares. A single
 * handler picks the status, content type and body from substrings of the path. hold and release
 * gate the second half of "slow" answers through a shared latch.
 */
package com.draderen.seanpauldailyoffical;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests. By path: "missing" answers 404, "page" text/html,
 * "live" audio without a length, "slow" 4 of its 8 bytes until release(); else 4 bytes of audio.
 */
final class TestServer {
	private static String base;
	/**
	 * A count of zero lets await return at once; volatile lets handler threads see the latch that
	 * hold installs.
	 */
	private static volatile CountDownLatch held = new CountDownLatch(0);

	private TestServer() {
	}

	static synchronized String base() throws IOException {
		if (base == null) {
			// Port 0 lets the system pick a free port, and a backlog of 0 takes the system
			// default.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				int code = path.contains("missing") ? 404 : 200;
				exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
				// With HttpExchange, 0 means a chunked body of unknown length and -1 means no
				// body. "/live" is sent chunked, "/missing" gets -1 and no bytes, and "/slow"
				// declares 8. The substrings combine, so "/slow-page" is text/html with 8 bytes.
				long length = path.contains("live") ? 0 : code == 404 ? -1 : path.contains("slow") ? 8 : 4;
				exchange.sendResponseHeaders(code, length);
				try (OutputStream out = exchange.getResponseBody()) {
					if (code == 200) {
						out.write(new byte[] {1, 2, 3, 4});
					}
					if (path.contains("slow")) {
						out.flush();
						// The wait gives up after 10 seconds and then writes the second half
						// anyway.
						held.await(10, TimeUnit.SECONDS);
						out.write(new byte[] {5, 6, 7, 8});
					}
				} catch (IOException | InterruptedException e) {
					// the client stopped reading
				}
			});
			server.start();
			// synchronized plus the cached base keeps concurrent first calls from starting two
			// servers.
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		return base;
	}

	/** "slow" answers hold their second half until release(). */
	static void hold() {
		// An answer reads the latch when it reaches await, so one already waiting keeps the old
		// latch.
		held = new CountDownLatch(1);
	}

	static void release() {
		// Without a prior hold this counts down the zero latch and has no effect.
		held.countDown();
	}
}
