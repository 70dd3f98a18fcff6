/*
 * Sends HTTP GET requests and two kinds of POST, multipart with a file and URL-encoded form,
 * returning only the status code. All requests go through one pooled client shared by every
 * instance. Each instance keeps its own extra headers, added to each request after the User-Agent,
 * which carries the optional caller id. Each request method returns -1 for a null URL or for any
 * exception, which is logged. In its finally block it consumes the response body and aborts the
 * request. destroy shuts the shared pool for all instances.
 */
package it.jrc.emmutils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTP {

	// One instance of connection manager, request config and client is shared by all instances of the class
	private static PoolingHttpClientConnectionManager connectionManager;
	private static RequestConfig requestConfig;
	private static CloseableHttpClient httpClient;

	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTP");

	/**
	 * These are this instance's extra headers. The request methods add them with addHeader, so a
	 * name the method already set, such as User-Agent, is sent twice rather than replaced.
	 */
	private HashMap<String, String> headers = new HashMap<>();

	static {
		connectionManager = new PoolingHttpClientConnectionManager();
		// With both limits at 100, a single route may take the whole pool, and callers beyond that
		// wait up to the connection request timeout.
		connectionManager.setMaxTotal(100);
		connectionManager.setDefaultMaxPerRoute(100);
		// per http route limit raised for localhost
		HttpHost localhost = new HttpHost("localhost", 80);
		// The larger limit covers only plain HTTP to localhost port 80, and the pool total of 100
		// still bounds it.
		connectionManager.setMaxPerRoute(new HttpRoute(localhost), 200);

		// standard cookie spec
		requestConfig = RequestConfig.custom().setCookieSpec("standard").setConnectionRequestTimeout(60000)
				.setConnectTimeout(10000).setSocketTimeout(10000).build();

		// The config above waits up to 60 s for a pooled connection, 10 s to connect and 10 s of
		// socket inactivity while reading, and it becomes the default for every request from this
		// client.
		HttpClientBuilder cb = HttpClients.custom();
		cb.setConnectionManager(connectionManager);
		cb.setDefaultRequestConfig(requestConfig);
		httpClient = cb.build();

	}

	/**
	 * A repeated name replaces the earlier value, and the header applies to all later requests of
	 * this instance.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public int Call(String url) {
		return Call(url, null);
	}

	/**
	 * Any status, including 4xx and 5xx, is returned as received, since the client does not throw
	 * on them. -1 means no response, for example from a malformed URL or a timeout.
	 */
	public int Call(String url, String id) {
		int status = -1;
		if (url == null) {
			return status;
		}
		HttpGet get = null;
		CloseableHttpResponse response = null;
		try {
			get = new HttpGet(url);
			if (id == null) {
				get.addHeader("User-Agent", "Utils HTTP Call");
			} else {
				get.addHeader("User-Agent", "Utils HTTP Call " + id);
			}
			// set user defined headers
			for(String header : headers.keySet()) {
				get.addHeader(header, headers.get(header));
			}

			response = httpClient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			status = statusLine.getStatusCode();

		} catch (Exception e) {
			logger.error("HTTP Call failed for " + url, e);
		} finally {
			// ALWAYS QUIETLY CONSUME ENTITY
			if (response != null) {
				// Reading the rest of the body releases the connection back to the shared pool;
				// without it, repeated calls could drain the pool of 100.
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					EntityUtils.consumeQuietly(entity);
				}
			}
			if (get != null) {
				get.abort();
			}
		}
		return status;
	}

	public int Post(String url, File file, HashMap params) {
		return Post(url, file, params, null);
	}

	/**
	 * HTTP Post of a File and params
	 * 
	 * @param url
	 * @param file
	 * @param params
	 * @return the HTTP status code, or -1 on failure
	 */
	public int Post(String url, File file, HashMap params, String id) {
		// Each string part is encoded as UTF-8, and the file goes as a binary part named after the
		// file, after all params.
		int status = -1;
		// UTF-8 Charset is given as default
		Charset cs = Charset.forName("UTF-8");
		if (url == null) {
			return status;
		}
		HttpPost post = null;
		CloseableHttpResponse response = null;
		try {

			post = new HttpPost(url);
			if (id == null) {
				post.addHeader("User-Agent", "Utils HTTP Post");
			} else {
				post.addHeader("User-Agent", "Utils HTTP Post " + id);
			}
			// set user defined headers
			for(String header : headers.keySet()) {
				post.addHeader(header, headers.get(header));
			}

			MultipartEntity multiPartEntity = new MultipartEntity();

			// Keys are cast to String by the iterator, so a non-String key or a null params map
			// ends in the catch and returns -1.
			Iterator<String> paramsIterator = params.keySet().iterator();
			while (paramsIterator.hasNext()) {
				// parameters must be String, ArrayList or Vector of Strings
				String param = paramsIterator.next();
				Object obj = params.get(param);
				if (obj != null) {
					// The class checks are exact, so a subclass or another List type, such as
					// LinkedList, is logged and skipped, not sent.
					if (obj.getClass() == String.class) {
						String value = (String) obj;
						multiPartEntity.addPart(param, new StringBody(value, cs));
					} else if (obj.getClass() == ArrayList.class) {
						// Each element becomes its own part under the same name. For example,
						// tags=[a, b] sends two parts named tags.
						ArrayList<String> values = (ArrayList<String>) obj;
						// Add all of the array list values
						for (int i = 0; i < values.size(); i++) {
							multiPartEntity.addPart(param, new StringBody(values.get(i), cs));
						}
					} else if (obj.getClass() == Vector.class) {
						Vector<String> values = (Vector<String>) obj;
						// Add all of the vector values
						for (int i = 0; i < values.size(); i++) {
							multiPartEntity.addPart(param, new StringBody(values.get(i), cs));
						}
					} else {
						logger.error(param + " is not a String or a ArrayList. Ignored");
					}
				} else {
					logger.warn(param + " is null. Ignored");
				}
			}

			// A null file throws here, and the method returns -1 with nothing sent.
			FileBody fileBody = new FileBody(file, "application/octet-stream");
			multiPartEntity.addPart(file.getName(), fileBody);

			post.setEntity(multiPartEntity);

			// must be closed!
			response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			status = statusLine.getStatusCode();

		} catch (Exception e) {
			// Only the message is logged here, without the stack trace that Call logs.
			logger.error("HTTP POST failed for " + url + " reason: " + e.getMessage());
		} finally {
			// ALWAYS QUIETLY CONSUME ENTITY
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					EntityUtils.consumeQuietly(entity);
				}
			}
			if (post != null) {
				post.abort();
			}
		}
		return status;
	}

	public int Post(String url, HashMap params) {

		return Post(url, params, null);

	}

	/**
	 * HTTP Post of url encoded form params
	 * 
	 * @param url
	 * @param params
	 * @return the HTTP status code, or -1 on failure
	 */
	public int Post(String url, HashMap params, String id) {
		// The value rules match the multipart Post, but the values go into one URL-encoded body.
		// For example, {a=[1, 2], b=x} becomes a=1&a=2&b=x in the map's iteration order.
		int status = -1;
		if (url == null) {
			return status;
		}
		HttpPost post = null;
		CloseableHttpResponse response = null;
		try {
			post = new HttpPost(url);
			if (id == null) {
				post.addHeader("User-Agent", "Utils HTTP Post");
			} else {
				post.addHeader("User-Agent", "Utils HTTP Post " + id);
			}
			// This header is set with setHeader, so a user header of the same name is added as a
			// second Content-type.
			post.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
			// set user defined headers
			for(String header : headers.keySet()) {
				post.addHeader(header, headers.get(header));
			}

			List<NameValuePair> postparams = new ArrayList<>();

			Iterator<String> paramsIterator = params.keySet().iterator();
			while (paramsIterator.hasNext()) {
				// parameters must be String, ArrayList or Vector of Strings
				String param = paramsIterator.next();
				Object obj = params.get(param);
				if (obj != null) {
					if (obj.getClass() == String.class) {
						String value = (String) obj;
						postparams.add(new BasicNameValuePair(param, value));
					} else if (obj.getClass() == ArrayList.class) {
						ArrayList<String> values = (ArrayList<String>) obj;
						// Add all of the array list values
						for (int i = 0; i < values.size(); i++) {
							postparams.add(new BasicNameValuePair(param, values.get(i)));
						}
					} else if (obj.getClass() == Vector.class) {
						Vector<String> values = (Vector<String>) obj;
						// Add all of the vector values
						for (int i = 0; i < values.size(); i++) {
							postparams.add(new BasicNameValuePair(param, values.get(i)));
						}
					} else {
						logger.error(param + " is not a String or a ArrayList. Ignored");
					}
				} else {
					logger.warn(param + " is null. Ignored");
				}
			}

			UrlEncodedFormEntity form = new UrlEncodedFormEntity(postparams, "utf-8");

			post.setEntity(form);

			// must be closed!
			response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			status = statusLine.getStatusCode();

		} catch (Exception e) {
			logger.error("HTTP POST failed for " + url + " reason: " + e.getMessage());
		} finally {
			// ALWAYS QUIETLY CONSUME ENTITY
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					EntityUtils.consumeQuietly(entity);
				}
			}
			if (post != null) {
				post.abort();
			}
		}
		return status;
	}

	/**
	 * The pool is static, so after this call every instance's requests fail inside execute and
	 * return -1.
	 */
	public void destroy() {
		connectionManager.shutdown();
	}

	/**
	 * Sends one GET to the first argument, or to a fixed address when none is given, and prints
	 * the status or -1.
	 */
	public static void main(String[] args) {
		HTTP http = new HTTP();
		HashMap<String, String> params = new HashMap<>();
		params.put("name", "testFile.bin");
		params.put("path", "c:/temp");

		File file = new File("c:/temp/reallBinary.hex");

		int retCode = http.Call(args.length > 0 ? args[0] : "https://203.0.113.10/rss");
		System.out.println(retCode);
	}

}
