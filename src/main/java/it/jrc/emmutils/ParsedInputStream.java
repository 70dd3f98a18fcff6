package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads ahead the start of a fetched document (until "&lt;body" or "&lt;/head&gt;" is seen, the
 * stream ends, or 64 KiB are held) to find its type, the charset it declares and an HTML meta
 * refresh. Reading then gives back every byte of the raw stream unchanged and in order.
 */
public class ParsedInputStream extends InputStream {

	private static final int MAXHEAD = 65536;

	private InputStream raw;
	private byte[] head = new byte[4096];
	private int headLen = 0;
	private int pos = 0;

	private String docType = null;
	private String encoding = null;
	private String redirectUrl = null;

	public ParsedInputStream(InputStream raw, String httpEncoding) throws IOException {
		this.raw = raw;
		while (headLen < MAXHEAD) {
			if (headLen == head.length) head = Arrays.copyOf(head, Math.min(head.length * 2, MAXHEAD));
			int n = raw.read(head, headLen, head.length - headLen);
			if (n < 0) break;
			// only the new bytes and the 6 before them, so a marker split between reads is still seen
			int from = Math.max(0, headLen - 6);
			headLen += n;
			String seen = new String(head, from, headLen - from, StandardCharsets.ISO_8859_1).toLowerCase();
			if (seen.contains("<body") || seen.contains("</head>")) break;
		}
		Charset cs = StandardCharsets.ISO_8859_1;
		try {
			if (httpEncoding != null && Charset.isSupported(httpEncoding)) cs = Charset.forName(httpEncoding);
		} catch (Exception e) {}
		// a UTF-8 byte-order mark is left out of the scan
		int off = headLen >= 3 && head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF ? 3 : 0;
		parse(new String(head, off, headLen - off, cs));
	}

	private void parse(String text) {
		char[] lc = text.toCharArray();
		for (int i = 0; i < lc.length; i++) lc[i] = Character.toLowerCase(lc[i]);
		String lower = new String(lc);
		boolean xmlDecl = false;
		int p = 0;
		while (p < text.length()) {
			char c = text.charAt(p);
			if (Character.isWhitespace(c) || c == '\uFEFF') {
				p++;
			} else if (lower.startsWith("<!--", p)) {
				p = end(lower, "-->", p);
			} else if (lower.startsWith("<?", p)) {
				int e = end(lower, "?>", p);
				if (lower.startsWith("<?xml", p) && p + 5 < e && Character.isWhitespace(text.charAt(p + 5))) {
					xmlDecl = true;
					encoding = attr(text.substring(p, e), lower.substring(p, e), "encoding");
				}
				p = e;
			} else if (lower.startsWith("<!doctype", p)) {
				int e = end(lower, ">", p);
				if (lower.substring(p + 9, e).trim().startsWith("html")) docType = "html";
				p = e;
			} else {
				break;
			}
		}
		if (lower.startsWith("<html", p) && (p + 5 == lower.length() || !Character.isLetterOrDigit(lower.charAt(p + 5))))
			docType = "html";
		if (docType == null && xmlDecl) docType = "xml";

		for (int m = lower.indexOf("<meta"); m >= 0; m = lower.indexOf("<meta", m + 5)) {
			int e = end(lower, ">", m);
			String tag = text.substring(m, e);
			String tagLower = lower.substring(m, e);
			String equiv = attr(tag, tagLower, "http-equiv");
			String content = attr(tag, tagLower, "content");
			if (encoding == null) {
				encoding = attr(tag, tagLower, "charset");
				if (encoding == null && "content-type".equalsIgnoreCase(equiv) && content != null)
					encoding = charsetOf(content);
			}
			if (redirectUrl == null && "refresh".equalsIgnoreCase(equiv) && content != null) {
				int u = content.toLowerCase().indexOf("url");
				if (u >= 0) {
					String rest = content.substring(u + 3).trim();
					if (rest.startsWith("=")) rest = rest.substring(1).trim();
					if (rest.length() > 0) redirectUrl = rest;
				}
			}
		}
	}

	/* index just past the first terminator found from p, or the end of the text */
	private static int end(String lower, String terminator, int p) {
		int e = lower.indexOf(terminator, p);
		return e < 0 ? lower.length() : e + terminator.length();
	}

	/* value of the attribute name in a tag, without its quotes, or null */
	private static String attr(String tag, String tagLower, String name) {
		for (int i = tagLower.indexOf(name); i > 0; i = tagLower.indexOf(name, i + 1)) {
			int p = i + name.length();
			while (p < tag.length() && Character.isWhitespace(tag.charAt(p))) p++;
			if (!Character.isWhitespace(tag.charAt(i - 1)) || p >= tag.length() || tag.charAt(p) != '=') continue;
			p++;
			while (p < tag.length() && Character.isWhitespace(tag.charAt(p))) p++;
			if (p < tag.length() && (tag.charAt(p) == '"' || tag.charAt(p) == '\'')) {
				int e = tag.indexOf(tag.charAt(p), p + 1);
				return tag.substring(p + 1, e < 0 ? tag.length() : e).trim();
			}
			int e = p;
			while (e < tag.length() && !Character.isWhitespace(tag.charAt(e)) && "/>?\"';".indexOf(tag.charAt(e)) < 0) e++;
			return e > p ? tag.substring(p, e) : null;
		}
		return null;
	}

	/* the charset named in a Content-Type value such as "text/html; charset=utf-8", or null */
	private static String charsetOf(String contentType) {
		int i = contentType.toLowerCase().indexOf("charset");
		if (i < 0) return null;
		String rest = contentType.substring(i + 7).trim();
		if (!rest.startsWith("=")) return null;
		rest = rest.substring(1).trim();
		int e = 0;
		while (e < rest.length() && !Character.isWhitespace(rest.charAt(e)) && ";\"'".indexOf(rest.charAt(e)) < 0) e++;
		return e > 0 ? rest.substring(0, e) : null;
	}

	/**
	 * @return "html", "xml", or null for a fragment, plain text or an empty body
	 */
	public String getDocType() {
		return docType;
	}

	/**
	 * @return the charset that the document declares, or null
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @return the target of a meta refresh as written after "url=", quotes kept, or null
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	@Override
	public int read() throws IOException {
		if (pos < headLen) return head[pos++] & 0xff;
		return raw.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		int n = 0;
		if (pos < headLen) {
			n = Math.min(len, headLen - pos);
			System.arraycopy(head, pos, b, off, n);
			pos += n;
			if (n == len) return n;
		}
		int r = raw.read(b, off + n, len - n);
		if (r < 0) return n > 0 ? n : -1;
		return n + r;
	}

	@Override
	public void close() throws IOException {
		raw.close();
	}
}
