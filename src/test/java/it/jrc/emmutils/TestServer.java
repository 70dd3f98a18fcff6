/*
 * Runs an HttpServer on a free loopback port with a cached thread pool. Each handler registered
 * through on, and page or redirect built on it, first reads the whole request body and appends a
 * Request to the shared thread-safe list, then runs and closes the exchange. Tests inspect
 * requests or last(), build addresses with url(), and call close to stop the server.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A local server for the tests on 127.0.0.1 and a free port; it records every request it answers. */
class TestServer implements AutoCloseable {

	record Request(String method, String uri, Headers headers, String body) {}

	interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	final List<Request> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 uses the system default.
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	TestServer(HttpServer server) {
		this.server = server;
		// The executor has to be set before start; a cached pool keeps a slow handler from
		// blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	HttpContext on(String path, Handler handler) {
		return server.createContext(path, ex -> {
			// Closing the exchange in try-with-resources ends the response even when the handler
			// throws.
			try (ex) {
				String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
				requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(), body));
				handler.handle(ex);
			} catch (Exception e) {
				// HttpHandler.handle may only throw IOException, so checked exceptions are
				// wrapped.
				throw new IOException(e);
			}
		});
	}

	HttpContext page(String path, String type, byte[] body, String... headers) {
		return on(path, ex -> send(ex, 200, body, "Content-Type", type, headers));
	}

	HttpContext redirect(String path, int status, String location) {
		return on(path, ex -> send(ex, status, new byte[0], "Location", location));
	}

	static void send(HttpExchange ex, int status, byte[] body, String name, String value, String... more) throws IOException {
		ex.getResponseHeaders().add(name, value);
		// The varargs hold name/value pairs, so page(p, t, b, "X-A", "1") also adds X-A: 1; an odd
		// count throws.
		for (int i = 0; i < more.length; i += 2) ex.getResponseHeaders().add(more[i], more[i + 1]);
		// -1 means no body at all, while 0 would mean a chunked body of unknown length.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	Request last() {
		// Throws when no request has been recorded yet.
		return requests.get(requests.size() - 1);
	}

	int port() {
		return server.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
