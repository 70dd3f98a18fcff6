/*
 * Tests the HTTP helper in three ways: Call with custom headers and an id carried in the user
 * agent, a form Post, and a multipart file upload. The upload goes to an embedded Jetty servlet
 * that splits the request with MimeMultiPartStream and records each part for the assertions.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * One received part: its name, file name, type, charset and bytes.
	 */
	record Part(String name, String filename, String type, String charset, byte[] data) {}

	@Test
	public void callSendsHeadersAndAgent() throws Exception {
		try (TestServer server = new TestServer()) {
			server.page("/c", "text/plain", "ok".getBytes(UTF_8));
			HTTP http = new HTTP();
			http.setHeader("X-Test", "1");
			// The id given to Call is appended to "Utils HTTP Call" in the User-Agent.
			assertEquals(200, http.Call(server.url("/c"), "id7"));
			assertEquals("1", server.last().headers().getFirst("X-Test"));
			assertEquals("Utils HTTP Call id7", server.last().headers().getFirst("User-Agent"));
			// A missing page returns its 404; an unresolvable host returns -1.
			assertEquals(404, http.Call(server.url("/missing")));
			assertEquals(-1, http.Call("http://no-such-host.invalid/"));
		}
	}

	@Test
	public void postSendsUrlEncodedForm() throws Exception {
		try (TestServer server = new TestServer()) {
			server.page("/f", "text/plain", "ok".getBytes(UTF_8));
			HashMap<String, Object> params = new HashMap<>();
			params.put("q", "caf\u00e9");
			// A Vector of values is sent as repeated keys, like a list.
			params.put("v", new Vector<>(List.of("x", "y")));
			HTTP http = new HTTP();
			http.setHeader("X-Test", "2");
			assertEquals(200, http.Post(server.url("/f"), params));
			String sent = server.last().body();
			assertTrue(sent, sent.contains("q=caf%C3%A9") && sent.contains("v=x&v=y"));
			assertEquals("2", server.last().headers().getFirst("X-Test"));
		}
	}

	@Test
	public void multipartPostIsReadByTheServlet() throws Exception {
		List<Part> parts = new ArrayList<>();
		// Port 0 lets Jetty pick a free port, which is read back from the connector before
		// posting.
		Server jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				MimeMultiPartStream in = new MimeMultiPartStream(req);
				while (in.nextPart()) {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[100];
					// With a 100-byte buffer, larger parts take several reads; the loop stops at 0
					// or -1.
					for (int n = in.read(buf, 0, buf.length); n > 0; n = in.read(buf, 0, buf.length)) data.write(buf, 0, n);
					parts.add(new Part(in.getName(), in.getFilename(), in.getType(), in.getCharSet(), data.toByteArray()));
				}
			}
		}), "/*");
		jetty.setHandler(context);
		jetty.start();
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// All 256 byte values, then a CRLF, dashes and letters shaped like a delimiter line;
			// the file must still come back byte for byte.
			for (int b = 0; b < 256; b++) content.write(b);
			content.write("\r\n--x\r\n-z".getBytes(UTF_8));
			File file = dir.newFile("data.bin");
			Files.write(file.toPath(), content.toByteArray());
			HashMap<String, Object> params = new HashMap<>();
			params.put("s", "caf\u00e9 \u20ac");
			params.put("list", new ArrayList<>(List.of("a", "b")));
			params.put("vec", new Vector<>(List.of("c")));

			int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			// Posting a file together with a map sends multipart form data to the servlet.
			assertEquals(200, new HTTP().Post("http://127.0.0.1:" + port + "/up", file, params));

			// Five parts: the file, s, a and b from the list, and c from the vector.
			assertEquals(5, parts.size());
			StringBuilder texts = new StringBuilder();
			for (Part p : parts) {
				// The file part is named after the file and typed application/octet-stream; the
				// text parts are text/plain in UTF-8.
				if (p.filename() != null) {
					assertEquals("data.bin", p.name());
					assertEquals("data.bin", p.filename());
					assertEquals("application/octet-stream", p.type());
					assertArrayEquals(content.toByteArray(), p.data());
				} else {
					assertEquals("text/plain", p.type());
					assertEquals("UTF-8", p.charset());
					texts.append(p.name()).append('=').append(new String(p.data(), p.charset())).append(';');
				}
			}
			String t = texts.toString();
			// The order between keys is not asserted, only that the list's values stay in order.
			assertTrue(t, t.contains("s=caf\u00e9 \u20ac;") && t.contains("list=a;list=b;") && t.contains("vec=c;"));
		} finally {
			jetty.stop();
		}
	}
}
