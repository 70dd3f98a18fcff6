/*
 * Decodes an HTTP response body into characters. Each constructor performs the request through
 * HTTPStream at once. It wraps the stream in an InputStreamReader only on a success status with a
 * usable encoding. Otherwise no reader exists: getReader returns null and the read methods throw
 * IOException through reader(), while getStatus still reports the response status.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPReader extends Reader {

	private InputStreamReader isr;
	
	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTPReader");

	private String encoding = null;

	private HTTPStream httpStream = null;

	private static final boolean DEBUG = false;
	
	
	
	/**
	 * Accepts 200, 202 and 207 and always uses the response's encoding. A missing or unknown
	 * encoding makes the InputStreamReader constructor throw, which is logged and leaves no
	 * reader.
	 */
	public HTTPReader(String url, HashMap<String, Object> params) {
		isr = null;
		httpStream = new HTTPStream(url, params);
		
		if (httpStream.getStatus() != 200 && httpStream.getStatus() != 202 && httpStream.getStatus() != 207) {
			return;
		}
		try {
			encoding = httpStream.getEncoding();
			isr = new InputStreamReader(httpStream, encoding);
		} catch (Exception e) {
			logger.error("Error getting http reader for {}, reason: {}", url, e.getMessage());
		}
	}

	/**
	 * Accepts only 200. A given encoding overrides the response's, and a mismatch is only logged.
	 * For example, a server sending ISO-8859-1 with enc UTF-8 decodes as utf-8.
	 */
	public HTTPReader(String url, String enc) {
		isr = null;
		httpStream = new HTTPStream(url);
		if (httpStream.getStatus() != 200) {
			return;
		}
		String httpEncoding = httpStream.getEncoding();
		
		if (enc != null) {
			encoding = enc.toLowerCase();
			if (httpEncoding == null || (! httpEncoding.toLowerCase().equals(encoding))) {
				logger.warn("ENCODING WARNING: " + url + " returned " + httpEncoding + " but is set as " + encoding);
			}
		} else {
			encoding = httpEncoding;
		}
		
		try {
			isr = new InputStreamReader(httpStream, encoding);
		} catch (Exception e) {
			logger.error("Error getting http reader for " + url + " reason: " + e.getMessage());
		}
	}

	public HTTPReader(String url) {
		this(url, (String) null);
	}
	
	public Reader getReader() {
		return isr;
	}

	/**
	 * The reader for the read methods; none was made when the status was not a success or the
	 * encoding was missing or unknown.
	 */
	private Reader reader() throws IOException {
		if (isr == null)
			throw new IOException("no reader for status " + getStatus() + " and encoding " + encoding);
		return isr;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public int getStatus() {
		return httpStream.getStatus();
	}
	
	public InputStream getStream() {
		return httpStream;
	}
	
	@Override
	public int read() throws IOException {
		return reader().read();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader().read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		// The stream is closed here as well, since no reader wraps it when the request failed.
		if (isr != null)
			isr.close();
		httpStream.close();
	}

	public void closeQuietly() {
		try {
			if (isr != null)
				isr.close();
			httpStream.close();
		} catch (Exception e) {

		}

	}

	@Override
	public boolean ready() throws IOException {
		return reader().ready();
	}

}
