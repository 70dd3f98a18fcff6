/*
 * Exercises HTTPStream and HTTPReader against one TestServer that is shared by all tests, plus
 * extra servers for the proxy and HTTPS cases. Each test registers pages, redirects or handlers
 * under its own paths and fetches them. It then checks the status, detected type and encoding,
 * final URI and body bytes, and what the server recorded for the last request. Proxy settings are
 * set through static methods, so the proxy test clears them in a finally block to leave the other
 * tests fetching directly.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.protocol.BasicHttpContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HTTPStreamTest {

	/**
	 * Started once before all tests and closed after them, so pages from earlier tests stay
	 * registered.
	 */
	static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	/**
	 * Reads the whole stream and decodes it with the named charset; try-with-resources on the
	 * parameter closes the stream even when decoding throws.
	 */
	static String body(InputStream in, String encoding) throws Exception {
		try (in) {
			return new String(in.readAllBytes(), encoding);
		}
	}

	/**
	 * Drains the reader one char at a time and then closes it; the close is skipped if a read
	 * throws.
	 */
	static String text(Reader in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c >= 0; c = in.read()) sb.append((char) c);
		in.close();
		return sb.toString();
	}

	@Test
	public void typeEncodingAndBodyComeFromHeaderAndDocument() throws Exception {
		// Encoded as ISO-8859-1, so é is one byte. The charset appears only in the second meta,
		// after a link and another meta, and the header names none, so windows-1252 must come from
		// the document.
		byte[] html = ("<!DOCTYPE html>\n<html><head><title>t</title><link rel=\"stylesheet\" href=\"a.css\">"
				+ "<meta name=\"description\" content=\"d\">\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">"
				+ "</head><body>caf\u00e9</body></html>").getBytes(ISO_8859_1);
		server.page("/late.html", "text/html", html);
		try (HTTPStream s = new HTTPStream(server.url("/late.html"))) {
			assertEquals(200, s.getStatus());
			assertEquals("html", s.getType());
			assertEquals("windows-1252", s.getEncoding());
			// The bytes read after detection must equal the served bytes exactly, so the
			// read-ahead loses nothing.
			assertArrayEquals(html, s.readAllBytes());
		}

		// Type xml and the ISO-8859-1 encoding come from the XML declaration, not from the header.
		server.page("/feed", "application/rss+xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss/>".getBytes(UTF_8));
		try (HTTPStream s = new HTTPStream(server.url("/feed"))) {
			assertEquals("xml", s.getType());
			assertEquals("ISO-8859-1", s.getEncoding());
		}

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write("<html><body>zipped</body></html>".getBytes(UTF_8));
		}
		// The body is sent gzip-compressed; the asserted type and body show that detection and
		// reading both see the decompressed HTML.
		server.page("/gz", "text/html; charset=utf-8", zipped.toByteArray(), "Content-Encoding", "gzip");
		HTTPStream gz = new HTTPStream(server.url("/gz"));
		assertEquals("html", gz.getType());
		assertEquals("<html><body>zipped</body></html>", body(gz, "utf-8"));

		server.page("/target", "text/plain; charset=utf-8", "arrived".getBytes(UTF_8));
		// The refresh target is single-quoted inside content. The asserted URI shows that the
		// quotes are dropped and the target is fetched in place of the page.
		server.page("/refresh", "text/html", ("<html><head><meta http-equiv=\"refresh\" content=\"0; url='"
				+ server.url("/target") + "'\"></head><body>moving</body></html>").getBytes(UTF_8));
		HTTPStream moved = new HTTPStream(server.url("/refresh"));
		assertEquals(server.url("/target"), moved.getURI());
		assertEquals("arrived", body(moved, moved.getEncoding()));

		server.page("/sub/next.html", "text/plain; charset=utf-8", "next".getBytes(UTF_8));
		// A relative refresh target resolves against the page's folder, so next.html becomes
		// /sub/next.html.
		server.page("/sub/refresh.html", "text/html",
				"<html><head><meta http-equiv=\"refresh\" content=\"0; url=next.html\"></head></html>".getBytes(UTF_8));
		HTTPStream relative = new HTTPStream(server.url("/sub/refresh.html"));
		assertEquals(server.url("/sub/next.html"), relative.getURI());
		assertEquals("next", body(relative, "utf-8"));
	}

	@Test
	public void redirectChainIsFollowedAndLoopEnds() throws Exception {
		// The chain runs 303 to an absolute path, 301 to a path relative to /dir/, then 302 to a
		// full URL, exercising each form of Location.
		server.redirect("/start", 303, "/dir/hop1");
		server.redirect("/dir/hop1", 301, "hop2");
		server.redirect("/dir/hop2", 302, server.url("/final"));
		server.page("/final", "text/html", "<html><body>end</body></html>".getBytes(UTF_8));
		HTTPStream s = new HTTPStream(server.url("/start"));
		assertEquals(200, s.getStatus());
		assertEquals(server.url("/final"), s.getURI());
		// Every hop keeps the same host name, so the cross-host flag stays false.
		assertFalse(s.getXhost());
		assertEquals("<html><body>end</body></html>", body(s, "utf-8"));

		// Two redirects pointing at each other: the fetch stops following at some point and
		// reports the last 302, with no body stream.
		server.redirect("/loopA", 302, "/loopB");
		server.redirect("/loopB", 302, "/loopA");
		s = new HTTPStream(server.url("/loopA"));
		assertEquals(302, s.getStatus());
		assertNull(s.getInputStream());
	}

	@Test
	public void crossHostRedirectIsFlaggedFollowedOrRefused() throws Exception {
		// Same server and port, but named localhost; getXhost being true shows that this name
		// counts as a different host from the one in server.url.
		String other = "http://localhost:" + server.port() + "/final";
		server.page("/final", "text/html", "<html><body>end</body></html>".getBytes(UTF_8));
		server.redirect("/away", 301, other);
		HTTPStream followed = new HTTPStream(server.url("/away"));
		assertEquals(200, followed.getStatus());
		assertTrue(followed.getXhost());
		followed.close();

		// With a null Pattern the cross-host redirect is not followed, and the 301 and its
		// Location are returned instead.
		HTTPStream refused = new HTTPStream(server.url("/away"), null, (Pattern) null);
		assertEquals(301, refused.getStatus());
		assertEquals(other, refused.getRedirectLocation());
		assertTrue(refused.getXhost());
	}

	@Test
	public void timeoutAbortsTheFetch() {
		// The handler answers only after three seconds, so the 500 ms timeout must give status -1
		// well within two seconds.
		server.on("/slow", ex -> {
			Thread.sleep(3000);
			TestServer.send(ex, 200, "late".getBytes(UTF_8), "Content-Type", "text/plain");
		});
		long start = System.currentTimeMillis();
		HTTPStream s = new HTTPStream(server.url("/slow"), 500L);
		assertEquals(-1, s.getStatus());
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void basicAuthenticationAndHeaders() throws Exception {
		// Basic authentication on /auth accepts only user and pw.
		server.page("/auth", "text/plain", "secret".getBytes(UTF_8)).setAuthenticator(new BasicAuthenticator("r") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals("user") && password.equals("pw");
			}
		});
		assertEquals(401, new HTTPStream(server.url("/auth")).getStatus());
		assertEquals(200, new HTTPStream(server.url("/auth"), "user", "pw").getStatus());
		// Credentials must not follow a redirect to another host name, so the hop gets 401 and the
		// last request carries no Authorization header.
		server.redirect("/toOtherHost", 302, "http://localhost:" + server.port() + "/auth");
		assertEquals(401, new HTTPStream(server.url("/toOtherHost"), "user", "pw").getStatus());
		assertNull(server.last().headers().getFirst("Authorization"));

		// HTTPStreamParams carries credentials and extra request headers together.
		HTTPStreamParams params = new HTTPStreamParams();
		params.setCredentials("user", "pw");
		params.addHeader("X-Token", "abc");
		HTTPStream s = new HTTPStream(server.url("/auth"), params);
		assertEquals(200, s.getStatus());
		assertEquals("abc", server.last().headers().getFirst("X-Token"));
	}

	@Test
	public void formPostsAreUrlEncodedAsUtf8() throws Exception {
		// The answer echoes the body the server last recorded, so the response text shows exactly
		// what was posted.
		server.on("/form", ex -> TestServer.send(ex, 200, ("got " + server.last().body()).getBytes(UTF_8),
				"Content-Type", "text/plain; charset=utf-8"));
		HashMap<String, Object> params = new HashMap<>();
		// A string, a list expected as repeated keys, and a null value expected to be left out.
		params.put("q", "caf\u00e9");
		params.put("list", new ArrayList<>(List.of("a", "b")));
		params.put("none", null);

		HTTPStream s = new HTTPStream(server.url("/form"), params);
		assertEquals(200, s.getStatus());
		String sent = server.last().body();
		// é is sent as its two UTF-8 bytes, percent-encoded.
		assertTrue(sent, sent.contains("q=caf%C3%A9") && sent.contains("list=a&list=b") && !sent.contains("none"));
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", server.last().headers().getFirst("Content-Type"));

		// HTTPReader posts the same map, so the echoed text must match the earlier post.
		HTTPReader reader = new HTTPReader(server.url("/form"), params);
		assertEquals("got " + sent, text(reader));
	}

	@Test
	public void readerDecodesDeclaredOrGivenEncoding() throws Exception {
		// Both pages declare their charset only in a meta tag, since their Content-Type header has
		// none.
		server.page("/latin", "text/html", "<html><head><meta charset=\"iso-8859-1\"></head><body>caf\u00e9</body></html>".getBytes(ISO_8859_1));
		server.page("/utf", "text/html", "<html><head><meta charset=\"utf-8\"></head><body>caf\u00e9</body></html>".getBytes(UTF_8));
		assertTrue(text(new HTTPReader(server.url("/latin"))).contains("caf\u00e9"));
		// A given encoding overrides the declared utf-8, so the two UTF-8 bytes of é read back as
		// two Latin-1 chars.
		HTTPReader given = new HTTPReader(server.url("/utf"), "iso-8859-1");
		assertEquals("iso-8859-1", given.getEncoding());
		assertTrue(text(given).contains("caf\u00c3\u00a9"));
	}

	@Test
	public void proxyIsUsedExceptForNoProxyHosts() throws Exception {
		try (TestServer proxy = new TestServer()) {
			proxy.on("/", ex -> TestServer.send(ex, 200, ("via proxy " + ex.getRequestURI()).getBytes(UTF_8), "Content-Type", "text/plain"));
			server.page("/direct", "text/plain", "direct".getBytes(UTF_8));
			HTTPStream.setProxy("127.0.0.1", String.valueOf(proxy.port()), "127.0.0.1", null, null);
			try {
				// The unresolvable host can only be answered by the proxy, which echoes the
				// absolute URL it received.
				assertEquals("via proxy http://no-such-host.invalid/x", body(new HTTPStream("http://no-such-host.invalid/x"), "utf-8"));
				assertEquals("direct", body(new HTTPStream(server.url("/direct")), "utf-8"));
			} finally {
				HTTPStream.disableProxy();
			}
			// With the proxy disabled the unresolvable host fails with -1.
			assertEquals(-1, new HTTPStream("http://no-such-host.invalid/x").getStatus());
		}
	}

	@Test
	public void httpsChecksTheCertificateHost() throws Exception {
		// Loads the store named by javax.net.ssl.trustStore as the server's key store, so the
		// default SSL context trusts the server's certificate.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		try (TestServer secure = new TestServer(https)) {
			secure.page("/s", "text/plain; charset=utf-8", "secure".getBytes(UTF_8));
			assertEquals("secure", body(new HTTPStream("https://localhost:" + secure.port() + "/s"), "utf-8"));
			assertEquals(-1, new HTTPStream("https://127.0.0.1:" + secure.port() + "/s").getStatus());

			// Builds layered sockets directly with SNI turned off in the context. Verification
			// passes for localhost and throws SSLPeerUnverifiedException for 127.0.0.1.
			EMMSSLSocketFactory factory = new EMMSSLSocketFactory(SSLContext.getDefault(), new String[] {"TLSv1.2"});
			BasicHttpContext noSni = new BasicHttpContext();
			noSni.setAttribute(EMMSSLSocketFactory.ENABLE_SNI, false);
			factory.createLayeredSocket(new Socket("127.0.0.1", secure.port()), "localhost", secure.port(), noSni).close();
			assertThrows(SSLPeerUnverifiedException.class, () -> factory.createLayeredSocket(
					new Socket("127.0.0.1", secure.port()), "127.0.0.1", secure.port(), noSni));
		}
	}
}
