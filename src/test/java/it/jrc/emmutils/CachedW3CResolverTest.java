/*
 * Parses a small XML document whose DOCTYPE names an external DTD and checks that
 * CachedW3CResolver supplies the definition of its greet entity. It is supplied from bundled
 * resources for a host that cannot resolve, and downloaded from a local test server into a w3c
 * folder for an unknown DTD.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class CachedW3CResolverTest {

	static String parse(String systemId) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(new CachedW3CResolver());
		// The root's text is whatever the DTD declares for &greet;, so the returned string shows
		// which source the resolver used.
		String doc = "<!DOCTYPE r SYSTEM \"" + systemId + "\"><r>&greet;</r>";
		return builder.parse(new ByteArrayInputStream(doc.getBytes(UTF_8))).getDocumentElement().getTextContent();
	}

	@Test
	public void entityFromResourcesNeedsNoNetwork() throws Exception {
		assertEquals("hello from resources", parse("http://no-such-host.invalid/TR/emm-test.dtd"));
	}

	@Test
	public void missingEntityIsDownloadedUnderW3c() throws Exception {
		// The test expects the download under w3c/ relative to the working directory, with the
		// URL's /dtd/ folder not kept in the file path.
		File copy = new File("w3c/local-test.dtd");
		try (TestServer server = new TestServer()) {
			server.page("/dtd/local-test.dtd", "application/xml-dtd", "<!ENTITY greet \"hello from server\">".getBytes(UTF_8));
			assertEquals("hello from server", parse(server.url("/dtd/local-test.dtd")));
			assertTrue(copy.isFile());
		} finally {
			// The copy is deleted before its folder because File.delete removes a directory only
			// when it is empty.
			copy.delete();
			copy.getParentFile().delete();
		}
	}
}
