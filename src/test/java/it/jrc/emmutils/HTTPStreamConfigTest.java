/*
 * Checks that a settings file in the working directory sets HTTPStream's user agent, proxy and
 * no-proxy host, once as conf/httpclient.properties and once as httpclient.xml. runWith writes the
 * file with the proxy's real port filled in. It then runs HTTPStream's main in a child JVM on six
 * direct URLs and one unresolvable one. Finally it checks what each of the two test servers
 * received.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The settings are read once per JVM, so each file is tried by HTTPStream's main in a child JVM. */
public class HTTPStreamConfigTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	void runWith(String file, String settings) throws Exception {
		try (TestServer server = new TestServer(); TestServer proxy = new TestServer()) {
			server.page("/p", "text/plain", "ok".getBytes(UTF_8));
			proxy.page("/", "text/plain", "proxied".getBytes(UTF_8));
			File f = new File(dir.getRoot(), file);
			f.getParentFile().mkdirs();
			// PORT in the settings text stands for the proxy server's port, which is only known
			// once that server has started.
			Files.write(f.toPath(), settings.replace("PORT", String.valueOf(proxy.port())).getBytes(UTF_8));

			// The child needs the test class path to load HTTPStream and its libraries, so
			// surefire.test.class.path is taken when set and java.class.path otherwise.
			List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "it.jrc.emmutils.HTTPStream"));
			for (int i = 0; i < 6; i++) cmd.add(server.url("/p"));
			cmd.add("http://no-such-host.invalid/x");
			// The temp folder is the child's working directory so that it finds the settings file
			// by its relative path; output is discarded.
			Process child = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Fails if the child has not exited within 60 seconds.
			assertTrue(child.waitFor(60, TimeUnit.SECONDS));

			assertEquals(6, server.requests.size());
			// A request sent to a proxy carries the absolute URL as its request URI, which is how
			// the proxy's hit is recognised.
			assertTrue(proxy.requests.stream().anyMatch(r -> r.uri().equals("http://no-such-host.invalid/x")));
			server.requests.forEach(r -> assertEquals("TestAgent/1", r.headers().getFirst("User-Agent")));
			proxy.requests.forEach(r -> assertEquals("TestAgent/1", r.headers().getFirst("User-Agent")));
		}
	}

	@Test
	public void propertiesFileSetsAgentAndProxy() throws Exception {
		// Properties form, with keys UserAgent, proxyHost, proxyPort and noproxy.
		runWith("conf/httpclient.properties", "UserAgent=TestAgent/1\nproxyHost=127.0.0.1\nproxyPort=PORT\nnoproxy=127.0.0.1\n");
	}

	@Test
	public void xmlFileSetsAgentAndProxy() throws Exception {
		// XML form, where the proxy port is an attribute of the proxy element and the host is its
		// text.
		runWith("httpclient.xml", "<?xml version=\"1.0\"?><HTTPStreamConfig><noProxy>127.0.0.1</noProxy>"
				+ "<UserAgent>TestAgent/1</UserAgent><proxy port=\"PORT\">127.0.0.1</proxy></HTTPStreamConfig>");
	}
}
