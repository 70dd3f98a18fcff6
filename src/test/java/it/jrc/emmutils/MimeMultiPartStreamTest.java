/*
 * Builds a multipart body under the boundary BND with a preamble, a text part, a binary part and
 * an epilogue. It reads the body back through MimeMultiPartStream, checking the preamble, each
 * part's name, file name, type, charset, header lines and content. A second reader calls nextPart
 * without reading the first part, showing that unread content is skipped.
 */
package it.jrc.emmutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class MimeMultiPartStreamTest {

	@Test
	public void partsOfAStream() throws Exception {
		// The binary part's content; read back, it must match byte for byte.
		byte[] data = {1, 13, 10, 45, 45, 66, 13, 10, 45, 0, (byte) 255, 'z'};
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("preamble text\r\n--BND\r\nContent-Disposition: form-data; name=\"t\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\ncaf\u00e9\r\n--BND\r\n"
				+ "Content-Disposition: form-data; name=\"f\"; filename=\"b.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
		body.write(data);
		// BND-- closes the parts, so the epilogue after it never becomes a part.
		body.write("\r\n--BND--\r\nepilogue".getBytes(UTF_8));

		MimeMultiPartStream in = new MimeMultiPartStream(new ByteArrayInputStream(body.toByteArray()), "BND");
		// The preamble is the text before the first delimiter, without the CRLF that starts that
		// delimiter.
		assertEquals("preamble text", in.getPreamble().toString("utf-8"));

		assertTrue(in.nextPart());
		assertEquals("t", in.getName());
		assertNull(in.getFilename());
		assertEquals("text/plain", in.getType());
		assertEquals("UTF-8", in.getCharSet());
		assertEquals("caf\u00e9", in.getTextParam());

		assertTrue(in.nextPart());
		assertEquals("f", in.getName());
		assertEquals("b.bin", in.getFilename());
		assertEquals("application/octet-stream", in.getType());
		// With no charset in its Content-Type, the part reports us-ascii.
		assertEquals("us-ascii", in.getCharSet());
		// The header lines come back as written, without their CRLF.
		assertEquals(List.of("Content-Disposition: form-data; name=\"f\"; filename=\"b.bin\"",
				"Content-Type: application/octet-stream"), in.getHeaders());
		byte[] buf = new byte[100];
		// The part is shorter than the buffer, so one read returns it all and the next read
		// returns -1 at the part's end.
		int n = in.read(buf, 0, buf.length);
		assertEquals(data.length, n);
		assertArrayEquals(data, java.util.Arrays.copyOf(buf, n));
		assertEquals(-1, in.read(buf, 0, buf.length));

		assertFalse(in.nextPart());

		// A fresh reader over the same bytes leaves the text part unread.
		MimeMultiPartStream unread = new MimeMultiPartStream(new ByteArrayInputStream(body.toByteArray()), "BND");
		assertTrue(unread.nextPart());
		assertTrue(unread.nextPart());
		assertEquals("f", unread.getName());
		assertEquals("application/octet-stream", unread.getType());
		assertFalse(unread.nextPart());
	}
}
