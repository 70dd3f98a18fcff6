/*
 * Checks how HTTPUrl escapes a URL and splits it into host, port, path, query, fragment, suffix,
 * document name and prefix. It also checks how relative links and redirect targets resolve against
 * a base, which hosts count as local, how a jsessionid segment is stripped, and that main prints a
 * sample's parts.
 */
package it.jrc.emmutils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HTTPUrlTest {

	@Test
	public void canonicalUrlAndItsParts() {
		HTTPUrl u = new HTTPUrl("http://www.site.example:8080/a dir/page.html?q=1 2&b=c#frag x");
		// getUrl percent-encodes the spaces as %20 in path, query and fragment, while the part
		// getters return them unescaped.
		assertEquals("http://www.site.example:8080/a%20dir/page.html?q=1%202&b=c#frag%20x", u.getUrl());
		assertEquals("www.site.example", u.getHost());
		assertEquals("8080", u.getPort());
		assertEquals("/a dir/page.html", u.getPath());
		assertEquals("q=1 2&b=c", u.getQuery());
		assertEquals("frag x", u.getFragment());
		assertEquals(".html", u.getSuffix());
		assertEquals("page.html", u.getDocName());
		// The prefix is scheme, host, port and the path up to its last slash, without that slash.
		assertEquals("http://www.site.example:8080/a dir", u.getPrefix());

		// A URL with no path is kept without an added slash.
		HTTPUrl noPath = new HTTPUrl("http://127.0.0.1:8080");
		assertEquals("http://127.0.0.1:8080", noPath.getUrl());
		assertEquals("8080", noPath.getPort());

		// A fragment or a query may follow the host or port directly, leaving the path empty.
		HTTPUrl hostAndFragment = new HTTPUrl("http://h.example#top");
		assertEquals("http://h.example#top", hostAndFragment.getUrl());
		assertEquals("h.example", hostAndFragment.getHost());
		assertEquals("", hostAndFragment.getPath());
		HTTPUrl portAndQuery = new HTTPUrl("http://h.example:8080?q=1");
		assertEquals("http://h.example:8080?q=1", portAndQuery.getUrl());
		assertEquals("8080", portAndQuery.getPort());
		assertEquals("q=1", portAndQuery.getQuery());
	}

	static String resolve(String base, String link) {
		HTTPUrl u = new HTTPUrl(new HTTPUrl(base), link);
		// For a resolved link, getAbsPath must equal getUrl.
		assertEquals(u.getUrl(), u.getAbsPath());
		return u.getUrl();
	}

	@Test
	public void linksResolveAgainstTheBase() {
		String base = "http://h.example/a/b/c.html";
		assertEquals("http://h.example/x.html", resolve(base, "/x.html"));
		assertEquals("http://h.example/a/b/d.html", resolve(base, "d.html"));
		assertEquals("http://h.example/a/x.html", resolve(base, "../x.html"));
		// An empty link gives the base's folder without its trailing slash.
		assertEquals("http://h.example/a/b", resolve(base, ""));
		// ../ above the root stays at the root.
		assertEquals("http://h.example/x.html", resolve("http://h.example/c.html", "../x.html"));
		assertEquals("http://h.example/dir/hop2", resolve("http://h.example/dir/hop1", "hop2"));
		assertEquals("http://127.0.0.1:8080/c", resolve("http://127.0.0.1:8080/a/b", "/c"));
	}

	@Test
	public void redirectLocalAndSessionIds() {
		HTTPUrl b = new HTTPUrl("http://h.example/a/b/c.html");
		assertEquals("http://h.example/r", b.redirect("/r").getUrl());
		// Unlike a relative link, redirect resolves a bare r against the root here, not against
		// /a/b/.
		assertEquals("http://h.example/r", b.redirect("r").getUrl());
		assertEquals("https://o.example/x", b.redirect("https://o.example/x").getUrl());

		// Hosts that share h.example are local to each other, with or without a www or other first
		// label; another domain is not.
		assertTrue(new HTTPUrl("http://www.h.example/").isLocal(new HTTPUrl("http://h.example/")));
		assertTrue(new HTTPUrl("http://news.h.example/").isLocal(new HTTPUrl("http://www.h.example/")));
		assertFalse(new HTTPUrl("http://other.example/").isLocal(new HTTPUrl("http://h.example/")));

		// The jsessionid segment is matched in any case and cut up to the ?, keeping the query.
		assertEquals("a?ID=1", HTTPUrl.stripJSessionId("a;JSESSIONID=ABC.x?ID=1"));
		// A segment that only begins like jsessionid is left untouched.
		assertEquals("a;jsess/b", HTTPUrl.stripJSessionId("a;jsess/b"));
		assertEquals("a", HTTPUrl.stripJSessionId("a;jsessionid=XYZ"));
	}

	@Test
	public void mainPrintsTheParts() throws Exception {
		// System.out is swapped for a buffer and restored in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			HTTPUrl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("utf-8").contains("getHost: site.example"));
	}
}
