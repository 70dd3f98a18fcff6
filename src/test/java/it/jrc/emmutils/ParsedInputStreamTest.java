/*
 * Feeds documents as ISO-8859-1 bytes to ParsedInputStream and checks the detected type, the
 * declared encoding and the meta refresh target. It also checks that every byte, including bytes
 * past the read-ahead limit, reads back unchanged.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ParsedInputStreamTest {

	/**
	 * ISO-8859-1 turns each char below 256 into one byte, so each test string stands for an exact
	 * byte sequence.
	 */
	static ParsedInputStream parsed(String doc, String httpEncoding) throws Exception {
		return new ParsedInputStream(new ByteArrayInputStream(doc.getBytes(ISO_8859_1)), httpEncoding);
	}

	@Test
	public void docTypeRules() throws Exception {
		// The first three chars become bytes EF BB BF, the UTF-8 byte-order mark, which is skipped
		// before the whitespace, comment and HTML doctype.
		assertEquals("html", parsed("\u00ef\u00bb\u00bf <!-- c -->\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"><p>", "utf-8").getDocType());
		// The XML declaration alone would give xml, but an HTML doctype wins.
		assertEquals("html", parsed("<?xml version='1.0'?>\n<!DOCTYPE html><html>", null).getDocType());
		assertEquals("html", parsed("<!-- x --><HTML lang=en>", null).getDocType());
		// <?xml-stylesheet is not taken as a declaration because a dash, not whitespace, follows
		// <?xml.
		assertEquals("xml", parsed("<?xml version=\"1.0\"?><?xml-stylesheet href='a'?><rss>", null).getDocType());
		assertNull(parsed("<p>fragment</p>", null).getDocType());
		// A letter right after <html means some other tag, so no type is found.
		assertNull(parsed("<htmlish>", null).getDocType());
		// An unknown charset name falls back to ISO-8859-1, and empty input gives no type.
		assertNull(parsed("", "x-no-such-charset").getDocType());
	}

	@Test
	public void encodingAndRefreshRules() throws Exception {
		// The XML declaration's encoding is found first, and meta charsets are read only while no
		// encoding is set.
		ParsedInputStream xml = parsed("<?xml version='1.0' encoding='windows-1251'?><html><head><meta charset=\"utf-8\">", null);
		assertEquals("windows-1251", xml.getEncoding());
		assertNull(xml.getRedirectUrl());
		// Uppercase names, an unquoted value and reversed attribute order are all accepted. The
		// refresh URL keeps &amp; as written, and the meta after <body is ignored because KOI8-R
		// is already set.
		ParsedInputStream html = parsed("<html><head><META HTTP-EQUIV=Refresh CONTENT=\"5;URL=/next?a=1&amp;b=2\">"
				+ "<meta content='text/html; charset=KOI8-R' http-equiv='content-type'></head><body><meta charset=utf-8>", null);
		assertEquals("KOI8-R", html.getEncoding());
		assertEquals("/next?a=1&amp;b=2", html.getRedirectUrl());
		// A refresh with no url gives no target.
		assertNull(parsed("<meta http-equiv=\"refresh\" content=\"30\"><meta name=\"charset\" content=\"x\">", null).getRedirectUrl());
	}

	@Test
	public void bytesPassThroughUnchanged() throws Exception {
		// The 70000 x's push the read-ahead to its 65536-byte limit before </head> is seen, so the
		// tail must come from the raw stream.
		byte[] doc = ("<html><head>" + "x".repeat(70000) + "</head><body>\u00e9</body>").getBytes(ISO_8859_1);
		try (ParsedInputStream in = new ParsedInputStream(new ByteArrayInputStream(doc), null)) {
			assertEquals('<', in.read());
			// readAllBytes spans the end of the held bytes and the raw stream, so the join between
			// them is checked as well.
			assertArrayEquals(java.util.Arrays.copyOfRange(doc, 1, doc.length), in.readAllBytes());
		}
	}
}
