package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class UtilsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void cacheFileSendsIfModifiedSince() throws Exception {
		try (TestServer server = new TestServer()) {
			server.on("/data", ex -> {
				if (ex.getRequestHeaders().containsKey("If-Modified-Since")) TestServer.send(ex, 304, new byte[0], "X-Cache", "hit");
				else TestServer.send(ex, 200, "0123456789".getBytes(UTF_8), "Content-Type", "application/octet-stream");
			});
			File f = new File(dir.getRoot(), "data.bin");
			assertEquals(-2 + 10, Utils.cacheFilefromURL(f, server.url("/data"), 0));
			assertEquals("0123456789", Files.readString(f.toPath()));
			assertEquals(0, Utils.cacheFilefromURL(f, server.url("/data"), 0));
			assertTrue(server.last().headers().containsKey("If-Modified-Since"));
			assertEquals("0123456789", Files.readString(f.toPath()));

			assertEquals(-404, Utils.cacheFilefromURL(new File(dir.getRoot(), "x"), server.url("/none"), 0));
			File small = new File(dir.getRoot(), "small.bin");
			assertEquals(-1, Utils.cacheFilefromURL(small, server.url("/data"), 100));
			assertFalse(small.exists());

			server.on("/slow", ex -> {
				ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("0123456789".getBytes(UTF_8));
				ex.getResponseBody().flush();
				ex.getResponseBody().write("abcdefghij".getBytes(UTF_8));
			});
			assertEquals(-2 + 20, Utils.cacheFilefromURL(small, server.url("/slow"), 15));
			assertEquals("0123456789abcdefghij", Files.readString(small.toPath()));

			server.on("/broken", ex -> {
				ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, 100);
				ex.getResponseBody().write(new byte[50]);
			});
			assertEquals(-2, Utils.cacheFilefromURL(f, server.url("/broken"), 10));
			assertEquals("0123456789", Files.readString(f.toPath()));
		}
	}

	@Test
	public void textRules() {
		assertEquals("&lt;a href=&#39;x&#39;&gt;&amp;&quot;\t\n", Utils.encodeXML("<a href='x'>&\"\u0001\t\0\uffff\n"));
		assertEquals("\u263a\u2bd1", Utils.encodeXML("\ud83d\ude42\ud83d\ude80"));
		assertEquals("a b c", Utils.compressWhiteSpace("  a \t\n b\u00a0\u00a0c  "));
		assertEquals("", Utils.compressWhiteSpace(null));
		assertEquals(" Hello world", Utils.cleanText("  <p>Hello</p>   world "));
		assertEquals("a c", Utils.cleanText("a<b>c"));
		assertEquals("x", Utils.cleanText("x<unclosed"));
		assertEquals("nato", Utils.checkCase("NATO"));
		assertEquals("Nato", Utils.checkCase("Nato"));
		assertEquals("aaaaaaaaaaaa.", Utils.getDescription("aaaaaaaaaaaa. more text here", 10));
		assertEquals("aaaa.", Utils.getDescription("aaaa. " + "b".repeat(70), 10));
		assertEquals("aaaa....", Utils.getDescription("aaaa " + "b".repeat(70), 10));
		assertEquals("abc", Utils.unquote("'abc\""));
		assertEquals("'", Utils.unquote("'"));
		assertTrue(Utils.isNullorWSorEmpty(null) && Utils.isNullorWSorEmpty("") && Utils.isNullorWSorEmpty(" \t\n"));
		assertFalse(Utils.isNullorWSorEmpty("\u00a0") || Utils.isNullorWSorEmpty(" a "));
	}

	@Test
	public void encodings() throws Exception {
		assertEquals("YQ==", Utils.encodeBase64("a"));
		assertEquals("YWI=", Utils.encodeBase64("ab"));
		assertEquals("YWJj", Utils.encodeBase64("abc"));
		assertEquals("SGVsbG8=", Utils.encodeBase64("Hello"));
		for (String s : new String[] {"abcd", "abcde", "abcdef"})
			assertEquals(s, new String(Utils.decodeBase64(Utils.encodeBase64(s)), UTF_8));
		assertEquals("00ab7f", Utils.hexDigest(new byte[] {0, (byte) 0xab, 0x7f}));
		assertEquals("a b/%c3%a9?&", Utils.urlEncode("a b/\u00e9?&"));
		assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.createGuid("hello"));
		assertEquals(Utils.createGuid("hello"), Utils.createAlphaGuid("hello123world"));
	}

	static void assertClosed(IOAction c) {
		assertThrows(IOException.class, c::use);
	}

	interface IOAction {
		void use() throws IOException;
	}

	@Test
	public void streamsAndFiles() throws Exception {
		File a = dir.newFile(), b = dir.newFile(), in = dir.newFile();
		Files.writeString(in.toPath(), "a\r\nb");
		FileInputStream fin = new FileInputStream(in);
		FileOutputStream fout = new FileOutputStream(a);
		Utils.copy(fin, fout);
		assertClosed(fin::read);
		assertClosed(() -> fout.write(1));
		FileOutputStream open = new FileOutputStream(b);
		Utils.append(new ByteArrayInputStream("x".getBytes(UTF_8)), open);
		open.write('y');
		open.close();
		assertEquals("a\r\nb", Files.readString(a.toPath()));
		assertEquals("xy", Files.readString(b.toPath()));

		FileReader rin = new FileReader(in);
		FileWriter wout = new FileWriter(a);
		Utils.copy(rin, wout);
		assertClosed(rin::read);
		assertClosed(() -> wout.write(1));
		FileWriter wopen = new FileWriter(b);
		Utils.append(new StringReader("c"), wopen);
		wopen.write('d');
		wopen.close();
		assertEquals("cd", Files.readString(b.toPath()));
		assertEquals("a\nb\n", Utils.textFile(a.getPath()));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<r><one>text</one><two>a<![CDATA[b]]></two></r>".getBytes(UTF_8)));
		assertEquals("text", Utils.getNodeValue(doc.getElementsByTagName("one").item(0)));
		assertEquals("a b ", Utils.getNodeValue(doc.getElementsByTagName("two").item(0)));
	}
}
